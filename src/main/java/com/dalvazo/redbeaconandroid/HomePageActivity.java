/*
 * Home screen that shows either a first-run slideshow or the jobs list, based on a "firstTime"
 * flag in default shared preferences. onCreate starts push registration when needed and refreshes
 * the user model. The fragment choice is made again on resume, on a user-model change, when the
 * slideshow flag is written and on refresh after a lost connection. Both fragment methods replace
 * the content only when no fragment with the matching tag exists, so repeated calls do not rebuild
 * the current screen.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.crittercism.app.Crittercism;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvazo.base.ui.fragment.FragmentNoConnection;
import com.dalvazo.redbeaconandroid.fragments.FirstTimeSlideshowFragment;
import com.dalvazo.redbeaconandroid.fragments.JobsListFragment;
import com.dalvazo.redbeaconandroid.fragments.RbFragment;
import com.dalvazo.redbeaconandroid.utils.GcmRegistrationIntentService;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;

public class HomePageActivity extends RbActivity implements FragmentNoConnection.RefreshPageInterface {

    public static final String FIRST_LAUNCH_KEY = "fristRun";
    public static final String JOBS_FRAGMENT_TAG = "my_home_fragment";
    public static final String SLIDESHOW_FRAGMENT_TAG = "first_time";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_home);
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        registerGCM();
        enableActionUp(false);
        updateUserModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
        addCorrectFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is disabled on this root screen, so a home press is consumed and does
                // nothing.
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    protected void userModelHasChanged() {
        addCorrectFragment();
    }

    public void addCorrectFragment() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing flag counts as a first run. User data is migrated on each call while the flag
        // stays true, as well as the slideshow being shown.
        boolean isFirstTime = sharedPreferences.getBoolean("firstTime", true);
        if (isFirstTime) {
            UserModelManager.getInstance().migrateUserData(this);
            showFirstRunSequence();
        } else {
            showDashboard();
        }
    }

    private void showDashboard() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(JOBS_FRAGMENT_TAG);
        // The instanceof check also replaces a fragment of another type registered under the jobs
        // tag.
        if(frag == null || !(frag instanceof JobsListFragment)){
        	FragmentTransaction ft = fm.beginTransaction();

            JobsListFragment jobsListFragment = JobsListFragment.newInstance();
            ft.replace(R.id.content, jobsListFragment, JOBS_FRAGMENT_TAG);
            ft.commit();
        }
    }

    private void showFirstRunSequence() {
        FragmentManager fm = getSupportFragmentManager();
        if (!isCurrentFragment(fm, SLIDESHOW_FRAGMENT_TAG)) {
            FragmentTransaction ft = fm.beginTransaction();
            FirstTimeSlideshowFragment firstTimeFragment = FirstTimeSlideshowFragment.newInstance(true);
            ft.replace(R.id.content, firstTimeFragment, SLIDESHOW_FRAGMENT_TAG);
            ft.commit();
        }
    }

    /**
     * True whenever a fragment is registered under the tag, whether or not it is the one currently
     * in the content area.
     */
    private boolean isCurrentFragment(FragmentManager fm, String tag) {
        Fragment frag = fm.findFragmentByTag(tag);
        return frag != null;
    }
    
    @Override
    public void onBackPressed() {
        // Back reaches the activity only when a content fragment exists and its onBackPressed
        // returns false; otherwise the press is consumed.
        RbFragment frag = (RbFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (frag != null && !frag.onBackPressed()) {
            super.onBackPressed();
        }
    }

    
    @Override
    public void writeDisableFirstTimeSlideshowFlag() {
        // Runs the superclass handling first, so addCorrectFragment then reads the flag as it
        // stands after that call.
        super.writeDisableFirstTimeSlideshowFlag();
        addCorrectFragment();
    }

    private void registerGCM() {
        // Registration is tried only with network access and available Play services; otherwise it
        // is left for a later launch.
        if (checkNetwork() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)  {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored "gcm_token" marks the device as registered, so the registration service
            // starts only while that key is absent.
            if (!sharedPreferences.contains("gcm_token")) {
                Intent intent = new Intent(this, GcmRegistrationIntentService.class);
                startService(intent);
            } else {
                Log.v("GCM", "Already registered with Id: " + sharedPreferences.getString("gcm_token", ""));
            }
        }
    }

	@Override
	public void refreshPage() {
		// Without network this refresh does nothing, and the no-connection fragment stays in
		// place.
		if (checkNetwork()) {
            removeNoConnectionFragment();
            updateUserModel();
            supportInvalidateOptionsMenu();
            addCorrectFragment();
        }

	}
}
