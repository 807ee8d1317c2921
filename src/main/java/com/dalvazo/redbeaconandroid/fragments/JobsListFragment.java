/*
 * Shows the signed-in user's jobs in a list with a looping image pager as its header, plus a login
 * button and a new-request button. The adapter is created in onAttach and kept across view
 * rebuilds, while the view references set in onCreateView are cleared in onDestroyView. onResume
 * and pull-to-refresh both run updateJobsViewState. That method sets the login button and refresh
 * state from the user's login status, then either requests all jobs or empties the list. Network
 * callbacks check view fields for null because a reply can arrive after the view is gone.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.base.ui.view.OverswipeListView;
import com.dalvazo.redbeaconandroid.JobDetailsActivity;
import com.dalvazo.redbeaconandroid.LoginSignupActivity;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RequestV2Activity;
import com.dalvazo.redbeaconandroid.adapters.ExampleSubtaskAdapter;
import com.dalvazo.redbeaconandroid.adapters.JobsAdapter;
import com.dalvazo.redbeaconandroid.adapters.LoginSignupPagerAdapter;
import com.dalvazo.redbeaconandroid.models.GeocodeResults;
import com.dalvazo.redbeaconandroid.models.JobsModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.views.LoopingCirclePageIndicator;
import com.dalvazo.redbeaconandroid.views.LoopingViewPager;

public class JobsListFragment extends RbFragment implements JobsAdapter.RowClickInterface {
  private View mLoadingIndicator;
  /**
   * Unlike the view fields, this is not nulled in onDestroyView, so rows loaded earlier stay in
   * place when the view is rebuilt.
   */
  private JobsAdapter mAdapter;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private LoopingViewPager mHomeImagePager;
  private LoopingCirclePageIndicator mExampleSubtaskIndicator;
  private View mLoginButton;

  public static JobsListFragment newInstance() {
    return new JobsListFragment();
  }

  /**
   * With CLEAR_TOP and SINGLE_TOP, an existing RequestV2Activity in the back stack is brought
   * forward instead of a second copy being stacked.
   */
  private final View.OnClickListener mStartRequestListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent newRequestIntent = new Intent(getActivity(), RequestV2Activity.class);
      newRequestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(newRequestIntent);
    }
  };

  private final View.OnClickListener mLoginClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent loginIntent = new Intent(getActivity(), LoginSignupActivity.class);
      loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Opens the login/signup screen on its login page rather than the signup page.
      loginIntent.putExtra(LoginSignupActivity.KEY_PAGE, LoginSignupPagerAdapter.LOGIN_PAGE);
      startActivityForResult(loginIntent, 0);
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The adapter is built here, before onCreateView, so it already exists when it is attached to
    // the list and when it is checked in updateJobsViewState.
    mAdapter = new JobsAdapter(LayoutInflater.from(context), this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.fragment_jobs_list, container, false);
    OverswipeListView jobsListView = (OverswipeListView) rootView.findViewById(R.id.JobsListFragment_jobs);
    // Inflated with the list as parent only for layout params (attach is false); it is added as a
    // list header further down.
    View exampleSubtaskHeader = inflater.inflate(R.layout.home_image_pager, jobsListView, false);
    mHomeImagePager = (LoopingViewPager) exampleSubtaskHeader.findViewById(R.id.example_subtask_pager);
    mExampleSubtaskIndicator = (LoopingCirclePageIndicator) exampleSubtaskHeader.findViewById(R.id.example_subtask_indicator);

    mLoginButton = rootView.findViewById(R.id.login);
    mLoginButton.setOnClickListener(mLoginClickListener);
    mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.JobsListFragment_pull_refresh);
    mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
    mLoadingIndicator = rootView.findViewById(R.id.JobsListFragment_loading);
    View newRequestButton = rootView.findViewById(R.id.new_request);
    newRequestButton.setOnClickListener(mStartRequestListener);
    jobsListView.addHeaderView(exampleSubtaskHeader);
    jobsListView.setAdapter(mAdapter);
    // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Releases the destroyed view hierarchy. Later callbacks rely on these nulls, which is why
    // they check before touching the views.
    mHomeImagePager = null;
    mLoginButton = null;
    mSwipeRefreshLayout = null;
    mLoadingIndicator = null;
    mExampleSubtaskIndicator = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears any refresh spinner left running from before the fragment was paused.
    mSwipeRefreshLayout.setRefreshing(false);
    updateJobsViewState();

    // Rebuilds the pager only on the first resume after the view is created, or when geocode
    // results have just changed, so hasAddress matches the current stored address. The page count
    // is the length of the shared slideshow id array.
    if (mHomeImagePager.getAdapter() == null || GeocodeResults.wasJustUpdated()) {
      boolean hasAddress = GeocodeResults.hasStoredAddress(getActivity());
      int pageCount = RecommendedTaskFragment.slidshowImageIds.length;
      ExampleSubtaskAdapter adapter = new ExampleSubtaskAdapter(getChildFragmentManager(), pageCount, hasAddress);
      mHomeImagePager.setAdapter(adapter);
      mExampleSubtaskIndicator.setViewPager(mHomeImagePager);
    }
  }

  /**
   * The login button is hidden when the user is logged in or is an associate. Pull-to-refresh is
   * enabled only for a logged-in user who is not an associate. For example, a logged-in associate
   * gets no login button and no refresh, but jobs are still fetched.
   */
  public void updateJobsViewState() {
    UserModelManager userManager = UserModelManager.getInstance();
    if (mLoginButton != null) {
      int loginButtonVisibility = userManager.isLoggedIn() || userManager.isAssociate()
              ? View.GONE
              : View.VISIBLE;
      mLoginButton.setVisibility(loginButtonVisibility);
    }

    if (mSwipeRefreshLayout != null) {
      boolean refreshEnabled = userManager.isLoggedIn() && !userManager.isAssociate();
      mSwipeRefreshLayout.setEnabled(refreshEnabled);
    }

    if (userManager.isLoggedIn()) {
      // Success goes to mGetAllJobsListener and failures to the default error handler. The full
      // list replaces the adapter's contents when it arrives.
      RbApiRequests.getAllJobs(this.getActivity(), mGetAllJobsListener, new RbLibFragment.DefaultErrorHandler());
      if (mLoadingIndicator != null) {
        // The loading indicator shows only when there are no rows yet, so a reload over existing
        // jobs leaves them visible.
        mLoadingIndicator.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
      }
    } else {
      mAdapter.clear();
      mAdapter.notifyDataSetChanged();
      mLoadingIndicator.setVisibility(View.GONE);
    }

  }

  @Override
  public void onNetworkError(VolleyError error) {
    // Stops the refresh spinner on failure; the null check covers replies that arrive after
    // onDestroyView.
    if (mSwipeRefreshLayout != null) {
      mSwipeRefreshLayout.setRefreshing(false);
    }
  }

  private final Response.Listener<JobsModelV2> mGetAllJobsListener = new Response.Listener<JobsModelV2>() {
    @Override
    public void onResponse(JobsModelV2 response) {
      if (mSwipeRefreshLayout != null) {
        mSwipeRefreshLayout.setRefreshing(false);
      }
      // Hides the loading indicator only if it is still showing.
      if (mLoadingIndicator != null && mLoadingIndicator.getVisibility() == View.VISIBLE) {
        mLoadingIndicator.setVisibility(View.GONE);
      }
      // A null response, or a fragment no longer added, leaves the current rows untouched.
      if (response != null && mAdapter != null && isAdded()) {
        mAdapter.replaceJobs(response);
        mAdapter.notifyDataSetChanged();
      }
    }
  };

  private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      // A swipe reruns the whole state update, which sends a new request. The spinner stops in the
      // response listener or in onNetworkError.
      updateJobsViewState();
    }
  };

  private void openJobDetails(String jobId) {
    Intent goJobManagement = new Intent(getActivity(), JobDetailsActivity.class);
    goJobManagement.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The job is passed only by its id, under the "job_id" extra.
    goJobManagement.putExtra("job_id", jobId);
    startActivity(goJobManagement);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.home_menu, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    UserModelManager userManager = UserModelManager.getInstance();
    menu.findItem(R.id.help).setVisible(true);
    menu.findItem(R.id.skip).setVisible(false);
    // Logout is shown in exactly the cases where the login button is hidden.
    menu.findItem(R.id.logout).setVisible(userManager.isLoggedIn() || userManager.isAssociate());
    menu.findItem(R.id.call_support).setVisible(true);
  }

  @Override
  public void onJobClicked(JobsModelV2.Job job) {
    // The status text is matched ignoring case against the expired label. The resulting flag goes
    // with the job id to the response list page.
    boolean expired = job.getStatusText().equalsIgnoreCase("Request Expired");
    goToResponseListPage(job.getId(), expired);
  }

  @Override
  public void onJobDetailsClicked(JobsModelV2.Job job) {
    openJobDetails(job.getId());
  }
}
