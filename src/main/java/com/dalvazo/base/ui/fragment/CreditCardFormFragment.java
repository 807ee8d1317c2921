/*
 * Runs a payment form that either picks one of the user's stored cards or takes a new card's
 * number, expiry month, two-digit year, CVV and five-digit zip code. addCards inflates one row per
 * stored card and keeps a parallel PaymentSource list that selectRow and getSelectedId read.
 * Choosing a row hides the new-card form and shows the add-card button, and tapping that button
 * reverses it and clears the selection. Text watchers on the new-card fields filter input and move
 * focus forward when a field is full and back on backspace. getNewCreditCardValues checks the
 * fields and returns either cleaned values or one error message.
 */
package com.dalvazo.base.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvazo.base.R;
import com.dalvazo.base.model.BillingModel;
import com.dalvazo.base.ui.view.CreditCardInputView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This fragment is responsible for credit card (CC) specific functions such as input filtering,
 * error display, and cleaning data for submission. It switches between already authorized CC's
 * and a form for a new card. The form is included in the xml for this Fragment, and CC subviews
 * are added and removed as needed.
 */
public class CreditCardFormFragment extends RbLibFragment {
    /**
     * Added to the current year in getMaxCCYear, so a card may expire up to ten years ahead.
     */
    public static final int MAX_CREDIT_EXPIRE_YEARS = 10;

    /**
     * Holds one entry per row in the existing-cards container, in the same order, so a row's
     * position is the index selectRow and the row click listeners use.
     */
    private ArrayList<PaymentSource> mPaymentSources;

    private CreditCardInputView mCardNumberField;
    private EditText mCvvField;
    private EditText mZipcodeField;
    private EditText mYearField;
    private EditText mMonthField;

    /**
     * These return the lower two digits for the minimum and maximum valid years as integers.
     */
    private final int MIN_YEAR = getMinCCYear();
    /**
     * Field initializers run when the fragment is constructed, so the range is fixed at that
     * moment; in 2024, for example, MIN_YEAR is 24 and MAX_YEAR is 34.
     */
    private final int MAX_YEAR = getMaxCCYear();

    public CreditCardFormFragment() {
        mPaymentSources = new ArrayList<PaymentSource>();
    }

