/*
 * Full-screen photo capture on the legacy Camera API: resume checks camera permission and opens
 * the camera into a preview, and the capture button or camera key autofocuses and then shoots. The
 * JPEG bytes wait in pictureData until the user sends or cancels. Send decodes a downsampled
 * bitmap, rotates it to match the display, writes it to the cache directory and returns its file
 * Uri with RESULT_OK. A camera that cannot open, a denied permission or a failed write finishes
 * with RESULT_CANCELED. onPause releases the camera and drops the preview and captured bytes, so
 * each resume starts fresh.
 */
package com.dalvazo.base.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalvazo.base.R;
import com.dalvazo.base.ui.view.CameraPreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class CameraActivity extends RbLibActivity {

    private CameraPreview mPreview;
    /**
     * Set in onPause and cleared in onResume; startCameraPreview checks it so a cancel click after
     * pausing does not restart a released camera.
     */
    private boolean mIsPaused = false;

    private Camera mCamera;
    /**
     * JPEG bytes from the last capture; null means nothing has been taken yet or the shot was
     * discarded.
     */
    private byte[] pictureData;
    /**
     * Request code that onRequestPermissionsResult matches to route the camera grant.
     */
    public static final int CAMERA_PERMISSION_ID = 100;
    public static final String DEBUG_TAG = "Camera";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_view);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

        View submit = findViewById(R.id.send);
        submit.setOnClickListener(new SubmitClickListener());

        View capture = findViewById(R.id.capture);
        capture.setOnClickListener(new CaptureClickListener());

        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new CancelClickListener());

        View cameraPreview = findViewById(R.id.preview_holder);
        // Key events reach this listener only while the preview holder has focus.
        cameraPreview.setOnKeyListener(new ShutterButtonKeyListener());

    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
        // Opens the camera now if permission is already held; otherwise the grant arrives later
        // through onRequestPermissionsResult.
        getCameraPermission();

        View submit = findViewById(R.id.send);
        View cancel = findViewById(R.id.cancel);
        View capture = findViewById(R.id.capture);

        // Each resume starts in capture mode, with only the capture button showing.
        submit.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        capture.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        super.onPause();

        mIsPaused = true;

        FrameLayout preview = (FrameLayout) findViewById(R.id.preview_holder);

        if (preview != null) {
            // setUpCamera builds a new preview view on the next resume, so the old one is removed
            // here.
            preview.removeView(mPreview);

        }
        View submit = findViewById(R.id.send);
        submit.setVisibility(View.GONE);
        //removeCamera
        if (mCamera != null) {
            // Stops preview and clears the callback before releasing; the fields are nulled below
            // so that setUpCamera opens a new camera next time.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }

        pictureData = null;

        mPreview = null;
        mCamera = null;

    }

    public void getCameraPermission() {
        // CheckPermission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asynchronous: the answer comes back in onRequestPermissionsResult under
            // CAMERA_PERMISSION_ID.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_ID);
        } else {
            setUpCamera();
        }
    }

    public void setUpCamera() {
        // The permission result and the resume after it both get here: the camera opens once.
        if (mCamera != null) {
            return;
        }
        mCamera = getCameraInstance();
        // Null means the camera could not be opened, and the activity then finishes cancelled.
        if (mCamera == null) {
            exitCanceled();
        } else {
            // Orientation is set on the camera before the preview view is created from it.
            setRotation();

            // Create our Preview view and set it as the content of our
            // activity.
            mPreview = new CameraPreview(this, mCamera);
            FrameLayout preview = (FrameLayout) findViewById(R.id.preview_holder);
            preview.addView(mPreview);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is passed to super and otherwise ignored.
        switch (requestCode) {
            case CAMERA_PERMISSION_ID:
                // an interrupted request delivers no results
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpCamera();
                } else {
                    exitCanceled();
                }
                break;
        }
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open with no argument opens the first back-facing camera and returns null if
            // there is none; any exception, such as the camera being in use, is logged and also
            // yields null.
            c = Camera.open();
        } catch (Exception e) {
            Log.v(DEBUG_TAG, "Camera is not avaialable");
        }
        return c;
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Shoots whether or not focusing succeeded; only the JPEG callback is passed, so the
            // data arrives as compressed JPEG bytes.
            camera.takePicture(null, null, mPictureCallback);

        }
    };

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The preview stops after takePicture and stays on the shot, so the user reviews it
            // before choosing send or cancel.
            pictureData = data;

            View submit = findViewById(R.id.send);
            // Send and cancel appear; capture stays hidden until cancel restarts the preview.
            submit.setVisibility(View.VISIBLE);
            View cancel = findViewById(R.id.cancel);
            cancel.setVisibility(View.VISIBLE);
        }

    };

    private class ShutterButtonKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN fires, so one press takes one picture. Returning false lets the
            // event continue.
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    takePicture();
                }
            }
            return false;
        }
    }

    private class CaptureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            takePicture();
        }

    }

    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Hides send and cancel before saving; saveImage finishes the activity on every path.
            View cancel = findViewById(R.id.cancel);
            cancel.setVisibility(View.GONE);
            v.setVisibility(View.GONE);

            saveImage();

        }

    }

    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Discards the shot and returns to the live preview.
            startCameraPreview();

        }

    }

    private void takePicture() {
        View capture = findViewById(R.id.capture);
        // Stays hidden until cancel restarts the preview, so the button cannot start a second
        // capture while a shot is pending.
        capture.setVisibility(View.GONE);
        // Focus first; the picture itself is taken in mAutoFocusCallback once focusing completes.
        mCamera.autoFocus(mAutoFocusCallback);

    }

    private void startCameraPreview() {
        // After onPause mCamera is null, so this check keeps a late cancel click from using it.
        if (!mIsPaused) {
            View submit = findViewById(R.id.send);
            View cancel = findViewById(R.id.cancel);
            View capture = findViewById(R.id.capture);

            submit.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            capture.setVisibility(View.VISIBLE);

            // takePicture stops the preview, so it must be restarted before another capture.
            mCamera.startPreview();
            pictureData = null;

        }
    }

    private void exitCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void exitSeccuss(Uri image) {
        // The saved file's Uri goes in the intent's data with action SEND; the caller reads it
        // from the result intent.
        Intent intent = new Intent(Intent.ACTION_SEND, image);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @SuppressWarnings("deprecation")
    private void setRotation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                mCamera.setDisplayOrientation(90);
                break;
            case Surface.ROTATION_90:
                mCamera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_180:
                mCamera.setDisplayOrientation(270);
                break;
            case Surface.ROTATION_270:
                mCamera.setDisplayOrientation(180);
                break;
        }

    }

    @SuppressWarnings("deprecation")
    private void saveImage() {

        // Sending with no captured picture counts as a cancel.
        if (pictureData == null) {
            exitCanceled();
        } else {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for one sixth of width and height, but the decoder rounds sample sizes down to
            // a power of two, so 6 acts as 4: a 4000x3000 shot decodes to about 1000x750.
            options.inSampleSize = 6;
            options.inDither=false; // Disable Dithering mode
            options.inPurgeable=true; // Tell to gc that whether it needs free
            // memory, the Bitmap can be cleared
            options.inInputShareable=true; // Which kind of reference will be
            // used to recover the Bitmap data
            // after being clear, when it will
            // be used in the future
            options.inTempStorage=new byte[32 * 1024];
            // RGB_565 uses two bytes per pixel instead of four and has no alpha channel, which
            // JPEG output does not need.
            options.inPreferredConfig=Bitmap.Config.RGB_565;

            Bitmap bMap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);

            Bitmap bMapRotate;

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();

            int rotation = display.getRotation();
            int degrees = 0;

            // Same mapping as setRotation, so the saved image is turned the way the preview showed
            // it.
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 90; break;
                case Surface.ROTATION_90: degrees = 0; break;
                case Surface.ROTATION_180: degrees = 270; break;
                case Surface.ROTATION_270: degrees = 180; break;
            }
            if (degrees != 0) {
                Matrix mtx = new Matrix();
                mtx.postRotate(degrees);

                bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
                        bMap.getHeight(), mtx, true);
            } else {
                bMapRotate = Bitmap.createScaledBitmap(bMap, bMap.getWidth(),
                        bMap.getHeight(), true);

            }

            File cacheDir = getCacheDir();

            // Named by the current time in milliseconds, so successive captures do not overwrite
            // each other in the cache directory.
            String imgName = String.valueOf(Calendar.getInstance()
                    .getTimeInMillis()) + ".jpeg";

            File cachedImage = new File(cacheDir, imgName);

            try {

                FileOutputStream out = new FileOutputStream(cachedImage);
                // Quality 100 is the JPEG maximum; the size was already reduced when the bytes
                // were decoded.
                bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // On a write failure the activity finishes cancelled instead of returning a Uri to
                // a file that was not written.
                exitCanceled();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                exitCanceled();
                return;
            }
            exitSeccuss(Uri.fromFile(cachedImage));

        }
    }

}
