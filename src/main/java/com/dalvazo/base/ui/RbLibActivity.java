package com.dalvazo.base.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.dalvazo.base.BaseValues;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.base.ui.fragment.FragmentNoConnection;
import com.dalvazo.network.AuthFailureError;
import com.dalvazo.network.NetworkError;
import com.dalvazo.network.NoConnectionError;
import com.dalvazo.network.NoConnectionGetError;
import com.dalvazo.network.ServerError;
import com.dalvazo.network.SiteDownError;
import com.dalvazo.network.TimeoutError;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base activity that tracks whether instance state has been saved, so dialogs fall back to toasts,
 * and manages a single progress dialog and the no-connection fragment.
 */
public abstract class RbLibActivity extends AppCompatActivity {

    public static final String NO_CONNECTION_FRAGMENT = "noConnectionFragment";

    public static final String SHOWING_NO_CONNECTION = "showingNoConnection";

    protected ProgressDialog mProgressDialog;

    /**
     * Starts true so dialogs requested before onStart become toasts; onStart clears it and
     * onSaveInstanceState sets it again.
     */
    private boolean mSavedState = true;

    /**
     * The flag we set to true when we show the no Connection Fragment.
     */

    private boolean mShowingNoConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call precedes
        // super.onCreate and any subclass setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        forceActionBarMenu();
        if (savedInstanceState != null) {
            // Restoring the flag stops a recreated activity from adding a second no-connection
            // fragment on top of the one the fragment manager restores.
            mShowingNoConnection = savedInstanceState.getBoolean(SHOWING_NO_CONNECTION, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSavedState = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before the super call, so any dialog requested from this point on is shown as a
        // toast.
        mSavedState = true;
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOWING_NO_CONNECTION, mShowingNoConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so its window does not outlive the activity.
        stopProgressDialog();
    }

    /**
     * Starts our main progress dialog, and does not allow it to be cancelled.
     *
     * @param dialogMessage the message in this dialog.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void startProgressDialog(String dialogMessage) {
        startProgressDialog(dialogMessage, false);
    }

    /**
     * Starts our main progress dialog, cancelable or not cancelable
     *
     * @param dialogMessage the message in this dialog.
     * @param cancelable    whether or not the dialog can be cancelled.
     */
    @SuppressWarnings("SameParameterValue")
    public void startProgressDialog(String dialogMessage,
                                    boolean cancelable) {
        // Any previous dialog is dismissed first, so at most one dialog is tracked at a time.
        stopProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(dialogMessage);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    /**
     * Stops out default progress dialog.
     */
    public void stopProgressDialog() {
        // The reference is cleared only when the dialog was still showing; a dialog the user
        // cancelled stays referenced until the next start.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Sets up action bar
     */
    @SuppressWarnings("WeakerAccess")
    public void enableActionUp(boolean value) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(value);
        }
    }

    /**
     * Forces the device to use the app action bar menu.
     */
    private void forceActionBarMenu() {
        ViewConfiguration config = ViewConfiguration.get(this);
        try {
            // Setting this private flag to false makes devices with a hardware menu key show the
            // overflow menu in the action bar. If the field is absent, the stack trace is printed
            // and nothing changes.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title on the activity and also on the support action bar.
     */
    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(text);
        }
    }

    /**
     * Checks whether or not this device has a connection or not. Use when making requests.
     *
     * @return true if we are connected false otherwise.
     */
    public boolean checkNetwork() {
        boolean hasConnection = false;
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // A connection counts only when an active network exists and is both connected and
        // available.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            hasConnection = true;
        }
        return hasConnection;
    }

    /**
     * Set the text of a view, but first check if we are able to cast it to a TextView first, and then
     * set it.
     *
     * @param id   the view id to search for.
     * @param text text to set on correct view id.
     */
    protected void setTextView(@IdRes int id, String text) {
        // Null text is ignored here, but the overload that takes a root view passes it through.
        if (text != null) {
            View view = findViewById(id);
            if (view != null) {
                setText(view, text);
            }
        }
    }

    /**
     * Set the text of a view, but first check if we are able to cast it to a TextView first.
     *
     * @param root the parent view
     * @param id   the view id to search for.
     * @param text text to set on correct view id.
     */
    protected void setTextView(View root, @IdRes int id, String text) {
        View view = root.findViewById(id);
        if (view != null) {
            setText(view, text);
        }
    }

