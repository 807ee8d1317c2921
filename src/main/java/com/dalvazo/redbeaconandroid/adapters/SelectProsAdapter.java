package com.dalvazo.redbeaconandroid.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalvazo.redbeaconandroid.fragments.ProfileCardFragment;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One profile card per pro that is not hidden. Positions passed to removeProAtPosition and
 * addProAtPosition index the full list given to setPros, not the pages; callers must call
 * notifyDataSetChanged afterwards.
 */
public class SelectProsAdapter extends FragmentStatePagerAdapter {

    private List<ProviderModelV2> mPros = new ArrayList<ProviderModelV2>();
    private final Set<Integer> mHidden = new HashSet<Integer>();

    public SelectProsAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPros(List<ProviderModelV2> pros) {
        mPros = pros;
        mHidden.clear();
    }

    public void removeProAtPosition(int position) {
        mHidden.add(position);
    }

    public void addProAtPosition(int position) {
        mHidden.remove(position);
    }

    @Override
    public int getCount() {
        return mPros.size() - mHidden.size();
    }

    @Override
    public Fragment getItem(int position) {
        int page = -1;
        for (int i = 0; i < mPros.size(); i++) {
            if (!mHidden.contains(i) && ++page == position) {
                return ProfileCardFragment.newInstance(mPros.get(i));
            }
        }
        return null;
    }

    /**
     * Pages are made afresh on every change, because a page's pro may have moved or gone.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
