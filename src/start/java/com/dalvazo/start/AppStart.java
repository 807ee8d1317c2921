package com.dalvazo.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): the stand-in server, then the launcher activity of the manifest
 * under Robolectric; prints the visible text and writes a screenshot (-Dstart.png, default
 * target/start.png). Not named like a test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + AppDriver.server().url());
        Activity activity = AppDriver.launch();
        AppDriver.settle(Long.getLong("start.millis", 1500));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        AppDriver.screenshot(activity, png);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.print(AppDriver.screenText(activity));
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
