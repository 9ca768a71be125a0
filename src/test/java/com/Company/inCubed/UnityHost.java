package com.Company.inCubed;

import android.view.ViewGroup;

import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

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
        Thread.sleep(300);
    }

    /** The messages that Unity's stand-in got for one method, such as ShapeDetected(0). */
    static String[] messages(String method) {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg.substring(l.msg.indexOf(": ") + 2))
                .filter(m -> m.startsWith(method + "(")).toArray(String[]::new);
    }
}
