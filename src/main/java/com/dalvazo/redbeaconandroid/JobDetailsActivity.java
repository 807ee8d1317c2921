/*
 * Shows one job, identified by the job_id extra, and drives its edits. The job is fetched or
 * restored into mJob, pushed into the JobDetailsFragment, and pushed again after each note, media
 * upload or cancellation. Cancelling is a two-page flow, reason then confirmation, placed over the
 * details page on the back stack. Because the back stack's size decides whether the cancel menu
 * item is offered, stack changes and back presses invalidate the options menu. mJob is saved as
 * JSON across recreation so a restart need not refetch.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Response;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.base.ui.fragment.FragmentNoConnection;
import com.dalvazo.redbeaconandroid.fragments.CancelJobFragment;
import com.dalvazo.redbeaconandroid.fragments.CancelJobReasonFragment;
import com.dalvazo.redbeaconandroid.fragments.JobDetailsFragment;
import com.dalvazo.redbeaconandroid.models.JobDetailsModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

import java.util.HashMap;

public class JobDetailsActivity extends BaseMediaActivity implements
        JobDetailsFragment.JobDetailsFragmentCallback,
        CancelJobReasonFragment.CancelJobReasonCallback,
        CancelJobFragment.CancelJobCallback,
        FragmentNoConnection.RefreshPageInterface {

    public static String JOB_DETAILS_TAG = "job_details";
    public static String CANCEL_REASON_TAG = "cancel_reason";
    public static String CANCEL_JOB_TAG = "cancel";
    public static String JOB_MODEL_KEY = "job_model";

    private String mJobId;
    private JobDetailsModel mJob;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        Intent intent = getIntent();

        if (!intent.hasExtra("job_id")) {
            throw new IllegalArgumentException(toString()
                    + " starting Intent must contain job_id");
        }

        mJobId = intent.getStringExtra("job_id");
        setUploadJobId(mJobId);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(newBackStackListener());

        // On recreation the FragmentManager restores the details fragment itself, so only mJob
        // needs rebuilding; on first creation the fetch is started, the fragment added and the
        // page view logged once.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            updateJobDetails();
            addJobDetailsFragment();

            HashMap<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("JobId", mJobId);

            FlurryAgent.logEvent("JobPage", flurryData);
        }

        // An upload still running across recreation gets its progress dialog back.
        if (isUploadingMedia()) {
            onStartUpload();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // The JSON exists only if mJob had loaded before the state was saved; otherwise the job is
        // fetched again.
        if (savedInstanceState.containsKey(JOB_MODEL_KEY)) {
            String jobModelJson = savedInstanceState.getString(JOB_MODEL_KEY);
            parseJobData(jobModelJson);
        } else {
            updateJobDetails();
        }
    }

    private FragmentManager.OnBackStackChangedListener newBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the first fetch is pending, which sends restoreState down its
        // refetch path.
        if (mJob != null) {
            Gson gson = GsonManager.getGson();
            outState.putString(JOB_MODEL_KEY, gson.toJson(mJob));
        }
    }

    private void updateJobDetails() {
        RbApiRequests.getJobDetails(this, newUpdateJobDetailsListener(),
                new RbLibActivity.DefaultErrorHandler(), mJobId);
    }

    private Response.Listener<JobDetailsModel> newUpdateJobDetailsListener() {
        return new Response.Listener<JobDetailsModel>() {
            @Override
            public void onResponse(JobDetailsModel response) {
                JobDetailsActivity.this.stopProgressDialog();
                mJob = response;
                updateJobDetailsFragment(false);
            }
        };
    }

    private void parseJobData(String jobData) {
        Gson gson = GsonManager.getGson();
        mJob = gson.fromJson(jobData, JobDetailsModel.class);
        updateJobDetailsFragment(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // If back pressed to close fragments, update action bar with cancel
        // button
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.job_details_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shown only for a loaded job that is neither canceled nor completed while no
        // cancel page is on the back stack; in every other case false hides it, and a loaded job's
        // title is set, e.g. a canceled job gets its title and no menu.
        if (mJob != null) {
            if (!mJob.isCanceled() && !mJob.isCompleted()
                    && !isInCancelFlow()) {
                return true;
            }
            setTitle(mJob.getJobTitle());
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.cancel:
                cancelRequest();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void addJobDetailsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        JobDetailsFragment frag = JobDetailsFragment.newInstance();
        ft.add(R.id.content, frag, JOB_DETAILS_TAG);

        ft.commit();
    }

    private void showJobDetailsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops both cancel entries at once, leaving the details fragment that was added outside
        // the back stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void updateJobDetailsFragment(boolean clearNote) {
        supportInvalidateOptionsMenu();
        FragmentManager fm = getSupportFragmentManager();
        JobDetailsFragment jobDetailsFrag = (JobDetailsFragment) fm
                .findFragmentByTag(JOB_DETAILS_TAG);
        // When no fragment carries the tag, the data stays only in mJob until a later push.
        if (jobDetailsFrag != null) {
            jobDetailsFrag.addJobdata(mJob, clearNote);
        }
    }

    private void cancelRequest() {
        setTitle("Cancel Request");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CancelJobReasonFragment frag = CancelJobReasonFragment.newInstance();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content, frag, CANCEL_REASON_TAG);
        // Back returns from the reason page to the details page, which was added without a back
        // stack entry.
        ft.addToBackStack(JOB_DETAILS_TAG);

        ft.commit();
    }

    private boolean isInCancelFlow() {
        FragmentManager fm = getSupportFragmentManager();
        // Only cancelRequest and onCancelReasonSelected add back stack entries here, so any entry
        // means a cancel page is showing.
        return fm.getBackStackEntryCount() > 0;
    }

    @Override
    public void onAddNewNote(String note) {
        startProgressDialog("Saving your note");
        RbApiRequests.saveNote(this, newNoteAddedListener(),
                new RbLibActivity.DefaultErrorHandler(), mJobId, note);
    }

    public Response.Listener<NewNoteResponse> newNoteAddedListener() {
        return new Response.Listener<NewNoteResponse>() {
            @Override
            public void onResponse(NewNoteResponse response) {
                stopProgressDialog();
                if (response.getSuccess()) {
                    // The note comes from the response's details field and is appended to mJob;
                    // this is the only push that passes true as clearNote.
                    mJob.addNote(response.getDetails());
                    updateJobDetailsFragment(true);
                } else {
                    showStateSafeDialog(response.getErrorString());
                }
            }
        };
    }

    @Override
    public void onAddnewPhoto() {
        startAddMediaDialog();
    }

    @Override
    public void onImageClick(int position) {
        startImagePager(mJob.getMedia(), position);
    }

    @Override
    public void onCancelReasonSelected(String reason) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CancelJobFragment frag = CancelJobFragment.newInstance(reason,
                reason.equals("Something else"));
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content, frag, CANCEL_JOB_TAG);
        // Stacked on top of the reason entry, so back from the confirmation returns to the reason
        // list.
        ft.addToBackStack(CANCEL_REASON_TAG);
        ft.commit();
    }

    @Override
    public void onCancelJob(String reason, boolean other, String otherReason) {
        startProgressDialog("Canceling Request");
        RbApiRequests.cancelJob(this, newJobCanceledListener(),
                new RbLibActivity.DefaultErrorHandler(), mJobId, reason, otherReason);
    }

    public Response.Listener<String> newJobCanceledListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                stopProgressDialog();
                // Success is signalled by a plain-text body of ok in any letter case; any other
                // body is shown to the user as the error message.
                if (result.equalsIgnoreCase("ok")) {
                    // The local copy is marked canceled before the refresh, so
                    // onPrepareOptionsMenu then hides the cancel item.
                    mJob.setCalceled(true);
                    showJobDetailsFragment();
                    updateJobDetailsFragment(false);
                } else {
                    showStateSafeDialog(result);
                }
            }
        };
    }

    @Override
    public void onDidntCancel() {
        showJobDetailsFragment();
    }

    @Override
    public void onStartUpload() {
        startProgressDialog("Uploading");
    }

    @Override
    public void onCompleteUpload(MediaModel mediaModel) {
        stopProgressDialog();
        // Appends the uploaded media to mJob's list, the same list onImageClick hands to the image
        // pager.
        mJob.getMedia().add(mediaModel);
        updateJobDetailsFragment(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // The base class always sees the result first here; request code 0 with RESULT_OK
        // additionally refetches the job, and other codes are ignored.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    updateJobDetails();
                }
                break;
        }
    }

    @Override
    public void refreshPage() {
        // Does nothing while offline, leaving the no-connection page up; when online the job is
        // refetched and that page removed.
        if (checkNetwork()) {
            updateJobDetails();
            removeNoConnectionFragment();
        }
    }

    /**
     * Note save response: getDetails returns the details field, which the note listener adds to
     * mJob.
     */
    public class NewNoteResponse extends NetworkResponseModel {
        String details;

        public String getDetails() {
            return details;
        }
    }
}
