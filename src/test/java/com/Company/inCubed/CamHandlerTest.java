package com.Company.inCubed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's jobs, run as Unity's player, the window system and the camera join it. */
@RunWith(RobolectricTestRunner.class)
public class CamHandlerTest {
    private final UnityHost host = new UnityHost();

    @After
    public void close() {
        host.activity.pause().stop().destroy();
    }

    private static boolean workerRuns() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(CamWorker.class.getName())));
    }

    private static Mat grey(int value) {
        return new Mat(UnityHost.HEIGHT, UnityHost.WIDTH, CvType.CV_8UC1, new Scalar(value));
    }

    @Test
    public void brightnessAndRateComeAlsoAfterTheWorkerSpunIdle() throws Exception {
        host.surface();
        Thread.sleep(2000);
        host.frame(grey(128));
        assertEquals(0.5, CamHandler.instance().GetAvgBrightness(), 0.01);
        assertTrue(CamHandler.instance().GetAvgFPS() > 0);
    }

    @Test
    public void pauseStopsTheWorkerAndResumeStartsItAgain() throws Exception {
        host.surface();
        host.frame(grey(128));
        host.activity.pause();
        Thread.sleep(300);
        assertFalse(workerRuns());
        int sent = UnityHost.messages("NewData").length;
        Thread.sleep(300);
        assertEquals(sent, UnityHost.messages("NewData").length);

        host.activity.resume();
        host.frame(grey(64));
        assertEquals(0.25, CamHandler.instance().GetAvgBrightness(), 0.01);
    }
}
