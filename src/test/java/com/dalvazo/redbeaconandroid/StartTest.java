/*
 * Robolectric tests that launch the app through AppDriver and check what it does at start: the
 * calls it makes to the StandInServer, the walkthrough pager and its skip item, the retry screen
 * when no server answers, and the block screen when the server marks the app as blocked. Every
 * test uses the one server that AppDriver.server() returns. reset runs after each test and undoes
 * the two things tests change: the app-block setting and the URL the app talks to.
 */
package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J1, J2 and J33: what the app does from its start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private final StandInServer mServer = AppDriver.server();

    @After
    public void reset() {
        mServer.setAppBlock(false, "");
        AppDriver.pointAt(mServer.url());
    }

    @Test
    public void startChecksAppBlockAndSessionWithTheServer() throws Exception {
        // Counts are taken before launch because the server is shared, so earlier tests may
        // already have added hits; the wait below looks for a rise, not a fixed number.
        int blockChecks = mServer.hits("/api/v2/legacy-consumerapp/");
        int whoami = mServer.hits("/rpc/whoami");
        Activity home = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/rpc/whoami") > whoami
                && mServer.hits("/api/v2/legacy-consumerapp/") > blockChecks, 10000));
        AppDriver.settle(300);
        // The preference is read with a default of true, so this passes only when the app has
        // stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("is_mobile_web_ready", true));
        // This passes if nothing was started, or if the next started activity is not
        // AppBlockActivity.
        assertTrue(shadowOf(home).getNextStartedActivity() == null
                || !AppBlockActivity.class.getName().equals(shadowOf(home).getNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void walkthroughSkipsToLastPageThenToTheDashboard() throws Exception {
        Activity home = AppDriver.launch();
        AppDriver.settle(300);
        ViewPager pager = home.findViewById(R.id.home_image_pager);
        // There are seven pages, so the last one has index 6, and the first skip jumps there.
        assertEquals(7, pager.getAdapter().getCount());
        assertTrue(AppDriver.screenText(home).contains("Home improvement is finally easy with Dalvazo"));
        assertTrue(home.findViewById(R.id.circles).isShown());

        shadowOf(home).clickMenuItem(R.id.skip);
        AppDriver.settle(200);
        assertEquals(6, pager.getCurrentItem());
        // After the first skip, firstTime has still not been stored as false: reaching the last
        // page does not finish the walkthrough.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstTime", true));

        // A second skip, made on the last page, leaves the walkthrough, stores firstTime as false
        // and shows the dashboard.
        shadowOf(home).clickMenuItem(R.id.skip);
        AppDriver.settle(300);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstTime", true));
        String dashboard = AppDriver.screenText(home);
        assertTrue(dashboard, dashboard.contains("Log in") && dashboard.contains("New request"));
    }

    @Test
    public void withTheServerDownRetryLoadsOnceItIsUp() throws Exception {
        // Port 1 on localhost, where the test relies on nothing listening, so the app's requests
        // fail and it shows the retry screen.
        AppDriver.pointAt("http://127.0.0.1:1");
        Activity home = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> home.findViewById(com.dalvazo.base.R.id.NoConnectionFragment_retry) != null, 10000));
        assertTrue(AppDriver.screenText(home).contains("Retry"));

        // A retry while the app still points at the dead address must bring the retry screen back.
        home.findViewById(com.dalvazo.base.R.id.NoConnectionFragment_retry).performClick();
        assertTrue(AppDriver.idleUntil(() -> home.findViewById(com.dalvazo.base.R.id.NoConnectionFragment_retry) != null, 10000));
        assertTrue(AppDriver.screenText(home).contains("Retry"));

        // The whoami count is taken after repointing, so the rise that the wait looks for comes
        // from this retry.
        AppDriver.pointAt(mServer.url());
        int whoami = mServer.hits("/rpc/whoami");
        home.findViewById(com.dalvazo.base.R.id.NoConnectionFragment_retry).performClick();
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/rpc/whoami") > whoami, 10000));
        AppDriver.settle(300);
        assertFalse(AppDriver.screenText(home).contains("Retry"));
    }

    @Test
    public void blockedAppOpensTheBlockScreen() throws Exception {
        mServer.setAppBlock(true, "https://m.example/home");
        Activity home = AppDriver.launch();
        // The condition never holds, so this only lets the app run until the 1000 limit; the
        // result is ignored.
        AppDriver.idleUntil(() -> false, 1000);
        Intent started;
        // Takes started activities in turn until AppBlockActivity is found; if none is found,
        // started ends as null and the assert below fails.
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started != null && !AppBlockActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started != null);
        // The URL given to setAppBlock must be stored under new_mobile_web_url.
        assertEquals("https://m.example/home",
                PreferenceManager.getDefaultSharedPreferences(home).getString("new_mobile_web_url", null));
    }
}
