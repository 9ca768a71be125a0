/*
 * Extends OpenCV's Java camera view so it can freeze exposure and white balance and record whether
 * it has done so.
 */
package com.Company.inCubed;

import android.content.Context;
import android.hardware.Camera;

import org.opencv.android.JavaCameraView;

public class CamView extends JavaCameraView {
    private boolean isLocked = false;

    public CamView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public boolean isLocked() { return isLocked; }

    /**
     * Does nothing, and leaves isLocked false, until the base view has opened mCamera; after that
     * it locks auto exposure and white balance with no compensation and keeps continuous video
     * focus.
     */
    public void lockAdjustment() {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();

            // Set parameters for locked auto-adjustments
            params.setExposureCompensation(0);
            params.setAutoExposureLock(true);
            params.setAutoWhiteBalanceLock(true);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            mCamera.setParameters(params);

            isLocked = true;
        }
    }

    /**
     * A null callback starts one focus pass and reports no outcome.
     */
    public void autoFocus() {
        if (mCamera != null) {
            // Trigger a single shot
            mCamera.autoFocus(null);
        }
    }
}