    /**
     * Get references
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The field references taken here are needed by initTextWatchers, which onViewCreated
        // calls afterwards.
        View content = inflater.inflate(R.layout.fragment_credit_card_form, container, false);
        mCardNumberField = (CreditCardInputView)
                content.findViewById(R.id.CreditCardForm_card_number);
        mCvvField = (EditText) content.findViewById(R.id.CreditCardForm_cvv);
        mZipcodeField = (EditText) content.findViewById(R.id.CreditCardForm_zipcode);
        mYearField = (EditText) content.findViewById(R.id.CreditCardForm_year);
        mMonthField = (EditText) content.findViewById(R.id.CreditCardForm_month);

        return content;
    }

    /**
     * Set listeners and do input filtering
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTextWatchers(view);

        // Starts with the new-card form visible and the add-card button hidden until a stored card
        // is selected.
        enableAddCardButton(view, false);
        enableNewCardFields(view, true);
        View addCard = view.findViewById(R.id.CreditCardForm_add_card_button);
        addCard.setOnClickListener(getAddCardListener(view));
    }

    public View.OnClickListener getAddCardListener(final View content) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableAddCardButton(content, false);
                enableNewCardFields(content, true);
                // An index of -1 matches no row, so every card is deselected and getSelectedId
                // returns null; selectRow leaves the button and form alone for negative indexes,
                // which is why they are set on the two lines above.
                selectRow(-1);
            }
        };
    }

    private void initTextWatchers(View content) {
        // Forward focus runs card number, month, year, CVV, zip code; each watcher's second
        // argument is the field backspace returns to.
        mCardNumberField.setNextFocus(mMonthField);

        MonthTextWatcher monthTextWatcher = new MonthTextWatcher(mYearField, mCardNumberField);
        mMonthField.addTextChangedListener(monthTextWatcher);
        mMonthField.setOnKeyListener(monthTextWatcher);
        mMonthField.setOnFocusChangeListener(monthTextWatcher);

        YearTextWatcher yearTextWatcher = new YearTextWatcher(mYearField, mCvvField, mMonthField);
        mYearField.addTextChangedListener(yearTextWatcher);
        mYearField.setOnKeyListener(yearTextWatcher);
        mYearField.setOnFocusChangeListener(yearTextWatcher);

        CvvTextWatcher cvvTextWatcher = new CvvTextWatcher(mZipcodeField, mYearField);
        mCvvField.addTextChangedListener(cvvTextWatcher);
        mCvvField.setOnKeyListener(cvvTextWatcher);
        mCvvField.setOnFocusChangeListener(cvvTextWatcher);

        // The zip field is passed as its own next view, so filling it requests focus on itself.
        ZipcodeTextWatcher zipcodeTextWatcher = new ZipcodeTextWatcher(mZipcodeField, mCvvField);
        mZipcodeField.addTextChangedListener(zipcodeTextWatcher);
        mZipcodeField.setOnKeyListener(zipcodeTextWatcher);
        mZipcodeField.setOnFocusChangeListener(zipcodeTextWatcher);
    }

    public void enableAddCardButton(View view, boolean state) {
        setViewVisibility(view, R.id.CreditCardForm_add_card_button, state);
    }

    public void enableNewCardFields(View view, boolean state) {
        setViewVisibility(view, R.id.CreditCardForm_new_card_form, state);
    }

    /**
     * Add a row view for each card to the existing cards container
     */
    public void addCards(List<BillingModel.Card> cards, LayoutInflater inflater) {
        View view = this.getView();
        ViewGroup cardsView = (ViewGroup) view.findViewById(R.id.CreditCardForm_existing_cards);
        addCreditCardsToView(cards, cardsView, inflater);
    }

    private void addCreditCardsToView(List<BillingModel.Card> cards, ViewGroup cardsView,
                                      LayoutInflater inflater) {
        // Remove any views added previously
        cardsView.removeAllViews();
        mPaymentSources.clear();

        int index = 0;
        boolean hasDefault = false;
        for (BillingModel.Card card : cards) {
            String id = card.getId();
            boolean defaultCard = card.isDefault();
            String description = card.getDescription();
            View row = addCreditCardView(inflater, description, id, cardsView);
            if (defaultCard) {
                // Selecting inside the loop only affects sources added so far; if several cards
                // are marked default, each later call deselects the earlier one, so the last
                // default wins.
                selectRow(index);
                hasDefault = true;
            }
            row.setOnClickListener(getOnCardSelectedListener(index));
            index++;
        }

        // If we weren't able to register any default payment but we
        // have available cards, default to the first card in the list.
        if (cards.size() > 0 && !hasDefault) {
            selectRow(0);
        }
    }

    private View addCreditCardView(LayoutInflater inflater, String description, String cardId,
                                   ViewGroup parent) {
        View row = inflater.inflate(R.layout.credit_card_row, parent, false);
        parent.addView(row);

        // Rows are appended to parent and to mPaymentSources in step, preserving the index match.
        mPaymentSources.add(new PaymentSource(row, cardId));

        setTextView(row, R.id.masked_card_number, description);
        return row;
    }

