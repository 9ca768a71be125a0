/*
 * Detects simple shapes in camera frames and streams frame statistics and pixels to registered
 * callbacks. processFrame runs on the caller's thread. It stores the latest grey and colour
 * frames, finds large contours, and classifies them by vertex count, corner angles and
 * proportions. It reports each shape type it accepts and the centre of the first one. run() loops
 * on its own thread until stopProcessing, reading those stored frames to report a frame rate, mean
 * brightness and a copy of the colour pixels. The volatile frame fields and the stop flag are the
 * state the two threads share.
 */
package com.Company.inCubed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CamWorker implements Runnable {
    /**
     * The frame rate is recomputed once every this many measureFps calls.
     */
    public static final int     FPS_STEPS = 20;

    private long                mPrevFrameTime;
    private double              mFpsFrequency;
    private double              mPreviousFps;
    private int                 mFpsCounter;

    /**
     * Written by processFrame on the camera thread and read by run() on the worker thread.
     */
    private volatile Mat        lastFrame;
    private volatile Mat        lastFrameCol;
    /**
     * Allocated once, sized from the first colour frame, then refilled and passed to callbacks on
     * every pass.
     */
    private byte[]              returnBuff;
    private volatile boolean    mDoProcess;
    private float               minThreshold;
    private float               maxThreshold;

    private Mat                 emptyMat = null;

    /**
     * Callbacks are added and removed on the activity's thread while other threads notify through
     * this set, each pass walking the set as it was when the pass began.
     */
    private Set<ResultCallback> mResultCallbacks = new CopyOnWriteArraySet<ResultCallback>();


    /**
     * Each method is called on the thread that produced the result: fps, brightness and buffer
     * come from run(), shape and position from processFrame.
     */
    public interface ResultCallback {
        void onFpsUpdate(double fps);
        void onAvgUpdate(double brght);
        void onFrameUpdate(byte[] buff);
        void onShapeUpdate(CamHandler.SHAPETYPE shape);
        void onShapePosUpdate(double[] pos);
    }

    public CamWorker() {
        this.lastFrame = null;
        this.lastFrameCol = null;
        this.minThreshold = 10;
        this.maxThreshold = 10;
        // Set here rather than in run(), so that a stop that comes before the thread runs holds.
        this.mDoProcess = true;
    }

    /**
     * The set ignores duplicates, so a callback added twice is notified once.
     */
    public void addResultCallback(ResultCallback resultCallback) {
        mResultCallbacks.add(resultCallback);
    }

    public void removeResultCallback(ResultCallback resultCallback) {
        mResultCallbacks.remove(resultCallback);
    }

    public void stopProcessing() {
        mDoProcess = false;
    }

    /**
     * Reads function as a polar line, rho then theta, and draws it across the full width as y = a
     * x + b with a = -cos/sin and b = rho/sin; rho 100 and theta pi/2 give a near 0 and b 100, a
     * horizontal line at y = 100.
     */
    private Mat drawLine(double[] function, Mat draw, Scalar col) {
        float a;
        float b;
        if (function[1] != 0) {
            a = (float)(-1/Math.tan(function[1]));
            b = (float)(function[0]/Math.sin(function[1]));
            Imgproc.line(draw, new Point(0.0, b), new Point(draw.size().width, a*draw.size().width+b), col);
        } else {
            // Vertical
            Imgproc.line(draw, new Point(function[0], 0.0), new Point(function[0], draw.size().height), col);
        }
        return draw;
    }

    /**
     * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2; pt0 (0,0), pt1 (1,0)
     * and pt2 (0,1) give 0, a right angle, and the 1e-6 keeps the division defined when points
     * coincide.
     */
    private double getAngle(double[] pt1, double[] pt2, double[] pt0){
        double dx1 = pt1[0] - pt0[0];
        double dy1 = pt1[1] - pt0[1];
        double dx2 = pt2[0] - pt0[0];
        double dy2 = pt2[1] - pt0[1];
        return (dx1*dx2 + dy1*dy2) / Math.sqrt((dx1*dx1 + dy1*dy1) * (dx2*dx2 + dy2*dy2) + 1e-6);
    }

    public Mat processFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        lastFrame = inputFrame.gray();
        lastFrameCol = inputFrame.rgba();
        // The detection steps work on a Mat of their own, so that lastFrame keeps the grey frame.
        Mat edges = new Mat();

        // Gaussian blur
        Imgproc.GaussianBlur(lastFrame, edges, new Size(7, 7), 0);

        // Threshold
        Imgproc.adaptiveThreshold(edges, edges, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 5, 2);
        // Adaptive thresholding leaves dark strokes at 0, so inverting makes outlines white;
        // dilation then thickens them to close small gaps before Canny.
        Core.bitwise_not(edges, edges);
        // Dilation
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 4));
        Imgproc.dilate(edges, edges, kernel);
        kernel.release();

        Imgproc.Canny(edges, edges, 30, 80);

        List<MatOfPoint> contours = new ArrayList<>();

        // Try to find Contours
        List<MatOfPoint> impContours = new ArrayList<>();
        List<MatOfPoint> detContour = new ArrayList<>();

        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        for (int n = 0; n < contours.size(); n++) {
            MatOfPoint contour = contours.get(n);
            // Contours under 5000 square pixels are dropped before any polygon work.
            double contArea = Math.abs(Imgproc.contourArea(contour));
            // Skip small contours
            if  (contArea < 5000)
                continue;
            impContours.add(contours.get(n));
        }

        for (int n = 0; n < impContours.size(); n++) {
            MatOfPoint contour = impContours.get(n);
            MatOfPoint2f contour2f = new MatOfPoint2f( contour.toArray() );
            // The approxPolyDP tolerance is 5% of the contour's point count, not its length, so a
            // contour of 200 points may shift by up to 10 pixels.
            MatOfPoint2f approx  = new MatOfPoint2f();

            // Approximate the contour with a polygon
            Imgproc.approxPolyDP(contour2f, approx, contour.total()*0.05, true);
            MatOfPoint approxMatPts = new MatOfPoint( approx.toArray() );
            contour2f.release();
            approx.release();

            // Calculate bounding box and total number of vertices
            Rect boundingRect = Imgproc.boundingRect(contour);
            // Non-convex polygons count only with 10 vertices, as a star; a star is not added to
            // detContour, so it gets no position and the loop goes on.
            int vertices = (int)approxMatPts.total();

            // Only do further work on convex contours
            if (Imgproc.isContourConvex(approxMatPts)) {
                // Triangle
                if (vertices == 3) {
                    detContour.add(contour);
                    notifyShapeResult(CamHandler.SHAPETYPE.TRIANGLE);
                }
                // Rectangle or Pentagon or Heptagon
                else if (vertices >= 4 && vertices <= 7 ) {
                    // Six vertices enter this branch but match none of the cases below, so nothing
                    // is reported for them.
                    List<Double> cos = new ArrayList<>();

                    // For n vertices this collects n-1 cosines, at vertices 1 to n-1, so vertex 0
                    // is never checked; with 4 vertices j runs 2, 3, 4, and the last step wraps to
                    // vertex 0 as one ray.
                    for (int j = 2; j < vertices+1; j++){
                        cos.add(getAngle(approxMatPts.get(j % vertices, 0), approxMatPts.get(j - 2, 0), approxMatPts.get(j - 1, 0)));
                    }
                    // Get min angle value and max angle value
                    double mincos = Collections.min(cos);
                    double maxcos = Collections.max(cos);

                    // Cosine in between of what we want means it's close to 90 degrees
                    // if it's 4 vertices it should be a rectangle
                    if (vertices == 4 && mincos >= -0.1 && maxcos <= 0.3) {

                        // Width and Height differ
                        double rectSides = Math.abs(1-((double)boundingRect.width / boundingRect.height));
                        // Only boxes whose width-to-height ratio differs from 1 by over 20% count:
                        // 100 by 100 gives 0 and is skipped, 150 by 100 gives 0.5 and is reported.
                        if (rectSides > 0.2) {
                            detContour.add(contour);
                            notifyShapeResult(CamHandler.SHAPETYPE.RECTANGLE);
                        }
                    }
                    // We get cos(108) of values so -0.309
                    else if (vertices == 5 && mincos >= -0.45 && maxcos <= -0.15) {
                        detContour.add(contour);
                        notifyShapeResult(CamHandler.SHAPETYPE.PENTAGON);
                    }
                    // Heptagon
                    else if (vertices == 7 && mincos >= -0.7 && maxcos <= -0.45) {
                        // A regular heptagon's corners have a cosine of about -0.62, inside this
                        // range.
                        detContour.add(contour);
                        notifyShapeResult(CamHandler.SHAPETYPE.HEPTAGON);
                    }
                    // Circle. Will have many sides so check area and width/height
                }  else {
                    // Vertex counts outside 3 to 7 land here. radius is an integer half, so width
                    // 101 gives 50; a 100-wide circle of area about 7854 gives a ratio of 1 and
                    // passes, a filled 100 by 100 square gives about 1.27 and fails.
                    double circleArea = Math.abs(Imgproc.contourArea(contour));
                    double radius = boundingRect.width / 2;
                    double widthHeight = (double)boundingRect.width / boundingRect.height;
                    double circAreaDif = circleArea / (Math.PI * Math.pow(radius, 2));

                    // Difference between width and height
                    double widHeiDif = Math.abs(1-widthHeight);

                    // Check circularity with a threshold of 20%
                    if (widHeiDif > 0.2 || Math.abs(1 - circAreaDif) > 0.2) {
                        // Released here because continue skips the release further down.
                        approxMatPts.release();
                        continue;
                    }

                    detContour.add(contour);
                    notifyShapeResult(CamHandler.SHAPETYPE.CIRCLE);
                }
            } else {
                // We have a star! Yay
                if (vertices == 10)
                    notifyShapeResult(CamHandler.SHAPETYPE.STAR);
            }
            approxMatPts.release();

            // Report the position of the first detected shape
            if (detContour.size() > 0) {
                // detContour grows only when a shape is accepted, so the first accepted one ends
                // the loop and at most one position goes out per frame; x 10 and width 101 give a
                // centre of 60.
                double[] pos = new double[2];
                pos[0] = boundingRect.x + (boundingRect.width / 2);
                pos[1] = boundingRect.y + (boundingRect.height / 2);
                notifyShapePosResult(pos);

                break;
            }
        }

        // The camera's own frames are reused, but these mats are made for this frame alone.
        edges.release();
        // contours holds every MatOfPoint that impContours and detContour refer to, so releasing
        // these frees them all.
        hierarchy.release();
        for (MatOfPoint contour : contours)
            contour.release();

        // Only the first frame's size is used; later frames of another size get the same Mat.
        if (emptyMat == null) {
            emptyMat = new Mat(lastFrame.size(), CvType.CV_8UC1);
        }
        return emptyMat;
    }

    @Override
    public void run() {
        mFpsFrequency = Core.getTickFrequency();
        mPrevFrameTime = Core.getTickCount();

        while (mDoProcess) {
            if (lastFrame != null) {
                // Perform calculations
                double fps = measureFps();
                notifyFpsResult(fps);

                // The grey mean divided by 256 lies from 0 to just under 1; a mean of 128 gives
                // 0.5.
                double avgbrht = Core.mean(lastFrame).val[0] / 256;
                notifyAvgResult(avgbrht);

                if (lastFrameCol == null) {
                    // Create new matrix
                    lastFrameCol = new Mat(lastFrame.size(), CvType.CV_8UC4);
                }
                if (returnBuff == null) {
                    // Sized once from the first colour frame: 640 by 480 with 4 channels gives
                    // 1,228,800 bytes.
                    returnBuff = new byte[(int)(lastFrameCol.total() * lastFrameCol.channels())];
                }
            }
            // Send to Unity
            if (lastFrameCol != null && returnBuff != null) {
                lastFrameCol.get(0, 0, returnBuff);
                if (returnBuff.length > 0) {
                    notifyBuffResult(returnBuff);
                }
            }
        }
    }

    public void setMinThreshold(float val) {
        minThreshold = val;
    }

    public void setMaxThreshold(float val) {
        maxThreshold = val;
    }

    /**
     * Returns frames per second over the last FPS_STEPS calls, and 0 before the 20th call. At 1e9
     * ticks per second with 20 calls spanning 5e8 ticks, this gives 40. The calls counted are
     * passes of run(), not camera frames.
     */
    public double measureFps() {
        mFpsCounter++;

        if (mFpsCounter % FPS_STEPS == 0)
        {
            long nextFrameTime = Core.getTickCount();
            mPreviousFps = FPS_STEPS*mFpsFrequency/(nextFrameTime - mPrevFrameTime);
            mPrevFrameTime = nextFrameTime;
        }

        return mPreviousFps;
    }

    /**
     * Each notify method walks a snapshot of the callback set, so a callback removed mid-pass may
     * still get this call.
     */
    private void notifyFpsResult(double fps) {
        for (CamWorker.ResultCallback resultCallback : mResultCallbacks) {
            resultCallback.onFpsUpdate(fps);
        }
    }

    private void notifyAvgResult(double brght) {
        for (CamWorker.ResultCallback resultCallback : mResultCallbacks) {
            resultCallback.onAvgUpdate(brght);
        }
    }

    private void notifyBuffResult(byte[] buff) {
        for (CamWorker.ResultCallback resultCallback : mResultCallbacks) {
            resultCallback.onFrameUpdate(buff);
        }
    }

    private void notifyShapeResult(CamHandler.SHAPETYPE shape) {
        for (CamWorker.ResultCallback resultCallback : mResultCallbacks) {
            resultCallback.onShapeUpdate(shape);
        }
    }

    private void notifyShapePosResult(double[] pos) {
        for (CamWorker.ResultCallback resultCallback : mResultCallbacks) {
            resultCallback.onShapePosUpdate(pos);
        }
    }
}
