/*
 * Runs a paged slideshow whose last page holds a map container, with circle indicators shown under
 * the pager. The adapter is built in onCreate from the show_map argument and attached to the pager
 * in onCreateView, and the indicator forwards page changes to mOnPageChangeListener. Selecting
 * page 6 hides the indicator, locks paging and requests the map's permissions, and the permission
 * results are forwarded to the map container. The Skip menu item first jumps to the last page;
 * pressed again on the last page, it writes the flag that disables the slideshow.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.adapters.SlideshowPagerAdapter;
import com.dalvazo.redbeaconandroid.views.EnableDisableViewPager;
import com.viewpagerindicator.CirclePageIndicator;

public class FirstTimeSlideshowFragment extends RbFragment {
    private SlideshowPagerAdapter mAdapter;
    private EnableDisableViewPager mPager;
    private CirclePageIndicator mCirclePageIndicator;

    /**
     * Request code for the map permission request. onRequestPermissionsResult forwards every
     * result to the map container whatever its code.
     */
    private static final int MAP_CONTAINER_PERMISSION_ID = 102;
    public static final String SHOW_MAP_KEY = "show_map";

    public static FirstTimeSlideshowFragment newInstance(boolean showMap) {
        final FirstTimeSlideshowFragment frag = new FirstTimeSlideshowFragment();
        final Bundle args = new Bundle();
        args.putBoolean(SHOW_MAP_KEY, showMap);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        // A missing show_map entry defaults to true. getArguments() is assumed to be non-null,
        // which holds when the fragment is created through newInstance.
        mAdapter = new SlideshowPagerAdapter(getChildFragmentManager(), args.getBoolean(SHOW_MAP_KEY, true));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View content = inflater.inflate(R.layout.first_time_pager_base, container, false);
        mPager = (EnableDisableViewPager) content.findViewById(R.id.home_image_pager);
        mPager.setAdapter(mAdapter);
        mCirclePageIndicator = (CirclePageIndicator) content.findViewById(R.id.circles);
        mCirclePageIndicator.setViewPager(mPager);
        mCirclePageIndicator.setOnPageChangeListener(mOnPageChangeListener);

        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views are released with the view hierarchy, while mAdapter lives as long as the
        // fragment. The page listener and lockToLastPageAddMapFragment null-check these fields
        // before using them.
        mPager = null;
        mCirclePageIndicator = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.skip:
                skipSection();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onBackPressed() {
        final boolean showMap = getArguments().getBoolean(SHOW_MAP_KEY, true);
        final boolean result;

        // On the last page, with the map shown, the map container handles back first. For example,
        // with 7 pages and the current item at 6 it is asked; on any other page the base class
        // decides.
        if (showMap && mPager.getCurrentItem() == mAdapter.getCount() - 1) {
            final MapContainerFragment mapContainerFragment = mAdapter.getMapContainerFragment();
            result = mapContainerFragment.onBackPressed();
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    private void skipSection() {
        // The first Skip jumps to the final page, and a Skip on that page writes the flag. Writing
        // the flag requires the host to be an RbActivity.
        if (mPager.getCurrentItem() == mAdapter.getCount() - 1) {
            final RbActivity rbActivity = (RbActivity) getActivity();
            rbActivity.writeDisableFirstTimeSlideshowFlag();
        } else {
            mPager.setCurrentItem(mAdapter.getCount() - 1);
        }
    }

    final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        // The alpha last applied to the indicator, kept so that each new animation starts where
        // the previous one ended.
        float lastAlpha = 1.0f;
        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                final int positionOffsetPixels) {

        	// While the user swipes from page 5 toward the next page, the indicator fades with the
        	// swipe. A positionOffset of 0.25 gives alpha 0.75, and 1.0 gives alpha 0. The 1 ms
        	// duration makes each step apply almost at once.
        	if (position == 5) {
        		final float nextAlpha = 1-positionOffset;
        		final AlphaAnimation alphaAnimation = new AlphaAnimation(lastAlpha, nextAlpha);
        		lastAlpha = nextAlpha;
        		alphaAnimation.setDuration(1);
        		if (mCirclePageIndicator != null) {
        			mCirclePageIndicator.startAnimation(alphaAnimation);
        		}
        	}
        }

        @Override
        public void onPageSelected(final int position) {
            switch (position) {
                // Only page index 6 locks the pager; selecting any other page changes nothing
                // here.
                case 6: {
                    lockToLastPageAddMapFragment();
                    break;
                }
                default:
                    // do nothing
            }

        }
    };

    /**
     * The UI steps are skipped when the views are gone, but the permission request still runs.
     */
    public void lockToLastPageAddMapFragment() {
        if (mCirclePageIndicator != null) {
            mCirclePageIndicator.setVisibility(View.GONE);
        }

        if (mPager != null) {
            mPager.setPagingFalse();
        }

        requestMapPermissions();
    }

    private void requestMapPermissions() {
        final MapContainerFragment mapContainerFragment = mAdapter.getMapContainerFragment();
        final String[] requiredPermissions = mapContainerFragment.getRequiredPermissions(getContext());
        if (requiredPermissions.length == 0) {
            //if we require no permissions then add the fragment
            mapContainerFragment.addMapFragmentInNotAdded();
        } else {
            //submit request to access user permissions
            requestPermissions(requiredPermissions, MAP_CONTAINER_PERMISSION_ID);
        }
    }

    @Override
    public  void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final MapContainerFragment mapContainerFragment = mAdapter.getMapContainerFragment();
        // Every result is forwarded to the map container, which then handles its own permission
        // outcome.
        mapContainerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.home_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final Bundle args = getArguments();
        // Skip is visible only when the map is shown, and logout is hidden on every prepare.
        menu.findItem(R.id.skip).setVisible(args.getBoolean(SHOW_MAP_KEY, true));
        menu.findItem(R.id.logout).setVisible(false);
    }
}
