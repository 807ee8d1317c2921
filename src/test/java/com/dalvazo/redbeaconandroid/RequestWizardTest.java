package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.models.GeocodeResults;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.views.OverspillPagerContainer;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;

/** J11-J16 and J24: the request wizard, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RequestWizardTest {
    /**
     * Jobs, request bodies and geocode answers all come from this server; the tests compare its
     * job lists before and after a send.
     */
    private final StandInServer mServer = AppDriver.server();

    @Test
    public void loggedInRequestCreatesTheJobAndOpensItsResponses() throws Exception {
        Activity home = home("pat@example.com");
        // Baseline job count for the logged-in account, so the send can be shown to add exactly
        // one.
        int jobs = mServer.jobIds("pat@example.com").size();
        Activity wizard = newRequest(home);
        search(wizard, "install");
        waitFor(wizard, "Faucet installation");
        // The index of the tapped answer among the list's direct children. The create_job body
        // must later carry it as question--2, so answers are sent by position.
        ViewGroup rows = (ViewGroup) find(wizard, R.id.reasons);
        View row = withText(rows, "Faucet installation");
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        int index = rows.indexOfChild(row);
        // Greater than zero, so the body check below could not pass if the first answer were sent
        // by mistake.
        assertTrue(index > 0);
        tap(wizard, "Faucet installation");
        zip(wizard, "62701");
        tap(wizard, "Other...");
        click(wizard, R.id.submit);
        // Submitting Other with no text raises this alert; typing a reason lets the submit go
        // through.
        assertEquals("You must enter a reason before submitting, or choose another option", dialog());
        type(wizard, R.id.other, "laundry room");
        click(wizard, R.id.submit);
        waitFor(wizard, "I ___ the new faucet.");
        // Going back to the location question and choosing kitchen replaces the Other answer,
        // which is why "laundry" must be missing from the review.
        wizard.onBackPressed();
        tap(wizard, "kitchen");
        tap(wizard, "have");
        type(wizard, R.id.answer, "It drips.");
        click(wizard, R.id.submit);
        click(wizard, R.id.submit);
        type(wizard, R.id.response_note, "Call first.");
        click(wizard, R.id.add_note);
        waitFor(wizard, "My zipcode is 62701.");
        String review = AppDriver.screenText(wizard);
        assertTrue(review, review.contains("I'd like a service expert for a Faucet installation.")
                && review.contains("The faucet is in the kitchen.") && !review.contains("laundry") && review.contains("It drips."));
        click(wizard, R.id.send_request);
        Intent next = started(wizard, ResponseListActivity.class);
        assertEquals(jobs + 1, mServer.jobIds("pat@example.com").size());
        // The new job is the one after the baseline count in the server's list.
        String job = mServer.jobIds("pat@example.com").get(jobs);
        assertEquals(job, next.getStringExtra("job_id"));
        String body = mServer.lastBody("/m/consumer/create_job");
        assertTrue(body, body.contains("question--2=" + index + "&") && body.contains("subtask_id=2020"));
    }

    @Test
    public void loggedOutRequestFromAnExampleAsksToSignUpThenSends() throws Exception {
        Activity home = home(null);
        ViewPager examples = (ViewPager) find(home, R.id.example_subtask_pager);
        // Moves through the example pager at most 12 times until the card is shown; withText
        // ignores pages that are not shown.
        for (int i = 0; i < 12 && withText(examples, "Handyman services") == null; i++) {
            examples.setCurrentItem(examples.getCurrentItem() + 1, false);
            AppDriver.settle(100);
        }
        ((View) withText(examples, "Handyman services").getParent()).findViewById(R.id.RecommendedTask_image).performClick();
        Activity wizard = AppDriver.open(started(home, RequestV2Activity.class));
        tap(wizard, "Handyman services");
        zip(wizard, "62702");
        tap(wizard, "small repairs");
        tap(wizard, "Other...");
        click(wizard, R.id.submit);
        // On this question the empty-Other message asks to uncheck the option instead of choosing
        // another.
        assertEquals("You must enter a reason before submitting, or uncheck the other option", dialog());
        type(wizard, R.id.other, "a squeaky stair");
        click(wizard, R.id.submit);
        type(wizard, R.id.answer, "Two floors.");
        click(wizard, R.id.submit);
        click(wizard, R.id.submit);
        click(wizard, R.id.add_note);
        waitFor(wizard, "I need help with small repairs and a squeaky stair.");
        click(wizard, R.id.send_request);
        // A logged-out send opens the account screen first. The getter's default is 1, so reading
        // 0 shows that the page was set to 0.
        Intent signup = started(wizard, LoginSignupActivity.class);
        assertEquals(0, signup.getIntExtra(LoginSignupActivity.KEY_PAGE, 1));
        Activity account = AppDriver.open(signup);
        String email = "casey" + System.nanoTime() + "@example.com";
        type(account, R.id.full_name, "Casey Lane");
        type(account, R.id.new_email, email);
        type(account, R.id.new_phone_number, "5550100777");
        type(account, R.id.new_password, "secret7");
        click(account, R.id.signup);
        // A successful sign-up finishes the account screen.
        assertTrue(AppDriver.idleUntil(() -> account.isFinishing(), 10000));
        // The result is handed back to the wizard as Robolectric would deliver it, and the wizard
        // then sends the pending request.
        shadowOf(wizard).receiveResult(signup, Activity.RESULT_OK, null);
        started(wizard, ResponseListActivity.class);
        // Exactly one job under the new email shows the request was sent once.
        assertEquals(1, mServer.jobIds(email).size());
    }

    @Test
    public void hdSubtaskContinuesWithoutAMatchAndRedirectsWithOne() throws Exception {
        Activity home = home(null);
        // A device with a last known fix: the empty zip page looks up where it is, each time it is shown.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location service answers with this fix while the permission is granted, so the empty
        // zip page can look up where the device is.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.8947);
        here.setLongitude(-87.6216);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity wizard = newRequest(home);
        search(wizard, "garage door");
        tap(wizard, "Garage door repair");
        // A four-digit zip is rejected with the app's invalid-zip message.
        zip(wizard, "6061");
        assertEquals(wizard.getString(R.string.invalid_zipcod_error), dialog());
        zip(wizard, "62701");
        waitFor(wizard, "The garage door ___.");
        wizard.onBackPressed();
        // After going back, 60611 shows the go_to_h_depot button in place of the questions.
        zip(wizard, "60611");
        // Registers an activity for http VIEW intents, so the link has a target and the app starts
        // a chooser.
        android.content.ComponentName browser = new android.content.ComponentName("browser", "Browser");
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(wizard.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(wizard.getPackageManager()).addIntentFilterForActivity(browser, web);
        click(wizard, R.id.go_to_h_depot);
        Intent chooser = shadowOf(wizard).getNextStartedActivity();
        // The chooser wraps the actual VIEW intent in EXTRA_INTENT, and its URL ends with the
        // service path and the zip.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(view), view.getDataString().endsWith("/hd/services/3100/?zipcode=60611"));
    }

    @Test
    public void unsupportedServiceBrowsesAllServices() throws Exception {
        Activity home = home(null);
        String found = new String(new URL(mServer.url() + "/maps/api/geocode/json?place_id=place-2").openStream().readAllBytes());
        GeocodeResults.writeHomeInformation(home, GsonManager.getGson().fromJson(found, GeocodeResults.class).getFirstResult());
        Activity wizard = newRequest(home);
        search(wizard, "roof");
        tap(wizard, "Roof replacement");
        assertEquals("62702", ((EditText) find(wizard, R.id.enterZip)).getText().toString());
        click(wizard, R.id.send_request);
        AlertDialog sorry = alert("Sorry, we haven't extended into this service yet.");
        // The positive button leads to browsing all services, where a plumber task can be picked
        // instead.
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(wizard, "I'd like a service expert for a");
        tap(wizard, "Plumber");
        waitFor(wizard, "I need a");
        tap(wizard, "Unclog drain");
        // The stored zip fills the zip page again after browsing.
        assertEquals("62702", ((EditText) find(wizard, R.id.enterZip)).getText().toString());
        click(wizard, R.id.send_request);
        waitFor(wizard, "The clogged drain is in the ___.");
    }

    @Test
    public void somethingElseSendsAFreeFormRequest() throws Exception {
        Activity home = home("pat@example.com");
        // A standard area, then one where the user chooses the pros (no pros page on this path).
        for (String zip : new String[] {"62701", "80205"}) {
            Activity wizard = newRequest(home);
            int jobs = mServer.jobIds("pat@example.com").size();
            search(wizard, "pool");
            tap(wizard, "Pool cleaning");
            zip(wizard, zip);
            // The negative button opens the free-form page, which carries over the zip just
            // entered.
            alert("Sorry, we haven't extended into this service yet.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals(zip, ((EditText) find(wizard, R.id.zipcode)).getText().toString());
            type(wizard, R.id.request_text, "Patch the pool deck.");
            click(wizard, R.id.somthing_else_submit);
            // With no profession chosen the send is refused. Spinner position 1 is the one sent as
            // occupation_name=Handyman.
            assertEquals("Please select the type of professional you are looking for", dialog());
            ((Spinner) find(wizard, R.id.professions)).setSelection(1);
            click(wizard, R.id.somthing_else_submit);
            started(wizard, ResponseListActivity.class);
            // 62701 posts to create_job and 80205 to create_rbmedium_job. In both cases the body
            // has no subtask_id.
            String body = mServer.lastBody(zip.equals("62701") ? "/m/consumer/create_job" : "/m/consumer/create_rbmedium_job");
            assertTrue(body, body.contains("details=Patch+the+pool+deck.") && body.contains("occupation_name=Handyman")
                    && !body.contains("subtask_id"));
            assertEquals(jobs + 1, mServer.jobIds("pat@example.com").size());
        }
    }

    @Test
    public void unlaunchedAreaTakesAnEmailToTellWhenItLaunches() throws Exception {
        Activity wizard = newRequest(home(null));
        search(wizard, "lawn mowing");
        tap(wizard, "Lawn mowing");
        zip(wizard, "00000");
        // 00000 has five digits but gets the "valid 5 digit" message, a different text from the
        // four-digit case above.
        assertEquals("Please enter a valid 5 digit zip code.", dialog());
        zip(wizard, "98101");
        waitFor(wizard, "We're not in Seattle, WA yet. Leave your email and we'll tell you when we launch there.");
        type(wizard, R.id.email, "sam@example");
        click(wizard, R.id.submit);
        assertEquals("Please enter a valid email address", dialog());
        type(wizard, R.id.email, "sam@example.com");
        click(wizard, R.id.submit);
        // Sending the email finishes the wizard and shows a toast instead of opening a responses
        // screen.
        assertTrue(AppDriver.idleUntil(wizard::isFinishing, 10000));
        assertEquals("Request sent successfully", ShadowToast.getTextOfLatestToast());
        String body = mServer.lastBody("/jobsdone/suggest_job");
        // The email arrives form-encoded, with '@' as %40.
        assertTrue(body, body.contains("address=98101") && body.contains("email=sam%40example.com")
                && body.contains("occupation=Gardener"));
    }

    @Test
    public void choosingProsCreatesTheMediumJob() throws Exception {
        Activity wizard = newRequest(home("pat@example.com"));
        search(wizard, "handyman");
        tap(wizard, "Handyman services");
        zip(wizard, "80205");
        tap(wizard, "furniture assembly");
        click(wizard, R.id.submit);
        type(wizard, R.id.answer, "A desk.");
        click(wizard, R.id.submit);
        click(wizard, R.id.submit);
        click(wizard, R.id.add_note);
        // A filter ticked while the pros are still on their way.
        waitFor(wizard, "Find Pros");
        // A click on send_request, followed by the pending fragment transactions, puts the filter
        // views in place. The insured filter is then turned on and off again while the pros load.
        find(wizard, R.id.send_request).performClick();
        ((FragmentActivity) wizard).getSupportFragmentManager().executePendingTransactions();
        wizard.findViewById(R.id.insured).performClick();
        AppDriver.settle(300);
        wizard.findViewById(R.id.insured).performClick();
        waitFor(wizard, "Mile High Handyman Inc.");
        ViewPager cards = ((OverspillPagerContainer) find(wizard, R.id.SelectProsFragment_pro_pager_container)).getViewPager();
        View card = card(cards, 0);
        card.findViewById(R.id.SelectPro_button).performClick();
        View done = find(wizard, R.id.SelectedProsFragment_submit);
        // With one pro chosen, the done button stays disabled.
        assertTrue(!done.isEnabled());
        // The chosen pro's avatar fills the first of five slots left of the button.
        ViewGroup chosen = (ViewGroup) find(wizard, R.id.SelectedProsFragment_pros_layout);
        // Drawn frames let the layout settle before widths are read.
        frames(wizard);
        // Five avatar slots share the width left of the button; e.g. 600 px total minus a 100 px
        // button gives 100 px per slot.
        int slot = (chosen.getWidth() - done.getWidth()) / 5;
        assertTrue(slot > 0);
        assertEquals(slot, chosen.getChildAt(0).getMeasuredWidth());
        card.performClick();
        Activity profile = AppDriver.open(started(wizard, ProProfileActivity.class));
        AppDriver.settle(200);
        String text = AppDriver.screenText(profile);
        // The card's profile shows the cover details but not the pro's phone number.
        assertTrue(text, text.contains("Mile High Handyman\n") && text.contains("Bonded for $10,000")
                && !text.contains("555-010-0104"));

        shadowOf(wizard).clickMenuItem(R.id.select_pro_filter);
        frames(wizard);
        ((RatingBar) find(wizard, R.id.pro_rating_bar)).setRating(5);
        // A five-star minimum filters out every pro, so the empty message appears until reset.
        waitFor(wizard, "No pros match your filters. Change or reset the filters to see more pros.");
        click(wizard, R.id.reset);
        shadowOf(wizard).clickMenuItem(R.id.select_pro_filter);
        frames(wizard);
        // The pager is looked up again after the reset, not reused from before.
        cards = ((OverspillPagerContainer) find(wizard, R.id.SelectProsFragment_pro_pager_container)).getViewPager();
        for (int i = 1; i < 6; i++) {
            card(cards, i).findViewById(R.id.SelectPro_button).performClick();
        }
        // One pro was already chosen, so the sixth tap in this loop goes over the limit of five
        // and raises the too-many alert.
        assertEquals(wizard.getString(R.string.SelectProsFragment_too_many_pros, 5), dialog());
        done = find(wizard, R.id.SelectedProsFragment_submit);
        assertTrue(done.isEnabled());
        int jobs = mServer.jobIds("pat@example.com").size();
        done.performClick();
        started(wizard, ResponseListActivity.class);
        assertEquals(jobs + 1, mServer.jobIds("pat@example.com").size());
        // The chosen ids arrive comma-joined and form-encoded, in the order they were picked.
        assertTrue(mServer.lastBody("/m/consumer/create_rbmedium_job").contains("selected_pros=104%2C+106%2C+108%2C+110%2C+107"));
    }

    @Test
    public void proWithoutCoverDetailsPassesNoCoverFilter() {
        ProviderModelV2 pro = GsonManager.getGson().fromJson("{\"id\": 111, \"business_name\": \"Handy Crew 5 LLC\"}", ProviderModelV2.class);
        // A pro whose JSON has none of the cover fields reads as not insured, not bonded and not
        // licensed.
        assertTrue(!pro.isInsured() && !pro.isBonded() && !pro.isLicensed());
    }

    @Test
    public void associateRequestsForACustomer() throws Exception {
        Activity home = home(null);
        // The help menu opens InfoActivity, where the associate login is made.
        shadowOf(home).clickMenuItem(R.id.help);
        Activity info = AppDriver.open(started(home, InfoActivity.class));
        click(info, R.id.associate_login);
        type(info, R.id.associate_id, "A100");
        type(info, R.id.store_id, "1234");
        click(info, R.id.submit);
        // The associate flag is set asynchronously, so the test waits for it before opening the
        // wizard.
        assertTrue(AppDriver.idleUntil(() -> UserModelManager.getInstance().isAssociate(), 10000));
        Activity wizard = newRequest(home);
        search(wizard, "gutter");
        tap(wizard, "Gutter cleaning");
        zip(wizard, "62701");
        tap(wizard, "2");
        type(wizard, R.id.answer, "Clogged.");
        click(wizard, R.id.submit);
        click(wizard, R.id.submit);
        click(wizard, R.id.add_note);
        // In associate mode the wizard ends with a customer form. Submitting it empty is refused
        // with the first-name alert.
        click(wizard, R.id.submit);
        assertEquals("Please enter your first name", dialog());
        String email = "lee" + System.nanoTime() + "@example.com";
        type(wizard, R.id.name, "Lee Quinn");
        type(wizard, R.id.email, email);
        type(wizard, R.id.phone, "5550100888");
        click(wizard, R.id.submit);
        started(wizard, ResponseListActivity.class);
        assertEquals(1, mServer.jobIds(email).size());
        // The created job is flagged as made by an associate.
        assertTrue(mServer.lastBody("/m/consumer/create_job").contains("hd_associate=True"));
    }

    // ------------------------------------------------------------------ helpers

    /** The dashboard from the app's start, nobody signed in, then logged in through the login screen if an email is given. */
    private Activity home(String email) throws Exception {
        // Clears any user a previous test left behind, so every test starts signed out.
        UserModelManager.getInstance().clearUserData();
        Activity home = AppDriver.launch();
        AppDriver.settle(300);
        shadowOf(home).clickMenuItem(R.id.skip);
        shadowOf(home).clickMenuItem(R.id.skip);
        if (email != null) {
            click(home, R.id.login);
            Activity login = AppDriver.open(started(home, LoginSignupActivity.class));
            type(login, R.id.username, email);
            type(login, R.id.password, "secret1");
            click(login, R.id.loginButton);
            // Login completes asynchronously, so the dashboard is returned only once the user
            // model reports the login.
            assertTrue(AppDriver.idleUntil(() -> UserModelManager.getInstance().isLoggedIn(), 10000));
        }
        return home;
    }

    private Activity newRequest(Activity home) throws Exception {
        click(home, R.id.new_request);
        return AppDriver.open(started(home, RequestV2Activity.class));
    }

    private void search(Activity wizard, String query) {
        EditText task = (EditText) find(wizard, R.id.task);
        task.setText(query);
        // Enter key-down starts the search, as a keyboard would.
        task.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void zip(Activity wizard, String zip) {
        type(wizard, R.id.enterZip, zip);
        // The zip page's continue button has the same send_request id as the final send.
        click(wizard, R.id.send_request);
    }

    private static Intent started(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        assertTrue("not started: " + type, AppDriver.idleUntil(() -> {
            // Takes queued intents until one targets the wanted class. Any intent before it,
            // including a chooser with no component, is consumed and discarded.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    private static View card(ViewPager cards, int position) {
        cards.setCurrentItem(position, false);
        AppDriver.settle(100);
        // instantiateItem returns the card fragment the adapter holds for that position, whose
        // view is the card.
        return ((Fragment) cards.getAdapter().instantiateItem(cards, position)).getView();
    }

    /** Draws the screen for a while: the drawer slides only as frames are drawn. */
    private static void frames(Activity a) {
        View root = a.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 draws, each followed by 20 ms of idling, give about 600 ms of frames.
        for (int i = 0; i < 30; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String dialog() {
        // The latest alert stays recorded after it is dismissed, so the isShowing check keeps the
        // test from reading an earlier, stale alert.
        assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing here lets the next dialog() call wait for a new alert.
        d.dismiss();
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static AlertDialog alert(String message) {
        // Waits for an alert with this exact message and leaves it open so a test can press one of
        // its buttons.
        assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View find(Activity a, int id) {
        // Polls until a shown view has the id, then looks it up once more to return it.
        assertTrue("no view " + id, AppDriver.idleUntil(() -> shown(a, id) != null, 10000));
        return shown(a, id);
    }

    private static View shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    private static View shown(View v, int id) {
        // Hidden views are skipped even if their id matches, so a wizard page that is not on
        // screen is never used.
        return AppDriver.find(v, found -> found.isShown() && found.getId() == id);
    }

    private static void click(Activity a, int id) {
        find(a, id).performClick();
        // A short settle after each click lets the click's effects run before the next step.
        AppDriver.settle(100);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) find(a, id)).setText(text);
    }

    private static void waitFor(Activity a, String text) {
        assertTrue(text + " not in\n" + AppDriver.screenText(a),
                AppDriver.idleUntil(() -> withText(a.getWindow().getDecorView(), text) != null, 10000));
    }

    private static void tap(Activity a, String text) {
        waitFor(a, text);
        View v = withText(a.getWindow().getDecorView(), text);
        // Climbs to the nearest clickable ancestor, since the text view in a row is often not
        // clickable itself.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.settle(100);
    }

    private static View withText(View v, String text) {
        // Matches the whole text exactly and only among shown views; null means none is on screen
        // yet.
        return AppDriver.find(v, found -> found.isShown() && found instanceof TextView
                && text.contentEquals(((TextView) found).getText()));
    }
}
