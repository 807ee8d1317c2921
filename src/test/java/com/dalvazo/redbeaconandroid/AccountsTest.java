package com.dalvazo.redbeaconandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.redbeaconandroid.utils.GcmRegistrationIntentService;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.start.AppDriver;
import com.dalvazo.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

/** J5–J10 and the associate login of J16: accounts and the session, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsTest {
    /**
     * The field initializer starts the server once per JVM (or reuses it) and points the app's
     * URLs at it before any test runs.
     */
    private final StandInServer mServer = AppDriver.server();
    /**
     * Kept so backHome can pause and resume the same dashboard instance that the other screens
     * were started from.
     */
    private ActivityController<? extends Activity> mHome;

    @Before
    public void loggedOut() {
        // The stored user survives between tests in the same JVM, so each test clears it to start
        // logged out.
        UserModelManager.getInstance().clearUserData();
    }

    @After
    public void reset() {
        // The Facebook test sets this property, and clearing it keeps the token from leaking into
        // later tests.
        System.clearProperty("fb.accessToken");
    }

    private static String unique(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /** Launches the app (as AppDriver.launch, keeping the controller) and skips the walkthrough. */
    private Activity dashboard() throws Exception {
        mHome = Robolectric.buildActivity(AppDriver.launcherActivity(RuntimeEnvironment.getApplication())).setup();
        Activity home = mHome.get();
        // The settle calls let the launch requests and the walkthrough's page changes finish
        // before and after the two Skip clicks.
        AppDriver.settle(300);
        shadowOf(home).clickMenuItem(R.id.skip);
        shadowOf(home).clickMenuItem(R.id.skip);
        AppDriver.settle(300);
        return home;
    }

    /** Back on the dashboard after another screen closed. */
    private Activity backHome() {
        // Pausing and resuming replays a return to the dashboard, so whatever the dashboard does
        // on resume, such as reloading jobs, runs again. The 500ms settle lets those replies
        // arrive.
        mHome.pause().resume();
        AppDriver.settle(500);
        return mHome.get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /**
     * Started intents are queued, so this drains and discards any that name other screens until
     * one for the wanted class appears. If none does, the test fails with "<Name> not started".
     * The screen is built with that intent, so its extras reach it.
     */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !type.getName().equals(next.getComponent().getClassName())));
        assertNotNull(type.getSimpleName() + " not started", next);
        return Robolectric.buildActivity(type, next).setup();
    }

    private LoginSignupActivity loginScreen() throws Exception {
        return loginController().get();
    }

    private ActivityController<LoginSignupActivity> loginController() throws Exception {
        Activity home = dashboard();
        click(home, R.id.login);
        return started(home, LoginSignupActivity.class);
    }

    private ActivityController<ForgotPasswordActivity> forgotScreen() throws Exception {
        LoginSignupActivity login = loginScreen();
        click(login, R.id.forgot_password);
        return started(login, ForgotPasswordActivity.class);
    }

    /** Logs Pat in from the dashboard's Login button. */
    private static void logIn(Activity home) {
        click(home, R.id.login);
        LoginSignupActivity login = next(home, LoginSignupActivity.class);
        type(login, R.id.username, "pat@example.com");
        type(login, R.id.password, "secret1");
        click(login, R.id.loginButton);
        waitFinished(login);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * In these tests, page 0 of the login pager is the sign-up form and page 1 is the login form.
     */
    private static int page(Activity a) {
        return ((ViewPager) a.findViewById(R.id.LoginSignup_view_pager)).getCurrentItem();
    }

    /** The message of the alert on screen (progress dialogs left out), once it is there; then Ok. */
    private static String dialog() {
        // Waits up to 10 seconds for an alert. If none appears, the assertion below fails.
        AppDriver.idleUntil(() -> alert() != null, 10000);
        AlertDialog d = alert();
        assertNotNull("no dialog", d);
        // Resetting the shadow's latest dialog makes the next dialog() call wait for a new alert
        // instead of returning this one again.
        ShadowAlertDialog.reset();
        View ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        (ok.getVisibility() == View.VISIBLE ? ok : d.getButton(AlertDialog.BUTTON_NEUTRAL)).performClick();
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly, as are dialogs that
        // are no longer showing.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    private static void waitFinished(Activity a) {
        assertTrue(AppDriver.idleUntil(a::isFinishing, 10000));
    }

    private static UserModelManager user() {
        return UserModelManager.getInstance();
    }

    @Test
    public void signUpChecksThePhoneThenCreatesTheAccount() throws Exception {
        // The first phone number has only 8 digits and is rejected locally. The second number's
        // punctuation is stripped to the 10 digits 5550100199. The server body shows the full name
        // split into first_name and last_name.
        LoginSignupActivity login = loginScreen();
        ((TabLayout) login.findViewById(R.id.LoginSignup_tabs)).getTabAt(0).select();
        String email = unique("casey");
        type(login, R.id.full_name, "Casey Quinn");
        type(login, R.id.new_email, email);
        type(login, R.id.new_phone_number, "555 010 01");
        type(login, R.id.new_password, "secret9");
        click(login, R.id.signup);
        assertEquals("Please enter a 10 digit phone number", dialog());

        type(login, R.id.new_phone_number, "(555) 010-0199");
        click(login, R.id.signup);
        waitFinished(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, user().getUserModel().getUsername());
        assertEquals("5550100199", user().getUserModel().getPhone());
        assertTrue(mServer.lastBody("/rpc/signup").contains("first_name=Casey&last_name=Quinn"));
    }

    @Test
    public void signUpRules() throws Exception {
        // The checks fire one at a time, in this order: full name, email, password length. A short
        // password is also cleared from its field. Only after all local checks pass does a request
        // go out, which the hit count confirms, and the server's duplicate-email reply keeps the
        // screen open and logged out.
        LoginSignupActivity login = loginScreen();
        ((TabLayout) login.findViewById(R.id.LoginSignup_tabs)).getTabAt(0).select();
        type(login, R.id.full_name, "Casey");
        click(login, R.id.signup);
        assertEquals("Please enter your first and last name", dialog());
        type(login, R.id.full_name, "Casey Quinn");
        type(login, R.id.new_email, "casey@example");
        click(login, R.id.signup);
        assertEquals("Please enter a valid email address", dialog());
        type(login, R.id.new_email, "pat@example.com");
        type(login, R.id.new_phone_number, "5550100199");
        type(login, R.id.new_password, "short");
        click(login, R.id.signup);
        assertEquals("Password must be at least 6 characters long", dialog());
        assertEquals("", text(login, R.id.new_password));

        int signups = mServer.hits("/rpc/signup");
        type(login, R.id.new_password, "secret9");
        click(login, R.id.signup);
        assertEquals("An account with this email already exists. Please log in.", dialog());
        assertEquals(signups + 1, mServer.hits("/rpc/signup"));
        assertFalse(login.isFinishing() || user().isLoggedIn());
    }

    @Test
    public void logInShowsTheServerErrorThenOpensMyRequests() throws Exception {
        LoginSignupActivity login = loginScreen();
        type(login, R.id.username, "pat@example.com");
        type(login, R.id.password, "wrong-one");
        click(login, R.id.loginButton);
        // The wrong password produces the server's message in an alert, and the user stays logged
        // out.
        assertEquals("Please enter a correct email and password.", dialog());
        assertFalse(user().isLoggedIn());

        type(login, R.id.password, "secret1");
        click(login, R.id.loginButton);
        waitFinished(login);
        assertEquals("pat@example.com", user().getUserModel().getUsername());
        Activity home = backHome();
        // After login, the dashboard lists Pat's request "Unclog drain" and no longer shows the
        // "Log in" button line.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(home).contains("Unclog drain"), 10000));
        assertFalse(AppDriver.screenText(home).contains("Log in\n"));
    }

    @Test
    public void logInOfASandboxAccountMovesToSignUp() throws Exception {
        // on a screen made again by a rotation: its tabs are the restored ones
        LoginSignupActivity login = loginController().recreate().get();
        type(login, R.id.username, "riley@example.com");
        type(login, R.id.password, "anything");
        click(login, R.id.loginButton);
        // The server marks riley as a sandbox account. After the alert, the screen switches to
        // sign-up, moves the email across and empties the login field.
        assertEquals(login.getString(R.string.sandbox_account_dialog), dialog());
        assertEquals(0, page(login));
        assertEquals("riley@example.com", text(login, R.id.new_email));
        assertEquals("", text(login, R.id.username));
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void logInWithFacebookPostsTheSessionToken() throws Exception {
        LoginSignupActivity login = loginScreen();
        ConnectivityManager manager = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network, the app refuses Facebook login with the connection message
        // before any request is sent. The real network info is restored afterwards.
        network.setActiveNetworkInfo(null);
        click(login, R.id.facebookLogin);
        assertEquals("Please check your internet connection", dialog());
        network.setActiveNetworkInfo(connected);

        System.setProperty("fb.accessToken", "fb-token-unknown");
        click(login, R.id.facebookLogin);
        assertEquals("We couldn't log you in with Facebook. Please try again.", dialog());

        String email = unique("drew");
        // Registers the token with a new user on the server. The posted body must carry exactly
        // that token.
        mServer.addFacebookUser("fb-token-drew", "Drew", "Lane", email);
        System.setProperty("fb.accessToken", "fb-token-drew");
        click(login, R.id.facebookLogin);
        waitFinished(login);
        assertEquals("access_token=fb-token-drew", mServer.lastBody("/home/signup_with_fb_access_key"));
        assertEquals(email, user().getUserModel().getUsername());
    }

    @Test
    public void sandboxAccountMovesToSignUpAndConfirmsThePhone() throws Exception {
        String email = unique("robin");
        // Moving focus off the username field, with no button click, triggers the sandbox check
        // for the email.
        mServer.addSandboxUser(email, "Robin", "Shaw", "5550100777");
        LoginSignupActivity login = loginScreen();
        type(login, R.id.username, email);
        login.findViewById(R.id.password).requestFocus();
        assertEquals(login.getString(R.string.sandbox_account_dialog), dialog());
        assertEquals(0, page(login));
        assertEquals(email, text(login, R.id.new_email));
        // For a sandbox account, the name field is hidden and the button text changes, since only
        // the phone and password are asked for.
        assertEquals(View.GONE, login.findViewById(R.id.full_name).getVisibility());
        assertEquals("Finish creating account", text(login, R.id.signup));

        type(login, R.id.new_phone_number, "5550100111");
        type(login, R.id.new_password, "secret9");
        click(login, R.id.signup);
        // Sign-up for a sandbox account opens the "confirm-phone" fragment. A 9-digit number there
        // is rejected locally. The number matching the server's record, 5550100777, completes
        // sign-up and clears the sandbox flag.
        assertTrue(AppDriver.idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("confirm-phone") != null, 10000));
        View confirm = login.getSupportFragmentManager().findFragmentByTag("confirm-phone").getView();
        assertTrue(((TextView) confirm.findViewById(R.id.message)).getText().toString().contains("confirm the phone number"));
        ((EditText) confirm.findViewById(R.id.phone_number)).setText("555010077");
        confirm.findViewById(R.id.submit).performClick();
        assertEquals("You Must enter a valid 10 digit phone number", dialog());

        ((EditText) confirm.findViewById(R.id.phone_number)).setText("5550100777");
        confirm.findViewById(R.id.submit).performClick();
        waitFinished(login);
        assertEquals(email, user().getUserModel().getUsername());
        assertFalse(user().getUserModel().isSandbox());
    }

    @Test
    public void forgotPasswordChecksTheEmailThenSendsTheLink() throws Exception {
        LoginSignupActivity login = loginScreen();
        click(login, R.id.forgot_password);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        // The email without a top-level domain fails the local check, and Send stays enabled for
        // another try.
        type(forgot, R.id.email, "pat@example");
        click(forgot, R.id.send);
        assertEquals("Please enter a valid email address", dialog());
        assertTrue(forgot.findViewById(R.id.send).isEnabled());

        type(forgot, R.id.email, "pat@example.com");
        click(forgot, R.id.send);
        assertEquals("We sent an email to pat@example.com with a link to reset your password.", dialog());
        waitFinished(forgot);
    }

    @Test
    public void dialogsOutliveTheScreenGoingAwayAndARotation() throws Exception {
        // Two cases are covered. In the first, a dialog shown while the screen is stopped, after
        // its state is saved, appears once the screen resumes. In the second, a dialog open when
        // the screen is recreated is shown again afterwards, and the recreate is not taken as
        // finishing the screen.
        ActivityController<ForgotPasswordActivity> screen = forgotScreen();
        ForgotPasswordActivity forgot = screen.get();
        type(forgot, R.id.email, "pat@example");
        click(forgot, R.id.send);
        assertTrue(AppDriver.idleUntil(() -> alert() != null, 10000));
        screen.pause().saveInstanceState(new Bundle()).stop();
        DialogBuilder.showDialog(forgot, "Later news");
        AppDriver.settle(100);
        screen.start().resume();
        assertEquals("Later news", dialog());

        type(forgot, R.id.email, "pat@example.com");
        click(forgot, R.id.send);
        assertTrue(AppDriver.idleUntil(() -> alert() != null, 10000));
        screen.recreate();
        AppDriver.settle(300);
        assertFalse(forgot.isFinishing());
        assertEquals("We sent an email to pat@example.com with a link to reset your password.", dialog());
    }

    @Test
    public void forgotPasswordWithTheServerDownEnablesSendAgain() throws Exception {
        ForgotPasswordActivity forgot = forgotScreen().get();
        type(forgot, R.id.email, "pat@example.com");
        AppDriver.pointAt("http://127.0.0.1:1");
        try {
            click(forgot, R.id.send);
            assertNotNull(dialog());
        } finally {
            AppDriver.pointAt(mServer.url());
        }
        // After the failed request, Send is enabled again so the user can retry.
        assertTrue(forgot.findViewById(R.id.send).isEnabled());
    }

    @Test
    public void forgotPasswordOfUnknownOrSandboxAccounts() throws Exception {
        LoginSignupActivity login = loginScreen();
        click(login, R.id.forgot_password);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        type(forgot, R.id.email, unique("nobody"));
        click(forgot, R.id.send);
        // An email the server has never seen gets this message and leaves Send enabled.
        assertEquals("We couldn't find an account with that email.", dialog());
        assertTrue(forgot.findViewById(R.id.send).isEnabled());

        type(forgot, R.id.email, "riley@example.com");
        click(forgot, R.id.send);
        // waits for the sign-up screen itself: screens started earlier may still be in the list
        Intent[] started = new Intent[1];
        assertTrue(AppDriver.idleUntil(() -> (started[0] = shadowOf(forgot).getNextStartedActivity()) != null
                && LoginSignupActivity.class.getName().equals(started[0].getComponent().getClassName()), 10000));
        // The sign-up screen opens from the intent alone, with page 0, the email prefilled and the
        // name field hidden.
        LoginSignupActivity signup = Robolectric.buildActivity(LoginSignupActivity.class, started[0]).setup().get();
        assertEquals(0, page(signup));
        assertEquals("riley@example.com", text(signup, R.id.new_email));
        assertEquals(View.GONE, signup.findViewById(R.id.full_name).getVisibility());
    }

    @Test
    public void logOutFromTheMenuUnregistersTheDevice() throws Exception {
        Activity home = dashboard();
        // The first service started at launch is the GCM registration. Robolectric does not run
        // it, so its intent is handled here directly, which stores gcm_token in the default
        // preferences.
        Intent gcm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, gcm).create().handleIntent();
        String token = PreferenceManager.getDefaultSharedPreferences(home).getString("gcm_token", null);
        logIn(home);
        // After login, the device's token is registered with the server.
        assertTrue(AppDriver.idleUntil(() -> mServer.registeredDevices().contains(token), 5000));

        backHome();
        int logouts = mServer.hits("/rpc/logout");
        // Logging out from the menu unregisters the token, calls /rpc/logout once and clears the
        // user. It also empties the stored cookie map to "{}" and starts HomePageActivity.
        shadowOf(home).clickMenuItem(R.id.logout);
        assertTrue(AppDriver.idleUntil(() -> !mServer.registeredDevices().contains(token), 10000));
        assertEquals(logouts + 1, mServer.hits("/rpc/logout"));
        assertFalse(user().isLoggedIn());
        assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(home).getString("cookie_map", null));
        next(home, HomePageActivity.class);
    }

    @Test
    public void userLogsOutFromTheInfoPage() throws Exception {
        logIn(dashboard());
        Activity home = backHome();
        shadowOf(home).clickMenuItem(R.id.help);
        InfoActivity info = next(home, InfoActivity.class);
        AppDriver.settle(300);
        // The info page shows the logged-in user's email.
        assertTrue(AppDriver.screenText(info).contains("user: pat@example.com"));
        int logouts = mServer.hits("/rpc/logout");
        click(info, R.id.logout);
        // Both conditions are awaited together: the logout request reaching the server and the
        // local user being cleared.
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/rpc/logout") > logouts && !user().isLoggedIn(), 10000));
        next(info, HomePageActivity.class);
    }

    @Test
    public void associateLogsInOnTheInfoPageAndLogsOutThere() throws Exception {
        Activity home = dashboard();
        shadowOf(home).clickMenuItem(R.id.help);
        InfoActivity info = next(home, InfoActivity.class);
        AppDriver.settle(300);
        assertTrue(AppDriver.screenText(info).contains("Not logged in"));
        click(info, R.id.associate_login);
        AppDriver.settle(300);
        type(info, R.id.associate_id, "A100");
        type(info, R.id.store_id, "9999");
        click(info, R.id.submit);
        // The associate with this id exists on the server only at store 1234, so store 9999 gets
        // the not-found message.
        assertEquals("We couldn't find associate A100 at store 9999.", dialog());

        type(info, R.id.store_id, "1234");
        click(info, R.id.submit);
        // A successful associate login shows the name and store on the page, sets associate mode
        // and hides the regular Login button.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(info).contains("Sam Carter, store 1234"), 10000));
        assertTrue(user().isAssociate());
        assertFalse(info.findViewById(R.id.login).isShown());

        click(info, R.id.logout);
        // Associate logout is checked with no looper idling, right after the click.
        assertTrue(AppDriver.screenText(info).contains("Not logged in"));
        assertFalse(user().isAssociate());
    }

    @Test
    public void legacyAssociateIsMigratedWithItsStore() throws Exception {
        // These preference keys hold an associate in the legacy format. The launch below must turn
        // them into an associate model with the same id, name and store.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ASSOCIATE_MODE", true).putString("associate_id", "A100")
                .putString("store_id", "1234").putString("associate_name", "Sam Carter").commit();
        AppDriver.launch();
        assertEquals("A100", user().getAssociate().getAssociateId());
        assertEquals("Sam Carter, store 1234", user().getAssociate().getNameString());
    }

    @Test
    public void startRefreshesTheStoredUserBySessionCookie() throws Exception {
        logIn(dashboard());
        // Kept to compare by identity: after a fresh launch, /rpc/whoami is called and the stored
        // user is replaced with a new object carrying the server's address.
        Object stored = user().getUserModel();
        int whoami = mServer.hits("/rpc/whoami");
        AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/rpc/whoami") > whoami, 10000));
        AppDriver.settle(300);
        assertNotSame(stored, user().getUserModel());
        assertEquals("12 Main St, Springfield, IL 62701", user().getUserModel().getAddress());
    }

    @Test
    public void expiredSessionClearsTheUserAndOpensLogin() throws Exception {
        logIn(dashboard());
        backHome();
        // With the session expired on the server, the dashboard's job reload on resume gets
        // rejected. That clears the user and opens the login screen on page 1, the login form.
        mServer.expireSessions();
        int jobs = mServer.hits("/m/consumer/get_all_jobs");
        Activity home = backHome();
        assertTrue(AppDriver.idleUntil(() -> mServer.hits("/m/consumer/get_all_jobs") > jobs && !user().isLoggedIn(), 10000));
        assertNull(user().getUserModel());
        assertEquals(1, page(next(home, LoginSignupActivity.class)));
    }
}
