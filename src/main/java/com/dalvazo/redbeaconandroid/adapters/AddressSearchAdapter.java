/*
 * Shows address predictions as list rows, each with an address line and a city/state line. Callers
 * swap in a whole new set through replaceAddressSet, which copies the entries into the adapter's
 * own list and tells the list view to redraw. getView then fills a recycled or newly inflated row
 * from the prediction at that position.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.AddressPredictionsModel;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    /**
     * The 5 is only an initial capacity, and the list grows past it as needed.
     */
    List<AddressPredictionsModel.AddressPrediction> mAddresses = new ArrayList<>(5);

    public AddressSearchAdapter(LayoutInflater inflater) {
        this.mInflater = inflater;
    }

    /**
     * Clearing first leaves exactly the new entries, in the caller's order. A null argument makes
     * addAll throw after the old entries are already gone.
     */
    public void replaceAddressSet(List<AddressPredictionsModel.AddressPrediction> newAddresses) {
        mAddresses.clear();
        mAddresses.addAll(newAddresses);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAddresses.size();
    }

    @Override
    public AddressPredictionsModel.AddressPrediction getItem(int i) {
        return mAddresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow a prediction across replacements.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(R.layout.address_search_row, viewGroup, false);
        }

        AddressPredictionsModel.AddressPrediction address = mAddresses.get(i);
        Utils.setTextView(view, R.id.address_line, address.getAddress());
        Utils.setTextView(view, R.id.city_state, address.getCityState());
        return view;
    }
}
