/*
 * Runs the plug-in on image files named in the frames system property and prints, after each
 * image, the new ShapeDetected messages, the shape and position, brightness, frame rate, buffer
 * length and the NewData count. Each image is read as greyscale, resized to the camera's 640x480
 * preview, and fed through UnityHost like a camera frame.
 */
package com.Company.inCubed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: runs the plug-in as Unity's player and the camera would, on the images named by
 * -Dframes=a.png,b.png, and prints what Unity has after each.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost().surface();
        CamHandler plugin = CamHandler.instance();
        int shapes = 0;
        // With no property the default splits into one empty name, which is skipped, so the run
        // only sets up and tears down.
        for (String path : System.getProperty("frames", "").split(",")) {
            if (path.isEmpty()) continue;
            // imread returns an empty Mat when a file cannot be read, which the next line turns
            // into an error.
            Mat grey = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE);
            if (grey.empty()) throw new IllegalArgumentException("cannot read " + path);
            // UnityHost.frame copies exactly 640x480 grey bytes, so every image must be brought to
            // that size first.
            Imgproc.resize(grey, grey, new Size(UnityHost.WIDTH, UnityHost.HEIGHT));
            host.frame(grey);

            String[] found = UnityHost.messages("ShapeDetected");
            System.out.println(path + ":");
            // Messages pile up in the log across images, so only those after the previous count
            // are printed.
            for (String shape : Arrays.copyOfRange(found, shapes, found.length)) System.out.println("  " + shape);
            // Shape and position are printed only when this image added a detection.
            if (found.length > shapes)
                System.out.println("  GetShape() = " + plugin.GetShape()
                        + ", GetShapePosition() = " + Arrays.toString(plugin.GetShapePosition()));
            shapes = found.length;
            System.out.println("  GetAvgBrightness() = " + plugin.GetAvgBrightness()
                    + ", GetAvgFPS() = " + plugin.GetAvgFPS()
                    + ", GetBuffer().length = " + plugin.GetBuffer().length
                    + ", NewData messages = " + UnityHost.messages("NewData").length);
        }
        host.activity.pause().stop().destroy();
    }
}
