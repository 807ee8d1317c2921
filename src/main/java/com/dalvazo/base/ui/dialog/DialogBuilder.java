/*
 * Collects dialog settings into a Bundle under AlertDialogFragment's keys, then in show hands that
 * Bundle and both listeners to a new AlertDialogFragment. Setters only record values. The
 * resource-id overloads turn ids into strings through the activity's Resources at the time of the
 * call. Each show first dismisses whatever dialog holds the shared tag and then adds the new one
 * under that tag. The static showDialog helpers cover a plain message with an Ok button.
 */
package com.dalvazo.base.ui.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class DialogBuilder {

    /**
     * One tag is shared by all dialogs built here, so show can find the previous one and replace
     * it.
     */
    public static final String DIALOG_FRAGMENT_TAG = "dialog";

    /**
     * Setters write under fixed keys, so calling one twice keeps the last value, e.g. two setTitle
     * calls show the second title.
     */
    private final Bundle mDialogArguements;
    private final FragmentActivity mActivity;

    private AlertDialogFragment.OnDialogClickListener mOnClickListener;
    private AlertDialogFragment.DismissListener mDismissListener;

    public DialogBuilder (FragmentActivity activity) {
        mActivity = activity;
        mDialogArguements = new Bundle();
    }

    public void setTitle(String title) {
        mDialogArguements.putString(AlertDialogFragment.TITLE, title);
    }

    public void setTitle(int titleResource) {
        Resources resources = mActivity.getResources();
        String title = resources.getString(titleResource);

        setTitle(title);
    }

    public void setMessage(String message) {
        mDialogArguements.putString(AlertDialogFragment.MESSAGE, message);
    }

    public void setMessage(int messageResourceId) {
        Resources resources = mActivity.getResources();
        String message = resources.getString(messageResourceId);

        setMessage(message);
    }

    /**
     * Formats the resource like String.format: a resource "Saved %1$d files" with args 3 yields
     * "Saved 3 files".
     */
    public void setMessage(int messageResourceId, Object... args) {
        Resources resources = mActivity.getResources();
        String message = resources.getString(messageResourceId, args);

        setMessage(message);
    }

    public void setPositiveButtonText(String text) {
        mDialogArguements.putString(AlertDialogFragment.POSITIVE_BUTTON_TEXT, text);
    }

    public void setNegativeButtonText(String text) {
        mDialogArguements.putString(AlertDialogFragment.NEGITIVE_BUTTON_TEXT, text);
    }

    public void setNeutralButtonText(String text) {
        mDialogArguements.putString(AlertDialogFragment.NEUTRAL_BUTTON_TEXT, text);
    }

    public void setOnClickListener(AlertDialogFragment.OnDialogClickListener listener) {
        mOnClickListener = listener;
    }

    public void setDismissListener(AlertDialogFragment.DismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * selectedIndex is stored next to the choices; passing -1 starts with nothing checked.
     */
    public void setSingleChoice(int strArrayResrouce, int selectedIndex) {
        Resources res = mActivity.getResources();
        String[] choices = res.getStringArray(strArrayResrouce);

        mDialogArguements.putStringArray(AlertDialogFragment.SINGLE_CHOICE_ITEMS, choices);
        mDialogArguements.putInt(AlertDialogFragment.SINGLE_CHOICE_DEFAULT, selectedIndex);
    }

    public void setSingleChoice(String[] choices, int selectedIndex) {
        mDialogArguements.putStringArray(AlertDialogFragment.SINGLE_CHOICE_ITEMS, choices);
        mDialogArguements.putInt(AlertDialogFragment.SINGLE_CHOICE_DEFAULT, selectedIndex);

    }

    /**
     * List items close the dialog on the first tap and report the tapped index through the click
     * listener.
     */
    public void setItems(int strArrayResrouce) {
        Resources res = mActivity.getResources();
        String[] choices = res.getStringArray(strArrayResrouce);

        mDialogArguements.putStringArray(AlertDialogFragment.SUBMIT_ITEMS, choices);
    }

    public void setItems(String[] strArray) {
        mDialogArguements.putStringArray(AlertDialogFragment.SUBMIT_ITEMS, strArray);
    }

    public void show() {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setArguments(mDialogArguements);
        dialogFragment.setOnClickListener(mOnClickListener);
        dialogFragment.setOnDismissListener(mDismissListener);

        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Null when no dialog is showing; the cast relies on the tag holding only DialogFragments.
        DialogFragment frag = (DialogFragment) fm.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        // Allowing state loss lets the old dialog close even after the activity saved its state,
        // where a plain dismiss would throw.
        if (frag != null) frag.dismissAllowingStateLoss();

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialogFragment, DIALOG_FRAGMENT_TAG);
        // The commit is queued, so the dialog appears on a later pass of the main thread, not
        // before show returns.
        ft.commitAllowingStateLoss();
    }

    public static void showDialog(FragmentActivity activity, String message) {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setMessage(message);
        // Ok is the only button and no click listener is set, so tapping it just dismisses the
        // dialog.
        builder.setNeutralButtonText("Ok");

        builder.show();
    }

    /**
     * Same as the message-only form, with a title added above the message.
     */
    public static void showDialog(FragmentActivity activity, String title, String message) {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButtonText("Ok");

        builder.show();
    }
}
