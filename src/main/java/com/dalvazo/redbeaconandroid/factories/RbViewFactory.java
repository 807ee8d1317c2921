/*
 * Static helpers used by view factories to find a child view by id and set its text, visibility,
 * image or rating. Each typed setter casts the found view to the widget it expects. On
 * `ClassCastException` it prints the stack trace and leaves the view unchanged.
 */
package com.dalvazo.redbeaconandroid.factories;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.network.VolleyManager;

import java.text.DecimalFormat;
import java.util.Locale;

public class RbViewFactory {

    /**
     * Only a wrong widget type is caught. A null `content` or an id not found under `parent`
     * throws `NullPointerException`.
     */
    protected static void setTextView(View parent, int id, Object content) {
        try {
            TextView textView = (TextView)parent.findViewById(id);
            textView.setText(content.toString());
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    protected static void setTextOrHide(View parent, int id, Object content) {
        // With null `content` or `parent`, nothing is changed and the view keeps whatever
        // visibility it had.
        if (content != null && parent != null) {
            String text = content.toString();
            try {
                TextView textView = (TextView)parent.findViewById(id);
                // Whitespace-only text such as "  " hides the view, though the text is still set
                // on it.
                textView.setVisibility(text.trim().length() > 0 ? View.VISIBLE : View.GONE);
                textView.setText(content.toString());
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    protected static void setViewVisibility(View parent, int id, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        parent.findViewById(id).setVisibility(visibility);
    }

    protected static void setThumbnail(View parent, int id, String url) {
        try {
            NetworkImageView imageView = (NetworkImageView)parent.findViewById(id);
            // The image is loaded through the shared Volley image loader.
            imageView.setImageUrl(url, VolleyManager.getImageLoader());
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    protected static void setImageResource(View parent, int id, int resourceId) {
        try {
            ImageView imageView = (ImageView)parent.findViewById(id);
            imageView.setImageResource(resourceId);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    protected static String plural(int number) {
        // Returns the suffix only. For example, 1 gives "" and 0 or 3 give "s".
        return number == 1 ? "" : "s";
    }

    protected static void setRatingBar(View parent, int id, int rating) {
        try {
            RatingBar bar = (RatingBar)parent.findViewById(id);
            bar.setRating(rating);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public static String format(String format, Object... args) {
        // Pins `Locale.US` so digits and separators do not change with the device locale.
        return String.format(Locale.US, format, args);
    }

    public static String comma(Object val) {
        // `#,###` groups by thousands with no decimals, so 2500000 gives "2,500,000" and 1500.6
        // rounds to "1,501". `val` must be a `Number`, and the separator comes from the default
        // locale, unlike `format`.
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(val);
    }
}
