/*
 * Builds an AlertDialog entirely from the fragment's argument Bundle, read under the key constants
 * declared here (DialogBuilder fills them in). Every button, single-choice item and list item goes
 * through one inner listener. That listener passes the `which` value to the OnDialogClickListener
 * and then dismisses. The dismissal reaches the DismissListener through onDismiss. The instance is
 * retained, so both listener fields, which exist only in memory, outlive a rotation.
 */
package com.dalvazo.base.ui.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.dalvazo.base.R;

public class AlertDialogFragment extends DialogFragment {

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    public static final String SUBMIT_ITEMS = "submitItems";

    public static final String SINGLE_CHOICE_ITEMS = "singleChoiceItems";
    public static final String SINGLE_CHOICE_DEFAULT = "singleChoiceDefault";

    public static final String POSITIVE_BUTTON_TEXT = "positiveButton";
    public static final String NEUTRAL_BUTTON_TEXT = "neutralButton";
    public static final String NEGITIVE_BUTTON_TEXT = "negitiveButton";

    /**
     * These ids equal the platform's negative button constants, so a receiver of onClick can tell
     * a button from a list position, which is 0 or more.
     */
    public static final int POSITIVE_BUTTON = Dialog.BUTTON_POSITIVE;
    public static final int NEUTRAL_BUTTON = Dialog.BUTTON_NEUTRAL;
    public static final int NEGITIVE_BUTTON = Dialog.BUTTON_NEGATIVE;

    private OnDialogClickListener mClickListener;
    private DismissListener mDismissListener;

    public interface DismissListener {
        public void onDismiss();
    }

    public interface OnDialogClickListener {
        public void onClick(int whichButton);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining keeps mClickListener and mDismissListener across a configuration change;
        // onDestroyView also checks this flag.
        setRetainInstance(true);
        DialogClickListener clickListener = new DialogClickListener();

        AlertDialog.Builder builder;

        // From Honeycomb on, the builder can take the theme in its constructor; older builders
        // have no such constructor and use the default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = getDialogBuilderHoneycomb();
        } else {
            builder = getDialogBuilder();
        }

        // Arguments are required here, and DialogBuilder.show always sets them; a key that is
        // absent simply leaves that part out of the dialog.
        Bundle args = getArguments();

        // Dialog title and message
        if (args.containsKey(TITLE)) builder.setTitle(args.getString(TITLE));
        if (args.containsKey(MESSAGE)) builder.setMessage(args.getString(MESSAGE));

        // Dialog buttons
        if (args.containsKey(POSITIVE_BUTTON_TEXT)) 
            builder.setPositiveButton(args.getString(POSITIVE_BUTTON_TEXT), clickListener);
        if (args.containsKey(NEUTRAL_BUTTON_TEXT)) 
            builder.setNeutralButton(args.getString(NEUTRAL_BUTTON_TEXT), clickListener);
        if (args.containsKey(NEGITIVE_BUTTON_TEXT)) 
            builder.setNegativeButton(args.getString(NEGITIVE_BUTTON_TEXT), clickListener);

        // Single choice options
        if (args.containsKey(SINGLE_CHOICE_ITEMS)) {
            // With no stored default, -1 leaves no item checked; a default of 2 pre-checks the
            // third entry.
            int defualt = args.getInt(SINGLE_CHOICE_DEFAULT, -1);
            builder.setSingleChoiceItems(args.getStringArray(SINGLE_CHOICE_ITEMS), defualt, clickListener);
        }

        // Item list options
        if (args.containsKey(SUBMIT_ITEMS)) {
            // A plain item list reports the tapped entry's 0-based index through the same listener
            // as the buttons.
            builder.setItems(args.getStringArray(SUBMIT_ITEMS), clickListener);
        }

        setStyle(0, R.style.AlertDialog);

        return builder.create();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AlertDialog.Builder getDialogBuilderHoneycomb() {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
    }

    public AlertDialog.Builder getDialogBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, including the one that follows a click, so a click reaches the
        // listener as onClick first and onDismiss second.
        if (mDismissListener != null) mDismissListener.onDismiss();
    }

    @Override
    public void onDestroyView() {
        // A rotation tears the retained dialog down and shows it again: that is no dismissal, so
        // its dismiss message, which would arrive after the new screen started, is not sent.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setOnDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnClickListener(OnDialogClickListener listener) {
        mClickListener = listener;
    }

    private class DialogClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.v("Dialog", "Button Clicked");
            // Because dismiss follows every click, tapping a single-choice entry closes the dialog
            // right away with that index instead of waiting for a button.
            if (mClickListener != null) mClickListener.onClick(which);
            dismiss();
        }
    }

}
