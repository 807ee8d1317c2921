package com.dalvazo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvazo.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives the app under Robolectric for the start and the tests: the stand-in server with the
 * settings that point the app at it, the launcher found through the manifest, the main looper
 * idled while Volley's answers arrive, the visible text and a screenshot.
 */
public final class AppDriver {
    private static StandInServer sServer;

    private AppDriver() {
    }

    /** Starts the stand-in server once per JVM and points the app's base URLs at it. */
    public static synchronized StandInServer server() {
        if (sServer == null) {
            sServer = StandInServer.start(Integer.getInteger("rb.port", 0));
            pointAt(sServer.url());
        }
        return sServer;
    }

    public static void pointAt(String url) {
        System.setProperty("rb.url", url);
        System.setProperty("rb.secureUrl", url);
        System.setProperty("rb.googleApiUrl", url + "/maps/api/");
    }

    /** The MAIN/LAUNCHER activity the manifest declares. */
    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> launcherActivity(android.content.Context context) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    /** Builds the launcher activity through create, start, resume and visible. */
    public static Activity launch() throws ClassNotFoundException {
        return org.robolectric.Robolectric.buildActivity(
                launcherActivity(org.robolectric.RuntimeEnvironment.getApplication())).setup().get();
    }

    /** Launches the app and skips the first-run walkthrough (Skip twice); returns the dashboard. */
    public static Activity pastWalkthrough() throws ClassNotFoundException {
        Activity home = launch();
        settle(200);
        shadowOf(home).clickMenuItem(com.dalvazo.redbeaconandroid.R.id.skip);
        shadowOf(home).clickMenuItem(com.dalvazo.redbeaconandroid.R.id.skip);
        settle(200);
        return home;
    }

    /** Builds the activity that the given one started last, through create, start and resume. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Builds the activity the intent names, through create, start and resume. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        return org.robolectric.Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Posts a form body to the stand-in server with the app's cookies; returns the reply. */
    public static String post(String path, String body) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().url() + path).openConnection();
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The text on the activity's screen. */
    public static String screenText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (holds(condition)) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A condition on views that are not there yet (null) does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Idles the main looper for a while, so that requests in flight are answered. */
    public static void settle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** The text of every TextView on screen (buttons and fields included), one per line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** The first view at or below root, depth first, that the caller wants; null if none. */
    public static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
