package com.dalvazo.redbeaconandroid.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dalvazo.redbeaconandroid.fragments.MapContainerFragment;
import com.dalvazo.redbeaconandroid.fragments.SlideshowFragment;

/**
 * The first-run slides 0 to 5, followed by the home location page when showMap is set.
 */
public class SlideshowPagerAdapter extends FragmentPagerAdapter {

    private static final int SLIDE_COUNT = 6;

    private final boolean mShowMap;
    private MapContainerFragment mMapContainerFragment;

    public SlideshowPagerAdapter(FragmentManager fm, boolean showMap) {
        super(fm);
        mShowMap = showMap;
    }

    @Override
    public int getCount() {
        return mShowMap ? SLIDE_COUNT + 1 : SLIDE_COUNT;
    }

    /**
     * The map page asks for nothing itself: the slideshow requests location access when the
     * page is reached and then adds the map.
     */
    @Override
    public Fragment getItem(int position) {
        return position < SLIDE_COUNT ? SlideshowFragment.newInstance(position) : MapContainerFragment.newInstance(false);
    }

    /**
     * Records the map page actually shown, which after a restore is the fragment manager's copy
     * rather than one made by getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (position == SLIDE_COUNT) {
            mMapContainerFragment = (MapContainerFragment) item;
        }
        return item;
    }

    public MapContainerFragment getMapContainerFragment() {
        return mMapContainerFragment;
    }
}
