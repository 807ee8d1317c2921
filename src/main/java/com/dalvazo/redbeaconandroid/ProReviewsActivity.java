/*
 * Shows a pro's reviews in a list that loads more pages as the user scrolls near its end. onCreate
 * reads the profile id, name and total review count from the launching intent and binds the
 * adapter to the shared mReviews list. onResume installs the scroll listener that calls
 * fetchReviews, and onResponse appends each page and refreshes the adapter. The mIsLoading flag
 * keeps at most one page request in flight and is cleared on success or on error.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvazo.redbeaconandroid.adapters.ReviewsListAdapter;
import com.dalvazo.redbeaconandroid.models.ProReviewsModel;
import com.dalvazo.redbeaconandroid.models.ReviewModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

import java.util.ArrayList;
import java.util.List;

public class ProReviewsActivity extends RbActivity
        implements Response.Listener<ProReviewsModel> {
    public final static String PRO_ID_KEY = "profileId";
    public final static String TOTAL_REVIEW_KEY = "totalReviews";
    public final static String PRO_NAME_KEY = "proName";
    /**
     * Number of unseen rows below the visible window at or under which the next page is requested.
     */
    private final static int VISIBLE_THRESHOLD = 10;

    private ListView mListView;
    private final List<ReviewModel> mReviews = new ArrayList<ReviewModel>();
    private ReviewsListAdapter mReviewAdapter;
    /**
     * Read from the intent; paging stops once the list holds this many items, and a missing extra
     * gives 0, so nothing is ever fetched.
     */
    private int mTotalReviewCount;
    private long mProfileId;

    private boolean mIsLoading = false;
    private View mLoadingIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableActionUp(true);
        setContentView(R.layout.activity_pro_reveiws);
        mListView = (ListView) findViewById(R.id.ProReviews_list_view);
        mLoadingIndicator = findViewById(R.id.ProReviews_progress_bar);
        mLoadingIndicator.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // The id has no usable default, so a launch without it fails at once instead of requesting
        // reviews for profile 0.
        if (!intent.hasExtra(PRO_ID_KEY)) {
            throw new IllegalArgumentException("A profile Id is required for this page");
        }

        mProfileId = intent.getLongExtra(PRO_ID_KEY, 0);

        String proName = intent.getStringExtra(PRO_NAME_KEY);

        setTitle(proName);

        mTotalReviewCount = intent.getIntExtra(TOTAL_REVIEW_KEY, 0);
        mReviewAdapter = new ReviewsListAdapter(this, mReviews);
        mListView.setAdapter(mReviewAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 30 rows loaded, 8 visible and the first visible at 12, 30 - 8 = 22
                // <= 12 + 10, so offset 30 is requested if the total exceeds 30. With an empty
                // list 0 - 0 <= 0 + 10 holds, so this is also what loads the first page.
                if (!mIsLoading &&
                        totalItemCount - visibleItemCount <=
                                firstVisibleItem + VISIBLE_THRESHOLD &&
                        mTotalReviewCount > totalItemCount) {
                    fetchReviews(totalItemCount, 15);
                    mIsLoading = true;
                }
            }
        });
    }

    private void fetchReviews(int offset, int limit) {
        RbApiRequests.getProReviews(this, this, new DefaultErrorHandler() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A later scroll may ask for the page again.
                        mIsLoading = false;
                        super.onErrorResponse(error);
                    }
                }, mProfileId, offset, limit);
    }


    @Override
    public void onResponse(ProReviewsModel newReviews) {
        mLoadingIndicator.setVisibility(View.GONE);
        // Rows are appended in arrival order; the adapter reads mReviews directly, so
        // notifyDataSetChanged is what makes them appear.
        for (ReviewModel review : newReviews.getReviews()) {
            mReviews.add(review);
        }

        mReviewAdapter.notifyDataSetChanged();
        mIsLoading = false;
    }
}
