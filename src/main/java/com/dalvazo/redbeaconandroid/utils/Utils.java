/*
 * Static helpers shared across the app: mapping occupations to drawables, formatting and
 * validating text, building API error messages, toggling and filling views, formatting currency
 * and card numbers, measuring views for animations, and Gson-based parsing and caching. Apart from
 * MAX_PAYMENT_DIGITS and the per-watcher fields inside the currency TextWatcher, the helpers keep
 * no state.
 */
package com.dalvazo.redbeaconandroid.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.redbeaconandroid.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

  public static int MAX_PAYMENT_DIGITS = 10;

  /**
   * Matching ignores case; an unknown occupation falls back to the generic pro icon, and a null
   * occupation throws.
   */
  public static int getVerticalDrawableId(String occupation) {
    int drawableId = R.drawable.ic_vertical_gardener;
    if (occupation.equalsIgnoreCase("handyman")) {
      drawableId = R.drawable.ic_vertical_handyman;
    } else if (occupation.equalsIgnoreCase("plumber")) {
      drawableId = R.drawable.ic_vertical_plumber;
    } else if (occupation.equalsIgnoreCase("carpenter")) {
      drawableId = R.drawable.ic_vertical_carpenter;
    } else if (occupation.equalsIgnoreCase("roofer")) {
      drawableId = R.drawable.ic_vertical_roofer;
    } else if (occupation.equalsIgnoreCase("carpetcleaner")) {
      drawableId = R.drawable.ic_vertical_carpetcleaner;
    } else if (occupation.equalsIgnoreCase("electrician")) {
      drawableId = R.drawable.ic_vertical_electrician;
    } else if (occupation.equalsIgnoreCase("gardener")) {
      drawableId = R.drawable.ic_vertical_gardener;
    } else if (occupation.equalsIgnoreCase("painter")) {
      drawableId = R.drawable.ic_vertical_painter;
    } else if (occupation.equalsIgnoreCase("housecleaner")) {
      drawableId = R.drawable.ic_vertical_housecleaner;
    } else if (occupation.equalsIgnoreCase("mover")) {
      drawableId = R.drawable.ic_vertical_mover;
    } else{
      drawableId = R.drawable.ic_vertical_pro;
    }
    return drawableId;
  }


  public static boolean isWhiteSpace(String text) {
    return text.trim().length() == 0;
  }

  /**
   * Accepts JSON values sent as numbers or booleans: an Integer is true when non-zero, a Boolean
   * is used as is, and any other type, e.g. the string "true", gives false; null throws.
   */
  public static boolean parseJsonBool(Object obj) {
    Class objClass = obj.getClass();
    boolean result = false;
    if (Integer.class == objClass) {
      int intVal = ((Integer) obj).intValue();
      result = intVal != 0;
    } else if (Boolean.class == obj.getClass()) {
      result = ((Boolean) obj).booleanValue();
    }

    return result;
  }

  public static String format(String format, Object... args) {
    // The fixed US locale keeps digits and separators the same whatever the device language.
    return String.format(Locale.US, format, args);
  }

  public static String comma(Object val) {
    // Groups thousands with the default locale's separator, e.g. 1234567 becomes "1,234,567"; the
    // pattern has no fraction digits, so 1234.6 becomes "1,235".
    DecimalFormat df = new DecimalFormat("#,###");
    return df.format(val);
  }

  /**
   * Both debug overloads have empty bodies, so debug calls have no effect.
   */
  @SuppressWarnings("UnusedParameters")
  public static void debug(String tag, String details) {
  }

  @SuppressWarnings("UnusedParameters")
  public static void debug(String details) {
  }

  public static Boolean validatePhoneNumber(String phone) {
    // Every non-digit is stripped and exactly ten digits must remain, e.g. "(555) 123-4567"
    // passes, while a leading "+1" makes eleven digits and fails.
    return phone.replaceAll("[^\\d]", "").length() == 10 ? true : false;
  }

  public static Boolean validateEmail(String email) {
    return email.matches(".+@.+\\.[a-z]+") ? true : false;
  }

  public static Boolean validatePassword(String password) {
    return password.length() >= 6 ? true : false;
  }

  /**
   * Takes the first message from each key's array and puts newlines only between entries, with an
   * optional bullet prefix. For example, {"email":["taken"],"phone":["bad"]} with bullets gives "•
   * taken\n• bad", in the object's key order. A key whose value is not an array is skipped after
   * its stack trace is printed.
   */
  public static String getAPIErrors(JSONObject jErrors, boolean useBullet) {
    String errors = "";

    String formatStr = useBullet ? "\u2022 %s" : "%s";

    String error;
    String key;
    Iterator<String> keys = jErrors.keys();
    while (keys.hasNext()) {
      key = keys.next();
      try {
        error = jErrors.getJSONArray(key).getString(0);
        errors += format(formatStr, error);
        errors += keys.hasNext() ? "\n" : "";
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return errors;
  }

  public static void setViewVisiblity(View root, int id, boolean isVisible) {

    // A missing id is ignored; a hidden view is set to GONE, so it takes no layout space.
    View view = root.findViewById(id);
    if (view != null) {
      setVisibility(view, isVisible);
    }
  }

  private static void setVisibility(View view, boolean isVisible) {
    if (isVisible) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * A view that is not a TextView is skipped after its trace is printed; a missing id or null
   * content throws a NullPointerException, which is not caught here.
   */
  public static void setTextView(View parent, int id, Object content) {
    try {
      TextView textView = (TextView) parent.findViewById(id);
      textView.setText(content.toString());
    } catch (ClassCastException e) {
      e.printStackTrace();
    }
  }


  /**
   * Reformats the field as whole dollars on every edit, e.g. typing 1234 shows "$1,234". isEditing
   * stops the replace call from re-entering afterTextChanged, and preveous holds the last accepted
   * text.
   */
  public static TextWatcher getCurrencyTextWatcher(final EditText watchedView) {
    TextWatcher textWatcher = new TextWatcher() {

      NumberFormat formater = NumberFormat.getIntegerInstance();

      private String preveous = "";
      private boolean isEditing = false;

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (!isEditing) {

          isEditing = true;

          String formated = preveous;
          String cleanString = s.toString().replaceAll("\\D+", "");

          // An empty field is left-aligned with no cursor; once it has digits, it is right-aligned
          // with the cursor shown.
          if (cleanString.length() == 0) {
            formated = "";
            watchedView.setGravity(Gravity.LEFT);
            watchedView.setCursorVisible(false);
          } else if (cleanString.length() < MAX_PAYMENT_DIGITS) {
            long parsed = Long.parseLong(cleanString);
            formated = formater.format(parsed);
            formated = "$" + formated;

            watchedView.setGravity(Gravity.RIGHT);
            watchedView.setCursorVisible(true);
          }


          preveous = formated;

          s.replace(0, s.length(), formated);
          isEditing = false;
        }
      }
    };

    return textWatcher;
  }


  public static String FormatCurrency(long number) {
    NumberFormat formater = NumberFormat.getIntegerInstance();
    String formatedNumber = "";
    if (number >= 0) {
      // format number
      formatedNumber = "$" + formater.format(number);
    } else {
      // The sign goes before the symbol, e.g. -1500 gives "-$1,500".
      formatedNumber = "-$" + formater.format(-number);
    }


    return formatedNumber;
  }

  public static String removeNumberFormating(String formatedNumber) {
    // Every non-digit is dropped, so "$1,234" becomes "1234" and a decimal point is lost as well.
    return formatedNumber.replaceAll("\\D+","");
  }

  /**
   * Measures the view at the exact screen width with unbounded height and writes the result into
   * its layout params without requesting layout; DropDownAnimation reads that value as its target
   * height.
   */
  public static void setHeightForWrapContent(Activity activity, View view)
  {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int width = displaymetrics.widthPixels;

    // measure with the full screen width and an unconstrained height
    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    view.measure(widthMeasureSpec, heightMeasureSpec);
    int height = view.getMeasuredHeight();
    view.getLayoutParams().height = height;
  }

  /**
   * Adds spaces before indexes 4 and 10 to make 4-6-5 groups. With mask set, every character
   * except the last four becomes a bullet, e.g. 15 digits ending 1005 show "•••• •••••• •1005".
   */
  public static String amexCreditCardFormat(String cardNumber, boolean mask) {
    String formatedNumber = "";
    for(int i = 0; i < cardNumber.length(); i++) {
      if (i == 4 || i == 10) {
        formatedNumber += " ";
      }

      if (mask && cardNumber.length() - i > 4) {
        formatedNumber += "\u2022";
      } else {
        formatedNumber += cardNumber.charAt(i);
      }
    }
    return formatedNumber;
  }


  /**
   * Adds a space before every fourth index after the first, giving groups of four; masking works
   * as in amexCreditCardFormat, e.g. 16 digits ending 4242 show "•••• •••• •••• 4242".
   */
  public static String creditCardFormat(String cardNumber, boolean mask) {
    String formatedNumber = "";
    for(int i = 0; i < cardNumber.length(); i++) {
      if (i != 0 && i % 4 == 0) {
        formatedNumber += " ";
      }

      if (mask && cardNumber.length() - i > 4) {
        formatedNumber += "\u2022";
      } else {
        formatedNumber += cardNumber.charAt(i);
      }



    }
    return formatedNumber;
  }

  public static NetworkResponseModel parseNetworkResponse(String response) {
    Gson gson = GsonManager.getGson();
    // The whole response is parsed with the shared Gson instance, so malformed JSON makes Gson
    // throw.
    return gson.fromJson(response, NetworkResponseModel.class);
  }

  public static void cacheResult(String key, Object result) {
    DiskBasedCache cache = DiskBasedCache.getIsntance();
    Gson gson = GsonManager.getGson();
    // The result is stored as JSON text under key, so readers must parse it back with the matching
    // type.
    cache.put(key, gson.toJson(result));
  }
}
