/*
 * Puts a full-screen OpenCV camera view over the Unity activity and passes a CamWorker's results
 * on to Unity. On resume, loading OpenCV ends in the loader callback, which starts a new worker
 * thread and then enables and locks the camera view. On pause, the worker is stopped and detached
 * and the view is disabled. Each camera frame goes to the worker's processFrame on the camera's
 * thread, while the worker's own loop reports frame rate, brightness and pixel buffers. The
 * callbacks keep the latest values in fields for the Get methods, and frame and shape callbacks
 * also send a message to the Unity object named Main Camera.
 */
package com.Company.inCubed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.unity.GoogleUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CamHandler extends GoogleUnityActivity  implements CamWorker.ResultCallback, CameraBridgeViewBase.CvCameraViewListener2 {

    static final String TAG = "OCVSample::Activity";

    private static CamHandler instance;
    /**
     * Returns the activity recorded by onCreate; if none has been recorded yet, it constructs one
     * itself.
     */
    public static CamHandler instance() {
        if (instance == null)
            instance = new CamHandler();

        return instance;
    }

    /**
     * Each constant carries its place in the declaration order, 0 to 5, and that number is what
     * Unity receives and what GetShape returns.
     */
    public enum SHAPETYPE {
        TRIANGLE(0),
        RECTANGLE(1),
        PENTAGON(2),
        HEPTAGON(3),
        CIRCLE(4),
        STAR(5);

        private final int value;
        private SHAPETYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static Intent intent;
    private CamWorker         mWorker;
    private CamView           mOpenCvCameraView;

    /**
     * These hold the latest worker results: fps, brightness and buffer are written from the worker
     * thread, shape and position from the camera thread, and the Get methods read them.
     */
    private double mFpsResult;
    private double mAvgResult;
    private byte[] mBuffResult;
    private SHAPETYPE mDetShape;
    private double[] mShapePos;

    private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Any status other than success goes to the base callback, and then no worker is
            // created and the view stays disabled.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // The worker comes first, as the camera hands frames to it once enableView runs
                    initWorkerThread();
                    mOpenCvCameraView.setCameraPermissionGranted();
                    mOpenCvCameraView.enableView();
                    mOpenCvCameraView.lockAdjustment();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded so that instance() returns this activity rather than building another.
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The camera view is added straight to the window's decor view, so it sits over whatever
        // Unity draws.
        mOpenCvCameraView = new CamView(this, CameraBridgeViewBase.CAMERA_ID_ANY);
        ViewGroup group = (ViewGroup)getWindow().getDecorView();
        group.addView(mOpenCvCameraView);
        mOpenCvCameraView.setCvCameraViewListener(this);
        // GetBuffer returns this array until the worker reports its first frame.
        mBuffResult = new byte[3145728];

        // A position of -1, -1 means no shape position has been reported yet.
        mShapePos = new double[2];
        mShapePos[0] = -1;
        mShapePos[1] = -1;
        Log.d(TAG, "onCreate()");
    }

    /* **************************
     ******* OpenCV Setup *******
     ************************** */

    private void initWorkerThread() {
        // Create a new background worker that does all OpenCV magic
        mWorker = new CamWorker();
        // Without this registration the worker would still compute, but no field here would
        // change.
        mWorker.addResultCallback(this);

        // Start it in a new thread
        new Thread(mWorker).start();
    }

    @Override
    protected void onPause() {
        super.onPause();   // Always call the superclass method first

        // mWorker stays null until OpenCV has loaded, so a pause before that skips this; a stopped
        // worker is never restarted, as each resume builds a fresh one.
        if (mWorker != null) {
            // Stop processing incoming data
            mWorker.stopProcessing();

            // Clean up background worker
            mWorker.removeResultCallback(this);
        }

        // Clean up OpenCV
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume() {
        super.onResume();   // Always call the superclass method first

        // When OpenCV is bundled, the callback runs at once on this thread with SUCCESS; otherwise
        // it runs later, once the OpenCV Manager connects.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean up OpenCV
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    /* **************************
     ****** Input Handling *******
     ************************** */
    @Override
    public void onCameraViewStarted(int width, int height) {

    }

    @Override
    public void onCameraViewStopped() {

    }

    /**
     * The lock from the loader callback does nothing if the camera had not opened yet, so each
     * frame retries it until it holds; processFrame then runs all shape detection on this camera
     * thread, and the view displays the Mat it returns.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        if (!mOpenCvCameraView.isLocked()) {
            mOpenCvCameraView.lockAdjustment();
        }
        // When a new image comes in, call the background thread to process it
        return mWorker.processFrame(inputFrame);
    }

    @Override
    public void onFpsUpdate(double fps) {
        mFpsResult = fps;
    }

    @Override
    public void onAvgUpdate(double brght) {
        mAvgResult = brght;
    }

    @Override
    public void onFrameUpdate(byte[] buff) {
        // buff is the worker's single reusable array, so its contents are overwritten on the
        // worker's next pass.
        mBuffResult = buff;
        UnityPlayer.UnitySendMessage("Main Camera", "NewData", "");
    }

    @Override
    public void onShapeUpdate(SHAPETYPE shape) {
        mDetShape = shape;
        // The shape is sent as its number in text, so PENTAGON arrives as "2".
        UnityPlayer.UnitySendMessage("Main Camera", "ShapeDetected", String.valueOf(shape.getValue()));
    }

    @Override
    public void onShapePosUpdate(double[] pos) { mShapePos = pos; }

    public double GetAvgBrightness() { return mAvgResult; }

    public double GetAvgFPS() { return mFpsResult; }

    public byte[] GetBuffer() { return mBuffResult; }

    public int GetShape() { return mDetShape.getValue(); }

    public double[] GetShapePosition() { return mShapePos; }

    /**
     * Both setters need mWorker, which exists only after OpenCV has loaded in onResume.
     */
    public void SetMinThreshold(float val) { mWorker.setMinThreshold(val); }

    public void SetMaxThreshold(float val) { mWorker.setMaxThreshold(val); }
 }