    private View.OnClickListener getOnCardSelectedListener(final int viewIndex) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                selectRow(viewIndex);
            }
        };
    }


    /**
     * Set mark as selected and update icon for all views then notify them of changes
     */
    private void selectRow(int viewIndex) {
        int index = 0;
        for (PaymentSource source : mPaymentSources) {
            // Exactly one source is marked selected when viewIndex is in range, none otherwise.
            source.setSelected(index == viewIndex);
            source.updateView();
            index++;
        }

        // card selected, enable add card button
        if (viewIndex >= 0) {
            // Relies on the fragment's view existing, so this must run after onCreateView.
            View view = getView();
            enableAddCardButton(view, true);
            enableNewCardFields(view, false);
        }
    }

    /**
     * Return the id for the selected card or null if no card is selected
     */
    public String getSelectedId() {
        String cardId = null;
        // Returns the first selected source's id; it is null when no cards exist or after the
        // add-card button cleared the selection.
        for (PaymentSource source : mPaymentSources) {
            if (source.isSelected()) {
                cardId = source.getCardId();
                break;
            }
        }
        return cardId;
    }

    public CreditCardDetails getNewCreditCardValues() {
        boolean success = true;
        int errorResource = 0;

        String cardNumber = mCardNumberField.getText().toString();
        String expYear = mYearField.getText().toString();
        String expMonth = mMonthField.getText().toString();
        String cvv = mCvvField.getText().toString();
        String zipcode = mZipcodeField.getText().toString();

        // Checks run in field order and stop at the first failure, which picks both the message
        // and the field that receives focus.
        if (cardNumber.length() < 1) {
            errorResource = R.string.CreditCardForm_card_error;
            mCardNumberField.requestFocus();
            success = false;
        } else if (expMonth.length() == 0 || Integer.parseInt(expMonth) < 1 || Integer.parseInt(expMonth) > 12) {
            errorResource = R.string.CreditCardForm_month_error;
            mMonthField.requestFocus();
            success = false;
        } else if (expYear.length() == 0 || isInvalidYear(expYear)) {
            errorResource = R.string.CreditCardForm_year_error;
            mYearField.requestFocus();
            success = false;
        } else if (cvv.length() < 1) {
            errorResource = R.string.CreditCardForm_cvv_error;
            mCvvField.requestFocus();
            success = false;
        } else if (zipcode.length() != 5) {
            errorResource = R.string.CreditCardForm_zipcode_error;
            mZipcodeField.requestFocus();
            success = false;
        }

        CreditCardDetails details;
        if (success) {
            // Parsing drops a leading zero, so a month typed as 07 is sent as 7.
            int cleanMonth = Integer.valueOf(expMonth);
            hideKeyboard(mCvvField);
            String monthStr = String.valueOf(cleanMonth);
            // A year typed as 27 becomes 2027 when the current year starts with 20.
            String yearStr = extendTwoDigitYear(expYear);
            details = new CreditCardDetails(cardNumber, cvv, monthStr, yearStr, zipcode);
        } else {
            // On failure only the message is set and every card field in the result is null.
            details = new CreditCardDetails(
                    getResources().getString(errorResource));
        }
        return details;
    }

    /**
     * Prefixes the two given digits with the first two digits of the current year.
     */
    public String extendTwoDigitYear(String decade) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return String.valueOf(year).substring(0, 2) + decade;
    }

    public int getMinCCYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Keeps the digits after the first two, for example 2024 becomes 24.
        return Integer.parseInt(String.valueOf(year).substring(2));
    }

    public int getMaxCCYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Adds the expiry window before trimming, for example 2024 plus 10 gives 2034 and then 34.
        return Integer.parseInt(String.valueOf(year + MAX_CREDIT_EXPIRE_YEARS).substring(2));
    }

    /**
     * Returns true when the two-digit year lies outside the accepted range.
     */
    private boolean isInvalidYear(String yearStr) {
        boolean isInvalid = false;
        try {
            int yearVal = Integer.parseInt(yearStr);
            // A string that fails to parse skips this check, so isInvalid stays false after the
            // stack trace is printed.
            if (yearVal < MIN_YEAR || yearVal > MAX_YEAR)
                isInvalid = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return isInvalid;
    }

    /**
     * Simple wrapper class to monitor whether a source is selected or not.
     */
    public class PaymentSource {
        // Selection state
        private boolean selected;

        // This is the row view that displays the credit card
        private View view;

        // This is the id of the card
        private String cardId;

        public PaymentSource(View view, String cardId) {
            this.view = view;
            this.cardId = cardId;
        }

        public boolean isSelected() {
            return this.selected;
        }

        /**
         * Update the row view to exhibit the current selection state.
         */
        public void updateView() {
            view.setSelected(selected);
            // Shows the row's check mark only while it is the selected card.
            setViewVisibility(view, R.id.check, selected);
        }

        public String getCardId() {
            return cardId;
        }

        public void setSelected(boolean state) {
            selected = state;
        }
    }

    /**
     * Simple wrapper class to output verified credit card data.
     */
    public class CreditCardDetails {
        /**
         * Either error is set and the card fields are null, or the card fields are set and error
         * is null; callers can test getError for null to tell which.
         */
        private String error;
        private String number;
        private String cvv;
        private String expMonth;
        private String expYear;
        private String zipcode;

        public CreditCardDetails(String cardNumber, String cvv, String expMonth,
                                 String expYear, String zipcode) {
            this.number = cardNumber;
            this.cvv = cvv;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.zipcode = zipcode;
            error = null;
        }

        public CreditCardDetails(String error) {
            this.error = error;
            this.number = null;
            this.cvv = null;
            this.expMonth = null;
            this.expYear = null;
        }

        public String getExpYear() {
            return expYear;
        }

        public String getNumber() {
            return number;
        }

        public String getCvv() {
            return cvv;
        }

        public String getExpMonth() {
            return expMonth;
        }

        public String getZipcode() {
            return zipcode;
        }

        public String getError() {
            return error;
        }
    }

    public abstract class BaseTextWatcher implements View.OnKeyListener, TextWatcher,
            View.OnFocusChangeListener {
        /**
         * This is used prevent onKey from calling skip back before the text has been cleared.
         */
        private boolean textJustChanged = true;

        private final View mNextView;
        private final View mPrevView;

        public BaseTextWatcher(View nextView, View prevView) {
            this.mNextView = nextView;
            this.mPrevView = prevView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            textJustChanged = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        /**
         * When focus changes, the curser goes to the end of the field.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            // Placing the caret at the end means a backspace on entry deletes the last character
            // rather than landing at position 0.
            editText.setSelection(editText.getText().length());
            textJustChanged = true;
        }

        /**
         * If backspace is pushed and the curser is at the beginning of the field, then focus
         * will move to the previous field.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            EditText editText = (EditText) v;
            // Selection positions are not negative here, so the sum is zero only when both ends
            // sit at position 0, the caret at the start with nothing selected.
            int cursor = editText.getSelectionStart() + editText.getSelectionEnd();
            // Jumping back needs a delete key, the caret at the start, and a previous key event
            // since the last text or focus change; consuming the event stops it from also editing
            // this field.
            if (keyCode == KeyEvent.KEYCODE_DEL && cursor == 0 && !textJustChanged) {
                skipBack();
                return true;
            }
            // Any key that does not jump arms the next backspace, so two backspaces on an empty
            // field move focus back.
            textJustChanged = false;
            return false;
        }

        public void skipForeword() {
            mNextView.requestFocus();
        }

        public void skipBack() {
            mPrevView.requestFocus();
        }
    }

    public class ZipcodeTextWatcher extends BaseTextWatcher {
        private static final int MAX_DIGITS = 5;

        private boolean isEditing = false;
        private String lastEntry = "";

        public ZipcodeTextWatcher(View nextView, View prevView) {
            super(nextView, prevView);
        }

        @Override
        public void afterTextChanged(Editable text) {
            // Replacing the text below calls afterTextChanged again right away; the isEditing flag
            // makes that nested call return immediately.
            if (isEditing) {
                return;
            }

            isEditing = true;

            String cleanString = text.toString();
            int currentLenght = cleanString.length();


            // A sixth character restores the last accepted entry rather than trimming, so the
            // field never goes past five characters.
            if (currentLenght > MAX_DIGITS) {
                text.replace(0, currentLenght, lastEntry);
            } else {
                lastEntry = cleanString;
            }

            // Reaching five characters asks the next view for focus; for the zip field that is
            // itself.
            if (currentLenght >= MAX_DIGITS) {
                skipForeword();
            }

            isEditing = false;
        }
    }

    public class YearTextWatcher extends BaseTextWatcher {
        private static final int MAX_DIGITS = 2;

        private final int black = getResources().getColor(R.color.black);
        private final int red = getResources().getColor(R.color.red);

        private boolean isEditing = false;

        private final EditText mThisView;

        public YearTextWatcher(EditText thisView, View nextView, View prevView) {
            super(nextView, prevView);
            this.mThisView = thisView;
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (isEditing) {
                return;
            }

            isEditing = true;

            // Characters past the second are cut off, and the edit re-enters this method only to
            // be ignored by isEditing.
            if (text.length() > MAX_DIGITS) {
                text.replace(MAX_DIGITS, text.length(), "");
            }

            String cleanString = text.toString().replaceAll("[^0-9]+", "");

            // Only a complete two-digit year is judged: an out-of-range value turns red and keeps
            // focus, while an accepted one turns black and moves to the CVV field.
            if (cleanString.length() == MAX_DIGITS) {
                if (isInvalidYear(cleanString)) {
                    mThisView.setTextColor(red);
                } else {
                    mThisView.setTextColor(black);
                    skipForeword();
                }
            } else {
                mThisView.setTextColor(black);
            }


            isEditing = false;
        }

        public int getMaxLength() {
            return mCardNumberField.isThreeDigitCvvType() ? 3 : 4;
        }
    }

    public class MonthTextWatcher extends BaseTextWatcher {
        private static final int MAX_DIGITS = 2;

        private boolean isEditing = false;
        private String lastVal = "";

        public MonthTextWatcher(View nextView, View prevView) {
            super(nextView, prevView);
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (isEditing) {
                return;
            }

            isEditing = true;

            String cleanString = text.toString().replaceAll("[^0-9]+", "");

            // Three or more digits restore the previous value.
            if (cleanString.length() > MAX_DIGITS) {
                cleanString = lastVal;
                text.replace(0, text.length(), lastVal);
            }
            if (cleanString.length() == 0) {
                lastVal = "";
            } else {
                int inputVal = Integer.parseInt(cleanString);

                // Values 13 and above revert, as does 00; a single 0 is allowed so the user can go
                // on to type 01 through 09.
                if (inputVal >= 13 || (inputVal <= 0 && cleanString.length() != 1)) {
                    text.replace(0, text.length(), lastVal);
                } else {
                    lastVal = cleanString;
                    // For example 3 moves on at once, while 1 waits because 10 to 12 are still
                    // possible.
                    if (shouldSkip(12, inputVal, cleanString.length())) {
                        skipForeword();
                    }
                }
            }
            isEditing = false;
        }

        /**
         * Returns true when the entered value can't be extended by another digit without
         * exceeding max, so focus can move to the next field.
         */
        private boolean shouldSkip(int max, int value, int inputOrder) {
            // With the max of 12, a two-digit entry always skips; a one-digit entry compares
            // against the prefix 1, so 0 and 1 wait and 2 through 9 skip.
            boolean skip = true;
            String maxStr = String.valueOf(max);
            if (inputOrder != maxStr.length()) {
                String shiftedStr = maxStr.substring(0, inputOrder);
                int shiftedMax = Integer.parseInt(shiftedStr);
                if (shiftedMax >= value) {
                    skip = false;
                }
            }
            return skip;
        }
    }

    public class CvvTextWatcher extends BaseTextWatcher {
        private boolean isEditing = false;
        private String lastEntry = "";

        public CvvTextWatcher(View nextView, View prevView) {
            super(nextView, prevView);
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (isEditing) {
                return;
            }

            isEditing = true;

            String cleanString = text.toString();
            int currentLenght = cleanString.length();

            // The limit is 3 or 4 characters depending on the card type reported by the card
            // number view; longer text reverts to the last accepted entry.
            if (currentLenght > getMaxLength()) {
                text.replace(0, currentLenght, lastEntry);
            } else {
                lastEntry = cleanString;
            }

            // Reaching the limit passes focus on to the zip code field.
            if (currentLenght >= getMaxLength()) {
                skipForeword();
            }

            isEditing = false;
        }

        public int getMaxLength() {
            return mCardNumberField.isThreeDigitCvvType() ? 3 : 4;
        }
    }
}
