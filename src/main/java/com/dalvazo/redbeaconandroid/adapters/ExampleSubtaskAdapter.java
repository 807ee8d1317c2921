/*
 * Feeds a pager with one detail page per image, with a home-location page in front when a home
 * address exists. The page count is the image count, plus one for the home page, times LOOP_COUNT.
 * getItem and getPageTitle both reduce the position modulo that count, so with LOOP_COUNT at 1
 * positions pass through unchanged.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalvazo.redbeaconandroid.fragments.HomeLocationFragment;
import com.dalvazo.redbeaconandroid.fragments.RecommendedTaskFragment;

public class ExampleSubtaskAdapter extends FragmentStatePagerAdapter {

    public final static int LOOP_COUNT = 1;
    private final int count;
    private final boolean mHasHomeAddress;

    public ExampleSubtaskAdapter(FragmentManager fm, int imageCount, boolean hasHomeAddress) {
        super(fm);
        this.mHasHomeAddress = hasHomeAddress;
        if (this.mHasHomeAddress) {
            this.count = imageCount + 1;
        } else {
            this.count = imageCount;
        }
    }

    @Override
    public int getCount() {
        return count * LOOP_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles number pages from 1 by position, so the home-location page, when present, is
        // titled "Image 1".
        return "Image " + String.valueOf((position % count) + 1);
    }

    @Override
    public Fragment getItem(int position) {
        // With 3 images and a home address, count is 4. Position 0 becomes -1 and yields the home
        // page, and position 2 becomes image index 1.
        int tempPos = position % count;
        if (this.mHasHomeAddress) {
            --tempPos;
            if (tempPos == -1) {
                return HomeLocationFragment.newInstance();
            }
        }
        return RecommendedTaskFragment.RecommendedTaskImageDetailFragment.newInstance(tempPos);
    }

}
