/*
 * Pages through provider responses, with one ResponseFragment per response. Live fragments are
 * tracked by position in a SparseArray that callers read through getActiveFragments. getItem adds
 * an entry and destroyItem removes it. restoreState refills the map from saved state, because
 * fragments the fragment manager recreates do not pass through getItem.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dalvazo.redbeaconandroid.fragments.ResponseFragment;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;

public class ResponseFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private ResponsesModel mResponses;
    private SparseArray<ResponseFragment> mActiveFragments = new SparseArray<>();
    private FragmentManager mFragmentManager;

    public ResponseFragmentPagerAdapter(FragmentManager fm, ResponsesModel jobResponses) {
        super(fm);
        mResponses = jobResponses;
        mFragmentManager = fm;
    }

    @Override
    public int getCount() {
        return mResponses.getResponseCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // When there is no response at that index, the title falls back to "Response " plus the
        // zero-based position.
        ResponsesModel.ProviderResponseModel response = mResponses.getResponseByIndex(position);
        if (response != null) {
            ProviderModelV2 profile = response.getProfile();
            return profile.getName();
        }
        return "Response " + position;
    }

    @Override
    public Fragment getItem(int position) {
        ResponsesModel.ProviderResponseModel response = mResponses.getResponseByIndex(position);

        // The fragment is flagged as best value only when a best value exists and names this
        // response's bid id.
        ResponsesModel.BestValue bestValue = this.mResponses.getBestValue();
        final boolean isRbMedium = this.mResponses.isRbMedium();

        final String bidId = response.getBidId();
        ResponseFragment rf = ResponseFragment.newInstance(response, ((bestValue != null) && bestValue.isBestValue(bidId)), isRbMedium);

        mActiveFragments.put(position, rf);
        return rf;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mActiveFragments.remove(position);
    }

    public SparseArray<ResponseFragment> getActiveFragments() {
        return mActiveFragments;
    }

    /**
     * FragmentStatePagerAdapter saves each fragment under a key of "f" followed by its position,
     * so "f2" maps back to index 2. append also accepts keys that arrive out of order from the
     * bundle.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The loader is set on the bundle before its contents are read back.
            bundle.setClassLoader(loader);
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    ResponseFragment f = (ResponseFragment) mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        mActiveFragments.append(index, f);
                    }
                }
            }
        }
    }
}
