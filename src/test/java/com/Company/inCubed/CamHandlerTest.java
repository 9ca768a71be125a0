/*
 * Drives CamHandler the way Unity's player, the window system and the camera would, then checks
 * what reaches Unity's logged messages and the plug-in's getters. Each test gets a fresh UnityHost
 * whose activity is already set up. Most tests give the view its surface first and then feed
 * frames with host.frame, which waits 500 ms so the worker can answer before the assertions run.
 * Messages pile up in the log through a test, so the counts grow frame by frame. The last test
 * drives CamWorker on its own, without the activity.
 */
package com.Company.inCubed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The plug-in's jobs, run as Unity's player, the window system and the camera join it. */
@RunWith(RobolectricTestRunner.class)
public class CamHandlerTest {
    /**
     * Building the host runs Robolectric's setup, so the activity has already been created,
     * started and resumed when a test body begins.
     */
    private final UnityHost host = new UnityHost();

    @After
    public void close() {
        // Takes the activity down in lifecycle order after each test, because every test builds
        // its own host and activity.
        host.activity.pause().stop().destroy();
    }

    /**
     * Scans the stack of every live thread for a frame whose class name equals CamWorker's
     * exactly, so it is true only while some thread is executing CamWorker's own code.
     */
    private static boolean workerRuns() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(CamWorker.class.getName())));
    }

    @Test
    public void startLoadsOpenCvRunsTheWorkerAndOpensTheCamera() throws Exception {
        assertSame(host.activity.get(), CamHandler.instance());
        assertTrue(ShadowLog.getLogsForTag(CamHandler.TAG).stream().anyMatch(l -> l.msg.equals("OpenCV loaded successfully")));
        assertTrue(workerRuns());

        // The camera is checked only after the view has been given its surface.
        host.surface();
        Camera camera = host.camera();
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void eachShapeIsReportedWithTheCentreOfItsBox() throws Exception {
        host.surface();
        // Every shape is centred on the frame, and -90 degrees puts the first corner straight
        // above the centre: radius 150 gives (320, 90). The 90-corner polygon comes close to a
        // circle, and the last shape is a 220x110 box turned 10 degrees.
        Point[][] shapes = {UnityHost.polygon(3, -90, 150), UnityHost.polygon(5, -90, 150),
                UnityHost.polygon(7, -90, 150), UnityHost.polygon(90, 0, 120), UnityHost.box(220, 110, 10)};
        // The reported value the test expects for each shape above, in the same order.
        int[] values = {0, 2, 3, 4, 1};
        for (int i = 0; i < shapes.length; i++) {
            host.frame(UnityHost.frame(shapes[i]));
            String[] found = UnityHost.messages("ShapeDetected");
            // The log keeps every earlier message, so after the i-th frame there are i + 1
            // ShapeDetected messages.
            assertEquals(i + 1, found.length);
            assertEquals("ShapeDetected(" + values[i] + ")", found[i]);
            assertEquals(values[i], CamHandler.instance().GetShape());
            // The triangle's corners become integers, about (320, 90), (449, 315) and (190, 315),
            // giving a box whose centre is near (320, 203); the tolerance of 3 pixels covers
            // rounding in the plug-in's own contour.
            Rect box = Imgproc.boundingRect(new MatOfPoint(shapes[i]));
            assertArrayEquals(new double[] {box.x + box.width / 2.0, box.y + box.height / 2.0},
                    CamHandler.instance().GetShapePosition(), 3);
        }
        // Ten corners alternating between radii 200 and 110 make a five-pointed star, which must
        // report 5.
        host.frame(UnityHost.frame(UnityHost.polygon(10, -90, 200, 110)));
        assertEquals("ShapeDetected(5)", UnityHost.messages("ShapeDetected")[shapes.length]);
    }

    @Test
    public void smallShapesSquaresAndEmptyFramesReportNothing() throws Exception {
        host.surface();
        host.frame(UnityHost.frame(UnityHost.polygon(3, -90, 150)));
        // A copy taken after the triangle, so the later comparison holds against these values
        // whatever array the getter returns afterwards.
        double[] position = CamHandler.instance().GetShapePosition().clone();

        // An 80x40 box, a 150x150 square and a frame with no shape at all must each leave the
        // message count, the shape and the position unchanged.
        host.frame(UnityHost.frame(UnityHost.box(80, 40, 10)));
        host.frame(UnityHost.frame(UnityHost.box(150, 150, 10)));
        host.frame(UnityHost.frame());
        assertArrayEquals(new String[] {"ShapeDetected(0)"}, UnityHost.messages("ShapeDetected"));
        assertEquals(0, CamHandler.instance().GetShape());
        assertArrayEquals(position, CamHandler.instance().GetShapePosition(), 0);
    }

    @Test
    public void theColourFrameReachesUnity() throws Exception {
        host.surface();
        // Brightness 100 with neutral chroma should come back as grey pixels of about 100 in every
        // colour channel.
        host.frame(UnityHost.grey(100));
        assertTrue(UnityHost.messages("NewData").length > 0);
        byte[] rgba = CamHandler.instance().GetBuffer();
        // 640 x 480 pixels x 4 bytes is 1,228,800 bytes.
        assertEquals(UnityHost.WIDTH * UnityHost.HEIGHT * 4, rgba.length);
        for (int i = 0; i < rgba.length; i += 4) {
            assertEquals(100, rgba[i] & 0xff, 3);
            assertEquals(rgba[i], rgba[i + 1]);
            assertEquals(rgba[i], rgba[i + 2]);
            // The alpha byte is 255, which reads as -1 in Java's signed byte.
            assertEquals(-1, rgba[i + 3]);
        }
    }

    @Test
    public void theCameraIsLockedOnceOpenAndFocusesOnRequest() throws Exception {
        assertFalse(host.view.isLocked());
        host.surface();
        host.frame(UnityHost.grey(128));
        assertTrue(host.view.isLocked());
        Camera.Parameters params = host.camera().getParameters();
        assertTrue(params.getAutoExposureLock());
        assertTrue(params.getAutoWhiteBalanceLock());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());

        host.view.autoFocus();
        assertTrue(shadowOf(host.camera()).hasRequestedAutoFocus());
    }

    @Test
    public void brightnessAndRateComeAlsoAfterTheWorkerSpunIdle() throws Exception {
        host.surface();
        // Two seconds with no frames lets the worker go idle before the next frame arrives.
        Thread.sleep(2000);
        host.frame(UnityHost.grey(128));
        // The expected brightness is relative to full scale: 128 gives about 0.5, and 64 below
        // gives about 0.25.
        assertEquals(0.5, CamHandler.instance().GetAvgBrightness(), 0.01);
        assertTrue(CamHandler.instance().GetAvgFPS() > 0);
    }

    @Test
    public void pauseStopsTheWorkerAndResumeStartsItAgain() throws Exception {
        host.surface();
        host.frame(UnityHost.grey(128));
        host.activity.pause();
        // Gives the worker time to leave before the threads are scanned, then a second 300 ms
        // window must add no NewData messages.
        Thread.sleep(300);
        assertFalse(workerRuns());
        int sent = UnityHost.messages("NewData").length;
        Thread.sleep(300);
        assertEquals(sent, UnityHost.messages("NewData").length);

        host.activity.resume();
        host.frame(UnityHost.grey(64));
        assertEquals(0.25, CamHandler.instance().GetAvgBrightness(), 0.01);
    }

    @Test
    public void aPauseThatRacesTheWorkerNeitherLeavesItSpinningNorKillsTheCameraThread() throws Exception {
        // A worker told to stop before its thread starts must return from run within the
        // one-second join.
        CamWorker early = new CamWorker();
        early.stopProcessing();
        Thread thread = new Thread(early);
        thread.start();
        thread.join(1000);
        assertFalse(thread.isAlive());

        // The first callback to hear of a shape has another thread remove both, as onPause does.
        CamWorker worker = new CamWorker();
        List<CamWorker.ResultCallback> listeners = new ArrayList<>();
        // Ensures that only the first shape callback starts the removal; the second listener's
        // call does nothing.
        AtomicBoolean paused = new AtomicBoolean();
        class Listener implements CamWorker.ResultCallback {
            public void onFpsUpdate(double fps) {}
            public void onAvgUpdate(double brght) {}
            public void onFrameUpdate(byte[] buff) {}
            public void onShapePosUpdate(double[] pos) {}
            public void onShapeUpdate(CamHandler.SHAPETYPE shape) {
                // The removal runs on another thread while processFrame is still notifying
                // listeners. completeOnTimeout makes the join return after at most 300 ms, even if
                // the removal waits for the thread that is inside this callback.
                if (!paused.getAndSet(true))
                    CompletableFuture.runAsync(() -> listeners.forEach(worker::removeResultCallback))
                            .completeOnTimeout(null, 300, TimeUnit.MILLISECONDS).join();
            }
        }
        listeners.addAll(List.of(new Listener(), new Listener()));
        listeners.forEach(worker::addResultCallback);
        Mat grey = UnityHost.frame(UnityHost.polygon(3, -90, 150));
        // processFrame has to finish and return a frame even though its listener list empties
        // while it is notifying them.
        assertNotNull(worker.processFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
            public Mat rgba() { return grey; }
            public Mat gray() { return grey; }
        }));
    }
}
