package com.Company.inCubed;

import android.hardware.Camera;
import android.view.ViewGroup;

import org.opencv.android.JavaCameraView;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Does the hosts' part around the plug-in under Robolectric: Unity's player launches CamHandler,
 * the window system gives the view its surface and the camera hands it preview frames.
 */
class UnityHost {
    /** The camera's preview size for the screen that robolectric.properties sets. */
    static final int WIDTH = 640, HEIGHT = 480;

    final ActivityController<CamHandler> activity = Robolectric.buildActivity(CamHandler.class).setup();
    final CamView view = find((ViewGroup) activity.get().getWindow().getDecorView());

    private static CamView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof CamView) return (CamView) group.getChildAt(i);
        return null;
    }

    /** The window system's part: the view's surface now exists. */
    UnityHost surface() {
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        return this;
    }

    /** The camera's part: a grey 8-bit frame goes to the view as NV21 bytes with neutral chroma. */
    void frame(Mat grey) throws InterruptedException {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        grey.get(0, 0, nv21);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        view.onPreviewFrame(nv21, null);
        Thread.sleep(500);
    }

    /** The camera that the view has open, or null. */
    Camera camera() throws ReflectiveOperationException {
        java.lang.reflect.Field field = JavaCameraView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(view);
    }

    /** A uniform 640x480 grey frame. */
    static Mat grey(int value) {
        return new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(value));
    }

    /** A light 640x480 frame with a dark polygon filled in, or none. */
    static Mat frame(Point... corners) {
        Mat grey = grey(220);
        if (corners.length > 0) Imgproc.fillPoly(grey, List.of(new MatOfPoint(corners)), new Scalar(30));
        return grey;
    }

    /**
     * Corners around the frame's centre, spread evenly from the given angle in degrees, at the
     * given distances in turn: one distance for a regular polygon, two for a star.
     */
    static Point[] polygon(int corners, double turn, double... radii) {
        Point[] points = new Point[corners];
        for (int i = 0; i < corners; i++) {
            double angle = Math.toRadians(turn) + 2 * Math.PI * i / corners;
            points[i] = new Point(WIDTH / 2 + radii[i % radii.length] * Math.cos(angle),
                    HEIGHT / 2 + radii[i % radii.length] * Math.sin(angle));
        }
        return points;
    }

    /** The corners of a width x height rectangle at the frame's centre, turned by the degrees. */
    static Point[] box(double width, double height, double turn) {
        double half = Math.toDegrees(Math.atan2(height, width)), radius = Math.hypot(width, height) / 2;
        return new Point[] {polygon(1, turn + half, radius)[0], polygon(1, turn + 180 - half, radius)[0],
                polygon(1, turn + 180 + half, radius)[0], polygon(1, turn - half, radius)[0]};
    }

    /** The messages that Unity's stand-in got for one method, such as ShapeDetected(0). */
    static String[] messages(String method) {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg.substring(l.msg.indexOf(": ") + 2))
                .filter(m -> m.startsWith(method + "(")).toArray(String[]::new);
    }
}
