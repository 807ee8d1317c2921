/*
 * Lets the user pick up to five providers from a swipeable pager of matched pros and returns the
 * selection to the host activity. onCreate requests matched pros for the zip code and subtask
 * given to newInstance, and MatchedProsListener stores the result in mPros and the adapter. Picks
 * arrive through SelectProInterface and are kept in mSelectedProviders, with a thumbnail for each
 * in mSelectProsLayout in the same order. The radius, rating, licensed, bonded and insured
 * handlers narrow the adapter by position or widen it again through checkFilter. When the adapter
 * empties, a NoProsFoundFragment replaces this fragment until pros reappear.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.adapters.SelectProsAdapter;
import com.dalvazo.redbeaconandroid.models.ProsListModel;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.views.OverspillPagerContainer;
import com.dalvazo.redbeaconandroid.views.SelectedProsLayout;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SelectProsFragment extends RbFragment implements ProfileCardFragment.SelectProInterface {
    public final static String NO_PROS_FOUND_FRAG_TAG = "no_pros_found";
    private final static String ZIP_CODE_KEY = "zipcode";
    private final static String SUBTASK_KEY = "subtask";
    /**
     * The cap is enforced in onProSelected and is also written into the too-many-pros dialog text.
     */
    private final static int MAX_SELECTABLE_PROS = 5;
    /**
     * Kept in the same order as the thumbnail children of mSelectProsLayout, so that a list index
     * can also be used to remove the matching view. It outlives the view, and onCreateView
     * rebuilds the thumbnails from it.
     */
    private final List<ProviderModelV2> mSelectedProviders = new ArrayList<ProviderModelV2>();
    /**
     * The full, unfiltered server list. Its indexes are the positions handed to the adapter's
     * removeProAtPosition and addProAtPosition. It stays empty until the response arrives.
     */
    private List<ProviderModelV2> mPros = new ArrayList<ProviderModelV2>();
    private SelectedProsLayout mSelectProsLayout;
    private SelectProsAdapter mAdapter;
    private Button mSubmitButton;
    private ProsSelectedListener mCallback;
    private boolean mLicensed = false;
    private boolean mBonded = false;
    private boolean mInsured = false;

    /**
     * Radius 100 and rating 0 are the no-filter defaults, and onReset restores them.
     */
    private double mRadius = 100.0;
    private double mRating = 0.0;


    public static SelectProsFragment newInstance(String zip, long subtaskId) {
        SelectProsFragment frag = new SelectProsFragment();
        Bundle args = new Bundle();
        args.putString(ZIP_CODE_KEY, zip);
        args.putLong(SUBTASK_KEY, subtaskId);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ProsSelectedListener; otherwise attaching fails
            // with a ClassCastException that names the context.
            mCallback = (ProsSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ProsSelectedListener");
        }
    }


    /**************
     * Life Cycle *
     **************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built on the child fragment manager, so any fragments it manages are
        // nested under this one.
        mAdapter = new SelectProsAdapter(getChildFragmentManager());

        Bundle args = getArguments();
        String zipCode = args.getString(ZIP_CODE_KEY);
        long subtaskId = args.getLong(SUBTASK_KEY);

        // The dialog is closed in MatchedProsListener.onResponse.
        startProgressDialog("Finding Pros");

        // The request runs in onCreate rather than onCreateView, so recreating only the view does
        // not fetch again.
        RbApiRequests.getMatchedPros(this, new MatchedProsListener(), new RbLibFragment.DefaultErrorHandler(),
                zipCode, subtaskId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_select_pros, container, false);

        mSelectProsLayout = (SelectedProsLayout) content.findViewById(R.id.SelectedProsFragment_pros_layout);
        mSubmitButton = (Button) content.findViewById(R.id.SelectedProsFragment_submit);
        mSubmitButton.setOnClickListener(new SubmitClickListener());
        // Sets the button for the current selection count before the view is shown, including
        // selections restored below.
        updateButtonState();

        OverspillPagerContainer pagerContainer = (OverspillPagerContainer) content.findViewById(R.id.SelectProsFragment_pro_pager_container);
        ViewPager viewPager = pagerContainer.getViewPager();
        viewPager.setAdapter(mAdapter);
        viewPager.setOffscreenPageLimit(2);
        // Along with the two-page offscreen limit, this lets neighbouring pages draw outside the
        // pager bounds inside the overspill container.
        viewPager.setClipChildren(false);
        int margin = getResources().getDimensionPixelSize(R.dimen.padding_large);
        viewPager.setPageMargin(margin);

        CirclePageIndicator indicator = (CirclePageIndicator) content.findViewById(R.id.SelectProsFragment_pro_pager_indicator);
        indicator.setViewPager(viewPager);
        int radius = getResources().getDimensionPixelSize(R.dimen.padding_small);
        indicator.setRadius(radius);

        // Recreates thumbnails for selections made under an earlier view.
        for (ProviderModelV2 pro : mSelectedProviders) {
            addProviderToSelectedView(pro);
        }

        return content;
    }


    /**************
     * View Setup *
     **************/
    private void addProviderToSelectedView(ProviderModelV2 provider) {
        NetworkImageView networkImageView = new NetworkImageView(getActivity());
        networkImageView.setImageUrl(provider.getImage(), VolleyManager.getImageLoader());
        networkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each thumbnail is tagged with its provider's id, and the ghostman drawable is shown when
        // no image has loaded.
        networkImageView.setTag(provider.getId());
        networkImageView.setDefaultImageResId(R.drawable.ghostman);
        mSelectProsLayout.addView(networkImageView);
    }


    /******************
     * View Listeners *
     ******************/
    @Override
    public boolean onProSelected(ProviderModelV2 provider) {
        boolean result = true;
        // With four pros selected a fifth is accepted; a sixth triggers the dialog and returns
        // false.
        if (mSelectedProviders.size() >= MAX_SELECTABLE_PROS) {
            showTooManyProsDialog();
            result = false;
        } else {
            // Appending at the end keeps the list order matched to the thumbnail order.
            mSelectedProviders.add(mSelectedProviders.size(), provider);
            addProviderToSelectedView(provider);

            updateButtonState();
        }
        return result;
    }

    private void showTooManyProsDialog() {
        Resources res = getResources();
        String message = res.getString(R.string.SelectProsFragment_too_many_pros, MAX_SELECTABLE_PROS);
        showDialog(message);
    }

    @Override
    public boolean onProDeSelected(ProviderModelV2 provider) {
        //Right now there are no restrictions on de-selecting providers
        boolean result = false;
        // The lookup uses equals, and the same index removes the thumbnail. The method returns
        // true only when both the list entry and the view were removed.
        int proIndex = mSelectedProviders.indexOf(provider);
        if (proIndex >= 0) {
            mSelectedProviders.remove(proIndex);
            if (mSelectProsLayout.getChildCount() > proIndex) {
                mSelectProsLayout.removeViewAt(proIndex);
                result = true;
            }
        }
        updateButtonState();
        return result;
    }

    @Override
    public boolean isProSelected(ProviderModelV2 provider) {
        return mSelectedProviders.contains(provider);
    }

    private void updateButtonState() {
        int selectedCount = mSelectedProviders.size();
        // The button appears after the first pick but is enabled and white only from two picks, so
        // one pick shows a grey, disabled button.
        int visibility = (selectedCount > 0) ? View.VISIBLE : View.GONE;
        int colorRes = (selectedCount > 1) ? R.color.white : R.color.section_header_grey;

        mSubmitButton.setVisibility(visibility);
        mSubmitButton.setEnabled(selectedCount > 1);
        mSubmitButton.setTextColor(getResources().getColor(colorRes));
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The host receives the live selection list, not a copy.
            mCallback.onProsSelected(mSelectedProviders);
        }
    }

    public void onRadiusChanged(double progress) {
        // Maps slider progress to a radius: progress 0 gives 10 and progress 9 gives 100.
        double result = progress * 10.0 + 10.0;
        // Shrinking removes pros beyond the new radius. For example, going from 100 to 40
        // (progress 3) drops a pro at distance 55. Growing stores the radius first, so that
        // checkFilter re-adds pros that pass every filter.
        if(result < mRadius) {
            for(int i =0; i < mPros.size(); i++) {
                if(mPros.get(i).getDistanceToJobsite() > result) {
                    mAdapter.removeProAtPosition(i);
                }
            }
            mRadius = result;
        } else {
            mRadius = result;
            checkFilter();
        }
        // An empty pager is replaced by the no-pros screen; checkFilter's prosFound handles the
        // reverse.
        if (mAdapter.getCount() == 0) {
            noProsFound();
        }
        mAdapter.notifyDataSetChanged();

    }


    /**
     * Follows the radius logic: raising the minimum removes pros whose review average is below it,
     * and lowering it re-adds pros through checkFilter.
     */
    public void onRatingChanged(int rating) {
        if (rating > mRating) {
            mRating = rating;
            for(int i =0; i < mPros.size();i++) {
                if(mPros.get(i).getRbReviewAverage() < rating) {
                    mAdapter.removeProAtPosition(i);
                }
            }
        } else {
            mRating = rating;
            checkFilter();
        }
        if (mAdapter.getCount() == 0) {
            noProsFound();
        }
        mAdapter.notifyDataSetChanged();
    }



    /**
     * Switching the licensed filter on removes unlicensed pros. Switching it off re-checks every
     * pro against the remaining filters.
     */
    public void onLicensedChanged(boolean licensed) {

        mLicensed = licensed;
        if (licensed) {
            for(int i = 0; i < mPros.size(); i++) {
                if(!mPros.get(i).isLicensed()) {
                    mAdapter.removeProAtPosition(i);
                }
            }
        } else {
            checkFilter();
        }
        if (mAdapter.getCount() == 0) {
            noProsFound();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as onLicensedChanged, applied to the bonded flag.
     */
    public void onBondedChanged(boolean bonded) {

        mBonded = bonded;
        if(bonded) {
            for(int i = 0; i<mPros.size();i++) {
                if(!mPros.get(i).isBonded()) {
                    mAdapter.removeProAtPosition(i);
                }
            }
        } else {
            checkFilter();
        }
        if (mAdapter.getCount() == 0) {
            noProsFound();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as onLicensedChanged, applied to the insured flag.
     */
    public void onInsuredChanged(boolean insured) {
        mInsured = insured;
        if (insured) {
            for(int i =0; i < mPros.size(); i++) {
                if(!mPros.get(i).isInsured()) {
                    mAdapter.removeProAtPosition(i);
                }
            }
        } else {
            checkFilter();
        }
        if (mAdapter.getCount() == 0) {
            noProsFound();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears every filter to its default and re-adds each pro that passes the defaults.
     */
    public void onReset() {
        mLicensed = false;
        mBonded = false;
        mInsured = false;
        mRadius = 100.0;
        mRating = 0.0;
        checkFilter();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds back, by its index in mPros, each pro that passes every active filter. A boolean filter
     * that is off lets every pro through.
     */
    private void checkFilter() {
        for(int i=0; i<mPros.size();i++) {
            if( ( !mLicensed || mPros.get(i).isLicensed() ) &&
                ( !mBonded || mPros.get(i).isBonded() ) &&
                ( !mInsured || mPros.get(i).isInsured() ) &&
                mPros.get(i).getRbReviewAverage() >= mRating &&
                mPros.get(i).getDistanceToJobsite() <= mRadius
                    ) {

                mAdapter.addProAtPosition(i);
            }
        }
        // Any match takes the no-pros screen away and brings this fragment back.
        if(mAdapter.getCount() >0 ) {
            prosFound();
        }
    }

    private void noProsFound() {
        // Runs only while this fragment is visible, so a fragment that is already detached does
        // not repeat the swap.
        if (isVisible()) {
            Fragment f = getFragmentManager().findFragmentByTag(NO_PROS_FOUND_FRAG_TAG);
            getFragmentManager().beginTransaction().detach(this).commit();

            // Reuses the tagged fragment by attaching it, so a second copy is not added.
            if (f == null) {
                Fragment noProsFragment = new NoProsFoundFragment();
                getFragmentManager().beginTransaction().add(R.id.content, noProsFragment, NO_PROS_FOUND_FRAG_TAG).commit();
            } else if (!f.isVisible()) {
                getFragmentManager().beginTransaction().attach(f).commit();

            }
        }
    }

    private void prosFound() {
        Fragment f = getFragmentManager().findFragmentByTag(NO_PROS_FOUND_FRAG_TAG);
            // Acts only while the no-pros screen is showing.
            if (f != null && f.isVisible()) {
                getFragmentManager().beginTransaction().detach(f).commit();
                getFragmentManager().beginTransaction().attach(this).commit();
            }
    }


    /***************
     * Http Callbacks *
     ***************/
    private class MatchedProsListener implements Response.Listener<ProsListModel> {

        @Override
        public void onResponse(ProsListModel response) {
            stopProgressDialog();
            // On success the new list replaces mPros and is given to the adapter; on failure the
            // server's error string is shown in a dialog.
            if (response.getSuccess()) {
                mPros = response.getProfiles();
                mAdapter.setPros(mPros);
                mAdapter.notifyDataSetChanged();
            } else {
                showDialog(response.getErrorString());
            }
        }
    }


    /*************
     * Callbacks *
     *************/
    public interface ProsSelectedListener {
        /**
         * Receives mSelectedProviders itself.
         */
        public void onProsSelected(List<ProviderModelV2> selectedPros);
    }
}
