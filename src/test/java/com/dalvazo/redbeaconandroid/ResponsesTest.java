/*
 * Robolectric tests that drive the app against the server from AppDriver: each test creates an
 * account and a request through posts to the server's API, seeds bids and pro messages on the
 * server, logs in through the app's screens, then opens the request from the dashboard. They check
 * the response list, the response pager, messaging and calling, device registration and push
 * handling. newUserWithJob sets mEmail and logIn types it, so every test calls newUserWithJob
 * first. The view helpers find a view by its exact text and then walk up its parents to the view
 * that handles the tap.
 */
package com.dalvazo.redbeaconandroid;

import static com.dalvazo.start.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.utils.GcmRegistrationIntentService;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.UUID;

/** J18, J19 and J29: the responses to a request, one response and its messages, push notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResponsesTest {
    /**
     * Shared by every test, to seed bids and messages and to count requests per path, so a test
     * can show that a call was or was not made.
     */
    private final StandInServer mServer = AppDriver.server();
    /**
     * A random address for each test, so accounts made by earlier tests never collide with this
     * one.
     */
    private String mEmail;

    @Test
    public void responseListShowsTheBids() throws Exception {
        String job = newUserWithJob();
        mServer.respond(job, 101, "$95 for the drain, today");
        mServer.respond(job, 102, "$140 including parts");
        // The dashboard row is found by its status text, which reads "2 responses" after the two
        // bids above.
        Activity list = openJob(logIn(), "2 responses");
        // The list loads asynchronously, so the test polls until the last bid's text appears
        // before it reads the screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("$140 including parts"), 10000));
        String text = AppDriver.screenText(list);
        assertEquals("Responses", list.getTitle().toString());
        // The whole screen text is the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(text, text.contains("$95 for the drain, today") && text.contains("Brightside Painting"));
        assertFalse(list.findViewById(R.id.canceled_banner).isShown());
    }

    @Test
    public void chosenProsOfACanceledRequestShowTheirContactsUnderTheBanner() throws Exception {
        newUserWithJob();
        // A second request that already names pro 104 as selected; its numeric id is taken from
        // the reply.
        String job = createJob("/m/consumer/create_rbmedium_job", "subtask_id=3080&approx_location=80205&details=Hang+shelves&selected_pros=104");
        // Cancelling the request through the server is what makes the list show its selected pros
        // under the canceled banner.
        AppDriver.post("/jobsdone/cancel_op/" + job + "/", "rejection_reason=I+hired+someone+else");
        Activity list = openJob(logIn(), "Handyman services");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("Mile High Handyman Inc."), 10000));
        assertEquals("Selected Pros", list.getTitle().toString());
        assertTrue(AppDriver.screenText(list).contains("555-010-0104"));
        assertTrue(list.findViewById(R.id.canceled_banner).isShown());
    }

    @Test
    public void noResponsesShowsThePriceEstimatorAndAnExpiredRequestFetchesNothing() throws Exception {
        newUserWithJob();
        // Only the second request is expired; the first drain request keeps the row that reads "No
        // responses yet".
        mServer.setJobExpired(createJob("/m/consumer/create_job", "subtask_id=2010&approx_location=62701&details=Old+drain"));
        Activity list = openJob(logIn(), "No responses yet");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("quotes analyzed"), 10000));
        assertEquals("Price Estimator", list.getTitle().toString());
        // The two spaces are matched exactly as the screen renders them.
        assertTrue(AppDriver.screenText(list).contains("Unclog drain  in Springfield"));
        assertTrue(list.findViewById(R.id.no_responses_text).isShown());

        // The fetch count is taken here so that the check at the end shows that opening the
        // expired request made no responses call.
        int fetches = mServer.hits("/m/consumer/get_responses");
        Activity old = openJob(AppDriver.launch(), "Request Expired");
        // The test waits a fixed time, because a screen that fetches nothing gives it nothing to
        // poll for.
        AppDriver.settle(500);
        assertTrue(AppDriver.screenText(old).contains("This request has expired"));
        assertEquals(fetches, mServer.hits("/m/consumer/get_responses"));
    }

    @Test
    public void responseShowsTheThreadSendsAMessageAndCallsThePro() throws Exception {
        String job = newUserWithJob();
        mServer.respond(job, 101, "$95 for the drain, today");
        String bid = mServer.respond(job, 102, "$140 including parts");
        mServer.proMessage(bid, "Is the sink upstairs?");
        // This call-me post connects the account with bid 102, which gives that response its
        // connected state and call actions.
        AppDriver.post("/jobsdone/call-me/", "bid_id=" + bid + "&phone=5550100999&address=12+Main+St");
        Activity list = openJob(logIn(), "2 responses");
        AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("$140"), 10000);
        ListView rows = (ListView) find(list.findViewById(R.id.content), v -> v instanceof ListView);
        // The pending row of 101, recycled for the connected 102, keeps neither its score nor its stars.
        View pending = rows.getAdapter().getView(0, null, rows);
        // Row 0 is pro 101's pending bid, which shows its rating bar.
        assertEquals(View.VISIBLE, pending.findViewById(R.id.rating_bar).getVisibility());
        // Passing the pending row as convertView makes the adapter reuse it for row 1, so stale
        // score or stars would show up here.
        View recycled = rows.getAdapter().getView(1, pending, rows);
        assertEquals("", ((TextView) recycled.findViewById(R.id.rb_score)).getText().toString());
        assertTrue(recycled.findViewById(R.id.rating_bar).getVisibility() != View.VISIBLE);
        // Tapping row 1 opens the pager, and follow returns the activity that the tap started.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Activity pager = AppDriver.follow(list);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(pager).contains("Is the sink upstairs?"), 10000));
        // The pager opens on the page of the tapped bid, index 1.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.PagerActivty_pager)).getCurrentItem());
        String text = AppDriver.screenText(pager);
        assertTrue(text, text.contains("Estimate from Brightside Painting") && text.contains("Get to know the pro"));
        TextView theirs = (TextView) findText(pager.getWindow().getDecorView(), "Is the sink upstairs?");
        // The mask keeps only the horizontal bits, so the pro's message must be aligned left
        // whatever its vertical gravity is.
        assertEquals(Gravity.LEFT, theirs.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        View connected = findText(pager.getWindow().getDecorView(), "You're connected with Brightside Painting");
        // The text view itself may carry no listener, so the test climbs to the nearest ancestor
        // that handles the tap.
        while (!connected.hasOnClickListeners()) {
            connected = (View) connected.getParent();
        }
        connected.performClick();
        // The tap dials pro 102's number as a tel: URI.
        assertEquals("tel:555-010-0102", shadowOf(pager).getNextStartedActivity().getDataString());
        // The pager also builds the next page, so a plain id lookup could return a view that is
        // off screen.
        shown(pager, R.id.cta_view_rbmedium).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(pager).getNextStartedActivity().getAction());

        String path = "/jobsdone/private_mesg/" + bid;
        int sent = mServer.hits(path);
        EditText field = shown(pager, R.id.message_field);
        // A message of only spaces must not be posted; the request count for the path must stay
        // the same.
        field.setText("   ");
        shown(pager, R.id.send_message).performClick();
        AppDriver.settle(300);
        assertEquals(sent, mServer.hits(path));

        field.setText("No, it is in the kitchen.");
        shown(pager, R.id.send_message).performClick();
        ListView thread = shown(pager, R.id.message_list);
        int count = thread.getCount();
        // The thread grows asynchronously after the send, so the test polls for one more row.
        assertTrue(AppDriver.idleUntil(() -> thread.getCount() > count, 10000));
        // Scrolling to the end lays out the new row, so findText can reach it.
        thread.setSelection(count - 1);
        AppDriver.settle(100);
        TextView mine = (TextView) findText(pager.getWindow().getDecorView(), "No, it is in the kitchen.");
        assertEquals(Gravity.RIGHT, mine.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("", field.getText().toString());
        // The body is form encoded, so the comma is sent as %2C and the spaces as plus signs.
        assertTrue(mServer.lastBody(path).contains("message=No%2C+it+is+in+the+kitchen."));
    }

    @Test
    public void pagerForAnUnknownBidOpensOnTheFirstAndTakesAResultBeforeTheResponses() throws Exception {
        String job = newUserWithJob();
        mServer.respond(job, 101, "$95 for the drain, today");
        mServer.respond(job, 102, "$140 including parts");
        logIn();
        // No response has bid 999999, so the pager has no page to open on.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ResponsePagerActivity.class)
                .putExtra("job_id", job).putExtra("bid_id", "999999");
        // The build stops after start, so a result can be delivered before postCreate and resume,
        // as happens when a screen returns early.
        ActivityController<ResponsePagerActivity> opening = Robolectric.buildActivity(ResponsePagerActivity.class, open)
                .create().start();
        // Back from the review or refund screen (request 12) before the responses are in.
        opening.get().onActivityResult(12, Activity.RESULT_CANCELED, null);
        Activity pager = opening.postCreate(null).resume().visible().get();
        ViewPager pages = pager.findViewById(R.id.PagerActivty_pager);
        // The pager is filled asynchronously; the test waits until both responses are pages.
        assertTrue(AppDriver.idleUntil(() -> pages.getAdapter().getCount() == 2, 10000));
        // With an unknown bid the pager stays on the first page.
        assertEquals(0, pages.getCurrentItem());
    }

    @Test
    public void tokenIsKeptLoggedOutAndRegisteredAtLogin() throws Exception {
        newUserWithJob();
        // While logged out, running the registration must store a token and make no register call.
        int registers = mServer.hits("/m/android/device/register");
        String token = runRegistration();
        AppDriver.settle(300);
        assertEquals(registers, mServer.hits("/m/android/device/register"));
        logIn();
        // Logging in sends the stored token to the server.
        assertTrue(AppDriver.idleUntil(() -> mServer.registeredDevices().contains(token), 10000));
    }

    @Test
    public void loggedInStartRegistersTheDevice() throws Exception {
        newUserWithJob();
        logIn();
        String token = runRegistration();
        assertTrue(AppDriver.idleUntil(() -> mServer.registeredDevices().contains(token), 10000));
    }

    @Test
    public void pushesAreCountedOpenTheResponseAndUpdateIt() throws Exception {
        String job = newUserWithJob();
        String bid = mServer.respond(job, 102, "$140 including parts");
        Activity home = logIn();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        push(null, job, bid);
        // A push without a message payload posts no notification.
        assertEquals(0, shadowOf(nm).size());
        deliver("{\"title\":\"Dalvazo\",\"content\":\"Your request was updated\"}");
        // A push with no type is shown under notification id 5.
        assertEquals("Your request was updated", shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString());

        // Two private-message pushes are counted into one notification under id 1, which reads
        // "2".
        push("PC", job, bid);
        push("PC", job, bid);
        Notification note = shadowOf(nm).getNotification(1);
        assertEquals("You have 2 new private messages", shadowOf(note).getContentText().toString());
        // The pager is opened from the intent that the notification would launch.
        Activity pager = Robolectric.buildActivity(ResponsePagerActivity.class, shadowOf(note.contentIntent).getSavedIntent())
                .setup().get();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(pager).contains("$140 including parts"), 10000));
        // Opening the response resets the stored private-message count to 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(home).getInt("PC", -1));

        mServer.proMessage(bid, "I can come at 3pm.");
        // A private-message push while the pager is open reloads its thread.
        push("PC", job, bid);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(pager).contains("I can come at 3pm."), 10000));
        mServer.respond(job, 101, "$95 for the drain");
        // A new-response push reloads the pages and posts its own notification under id 4.
        push("BI", job, bid);
        ViewPager pages = pager.findViewById(R.id.PagerActivty_pager);
        assertTrue(AppDriver.idleUntil(() -> pages.getAdapter().getCount() == 2, 10000));
        assertEquals("You have received a new response", shadowOf(shadowOf(nm).getNotification(4)).getContentText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Delivers a push as GCM would; a null type sends one without its "message" payload. */
    private void push(String type, String job, String bid) {
        // The payload is built as JSON text; a null type sends no payload at all.
        deliver(type == null ? null : "{\"type\":\"" + type + "\",\"title\":\"Dalvazo\",\"content\":\"New\",\"jobId\":\""
                + job + "\",\"bidId\":\"" + bid + "\"}");
    }

    /** Delivers a push with this "message" payload (none when null). */
    private void deliver(String message) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ConsumerGcmListenerService.class);
        if (message != null) {
            push.putExtra("message", message);
        }
        // The "from" extra is sent with every push, with or without a payload.
        push.putExtra("from", "sender");
        // startCommand runs the service's onStartCommand right away, with flags 0 and start id 1.
        Robolectric.buildService(ConsumerGcmListenerService.class, push).create().startCommand(0, 1);
    }

    /** Runs the registration service a start asked for; returns the token it kept. */
    private String runRegistration() {
        Intent start;
        // Other services may have been started first; they are skipped until the registration
        // service's intent is found.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GcmRegistrationIntentService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, start).create().startCommand(0, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The token is written asynchronously, so the test polls the default preferences for it.
        assertTrue(AppDriver.idleUntil(() -> prefs.contains("gcm_token"), 10000));
        return prefs.getString("gcm_token", null);
    }

    /** A fresh account with one drain request in 62701, made on the server's API; the session is the app's. */
    private String newUserWithJob() throws Exception {
        AppDriver.launch();
        mEmail = "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AppDriver.post("/rpc/signup", "email=" + mEmail + "&password1=secret1&phone=5550100999&first_name=Robin&last_name=Hale");
        return createJob("/m/consumer/create_job", "subtask_id=2010&approx_location=62701&details=Kitchen+drain");
    }

    private String createJob(String path, String body) throws Exception {
        // The greedy pattern keeps only the digits after the last job_id, quoted or not; for
        // example, {"ok":1,"job_id":"4711"} gives "4711". A reply with no match comes back
        // unchanged.
        return AppDriver.post(path, body).replaceAll(".*\"job_id\":\"?(\\d+).*", "$1");
    }

    /** Logs in through the dashboard's Login button and the login screen; returns the dashboard. */
    private Activity logIn() throws Exception {
        // pastWalkthrough gives the dashboard with the walkthrough already dismissed.
        Activity home = AppDriver.pastWalkthrough();
        home.findViewById(R.id.login).performClick();
        Activity login = AppDriver.follow(home);
        ((EditText) login.findViewById(R.id.username)).setText(mEmail);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        // The login completes asynchronously, so the test waits for the session to report that it
        // is logged in.
        assertTrue(AppDriver.idleUntil(() -> UserModelManager.getInstance().isLoggedIn(), 10000));
        // The dashboard is launched again so that it reflects the logged-in session and its
        // requests.
        return AppDriver.launch();
    }

    /** Taps the dashboard row with the given text. */
    private Activity openJob(Activity home, String status) throws Exception {
        // The request rows load asynchronously, so the test waits until the status text is on
        // screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(home).contains(status), 10000));
        View row = findText(home.getWindow().getDecorView(), status);
        // The test climbs from the text view to the row that holds the job button.
        while (row.findViewById(R.id.RequestRow_job_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.RequestRow_job_button).performClick();
        return AppDriver.follow(home);
    }

    private static View findText(View root, String text) {
        // The match needs the whole text to be equal, not just to contain the string.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The view with this id that is on screen (the pager keeps the next page's views too). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Activity activity, int id) {
        // getGlobalVisibleRect returns true only when some part of the view is visible on screen;
        // the unchecked cast fails at the caller if the type is wrong.
        return (T) find(activity.getWindow().getDecorView(), v -> v.getId() == id && v.getGlobalVisibleRect(new Rect()));
    }
}
