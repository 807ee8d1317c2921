package com.dalvazo.redbeaconandroid;

import static com.dalvazo.start.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvazo.base.ui.ImagePagerActivity;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/** J23 a pro's profile and its drill-downs, J25 a job's details, notes and photos, J26 cancelling a request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProAndJobTest {
    /**
     * All server-side assertions (hits, lastBody, respond) go through this instance, and the app
     * is pointed back at its URL after each test.
     */
    private final StandInServer mServer = AppDriver.server();
    /**
     * nanoTime makes the address differ between test instances, so each newJob sign-up uses an
     * email the server has not seen before.
     */
    private final String mEmail = "pj" + System.nanoTime() + "@example.com";

    @After
    public void reset() {
        AppDriver.pointAt(mServer.url());
    }

    @Test
    public void responseProfileOpensItsDrillDowns() throws Exception {
        // next finds the row showing "2 responses", then takes the job button from that same row.
        Activity list = next(logIn(), "2 responses", R.id.RequestRow_job_button);
        // The rows are not laid out until the bids arrive, and getChildAt(0) below needs a real
        // child.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("$150"), 10000));
        ListView rows = (ListView) find(list.findViewById(R.id.content), ListView.class::isInstance);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity pager = AppDriver.follow(list);
        AppDriver.settle(500);
        // The footer of the first response's page, the one the pager shows at position 0.
        View lee = profile(pager);

        assertTrue(screen(tap(pager, lee, "1 Testimonial")).contains("Ann found the leak two other plumbers missed."));
        String licence = screen(tap(pager, lee, "PL-058-0042817 (IL)"));
        assertTrue(licence, licence.contains("License #: PL-058-0042817\nState: IL\nType: Plumbing contractor\nExpiration Date: 2026-12-31"));
        String skills = screen(tap(pager, lee, "4 Plumber Skills"));
        assertTrue(skills, skills.contains("Lee Plumbing & Drain's Skills\n[Drain cleaning, Faucets, Water heaters, Garbage disposals]"));
        assertTrue(screen(tap(pager, lee, "Insured for $1,000,000")).contains("has not been verified by Dalvazo"));
        assertTrue(screen(open(pager, lee.findViewById(R.id.pro_score_row))).contains("What is the Dalvazo Pro Score?"));
        assertTrue(screen(tap(pager, lee, "Background checked"))
                .contains("Ann Lee, the owner of this business, has passed a background check."));
        assertTrue(screen(open(pager, lee.findViewById(R.id.best_value))).contains("\u2022 Lowest price\n\u2022 Top rated"));
        // The first response carries the best-value badge but not hd_guaranteed; the second one,
        // checked below, is the reverse.
        assertFalse(lee.findViewById(R.id.hd_guaranteed).isShown());

        ((ViewPager) pager.findViewById(R.id.PagerActivty_pager)).setCurrentItem(1);
        AppDriver.settle(300);
        View brightside = profile(pager);
        assertEquals("HD Guaranteed", ((AppCompatActivity) open(pager, brightside.findViewById(R.id.hd_guaranteed)))
                .getSupportActionBar().getTitle());
        assertFalse(brightside.findViewById(R.id.best_value).isShown());

        // Registering a dialer for this exact intent lets it resolve, so the phone tap records a
        // started activity whose tel: data can be compared.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-010-0102"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(pager.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        brightside.findViewById(R.id.pro_phone_rbmedium).performClick();
        assertEquals(dial.getData(), shadowOf(pager).getNextStartedActivity().getData());
        // With activity checking on, a start that no activity resolves throws. No browser is
        // registered, so the website row ends in the app's no-browser alert instead of a started
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(find(brightside, showing("www.brightsidepainting.example"))).performClick();
        AppDriver.settle(100);
        assertEquals("It seems your device does not have a web browser installed, please go to "
                + "\"http://www.brightsidepainting.example\" to view this content",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cardProfileOpensItsDrillDowns() throws Exception {
        Activity home = logIn();
        Activity wizard = open(home, home.findViewById(R.id.new_request));
        EditText task = (EditText) shown(wizard, id(R.id.task));
        task.setText("handyman");
        // An Enter key-down on the task field runs the search, just as a keyboard would.
        task.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        press(wizard, "Handyman services");
        ((EditText) shown(wizard, id(R.id.enterZip))).setText("80205");
        shown(wizard, id(R.id.send_request)).performClick();
        press(wizard, "furniture assembly");
        shown(wizard, id(R.id.submit)).performClick();
        ((EditText) shown(wizard, id(R.id.answer))).setText("A desk.");
        shown(wizard, id(R.id.submit)).performClick();
        // Two submits in a row: one for the answer just typed, and one more for the next page with
        // nothing entered.
        shown(wizard, id(R.id.submit)).performClick();
        shown(wizard, id(R.id.add_note)).performClick();
        press(wizard, "Find Pros");
        press(wizard, "Mile High Handyman Inc.");
        Activity profile = AppDriver.follow(wizard);
        View raj = profile.getWindow().getDecorView();
        // A profile opened from a card hides the score row, unlike the response profile in the
        // test above.
        assertFalse(raj.findViewById(R.id.pro_score_row).isShown());

        Activity reviews = open(profile, raj.findViewById(R.id.all_reviews_drilldown));
        // The reviews screen fills in after its fetch, so the title check waits until a known
        // review is on screen.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(reviews).contains("Had to come back once to finish."), 10000));
        assertEquals("Mile High Handyman", reviews.getTitle().toString());
        assertTrue(screen(tap(profile, raj, "1 Testimonial")).contains("Raj fixed six things in one visit."));
        assertTrue(screen(tap(profile, raj, "GC-10452 (CO)")).contains("License #: GC-10452\nState: CO\nType: General contractor"));
        assertTrue(screen(tap(profile, raj, "5 Handyman Skills")).contains("Mile High Handyman's Skills\n[Furniture assembly,"));
        assertTrue(screen(tap(profile, raj, "Bonded for $10,000")).contains("Bonded\nBond information was entered by the pro"));
        assertTrue(screen(tap(profile, raj, "330 Dalvazo Customers")).contains("have completed a job with this pro"));
        assertTrue(screen(tap(profile, raj, "Background checked")).contains("Raj Patel, the owner of this business"));
        assertEquals("HD Guaranteed", ((AppCompatActivity) open(profile, raj.findViewById(R.id.hd_guaranteed)))
                .getSupportActionBar().getTitle());
    }

    @Test
    public void reviewsLoadInPagesOf15WhileScrolling() throws Exception {
        newJob();
        // Each pass creates a job, has profile 103 bid on it, and posts one review on that bid, so
        // profile 103 ends with 31 reviews: two full pages of 15 plus 1.
        for (int i = 1; i <= 31; i++) {
            String bid = mServer.respond(createJob(), 103, "Yard work");
            AppDriver.post("/jobsdone/job-review", "bid_id=" + bid + "&rating=4&review=Review+" + i);
        }
        // The job the test opens. Its single bid shows as "$80" in the list.
        mServer.respond(createJob(), 103, "$80 for the yard");
        Activity list = next(dashboard(), "1 response", R.id.RequestRow_job_button);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("$80"), 10000));
        ListView rows = (ListView) find(list.findViewById(R.id.content), ListView.class::isInstance);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity pager = AppDriver.follow(list);
        AppDriver.settle(500);
        // Baseline taken after the pager settles, so any review fetch made by the profile itself
        // is not counted below.
        int fetches = mServer.hits("/jobsdone/rpc/get_pro_reviews");
        Activity reviews = open(pager, profile(pager).findViewById(R.id.all_reviews_drilldown));
        AppDriver.settle(500);
        ListView shown = reviews.findViewById(R.id.ProReviews_list_view);
        // Opening the reviews fills the list with two pages: offsets 0 and 15, 15 each, for 30
        // rows and two more hits.
        assertEquals(30, shown.getCount());
        assertEquals(fetches + 2, mServer.hits("/jobsdone/rpc/get_pro_reviews"));
        assertEquals("profile_id=103&offset=15&count=15", mServer.lastBody("/jobsdone/rpc/get_pro_reviews"));
        // Newest first: review 31 tops the list, with the reviewer's short name and a timestamp
        // such as "Mar 4, 2024 9:05pm".
        assertTrue(AppDriver.screenText(reviews), AppDriver.screenText(reviews).matches("(?s)Review 31\nJo K.\n\\w{3} \\d{1,2}, \\d{4} \\d{1,2}:\\d{2}[ap]m\n.*"));

        // While the app points at a dead port, scrolling to the last row (29) starts the third
        // page's fetch, which never reaches the server; the hit count therefore stays at fetches +
        // 2.
        AppDriver.pointAt("http://127.0.0.1:1");
        try {
            shown.setSelection(29);
            AppDriver.settle(500);
        } finally {
            AppDriver.pointAt(mServer.url());
        }
        assertEquals(fetches + 2, mServer.hits("/jobsdone/rpc/get_pro_reviews"));
        // Back online, scrolling near the end again retries that same page at offset 30.
        shown.setSelection(28);
        AppDriver.settle(500);
        assertEquals("profile_id=103&offset=30&count=15", mServer.lastBody("/jobsdone/rpc/get_pro_reviews"));
        // After the retry the list holds every review the intent said there were: 30 + 1 = 31.
        assertEquals(reviews.getIntent().getIntExtra("totalReviews", 0), shown.getCount());
        // With all reviews loaded, reaching the last row asks for nothing more; the one extra hit
        // is the retried page.
        shown.setSelection(shown.getCount() - 1);
        AppDriver.settle(300);
        assertEquals(fetches + 3, mServer.hits("/jobsdone/rpc/get_pro_reviews"));
    }

    @Test
    public void jobDetailsShowTheJobAndItsPhotosAndAddANote() throws Exception {
        // The trailing slash is part of the path that lastBody and hits are keyed on.
        String job = newJob(), notes = "/jobsdone/add_job_update/" + job + "/";
        for (int i = 0; i < 5; i++) {
            photo(job);
        }
        Activity details = next(dashboard(), "No responses yet", R.id.RequestRow_job_details);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(details).contains("Kitchen sink drain\nSpringfield, IL 62701"), 10000));
        ViewGroup media = details.findViewById(R.id.JobFragment_media);
        // With five photos the fifth thumbnail is shown and add_media is hidden; the retry test
        // below shows it again for a job without photos.
        assertTrue(media.getChildAt(4).isShown());
        assertFalse(details.findViewById(R.id.add_media).isShown());
        media.getChildAt(2).performClick();
        assertEquals(ImagePagerActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        EditText note = details.findViewById(R.id.note_field);
        // A note of only spaces sends nothing, so the notes path still has zero hits.
        note.setText("   ");
        details.findViewById(R.id.send).performClick();
        AppDriver.settle(300);
        assertEquals(0, mServer.hits(notes));
        note.setText("Gate code is 4321");
        details.findViewById(R.id.send).performClick();
        // Success clears the field and appends the note to the screen text, so the test waits for
        // both.
        assertTrue(AppDriver.idleUntil(() -> note.getText().length() == 0
                && AppDriver.screenText(details).contains("Gate code is 4321\n"), 10000));
        // Form-encoded body: spaces become '+'.
        assertEquals("details=Gate+code+is+4321", mServer.lastBody(notes));
    }

    @Test
    public void jobDetailsLoadOnRetryThenOfferToAddAPhoto() throws Exception {
        newJob();
        Activity home = dashboard();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(home).contains("No responses yet"), 10000));
        // Pointed at a dead port before opening, so the details load fails and the base library's
        // no-connection retry button appears.
        AppDriver.pointAt("http://127.0.0.1:1");
        Activity details = next(home, "No responses yet", R.id.RequestRow_job_details);
        // The id comes from the base module's R, not this app's.
        int retry = com.dalvazo.base.R.id.NoConnectionFragment_retry;
        assertTrue(AppDriver.idleUntil(() -> details.findViewById(retry) != null, 10000));

        AppDriver.pointAt(mServer.url());
        details.findViewById(retry).performClick();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(details).contains("Kitchen sink drain"), 10000));
        // The retry view is removed once the details load.
        assertNull(details.findViewById(retry));
        details.findViewById(R.id.add_media).performClick();
        AppDriver.settle(200);
        assertTrue(((AppCompatActivity) details).getSupportFragmentManager()
                .findFragmentByTag(com.dalvazo.base.ui.fragment.RbLibFragment.MEDIA_DIALOG_TAG).isAdded());
    }

    @Test
    public void cancelAsksWhyThenShowsTheRequestCanceled() throws Exception {
        String job = newJob(), cancel = "/jobsdone/cancel_op/" + job + "/";
        // A bid from profile 101 makes the dashboard row read "1 response".
        mServer.respond(job, 101, "$95 for the drain, today");
        Activity details = next(dashboard(), "1 response", R.id.RequestRow_job_details);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(details).contains("Kitchen sink drain"), 10000));
        // The options menu is available while the job is open; after the cancel it returns false.
        assertTrue(details.onPrepareOptionsMenu(shadowOf(details).getOptionsMenu()));
        // Picks the reason at position 2, which needs no explanation: the edit field stays hidden.
        reason(details, 2);
        assertFalse(details.findViewById(R.id.CancelRequest_edit_text).isShown());
        // The same id names both the menu item reason() clicks and this button in the cancel flow.
        // Pressing the button backs out: add_note shows again and nothing is posted.
        details.findViewById(R.id.cancel).performClick();
        AppDriver.settle(300);
        assertTrue(details.findViewById(R.id.add_note).isShown());
        assertEquals(0, mServer.hits(cancel));

        // Position 5 is the reason sent as "Something else", which reveals the free-text field.
        // Submitting it empty shows the alert checked next.
        reason(details, 5);
        EditText why = details.findViewById(R.id.CancelRequest_edit_text);
        assertTrue(why.isShown());
        details.findViewById(R.id.submit).performClick();
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && "Please tell us why you are canceling.".equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        why.setText("Moving away");
        details.findViewById(R.id.submit).performClick();
        assertTrue(AppDriver.idleUntil(() -> details.findViewById(R.id.canceled_banner).isShown(), 10000));
        // The body carries both the chosen reason and the typed explanation.
        assertEquals("rejection_reason=Something+else&other=Moving+away", mServer.lastBody(cancel));
        assertFalse(details.findViewById(R.id.add_note).isShown());
        assertFalse(details.onPrepareOptionsMenu(shadowOf(details).getOptionsMenu()));

        // A fresh launch lists the job as "Canceled", and its responses screen shows the banner
        // too.
        Activity responses = next(AppDriver.launch(), "Canceled", R.id.RequestRow_job_button);
        assertTrue(AppDriver.idleUntil(() -> responses.findViewById(R.id.canceled_banner).isShown(), 10000));
    }

    /** Opens the cancel flow from the menu and picks the reason at the position. */
    private static void reason(Activity details, int position) {
        shadowOf(details).clickMenuItem(R.id.cancel);
        AppDriver.settle(300);
        ListView reasons = details.findViewById(R.id.reasons);
        // The reasons list must be laid out for getChildAt(position); the position is passed as
        // both position and id.
        reasons.performItemClick(reasons.getChildAt(position), position, position);
        AppDriver.settle(300);
    }

    /** Uploads a photo to the job as the app's session. */
    private void photo(String job) throws Exception {
        // The multipart boundary b0 in the header must match the markers in the body. The one part
        // is named file, with a PNG content type.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.url() + "/jobsdone/upload_job_image/" + job + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\nPNG\r\n--b0--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response makes the request complete before the loop uploads the next photo.
        c.getInputStream().readAllBytes();
    }

    private static String screen(Activity activity) {
        // A short settle lets a just-started activity lay out before its text is read.
        AppDriver.settle(100);
        return AppDriver.screenText(activity);
    }

    private static Activity open(Activity from, View row) throws Exception {
        row.performClick();
        // follow returns the activity that the click started from the given one.
        return AppDriver.follow(from);
    }

    /** Scrolls the shown response's thread to its profile footer; returns the footer. */
    private static View profile(Activity pager) {
        ViewPager vp = pager.findViewById(R.id.PagerActivty_pager);
        // instantiateItem returns the fragment the adapter already holds for the current position,
        // so its view is the one on screen.
        Fragment shown = (Fragment) vp.getAdapter().instantiateItem(vp, vp.getCurrentItem());
        ListView thread = (ListView) find(shown.getView(), ListView.class::isInstance);
        // Scrolling to the last row makes the list lay out its footer before it is read.
        thread.setSelection(thread.getCount() - 1);
        AppDriver.settle(100);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) thread.getAdapter();
        // For a footer position HeaderViewListAdapter returns the footer view itself, so clicks on
        // it reach the real profile rows.
        return rows.getView(rows.getCount() - 1, null, thread);
    }

    /** A new user's new job; the app holds the user's session, as after a sign-up. */
    private String newJob() throws Exception {
        AppDriver.post("/rpc/signup", "email=" + mEmail + "&password1=secret1&phone=5550100321&first_name=Jo&last_name=Kim");
        return createJob();
    }

    private String createJob() throws Exception {
        String reply = AppDriver.post("/m/consumer/create_job", "subtask_id=2010&approx_location=62701&details=Kitchen+sink+drain");
        // Keeps only the digits after "job_id": whether or not the id is quoted; e.g.
        // {"job_id":"57"} gives 57. If nothing matches, replaceAll returns the reply unchanged.
        return reply.replaceAll(".*\"job_id\":\"?(\\d+).*", "$1");
    }

    /** The dashboard once the start's whoami has restored the user of the session, past the walkthrough. */
    private Activity dashboard() throws Exception {
        AppDriver.pastWalkthrough();
        // The first launch starts the session check. The test waits for it and relaunches, so the
        // returned dashboard is built for the logged-in user.
        AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> UserModelManager.getInstance().isLoggedIn(), 10000));
        return AppDriver.launch();
    }

    /** Logs in as Pat through the dashboard's Log in button and the login screen; returns the dashboard. */
    private Activity logIn() throws Exception {
        Activity home = AppDriver.pastWalkthrough();
        home.findViewById(R.id.login).performClick();
        Activity login = AppDriver.follow(home);
        ((EditText) login.findViewById(R.id.username)).setText("pat@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        // The login completes asynchronously, so the test waits for the user model before
        // relaunching the dashboard.
        assertTrue(AppDriver.idleUntil(() -> UserModelManager.getInstance().isLoggedIn(), 10000));
        return AppDriver.launch();
    }

    /** Taps the clickable row around the text and builds the activity it starts. */
    private static Activity tap(Activity from, View root, String text) throws Exception {
        return open(from, row(find(root, showing(text))));
    }

    /** Taps the view with the id in the row showing the text; returns the activity it starts. */
    private static Activity next(Activity from, String text, int id) throws Exception {
        View row = shown(from, showing(text));
        // Climbs from the text view until an ancestor contains the id, so the button comes from
        // the same row as the text and not from another row.
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return open(from, row.findViewById(id));
    }

    private static void press(Activity a, String text) {
        row(shown(a, showing(text))).performClick();
    }

    private static View row(View v) {
        // The view itself if clickable, otherwise its nearest clickable ancestor.
        return v.isClickable() ? v : row((View) v.getParent());
    }

    private static Predicate<View> showing(String text) {
        // Exact match against the view's characters, so styled text compares by content; a longer
        // text that contains this one does not match.
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private static Predicate<View> id(int id) {
        return v -> v.getId() == id;
    }

    /** The shown view the test wants, once it is there. */
    private static View shown(Activity a, Predicate<View> wanted) {
        // A one-slot array lets the polling lambda keep the view it found; the wait gives up after
        // 10000 ms.
        View[] found = new View[1];
        assertTrue(AppDriver.idleUntil(() -> (found[0] = find(a.getWindow().getDecorView(),
                v -> v.isShown() && wanted.test(v))) != null, 10000));
        return found[0];
    }
}
