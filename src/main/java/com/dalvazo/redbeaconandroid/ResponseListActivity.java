/*
 * Shows the pro responses for a job, putting one of three fragments in the R.id.content container:
 * a JobExpiredFragment when the intent marks the job expired, a ResponseListFragment when there is
 * at least one response, and a PriceEstimatorFragment when there are none. onCreate shows a cached
 * ResponsesModel at once if one exists; otherwise onResume fetches, and every result goes through
 * onResponsesReceived. The fragments read the latest model back through getCurrentResponsesModel
 * and report taps through onResponseClick, which opens ResponsePagerActivity.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.dalvazo.redbeaconandroid.fragments.JobExpiredFragment;
import com.dalvazo.redbeaconandroid.fragments.PriceEstimatorFragment;
import com.dalvazo.redbeaconandroid.fragments.ResponseListFragment;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;

public class ResponseListActivity extends BaseResponseActivity
        implements ResponseListFragment.ResponseListActivityInterface,
        PriceEstimatorFragment.ResponseListActivityInterface {

    private View mLoadingIndicator;
    public final static String RESPONSE_LIST_TAG = "RESPONSE_LIST";
    public final static String PRICE_ESTIMATOR_TAG = "PRICE_ESTIMATOR";
    public final static String EXPIRED_JOB_KEY = "EXPIRED";
    private ResponsesModel mResponsesModel;
    /**
     * Set from the intent in onCreate; when true, no responses are loaded at all.
     */
    private boolean mIsExpired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.response_list_view);
        mLoadingIndicator = findViewById(R.id.ResponseList_loading);

        Intent intent = getIntent();
        mIsExpired = intent.getBooleanExtra(EXPIRED_JOB_KEY, false);
        if (mIsExpired) {
            addExpiredFragmentOrUpdate();
        } else {
            // A cache hit fills mResponsesModel, which also stops onResume from fetching.
            ResponsesModel cachedResponse = getCachedResponse();

            if (cachedResponse != null) {
                onResponsesReceived(cachedResponse);
                mLoadingIndicator.setVisibility(View.GONE);
            } else {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches only while no model is held, so returning to the screen after a successful load
        // makes no new request.
        if (mResponsesModel == null && !mIsExpired) {
            asyncFetchResponses(true);
        }
    }

    /**
     * Replaces whatever fragment is in the container; it is left untagged because it is never
     * looked up again.
     */
    private void addExpiredFragmentOrUpdate() {
        FragmentManager fm = getSupportFragmentManager();
        JobExpiredFragment jobExpired = new JobExpiredFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, jobExpired);

        ft.commit();
    }

    @Override
    public void onResponsesReceived(ResponsesModel responses) {
        // Stored before the fragments are added or notified, since they read it back through
        // getCurrentResponsesModel.
        mResponsesModel = responses;
        mLoadingIndicator.setVisibility(View.GONE);

        // The banner is shown or hidden on every update, following the canceled flag.
        setViewVisibility(R.id.canceled_banner, responses.isCanceled());

        // Example: a count of 3 shows the list, titled selected pros for an RbMedium job and
        // responses otherwise; a count of 0 shows the price estimator.
        if (responses.getResponseCount() > 0) {
            setTitle(responses.isRbMedium() ? R.string.selected_pros : R.string.responses);
            addOrUpdateResponsesFragment();
        } else {
            setTitle(R.string.price_estimator);
            addOrUpdatePriceEstimatorFragment();
        }
    }

    private ResponseListFragment getResponseFragment() {
        return (ResponseListFragment) getSupportFragmentManager()
                .findFragmentByTag(RESPONSE_LIST_TAG);
    }

    /**
     * The tag lets a later update find the same fragment and notify it instead of rebuilding it;
     * replace also swaps out the estimator if the count rose from zero.
     */
    private void addOrUpdateResponsesFragment() {
        ResponseListFragment responseList = getResponseFragment();
        if (responseList == null) {
            FragmentManager fm = getSupportFragmentManager();
            responseList = new ResponseListFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, responseList, RESPONSE_LIST_TAG);
            ft.commit();
        } else {
            responseList.notifyResponsesUpdated();
        }
    }

    private void addOrUpdatePriceEstimatorFragment() {
        PriceEstimatorFragment priceEstimator = getPriceEstimatorFragment();
        if (priceEstimator == null) {
            FragmentManager fm = getSupportFragmentManager();
            priceEstimator = new PriceEstimatorFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, priceEstimator, PRICE_ESTIMATOR_TAG);
            ft.commit();
        } else {
            priceEstimator.notifyResponsesChanged();
        }
    }

    private PriceEstimatorFragment getPriceEstimatorFragment() {
        return (PriceEstimatorFragment) getSupportFragmentManager()
                .findFragmentByTag(PRICE_ESTIMATOR_TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Unlike RbActivity, the home button goes to HomePageActivity instead of just finishing.
        boolean toReturn = false;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                goHome();
                toReturn = true;
                break;

            default:
                toReturn = super.onOptionsItemSelected(menuItem);
        }

        return toReturn;
    }

    @Override
    public void onResponseClick(ResponsesModel.ProviderResponseModel response) {
        startResponsePager(response);
    }

    @Override
    public ResponsesModel getCurrentResponsesModel() {
        return mResponsesModel;
    }

    /**
     * The job id comes from the inherited mJobId and is paired with the tapped response's bid id.
     */
    private void startResponsePager(
            ResponsesModel.ProviderResponseModel response) {
        String bidId = response.getBidId();
        Intent responsePage = new Intent(this, ResponsePagerActivity.class);

        responsePage.putExtra(RbActivity.JOB_ID_KEY, mJobId);
        responsePage.putExtra(RbActivity.BID_ID_KEY, bidId);

        startActivity(responsePage);
    }

    @Override
    public void onNetworkError(VolleyError error) {
        super.onNetworkError(error);
    }
}
