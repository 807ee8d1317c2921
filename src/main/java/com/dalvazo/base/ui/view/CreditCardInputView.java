/*
 * Formats card-number entry as the user types, grouping digits with spaces, showing a card-brand
 * icon and moving focus onward once the number is complete. Each edit reaches
 * CreditCardFormater.afterTextChanged, which strips non-digits, picks a length and grouping from
 * getCardType, and writes the result back into the text. That write fires onTextChanged again,
 * which refreshes the icon through setCardIcon. Both getCardType and setCardIcon test the digits
 * against the same prefix patterns.
 */
package com.dalvazo.base.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalvazo.base.R;

public class CreditCardInputView extends EditText {

    /**
     * Each pattern is tested with String.matches, so it must cover the whole digit string; the
     * trailing [0-9]* lets a partial number match once its prefix is typed, e.g. "37" matches AMEX
     * while "3" alone matches nothing yet.
     */
    private static final String VISA_REGEX = "4[0-9]*";
    private static final String MASTER_REGEX = "5[1-5][ 0-9]*";
    private static final String AMEX_REGEX = "3[47][0-9]*";
    private static final String DISCOVER_REGEX = "6(?:011|5)[0-9]*";
    private static final String DINERS_CLUB_REGEX = "3(?:0[0-5]|[68])[0-9]*";
    private static final String JCB_REGEX = "35[0-9]*";

    /**
     * A 1800 or 2131 prefix yields JCB_15, which is grouped as a 15-digit number like AMEX.
     */
    private static final String JCB_15_REGEX = "(?:1800|2131)[0-9]*";
    /**
     * Digit limits for the formatters; reaching a limit exactly triggers onInputCompleted.
     */
    public static final int FOURTEEN_DIGIT_CARD = 14;
    public static final int FIFTEEN_DIGIT_CARD = 15;
    public static final int SIXTEEN_DIGIT_CARD = 16;

    // Card type identifiers.
    public static final int NONE = 1;

    public static final int VISA = 2;
    public static final int MASTER_CARD = 3;
    public static final int AMEX = 4;
    public static final int DISCOVER = 5;
    public static final int HOME_DEPOT = 6;
    public static final int PAYPAL = 7;
    public static final int BANK = 8;
    public static final int DINERS_CLUB = 9;
    public static final int JCB = 10;
    public static final int JCB_15 = 11;

    /**
     * While this is null, a completed number leaves focus where it is.
     */
    private EditText mNextFocus = null;

    /**
     * ************************************************************************************************
     * Constructor
     * ************************************************************************************************
     */
    public CreditCardInputView(Context context) {
        super(context);
        init();
    }

    public CreditCardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreditCardInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * ************************************************************************************************
     * Helpers
     * ************************************************************************************************
     */
    public void init() {
        // The formatter rewrites the whole text on every edit, and that rewrite re-enters
        // onTextChanged, so the icon always follows the formatted digits.
        addTextChangedListener(new CreditCardFormater());
    }

    public void setNextFocus(EditText nextFocus) {
        mNextFocus = nextFocus;
    }

    /**
     * NONE for empty text or a prefix no pattern matches.
     */
    public int getCardType() {
        Editable editable = getText();
        return getCardType(editable);
    }