    /**
     * Set the text of a non null view.
     *
     * @param view the view alsways non null.
     * @param text text to set on correct view id.
     */
    private void setText(@NonNull View view,
                         String text) {
        // A view that is not a TextView only prints a stack trace; nothing is thrown to the
        // caller.
        try {
            ((TextView) view).setText(text);

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the visibility of a view, but first check if it a non null object.
     *
     * @param isVisible whether or not the view is visible.
     * @return if the view is considered visible.
     */
    protected boolean setViewVisibility(@IdRes int id,
                                        boolean isVisible) {
        // Returns false when the id is not found. isShown also needs every ancestor to be visible
        // and attached, so true is not guaranteed even after making the view visible.
        boolean shown = false;
        View view = findViewById(id);
        if (view != null) {
            setVisibility(view, isVisible);
            shown = view.isShown();
        }
        return shown;
    }

    private void setVisibility(View view,
                               boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            // Hidden means GONE, so the view gives up its layout space.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard.
     *
     * @param focused the view whose window the keyboard is hidden from; nothing happens if null.
     */
    public void hideKeyboard(View focused) {
        if (focused != null) {
            Log.v("RbLib", "Hiding Keyboard");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Requests focus for the given view and shows the keyboard for it.
     *
     * @param focused the view that should receive focus.
     */
    public void showKeyboard(View focused) {
        if (focused != null) {
            focused.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Toggles the keyboard.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard if it is hidden. A keyboard the user opened explicitly is not hidden,
        // because only implicit shows are toggled off.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Shows the dialog with the given text. If our state has already been saved, we show a toast
     * instead.
     *
     * @param dialogText the text in our dialog.
     */
    public void showStateSafeDialog(String dialogText) {
        // After state is saved a dialog cannot be shown reliably, so a short toast carries the
        // message.
        if (mSavedState) {
            Toast.makeText(RbLibActivity.this, dialogText, Toast.LENGTH_SHORT).show();
        } else {
            DialogBuilder.showDialog(RbLibActivity.this, dialogText);
        }
    }

    /**
     * Gets an intent with all of the data needed for viewing an image.
     *
     * @return an intent with all of the data needed for viewing an image.
     */
    @SuppressWarnings("WeakerAccess")
    public Intent newMediaReviewIntent(MediaModel mediaElement, boolean canDelete) {
        Intent intent = new Intent(this, MediaReviewActivity.class);
        intent.putExtra(MediaReviewActivity.IMAGE_ID_KEY, mediaElement.getId());
        intent.putExtra(MediaReviewActivity.CAN_DELETE_KEY, canDelete);
        intent.putExtra(MediaReviewActivity.IS_VIDEO_KEY, mediaElement.isVideo());
        intent.putExtra(MediaReviewActivity.URL_KEY, mediaElement.getUrl());
        return intent;
    }

    public void startImagePager(List<MediaModel> media, int page) {
        Gson gson = new Gson();
        Intent intent = new Intent(this, ImagePagerActivity.class);
        // The list travels as a JSON string, and the receiving activity must read this exact key
        // spelling.
        intent.putExtra("serialiazed_media", gson.toJson(media));
        intent.putExtra("page", page);
        startActivity(intent);
    }

    /**
     * Calls the given phone number.
     *
     * @param number the number to be called
     */
    public void makeCall(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        String uri = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog("Your device does not have an application capable of making calls");
        }
    }

    /**
     * Sends an email to the email given address.
     *
     * @param email address of the person you wish to email
     */
    protected void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // This MIME type limits the chooser to email clients.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                email
        });
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail"));
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog(String.format(
                    Locale.US,
                    "It seems your device does not have a email client installed, send your email to \"%s\"",
                    email));
        }
    }

    /**
     * Opens the web page with the given URL
     *
     * @param url String representing the URL to go to
     */
    @SuppressWarnings("WeakerAccess")
    public void openWebPage(String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Intent chooser = Intent.createChooser(webIntent, "Open with");
        try {
            // The chooser itself always starts, so the url's own handlers are looked up first.
            if (webIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog(String.format(
                    Locale.US,
                    "It seems your device does not have a web browser installed, please go to \"%s\" to view this content",
                    url));
        }
    }

    /**
     * Returns true if the device has a camera. Return false if no cameras exist.
     */
    public boolean deviceHasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Starts the camera
     */
    protected void capturePhoto() {
        Intent capturePhoto = new Intent(this, CameraActivity.class);
        try {
            // Results come back to onActivityResult with request code 3, which subclasses must
            // match.
            startActivityForResult(capturePhoto, BaseValues.ACTION_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog("Your device does not have an application capable of taking photos");
            e.printStackTrace();
        }
    }

    /**
     * Opens the photo gallery
     */
    protected void startGallery(boolean imagesOnly) {
        Intent getPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (imagesOnly) {
            getPictureIntent.setType("image/*");
        }
        // Asks the picker to offer only items already on the device.
        getPictureIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        try {
            // Results come back to onActivityResult with request code 5, which subclasses must
            // match.
            startActivityForResult(getPictureIntent, BaseValues.GALLERY);
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog("Your device does not have an photo gallery application");
            e.printStackTrace();
        }
    }

    /**
     * Logs network errors to Flurry
     *
     * @param error flurry error.
     */
    public void logNetworkError(String flurryFailTrackEvent,
                                VolleyError error) {
        // Capacity 1 because exactly one parameter is sent.
        Map<String, String> params = new HashMap<>(1);
        params.put("Type", getErrorType(error));
        FlurryAgent.logEvent(flurryFailTrackEvent, params);
    }

    /**
     * For this error from the network request, properly handle it.
     *
     * @param error                 error to handle
     * @param allowNoConnectionBlock if true show No Connection screen, otherwise show a dialog with an error.
     */
    public void handleVolleyError(VolleyError error,
                                  boolean allowNoConnectionBlock) {
        // An auth failure takes priority. NoConnectionGetError shows the full-screen block only
        // when it is allowed. Every other case, including a blocked one, falls through to a
        // message dialog.
        if (error instanceof AuthFailureError) {
            // Not logged in
            onInvalidSession();
        } else if (error instanceof NoConnectionGetError && allowNoConnectionBlock) {
            addNoConnectionFragment();
        } else {
            showStateSafeDialog(error.getMessage());
        }

    }

    public void addNoConnectionFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The flag prevents stacking duplicate fragments. commitAllowingStateLoss lets this run
        // even after onSaveInstanceState.
        if (!mShowingNoConnection) {
            mShowingNoConnection = true;
            Log.v("No Connection", "Adding No Connection Fragment!");
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, new FragmentNoConnection(), NO_CONNECTION_FRAGMENT);
            ft.commitAllowingStateLoss();
        }
    }

    public void removeNoConnectionFragment() {
        mShowingNoConnection = false;
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(NO_CONNECTION_FRAGMENT);
        if (frag != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(frag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Gets the proper error type for reporting.
     *
     * @param error error to find type for.
     * @return the type.
     */
    public String getErrorType(VolleyError error) {
        String type = "Unknown Type";
        // The first matching branch wins, so a more specific type must be tested before any type
        // it extends.
        if (error instanceof AuthFailureError) {
            type = "Auth";
        } else if (error instanceof NoConnectionError) {
            type = "Connection";
        } else if (error instanceof TimeoutError) {
            type = "Timeout";
        } else if (error instanceof SiteDownError) {
            type = "Redirect";
        } else if (error instanceof ServerError) {
            type = "Server Error";
        } else if (error instanceof NetworkError) {
            type = "Network Error";
        }
        return type;
    }

    /**
     * Empty by default; subclasses override this to react to AuthFailureError.
     */
    public void onInvalidSession() {
    }

    /**
     * By calling this method you are locking the screen orientation to the current device orientation.
     * TO UNLOCK SCREEN, you just have to call it again with the rotation parameter again, bLock = FALSE.
     *
     * @param bLock if true then we are locking this screen orientation, if false then we are unlocking the screen rotation.
     */
    @SuppressWarnings("unused")
    public void setRotationLock(boolean bLock) {
        if (bLock) {
            lockOrientation();
        } else {
            // USER hands orientation back to the user's rotation setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Locks the device orientation to the current one.
     */
    private void lockOrientation() {
        // Rotation alone does not reveal the current orientation, because a device's natural
        // orientation can be portrait or landscape. For example, at ROTATION_90 a 1080x1920
        // natural-portrait phone reports 1920x1080 (width > height) and locks LANDSCAPE. A
        // natural-landscape tablet at ROTATION_90 reports height > width and locks
        // REVERSE_PORTRAIT.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Generic Find by id. Removes typing the object then the id is ready to be identified.
     *
     * @param id id to lookup
     * @return the returning object is cast to a type T automatically for the given ID.
     */
    @SuppressWarnings("unused")
    public <T extends View> T findById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Volley error listener bound to this activity. It logs the error, dismisses the progress
     * dialog, then routes the error through handleVolleyError.
     */
    public class DefaultErrorHandler implements Response.ErrorListener {

        public final String mFlurryEventTag;

        private final boolean mAllowNoConnectionBlock;

        public DefaultErrorHandler() {
            mFlurryEventTag = "Network Error";
            mAllowNoConnectionBlock = true;
        }

        public DefaultErrorHandler(boolean allowNoConnectionBlock) {
            mFlurryEventTag = "Network Error";
            mAllowNoConnectionBlock = allowNoConnectionBlock;
        }

        @SuppressWarnings("SameParameterValue")
        public DefaultErrorHandler(String flurryEventTag) {
            mFlurryEventTag = flurryEventTag;
            mAllowNoConnectionBlock = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The progress dialog is dismissed before the error UI appears, so it does not linger
            // above the error dialog or the no-connection screen.
            logNetworkError(mFlurryEventTag, error);
            stopProgressDialog();
            handleVolleyError(error, mAllowNoConnectionBlock);
        }
    }

}
