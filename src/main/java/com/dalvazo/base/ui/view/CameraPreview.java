package com.dalvazo.base.ui.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalvazo.base.ui.CameraActivity;

import java.io.IOException;

/**
 * Shows the live picture of an opened camera. The owner opens, orients and releases the camera;
 * this view only binds it to its surface and starts the preview once the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.v(CameraActivity.DEBUG_TAG, "Camera preview could not start");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A rotation recreates the activity, so the surface never changes under a running preview.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity removes this view before it stops and releases the camera.
    }
}
