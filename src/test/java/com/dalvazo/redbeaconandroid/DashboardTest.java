/*
 * Robolectric tests that drive the app's real screens against the server in mServer, covering the
 * dashboard's request list, pull-to-refresh and header stretching, the walkthrough's map page, the
 * example-task pager, the help screen and an expired session. Setup goes through the app's own
 * network calls: signUp registers a user and stores it in UserModelManager, and post submits
 * requests, both blocking through await until the listener answers. Each test then launches or
 * follows screens through AppDriver and idles until the expected text appears. The server keeps
 * accounts, jobs and hit counters across calls, so tests read a counter before acting and compare
 * it afterwards.
 */
package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** J3, J4, J27 and J28: the dashboard, the example tasks and home slide, help, the home location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardTest {
    /**
     * Passed as the error listener to each app request in this class, so an error answer fails the
     * test at once with its text instead of letting await time out.
     */
    private static final Response.ErrorListener FAIL = error -> fail(String.valueOf(error));
    /**
     * Shared server from AppDriver: tests seed jobs and responses on it and read its per-path hit
     * counts.
     */
    private final StandInServer mServer = AppDriver.server();

    /** Runs one of the app's requests and idles until its answer arrives. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Response.Listener<T>> call) {
        // A one-slot array, because the lambda can capture only effectively final locals; the
        // listener writes the answer into slot 0.
        Object[] got = new Object[1];
        call.accept(answer -> got[0] = answer);
        // Idles for up to 10000 ms; since null means "not arrived", a listener called with null
        // would also end in a failed assert here.
        assertTrue(AppDriver.idleUntil(() -> got[0] != null, 10000));
        // Unchecked cast; T is fixed by the caller, which is why some call sites pass an explicit
        // type witness such as DashboardTest.<String>await.
        return (T) got[0];
    }

    /** A fresh user signed up through the app's own call, as J5 leaves it. */
    private static String signUp(Activity activity) {
        // nanoTime makes each address unique, so repeated sign-ups against the same server never
        // collide.
        String email = "dash" + System.nanoTime() + "@example.com";
        UserModelV2 user = await(l -> RbApiRequests.newAccount(activity, l, FAIL, email, "5550100789", "secret1", "Dee", "Ash"));
        // Registering the returned user is what makes the app treat itself as logged in on later
        // screens.
        UserModelManager.getInstance().addUserModel(user);
        return email;
    }

    /** A request posted with the app's own call, as J11 posts it; returns its id. */
    private String post(Activity activity, String email, String subtaskId) {
        List<RbNameValuePair> body = new ArrayList<>();
        body.add(new RbNameValuePair("subtask_id", subtaskId));
        body.add(new RbNameValuePair("approx_location", "62701"));
        body.add(new RbNameValuePair("details", "Soon please"));
        // The answer is ignored; waiting for it only ensures the server has stored the job before
        // jobIds is read.
        DashboardTest.<RequestV2Activity.NewJobModel>await(l -> RbApiRequests.submitRequest(activity, l, FAIL, body));
        List<String> ids = mServer.jobIds(email);
        // Takes the last of the user's job ids, which the tests treat as the job just posted.
        return ids.get(ids.size() - 1);
    }

    /** The dashboard row showing the title. */
    private static View row(Activity home, String title) {
        // Only rows currently laid out are children of the list, so a title scrolled off screen is
        // not found and ends in the AssertionError below.
        ListView list = home.findViewById(R.id.JobsListFragment_jobs);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.RequestRow_job_title);
            if (shown != null && title.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** What the layout does when the user pulls the list down far enough. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reflection reads the layout's private mListener so the refresh callback runs as a
        // finished pull would, without simulating the gesture; the call breaks if that field is
        // renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void dashboardListsMyRequestsAndOpensThem() throws Exception {
        // first serves only as the Context for the app's API calls that seed the account and its
        // jobs.
        Activity first = AppDriver.pastWalkthrough();
        String email = signUp(first);
        // Subtasks 580, 670 and 1450 become the rows the assertions below find as "Interior
        // painting", "House cleaning" and "Lawn mowing".
        String open = post(first, email, "580");
        String expired = post(first, email, "670");
        String canceled = post(first, email, "1450");
        // A single response from pro 101 gives the open row its "1 response" line.
        mServer.respond(open, 101, "I can do it for $120");
        mServer.setJobExpired(expired);
        DashboardTest.<String>await(l -> RbApiRequests.cancelJob(first, l, FAIL, canceled, "other", "changed my mind"));

        Activity home = AppDriver.launch();
        // Waiting for the past section ensures the whole list has loaded before the screen text is
        // read.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(home).contains("Past requests"), 10000));
        String screen = AppDriver.screenText(home);
        // (?s) lets .* span newlines, so the pattern checks order: the open heading, then the open
        // job's title and response count on consecutive lines, then the past heading somewhere
        // below.
        assertTrue(screen, screen.matches("(?s).*Open requests\nInterior painting\n1 response\n.*Past requests\n.*"));
        assertFalse(screen.contains("Log in"));
        View openRow = row(home, "Interior painting");
        assertTrue(openRow.findViewById(R.id.RequestRow_default_image).isShown());
        View canceledRow = row(home, "Lawn mowing");
        assertEquals("Canceled", ((TextView) canceledRow.findViewById(R.id.RequestRow_job_status)).getText().toString());
        assertTrue(canceledRow.findViewById(R.id.RequestRow_job_canceled_state).isShown());
        assertFalse(canceledRow.findViewById(R.id.RequestRow_default_image).isShown());

        openRow.findViewById(R.id.RequestRow_job_button).performClick();
        Intent responses = shadowOf(home).getNextStartedActivity();
        assertEquals(ResponseListActivity.class.getName(), responses.getComponent().getClassName());
        // The open job's button opens its response list; the default true in getBooleanExtra makes
        // a missing EXPIRED extra fail just like a wrong one.
        assertEquals(open, responses.getStringExtra("job_id"));
        assertFalse(responses.getBooleanExtra("EXPIRED", true));
        row(home, "House cleaning").findViewById(R.id.RequestRow_job_details).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(expired, details.getStringExtra("job_id"));
        // The expired job's same button leads instead to a page that reports the expiry.
        row(home, "House cleaning").findViewById(R.id.RequestRow_job_button).performClick();
        Activity expiredPage = AppDriver.follow(home);
        AppDriver.settle(200);
        assertTrue(AppDriver.screenText(expiredPage).contains("This request has expired."));

        // pull to refresh brings requests made elsewhere
        for (int i = 0; i < 5; i++) {
            post(first, email, "3080");
        }
        // Counting list fetches before the pull lets the later assert prove that the refresh
        // really asked the server again.
        int fetches = mServer.hits("/m/consumer/get_all_jobs");
        SwipeRefreshLayout pull = home.findViewById(R.id.JobsListFragment_pull_refresh);
        assertTrue(pull.isEnabled());
        pull(pull);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(home).contains("Handyman services"), 10000));
        assertTrue(mServer.hits("/m/consumer/get_all_jobs") > fetches);

        // a drag at the top stretches the header; one that starts lower grows it only from the top
        ListView list = home.findViewById(R.id.JobsListFragment_jobs);
        // While the list sits at the top, child 0 is the stretchable header.
        View header = list.getChildAt(0);
        int base = header.getHeight();
        // A 40-pixel drag downward (y 100 to 140) at the top must raise the header's layout height
        // above its laid-out height.
        touch(list, MotionEvent.ACTION_DOWN, 100);
        touch(list, MotionEvent.ACTION_MOVE, 140);
        assertTrue(header.getLayoutParams().height > base);
        touch(list, MotionEvent.ACTION_UP, 140);
        AppDriver.settle(500);
        // Scrolling 10 pixels pushes the header partly above the list, so its top goes negative.
        list.scrollListBy(10);
        AppDriver.settle(100);
        assertTrue(list.getChildAt(0).getTop() < 0);
        // This drag starts while the list is scrolled; after jumping back to the top, a further
        // 10-pixel move (610 to 620) may add only 5 to the header height.
        touch(list, MotionEvent.ACTION_DOWN, 600);
        touch(list, MotionEvent.ACTION_MOVE, 610);
        list.setSelection(0);
        AppDriver.settle(100);
        int before = header.getHeight();
        touch(list, MotionEvent.ACTION_MOVE, 620);
        assertEquals(before + 5, header.getLayoutParams().height);
    }

    private static void touch(ListView list, int action, float y) {
        // Event at x 20 with time and meta state 0, handed straight to onTouchEvent, so no parent
        // interception takes part.
        list.onTouchEvent(MotionEvent.obtain(0, 0, action, 20, y, 0));
    }

    /** Types into the map page's search and idles until the addresses are shown. */
    private static ListView search(Activity activity, String text) {
        ListView results = activity.findViewById(R.id.MapContainer_results);
        ((EditText) activity.findViewById(R.id.MapContainer_search)).setText(text);
        assertTrue(AppDriver.idleUntil(() -> results.getChildCount() > 0, 10000));
        return results;
    }

    private static String dialogText() {
        // Waits until any dialog exists, then returns the visible text of the most recent one.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        return AppDriver.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void walkthroughMapPageStoresMyHomeAndTheDashboardShowsIt() throws Exception {
        Activity home = AppDriver.launch();
        AppDriver.settle(200);
        // On a fresh launch the skip menu item leaves the walkthrough slides for the map page.
        shadowOf(home).clickMenuItem(R.id.skip);
        AppDriver.settle(200);
        ((EditText) home.findViewById(R.id.MapContainer_search)).setText(" ");
        assertTrue(dialogText().contains("Request denied"));
        ShadowDialog.getLatestDialog().dismiss();

        ListView results = search(home, "12 main");
        assertEquals("12 Main St", ((TextView) results.getChildAt(0).findViewById(R.id.address_line)).getText().toString());
        assertEquals("Springfield, IL", ((TextView) results.getChildAt(0).findViewById(R.id.city_state)).getText().toString());
        // Back clears the search and stores no home: firstTime, whose default is true, is still
        // unset or true.
        home.onBackPressed();
        assertEquals("", ((EditText) home.findViewById(R.id.MapContainer_search)).getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstTime", true));

        // The Street View count is read before an address is picked, so the final assert can see a
        // new fetch.
        int streetViews = mServer.hits("/maps/api/streetview");
        results = search(home, "12 main");
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Picking an address flips firstTime to false, which marks the walkthrough as done.
        assertTrue(AppDriver.idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstTime", true), 10000));
        AppDriver.settle(300);
        ViewPager pager = home.findViewById(R.id.example_subtask_pager);
        // One slide more than the 10 the pager holds in exampleTaskStartsTheWizardWithIt.
        assertEquals(11, pager.getAdapter().getCount());
        String dashboard = AppDriver.screenText(home);
        // The dashboard now opens with the chosen street line and offers a new request.
        assertTrue(dashboard, dashboard.startsWith("12 Main St\n") && dashboard.contains("New request"));
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/maps/api/streetview") > streetViews, 10000));
    }

    @Test
    public void exampleTaskStartsTheWizardWithIt() throws Exception {
        Activity home = AppDriver.pastWalkthrough();
        ViewPager pager = home.findViewById(R.id.example_subtask_pager);
        // With 10 slides the pager starts on "Fall yard cleanup"; stepping back one page without
        // animation brings "Unclog drain".
        assertEquals(10, pager.getAdapter().getCount());
        assertTrue(AppDriver.screenText(home).startsWith("Fall yard cleanup\n"));
        pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        AppDriver.settle(300);
        assertTrue(AppDriver.screenText(home).startsWith("Unclog drain\n"));
        View slide = null;
        // ViewPager keeps neighbouring pages as children too, so the loop picks the child whose
        // label is shown and reads the wanted task.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView label = pager.getChildAt(i).findViewById(R.id.RecommendedTask_text);
            if (label.isShown() && "Unclog drain".equals(label.getText().toString())) {
                slide = pager.getChildAt(i);
            }
        }
        slide.findViewById(R.id.RecommendedTask_image).performClick();
        // Tapping the slide's image starts the request wizard with the task name in the "subtask"
        // extra.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("Unclog drain", next.getStringExtra("subtask"));
        int searches = mServer.hits("/jobsdone/rpc/search_subtasks");
        // The started intent is only recorded, so the test builds RequestV2Activity itself from
        // it.
        Activity wizard = Robolectric.buildActivity(RequestV2Activity.class, next).setup().get();
        // The wizard first searches subtasks on the server, then shows the passed name.
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/jobsdone/rpc/search_subtasks") > searches, 10000));
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(wizard).contains("Unclog drain"), 10000));
    }

    @Test
    public void helpOffersSupportFaqAndTheActionsOfMyState() throws Exception {
        // The outdated-app flag makes help show the update banner; the finally block turns it off
        // so later tests on the shared server are unaffected.
        mServer.setOutdatedApp(true);
        try {
            Activity home = AppDriver.pastWalkthrough();
            shadowOf(home).clickMenuItem(R.id.help);
            Activity info = AppDriver.follow(home);
            assertTrue(AppDriver.idleUntil(() -> info.findViewById(R.id.update).isShown(), 10000));
            String screen = AppDriver.screenText(info);
            // Logged-out help lists its entries in a fixed order, the update notice included, and
            // offers log in and sign up but not log out.
            assertTrue(screen, screen.startsWith("Not logged in\nSet my home location\nA new version of the app is available.\nUpdate\n")
                    && screen.contains("Log in\nSign up\nStore associate login\nDalvazo for Android, version 1.5.7"));
            assertFalse(screen.contains("Log out"));

            info.findViewById(R.id.update).performClick();
            assertEquals("market://details?id=com.dalvazo.redbeaconandroid", shadowOf(info).getNextStartedActivity().getDataString());
            info.findViewById(R.id.callUs).performClick();
            Intent call = shadowOf(info).getNextStartedActivity();
            // Action and data are compared as one string, so a failure shows both at once.
            assertEquals(Intent.ACTION_DIAL + " tel:555-010-0100", call.getAction() + " " + call.getDataString());
            info.findViewById(R.id.mailUs).performClick();
            // The mail button's started intent carries the mail intent inside EXTRA_INTENT, as a
            // chooser does.
            Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            info.findViewById(R.id.login).performClick();
            // KEY_PAGE 1 opens the login page and 0 the sign-up page; the default -1 makes a
            // missing extra fail.
            assertEquals(1, shadowOf(info).getNextStartedActivity().getIntExtra(LoginSignupActivity.KEY_PAGE, -1));
            info.findViewById(R.id.signup).performClick();
            assertEquals(0, shadowOf(info).getNextStartedActivity().getIntExtra(LoginSignupActivity.KEY_PAGE, -1));
            // With checkActivities on, starting an intent that no activity resolves throws, which
            // sends the video button down its no-player path and its dialog.
            shadowOf(info.getApplication()).checkActivities(true);
            info.findViewById(R.id.watch).performClick();
            assertTrue(dialogText().contains("Unable to play video, your device does not have a suitable video player"));
            ShadowDialog.getLatestDialog().dismiss();

            info.findViewById(R.id.faq).performClick();
            AppDriver.settle(300);
            // The FAQ fragment's root view is the WebView itself.
            WebView faq = (WebView) ((InfoActivity) info).getSupportFragmentManager().findFragmentByTag("FAQ").getView();
            assertEquals(mServer.url() + "/about/faq/", shadowOf(faq).getLastLoadedUrl());
            // A request-services link is intercepted: the client returns true and starts the
            // request wizard instead of loading the page.
            assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "http://www.servicehub.example/request_services"));
            assertEquals(RequestV2Activity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
            info.onBackPressed();
            AppDriver.settle(300);
            info.findViewById(R.id.how_it_works).performClick();
            AppDriver.settle(300);
            // How-it-works shows 6 slides, and the walkthrough's skip item stays hidden outside
            // the walkthrough.
            assertEquals(6, ((ViewPager) info.findViewById(R.id.home_image_pager)).getAdapter().getCount());
            assertTrue(AppDriver.screenText(info).contains("Home improvement is finally easy with Dalvazo"));
            assertFalse(shadowOf(info).getOptionsMenu().findItem(R.id.skip).isVisible());
            info.onBackPressed();
            AppDriver.settle(300);

            // Signing up in the same process flips help to the logged-in state with the user's
            // email and log out.
            String email = signUp(home);
            shadowOf(home).clickMenuItem(R.id.help);
            screen = AppDriver.screenText(AppDriver.follow(home));
            assertTrue(screen, screen.startsWith("user: " + email + "\n") && screen.contains("Log out"));
            assertFalse(screen.contains("Log in") || screen.contains("Sign up"));
        } finally {
            mServer.setOutdatedApp(false);
        }
    }

    @Test
    public void changingMyHomeFromHelpShowsTheNewStreet() throws Exception {
        Activity home = AppDriver.pastWalkthrough();
        shadowOf(home).clickMenuItem(R.id.help);
        Activity info = AppDriver.follow(home);
        AppDriver.settle(300);
        // Change location opens the map search inside help; once an address is picked, help shows
        // again with the new street.
        info.findViewById(R.id.change_location).performClick();
        AppDriver.settle(300);
        ListView results = search(info, "pine 80205");
        results.performItemClick(results.getChildAt(0), 0, 0);
        // The null check covers the moments while the help view is not in the layout.
        assertTrue(AppDriver.idleUntil(() -> info.findViewById(R.id.change_location) != null
                && "2150 Pine St".equals(((TextView) info.findViewById(R.id.change_location)).getText().toString()), 10000));
        assertTrue(AppDriver.screenText(info).contains("2150 Pine St"));
    }

    @Test
    public void dashboardWithAnExpiredSessionAsksToLogInAgain() throws Exception {
        Activity first = AppDriver.pastWalkthrough();
        signUp(first);
        // Sessions expire on the server, so the dashboard's first authenticated call fails and the
        // app logs out.
        mServer.expireSessions();
        Activity home = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> !UserModelManager.getInstance().isLoggedIn(), 10000));
        Intent next;
        // Other started activities are skipped until the login screen's intent shows up.
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (next != null && !LoginSignupActivity.class.getName().equals(next.getComponent().getClassName()));
        // Page 1 is the login page, as the help test also checks.
        assertEquals(1, next.getIntExtra(LoginSignupActivity.KEY_PAGE, -1));
    }
}
