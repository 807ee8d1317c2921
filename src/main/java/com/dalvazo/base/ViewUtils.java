/*
 * Static helpers that set text and show or hide views; the View-and-id overloads look up the child
 * and delegate to the TextView overloads.
 */
package com.dalvazo.base;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {


	public static void setTextViewOrHide(View v, int layoutId, String text) {
		try {
			TextView textView = (TextView) v.findViewById(layoutId);
			setTextViewOrHide(textView, text);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	public static void setTextViewOrHide(TextView textView, String text) {

		// Null hides the view without touching its text; an empty string also hides it but clears
		// the text.
		if (text != null) {
			int visability = View.GONE;
			if (text.length() > 0) {
				visability = View.VISIBLE;
			}
			textView.setVisibility(visability);
			textView.setText(text);
		} else {
			textView.setVisibility(TextView.GONE);
		}

	}

	public static void setViewVisibility(View view, boolean visibility) {
		int visible = View.GONE;

		if (visibility) {
			visible = View.VISIBLE;
		}

		view.setVisibility(visible);

	}

	public static void setTextView(View v, int layoutId, String text) {
		try {
			TextView textView = (TextView) v.findViewById(layoutId);
			setTextView(textView, text);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

	}

	public static void setTextView(TextView textView, String text) {
		// Null leaves the current text and visibility unchanged.
		if (text != null) {
			textView.setText(text);
		}
	}

}
