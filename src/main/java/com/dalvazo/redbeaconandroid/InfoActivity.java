/*
 * Hosts the info screen: onCreate places an InfoFragment in the content container, and each
 * InfoFragment callback does one of three things. It launches an outside app (dialer, mail, video,
 * store), starts login, signup or logout, or slides a new page over the content through
 * addFragment. Pages added that way go on the back stack, so back and up pop them, and
 * popBackStackToInfoPage clears them all at once. The current content fragment is asked first on
 * back presses and receives network errors.
 */
package com.dalvazo.redbeaconandroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.dalvazo.network.DefaultRequestValues;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.adapters.LoginSignupPagerAdapter;
import com.dalvazo.redbeaconandroid.fragments.AssociateLoginFragment;
import com.dalvazo.redbeaconandroid.fragments.FirstTimeSlideshowFragment;
import com.dalvazo.redbeaconandroid.fragments.InfoFragment;
import com.dalvazo.redbeaconandroid.fragments.MapContainerFragment;
import com.dalvazo.redbeaconandroid.fragments.RbFragment;
import com.dalvazo.redbeaconandroid.fragments.WebFragment;

public class InfoActivity extends RbActivity implements
        InfoFragment.InfoCallback {

    private static final String INFO_PAGE_TAG = "INFO";
    private static final String HOW_IT_WORKS_TAG = "HOW_IT_WORKS";
    private static final String FAQ_TAG = "FAQ";
    private static final String LOCATION_TAG = "LOCATION";
    private static final String ASSOCIATE_LOGIN_TAG = "ASSOCIATE_LOGIN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableActionUp(true);
        setContentView(R.layout.activity_content);
        // Only on first creation; after recreation the FragmentManager restores the existing
        // fragments, and adding again would put a second InfoFragment in the container.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            InfoFragment frag = new InfoFragment();
            ft.add(R.id.content, frag, INFO_PAGE_TAG);
            ft.commit();
        }
        // A recreated screen needs its listener again.
        getSupportFragmentManager().addOnBackStackChangedListener(new InfoPageBackStackListener());
    }

    @Override
    public void onBackPressed() {
        RbFragment frag = (RbFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content);
        // The current fragment gets the first chance to consume back; only when its onBackPressed
        // returns false does the default run, popping an added page or finishing the activity.
        if (frag != null && !frag.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed so it pops added pages exactly as back does.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCallSupport() {
        makeCall("555-010-0100");
    }

    @Override
    public void onEmailSupport() {
        sendEmail("support@helpdesk.example");
    }

    @Override
    public void onHowItWorks() {
        FirstTimeSlideshowFragment firstTimeFragment = FirstTimeSlideshowFragment
                .newInstance(false);
        addFragment(firstTimeFragment, HOW_IT_WORKS_TAG);
    }

    @Override
    public void onOurVideo() {
        String video_path = "http://www.youtube.com/watch?v=ZkhDNNfpjaU";
        Uri uri = Uri.parse(video_path);
        // Rebuilds the link as a vnd.youtube URI from the v query parameter so a video app can
        // open it directly.
        uri = Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog("Unable to play video, your device does not have a suitable video player");
        }
    }

    @Override
    public void onFAQ() {
        DefaultRequestValues defaultRequestValues = VolleyManager
                .getDefaultRequestValues();
        // The FAQ page lives under the same base URL used for API requests, with the fixed path
        // appended.
        String url = defaultRequestValues.getUrl() + "/about/faq/";
        WebFragment frag = WebFragment.newInstance(url);
        addFragment(frag, FAQ_TAG);
    }

    @Override
    public void onLogout() {
        startProgressDialog("Logging out");
        logout();
    }

    @Override
    public void onLogin() {
        openLoginSignup(LoginSignupPagerAdapter.LOGIN_PAGE);
    }

    @Override
    public void onSignup() {
        openLoginSignup(LoginSignupPagerAdapter.SIGNUP_PAGE);
    }

    @Override
    public void onUpdateLocation() {
        MapContainerFragment homeLocationFragment = MapContainerFragment
                .newInstance(true);
        addFragment(homeLocationFragment, LOCATION_TAG);
    }

    @Override
    public void onAssociateLogin() {
        AssociateLoginFragment frag = new AssociateLoginFragment();
        addFragment(frag, ASSOCIATE_LOGIN_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Request code 0 is the only one handled here; a successful result leaves this
                // screen for home, and any other code goes to the base class.
                if (resultCode == RESULT_OK) {
                    goHome();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Enter and exit animations slide left on push, and the pop pair slides right, so back
        // visually reverses the push.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void popBackStackToInfoPage() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the
        // InfoFragment that onCreate added outside the back stack.
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onNetworkError(VolleyError error) {
        // Forwards the error to whichever page is currently in the content container, so that page
        // decides how to show it.
        RbFragment frag = (RbFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content);
        frag.onNetworkError(error);
    }

    @Override
    public void onUpdateApp() {
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.dalvazo.redbeaconandroid")));
        } catch (ActivityNotFoundException e) {
            // With no store app installed, the failure is only logged and the user sees nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void writeDisableFirstTimeSlideshowFlag() {
        super.writeDisableFirstTimeSlideshowFlag();
        // Once the base class has stored the flag, every added page, the how-it-works slideshow
        // included, is popped to return to the info page.
        popBackStackToInfoPage();
    }

    /**
     * Fires for each push made by addFragment and each pop, including the full clear in
     * popBackStackToInfoPage.
     */
    private class InfoPageBackStackListener implements
            FragmentManager.OnBackStackChangedListener {

        @Override
        public void onBackStackChanged() {
            // Dismiss the keyboard whenever the back stack changes
            hideKeyboard(findViewById(R.id.content));
        }
    }
}