    /**
     * Runs from inside afterTextChanged on every edit where the digit count equals the limit, not
     * just the first time it is reached.
     */
    private void onInputCompleted() {
        if (mNextFocus != null) {
            clearFocus();
            mNextFocus.requestFocus();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setCardIcon(text);
    }

    // Reformats the entered digits into groups according to the card type.
    private class CreditCardFormater implements TextWatcher {

        /**
         * editable.replace calls afterTextChanged again synchronously; this flag turns that nested
         * call into a no-op, which would otherwise recurse without end.
         */
        private boolean isEditing = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!isEditing) {
                isEditing = true;
                // Removes the spaces inserted by earlier passes so only digits are counted and
                // regrouped.
                String working = editable.toString().replaceAll("[^0-9]+", "");
                String newString = "";
                // AMEX and JCB_15 use 4-6-5 groups; Diners Club is capped at 14 digits and every
                // other type, NONE included, at 16, grouped in fours.
                if (getCardType(editable) == AMEX || getCardType(editable) == JCB_15) {
                    newString = formatFifteenDigitCard(working);
                } else {
                    int maxLength = SIXTEEN_DIGIT_CARD;
                    if (getCardType(editable) == DINERS_CLUB) {
                        maxLength = FOURTEEN_DIGIT_CARD;
                    }
                    newString = formatFourSpace(working, maxLength);
                }
                // Digits past the limit are dropped here, since the formatters stop at the limit.
                editable.replace(0, editable.length(), newString);
                isEditing = false;
            }
        }
    }

    /**
     * Example: "378282246310005" becomes "3782 822463 10005", with spaces inserted before indices
     * 4 and 10.
     */
    private String formatFifteenDigitCard(String working) {
        String newString = "";
        for (int i = 0; i < working.length() && i < FIFTEEN_DIGIT_CARD; i++) {
            if (i == 4 || i == 10) {
                newString += " ";
            }
            newString = newString + working.charAt(i);
        }
        if (working.length() == FIFTEEN_DIGIT_CARD) {
            onInputCompleted();
        }
        return newString;
    }

    /**
     * Example with max 14: "30569309025904" becomes "3056 9309 0259 04", with a space before each
     * index divisible by four.
     */
    private String formatFourSpace(String working, int max) {
        String newString = "";
        for (int i = 0; i < working.length() && i < max; i++) {
            if (i != 0 && i % 4 == 0) {
                newString += " ";
            }
            newString = newString + working.charAt(i);
        }
        if (working.length() == max) {
            onInputCompleted();
        }
        return newString;
    }

    private void setCardIcon(CharSequence text) {
        // Change the icon according to the card number.
        String working = text.toString().replaceAll("[^0-9]+", "");
        // Stays 0 when nothing matches, which removes the right-hand drawable; the prefixes do not
        // overlap, so at most one branch assigns.
        int iconId = 0;
        if (working.matches(VISA_REGEX))
            iconId = R.drawable.cc_icons_02;
        if (working.matches(MASTER_REGEX))
            iconId = R.drawable.cc_icons_03;
        if (working.matches(AMEX_REGEX))
            iconId = R.drawable.cc_icons_04;
        if (working.matches(DISCOVER_REGEX))
            iconId = R.drawable.cc_icons_05;
        if (working.matches(DINERS_CLUB_REGEX))
            iconId = R.drawable.cc_icons_09;
        if (working.matches(JCB_REGEX) || working.matches(JCB_15_REGEX))
            iconId = R.drawable.cc_icons_10;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
    }

    // Identifies the card type from the digits entered.
    private int getCardType(Editable text) {
        // The patterns share no prefix, so at most one branch assigns and the order of the tests
        // does not change the result.
        int cardType = NONE;
        String working = text.toString().replaceAll("[^0-9]+", "");
        if (working.matches(AMEX_REGEX))
            cardType = AMEX;
        if (working.matches(VISA_REGEX))
            cardType = VISA;
        if (working.matches(MASTER_REGEX))
            cardType = MASTER_CARD;
        if (working.matches(DISCOVER_REGEX))
            cardType = DISCOVER;
        if (working.matches(DINERS_CLUB_REGEX))
            cardType = DINERS_CLUB;
        if (working.matches(JCB_REGEX))
            cardType = JCB;
        if (working.matches(JCB_15_REGEX))
            cardType = JCB_15;
        return cardType;
    }

    /**
     * False for AMEX and also for NONE, so an unrecognised or empty number does not count as a
     * three-digit type.
     */
    public boolean isThreeDigitCvvType() {
        int type = getCardType();
        return (type != AMEX && type != NONE);
    }
}
