/*
 * Robolectric tests of the response thread in ResponsePagerActivity and the screens it opens:
 * call-me, an offline payment record, a charge issue, a pro review, the not-hired survey, paying
 * in the app with a card and promo credit, and dismissing a response. Each test goes through
 * openResponse, which builds the account, job and bid with raw form posts, lets a Runnable add the
 * pro's side, then logs in through the real login screen and walks from the dashboard through the
 * response list to the pager. Screens opened from the pager are followed with AppDriver.follow,
 * and returnTo hands the pager an OK result so it reloads, then reads the thread from its adapter.
 * Assertions check visible text, dialogs and the last body the server received on a path.
 */
package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.models.MessageModel;
import com.dalvazo.redbeaconandroid.views.ThreeWaySwitch;

import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J20–J22, J30–J32: feedback, charge issues, call-me, payments and dismissing a response. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackPaymentsTest {
    private final StandInServer mServer = AppDriver.server();
    /**
     * Id of pro 101's response, set in openResponse before the pro-side Runnable runs, so connect
     * and the payment setups can refer to it.
     */
    private String mBid;

    /** A call to the server's API with the app's cookie store. */
    private String post(String path, String... kv) {
        StringBuilder body = new StringBuilder();
        // kv holds alternating keys and values; keys go in raw and values URL-encoded as UTF-8, so
        // "Paid on site" becomes Paid+on+site, and an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        try {
            // The session cookie set by /rpc/signup rides along on the later posts, so the job and
            // payments belong to that user.
            return AppDriver.post(path, body.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from) throws Exception {
        // Unchecked cast so callers can assign straight to the expected activity class; a
        // different screen throws ClassCastException at that assignment.
        return (T) AppDriver.follow(from);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialog() {
        // Gives the dialog 200 ms to appear; String.valueOf turns a null message into "null", so a
        // missing message fails the equality checks plainly.
        AppDriver.settle(200);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * A fresh user (signed up through the server's API, with the app's cookie store) has a drain
     * request in 62701 that pro 101 answered; setup then plays the pro's side. The user logs in
     * with the app's login and opens the response from the dashboard and the response list.
     */
    private ResponsePagerActivity openResponse(Runnable proSide) throws Exception {
        // Eight characters of a random UUID keep each test's email unique on the shared server.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        post("/rpc/signup", "email", email, "password1", "secret1", "phone", "5550100999", "first_name", "Kim", "last_name", "Lee");
        // Pulls the job id from create_job's JSON answer, whether the number is quoted or not; \d+
        // stops at the closing quote or comma.
        Matcher job = Pattern.compile("\"job_id\":\"?(\\d+)").matcher(post("/m/consumer/create_job",
                "subtask_id", "2010", "approx_location", "62701", "details", "Kitchen sink drain is clogged."));
        assertTrue(job.find());
        mBid = mServer.respond(job.group(1), 101, "$120 estimate, I can come Tuesday.");
        // The pro side runs after the bid exists but before the app loads anything, so the thread
        // opens already in that state.
        proSide.run();

        Activity first = AppDriver.pastWalkthrough();
        first.findViewById(R.id.login).performClick();
        LoginSignupActivity login = follow(first);
        type(login, R.id.username, email);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        // The login screen finishes itself once the login succeeds.
        assertTrue(AppDriver.idleUntil(login::isFinishing, 10000));
        Activity home = AppDriver.launch();
        // The user has a single job, so the first row button found is the drain request.
        assertTrue(AppDriver.idleUntil(() -> home.findViewById(R.id.RequestRow_job_button) != null, 10000));
        home.findViewById(R.id.RequestRow_job_button).performClick();
        Activity list = follow(home);
        assertTrue(AppDriver.idleUntil(() -> rows(list) != null && rows(list).getChildCount() > 0, 10000));
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        ResponsePagerActivity pager = follow(list);
        // An enabled call-to-action marks the thread as loaded and ready.
        assertTrue(AppDriver.idleUntil(() -> cta(pager) != null && cta(pager).isEnabled(), 10000));
        return pager;
    }

    private static ListView rows(Activity list) {
        // The list screen's content holds something other than a ListView while it loads, so rows
        // answers null until the list is in place.
        View content = ((ViewGroup) list.findViewById(R.id.content)).getChildAt(0);
        return content instanceof ListView ? (ListView) content : null;
    }

    private static TextView cta(Activity pager) {
        return pager.findViewById(R.id.cta_view_rbmedium);
    }

    /** The titles, texts and sub-messages of the thread's messages. */
    private static String thread(Activity pager) {
        ListView list = pager.findViewById(R.id.message_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items that are not MessageModel are skipped, and a null submessage list
            // counts as empty.
            if (list.getAdapter().getItem(i) instanceof MessageModel) {
                MessageModel m = (MessageModel) list.getAdapter().getItem(i);
                text.append(m.getTitle()).append('\n').append(m.getMessage()).append('\n');
                for (MessageModel.SubMessage sub : m.getPayload().getSubmessages() == null
                        ? List.<MessageModel.SubMessage>of() : m.getPayload().getSubmessages()) {
                    text.append(sub.getTitle()).append(' ').append(sub.getSubtitle()).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** Scrolls to the last list row whose text has the words and returns it. */
    private static View row(Activity pager, String words) {
        ListView list = pager.findViewById(R.id.message_list);
        // Walks from the last position backwards, selecting each so it is laid out; the child
        // index is the position minus the first visible position, and null comes back once
        // position 0 is passed without a match.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            list.setSelection(i);
            AppDriver.settle(100);
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row != null && AppDriver.visibleText(row).contains(words)) {
                return row;
            }
        }
        return null;
    }

    /** The screen closed after its work; the pager gets its result and reloads the thread. */
    private static String returnTo(ResponsePagerActivity pager, Activity screen) {
        assertTrue(AppDriver.idleUntil(screen::isFinishing, 10000));
        // The result is not delivered on its own, so the test takes the pending for-result intent
        // and returns RESULT_OK with no data, which makes the pager reload.
        shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.settle(300);
        return thread(pager);
    }

    private void connect() {
        // Posts the call-me straight to the server, so a test starts from the connected state
        // without going through the screen.
        post("/jobsdone/call-me/", "bid_id", mBid, "phone", "5550100999", "address", "9 Elm St, Springfield, IL");
    }

    @Test
    public void askTheProToCallMe() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> { });
        assertEquals("Have Lee Plumbing & Drain call me", cta(pager).getText().toString());
        cta(pager).performClick();
        ConnectWithProActivity connect = follow(pager);
        // The phone field is filled from the number used at sign-up.
        assertEquals("5550100999", ((EditText) connect.findViewById(R.id.phone_number)).getText().toString());
        // Six digits are rejected with the ten-digit message.
        type(connect, R.id.phone_number, "555010");
        type(connect, R.id.address, "9 Elm St, Springfield, IL");
        connect.findViewById(R.id.confirm).performClick();
        assertEquals("Please enter your 10 digit phone number", dialog());

        // Dashes are accepted, and the thread shows the number as (555) 010-0777.
        type(connect, R.id.phone_number, "555-010-0777");
        connect.findViewById(R.id.confirm).performClick();
        String thread = returnTo(pager, connect);
        assertTrue(thread, thread.contains("You're connected with Lee Plumbing & Drain"));
        assertTrue(thread, thread.contains("will call you at (555) 010-0777"));
        assertEquals("Call Lee Plumbing & Drain", cta(pager).getText().toString());
    }

    @Test
    public void recordAPaymentMadeOffline() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> {
            connect();
            // The payment request of 12000 shows as "$12,000" on the offline screen.
            mServer.requestPayment(mBid, 12000);
        });
        assertEquals("I paid Lee Plumbing & Drain offline", cta(pager).getText().toString());
        cta(pager).performClick();
        PaidOfflineActivity paid = follow(pager);
        assertEquals("$12,000", ((EditText) paid.findViewById(R.id.amount)).getText().toString());
        paid.findViewById(R.id.submit).performClick();
        // Submitting with no method chosen is rejected.
        assertEquals("Please enter a valid payment method.", dialog());

        type(paid, R.id.note, "Paid on site");
        View cash = paid.findViewById(R.id.cash);
        // The cash option reacts to a touch-down event rather than a click, so an ACTION_DOWN at
        // (1, 1) is dispatched to it.
        cash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        paid.findViewById(R.id.submit).performClick();
        String thread = returnTo(pager, paid);
        // The body keeps this key order, with the note's spaces encoded as +.
        assertEquals("bid_id=" + mBid + "&outside_payment=CASH&amount=12000&note=Paid+on+site",
                mServer.lastBody("/m/consumer/record_outside_payment"));
        assertTrue(thread, thread.contains("Payment recorded") && thread.contains("Paid by cash"));
        assertEquals("Call Lee Plumbing & Drain", cta(pager).getText().toString());
    }

    @Test
    public void reportAnIssueWithACharge() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> {
            connect();
            // A 60 card payment recorded directly makes the thread show a charge row with "Issue
            // with this charge?".
            post("/m/consumer/record_outside_payment", "bid_id", mBid, "outside_payment", "C_CARD", "amount", "60", "note", "");
        });
        row(pager, "Issue with this charge?").findViewById(R.id.grey_button).performClick();
        IssueWithChargeActivity issue = follow(pager);
        issue.findViewById(R.id.submit).performClick();
        // An empty description is rejected.
        assertEquals("Please enter a detailed description of your issue with this charge", dialog());

        type(issue, R.id.issueWithChargeNote, "I was charged twice.");
        issue.findViewById(R.id.submit).performClick();
        String thread = returnTo(pager, issue);
        assertTrue(thread, thread.contains("We received your report about the $60 payment"));
        // Once the report is sent, no row has the prompt anymore, so row returns null.
        assertTrue(row(pager, "Issue with this charge?") == null);
    }

    /** Feedback on the pro's page, then "not hired" in its popup. */
    private static void notHired(ResponsePagerActivity pager) {
        pager.findViewById(R.id.add_review_button).performClick();
        // The feedback button opens a popup window; its content holds the not-hired button.
        shadowOf(pager.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.not_hired_button).performClick();
    }

    private void answerSurvey(ReviewProActivity review, int... answers) {
        // Each answer sets the ThreeWaySwitch to 1, 0 or -1 and presses next; the settle lets the
        // next question appear first.
        for (int answer : answers) {
            AppDriver.settle(200);
            ((ThreeWaySwitch) review.findViewById(R.id.picker)).setPosition(answer);
            review.findViewById(R.id.next).performClick();
        }
    }

    @Test
    public void reviewAHiredProThenAnswerTheSurvey() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> mServer.requestReview(mBid));
        row(pager, "Tap here to review the pro.").performClick();
        ReviewProActivity review = follow(pager);
        review.findViewById(R.id.next).performClick();
        assertEquals("Please select a star rating before submitting", dialog());

        ((RatingBar) review.findViewById(R.id.rating)).setRating(4);
        type(review, R.id.review_text, "Quick and tidy.");
        review.findViewById(R.id.next).performClick();
        assertTrue(AppDriver.idleUntil(() -> review.findViewById(R.id.picker) != null, 10000));
        assertEquals("Review sent!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.screenText(review).contains("Did the pro arrive on time?"));
        // Four answers 1, -1, 0, 1 give a body of three keys, on_time=1, clean=0 and recommend=1,
        // so the question answered -1 leaves no key.
        answerSurvey(review, 1, -1, 0, 1);
        assertTrue(AppDriver.idleUntil(review::isFinishing, 10000));
        assertEquals("on_time=1&clean=0&recommend=1&bid_id=" + mBid, mServer.lastBody("/jobsdone/job-review-additional"));
    }

    @Test
    public void notHiredFeedbackIsASurveyOnly() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> { });
        // Scrolls through the thread to the score row; the returned row is not used.
        row(pager, "Dalvazo score");
        View feedback = pager.findViewById(R.id.add_review_button);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        notHired(pager);
        ReviewProActivity review = follow(pager);
        assertTrue(AppDriver.idleUntil(() -> review.findViewById(R.id.picker) != null, 10000));
        assertTrue(AppDriver.screenText(review).contains("Was the price too high?"));
        // Answers 1, 0, -1, -1 send only price=1 and slow=0.
        answerSurvey(review, 1, 0, -1, -1);
        String thread = returnTo(pager, review);
        assertEquals("price=1&slow=0&bid_id=" + mBid, mServer.lastBody("/jobsdone/not-hired-feedback"));
        assertTrue(thread, thread.contains("Thanks for your feedback"));
        // After not-hired feedback the feedback button is hidden.
        assertEquals(View.GONE, feedback.getVisibility());
    }

    @Test
    public void surveyMadeAgainByARotationStartsOverAndBackLeavesIt() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> { });
        row(pager, "Dalvazo score");
        notHired(pager);
        // Built by hand so the controller can recreate the screen later.
        ActivityController<ReviewProActivity> screen =
                Robolectric.buildActivity(ReviewProActivity.class, shadowOf(pager).getNextStartedActivity()).setup();
        assertTrue(AppDriver.idleUntil(() -> screen.get().findViewById(R.id.picker) != null, 10000));
        answerSurvey(screen.get(), 1);
        // Recreating, as a rotation does, drops the answer already given and shows the first
        // question again.
        ReviewProActivity review = screen.recreate().get();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(review).contains("Was the price too high?"), 10000));
        // Back leaves the survey screen at once.
        review.onBackPressed();
        assertTrue(review.isFinishing());
    }

    @Test
    public void notHiredFeedbackWithNoQuestionsIsSentAtOnce() throws Exception {
        // With no survey questions the feedback goes out without a survey; the finally block
        // restores the flag for other tests.
        ResponsePagerActivity pager = openResponse(() -> mServer.setNoSurveyQuestions(true));
        try {
            row(pager, "Dalvazo score");
            int posts = mServer.hits("/jobsdone/not-hired-feedback");
            notHired(pager);
            ReviewProActivity review = follow(pager);
            String thread = returnTo(pager, review);
            // Exactly one post is sent, holding only the bid id.
            assertEquals(posts + 1, mServer.hits("/jobsdone/not-hired-feedback"));
            assertEquals("bid_id=" + mBid, mServer.lastBody("/jobsdone/not-hired-feedback"));
            assertTrue(thread, thread.contains("Thanks for your feedback"));
        } finally {
            mServer.setNoSurveyQuestions(false);
        }
    }

    @Test
    public void payTheProInTheAppWithANewCardAndPromoCredit() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> {
            connect();
            mServer.requestPayment(mBid, 90);
        });
        assertEquals("Pay Lee Plumbing & Drain", cta(pager).getText().toString());
        cta(pager).performClick();
        // turned on its side: the screen keeps one card form
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, shadowOf(pager).getNextStartedActivity())
                .setup().recreate().get();
        AppDriver.settle(500);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches.
        assertEquals(1, AppDriver.screenText(pay).split("Card number", -1).length - 1);
        assertEquals("$90", ((EditText) pay.findViewById(R.id.amount)).getText().toString());

        pay.findViewById(R.id.submit).performClick();
        // Submitting with an empty promo code is rejected.
        assertEquals("Please enter your promo code before submitting", dialog());
        type(pay, R.id.promo_code_field, "WELCOME10");
        pay.findViewById(R.id.submit).performClick();
        // Polls until the promo's credit dialog is the latest one.
        assertTrue(AppDriver.idleUntil(() -> "$10 added to your account".equals(dialog()), 10000));

        type(pay, com.dalvazo.base.R.id.CreditCardForm_card_number, "4111111111111111");
        type(pay, com.dalvazo.base.R.id.CreditCardForm_month, "12");
        type(pay, com.dalvazo.base.R.id.CreditCardForm_year, "19");
        type(pay, com.dalvazo.base.R.id.CreditCardForm_cvv, "123");
        type(pay, com.dalvazo.base.R.id.CreditCardForm_zipcode, "62701");
        pay.findViewById(R.id.AddCreditCardFragment_submit).performClick();
        // A two-digit year of "19" is rejected.
        assertEquals("Please enter a valid expiration year.", dialog());
        // The last two digits of a year three years ahead.
        type(pay, com.dalvazo.base.R.id.CreditCardForm_year, String.valueOf(LocalDate.now().getYear() + 3).substring(2));
        // Month 0 is rejected on the screen, and the unchanged hit count proves no add-card
        // request went out.
        type(pay, com.dalvazo.base.R.id.CreditCardForm_month, "0");
        int adds = mServer.hits("/payment/credit_card/add/");
        pay.findViewById(R.id.AddCreditCardFragment_submit).performClick();
        assertEquals(pay.getString(com.dalvazo.base.R.string.CreditCardForm_month_error), dialog());
        assertEquals(adds, mServer.hits("/payment/credit_card/add/"));
        type(pay, com.dalvazo.base.R.id.CreditCardForm_month, "12");
        pay.findViewById(R.id.AddCreditCardFragment_submit).performClick();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(pay).contains("Visa ending in 1111"), 10000));

        pay.findViewById(R.id.pay).performClick();
        String thread = returnTo(pager, pay);
        // The card id is "c" followed by word characters, and the note is sent empty.
        assertTrue(mServer.lastBody("/m/consumer/send_payment").matches("bid_id=" + mBid + "&card_id=c\\w+&amount=90&note="));
        assertTrue(thread, thread.contains("Payment sent") && thread.contains("Charged to Visa ending in 1111"));
        // The promo credit appears in the thread as -$10.
        assertTrue(thread, thread.contains("-$10"));
    }

    @Test
    public void aSavedCardIsChosenAndTheServerBoundsTheAmount() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> {
            connect();
            mServer.requestPayment(mBid, 90);
            // The card is saved beforehand, so the payment screen should offer it instead of the
            // new-card form.
            post("/payment/credit_card/add/", "card_number", "5555555555554444", "exp_month", "3",
                    "exp_year", String.valueOf(LocalDate.now().getYear() + 3), "cvv", "321", "zipcode", "62701");
        });
        cta(pager).performClick();
        PaymentActivity pay = follow(pager);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(pay).contains("MasterCard ending in 4444"), 10000));
        assertTrue(pay.findViewById(com.dalvazo.base.R.id.CreditCardForm_new_card_form).getVisibility() != View.VISIBLE);
        // 500 is sent to the server, which rejects it with its bounds message, and the screen
        // stays open.
        type(pay, R.id.amount, "500");
        pay.findViewById(R.id.pay).performClick();
        assertTrue(AppDriver.idleUntil(() -> "Please enter an amount from $1 to $90.".equals(dialog()), 10000));
        assertTrue(mServer.lastBody("/m/consumer/send_payment").contains("&amount=500&"));
        assertTrue(!pay.isFinishing());
    }

    @Test
    public void dismissAResponse() throws Exception {
        ResponsePagerActivity pager = openResponse(() -> { });
        shadowOf(pager).clickMenuItem(R.id.dismiss);
        // Item 1 of the reasons list is the one sent as "The price is too high".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.settle(1000);
        Intent back;
        // Started intents with no component or another class are skipped until the response list's
        // intent.
        do {
            back = shadowOf(pager).getNextStartedActivity();
        } while (back != null && (back.getComponent() == null
                || !ResponseListActivity.class.getName().equals(back.getComponent().getClassName())));
        // forceUpdate tells the response list to reload after the dismissal.
        assertTrue(back.getBooleanExtra("forceUpdate", false));
        assertEquals("bid_id=" + mBid + "&dismiss_reason=The+price+is+too+high", mServer.lastBody("/jobsdone/rpc/dismiss-bid"));
        // The list is built from that intent and must show its analysis text once loaded.
        Activity list = Robolectric.buildActivity(ResponseListActivity.class, back).setup().get();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(list).contains("quotes analyzed"), 10000));
    }
}
