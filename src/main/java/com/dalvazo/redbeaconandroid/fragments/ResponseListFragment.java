/*
 * Lists the provider responses for a job from the host activity's current model and hands a tapped
 * response back to the host. The host must implement ResponseListActivityInterface; the fragment
 * keeps no response data of its own and re-reads the model when its view is built and on
 * notifyResponsesUpdated.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.adapters.ResponseListAdapter;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;

public class ResponseListFragment extends RbFragment {
    private ResponseListAdapter mAdapter;
    private ResponseListActivityInterface mActivityInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The adapter is built at attach time, so it exists before the view and before any update
        // call.
        mAdapter = new ResponseListAdapter(LayoutInflater.from(context));
        try {
            mActivityInterface = (ResponseListActivityInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ResponseListActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) inflater.inflate(R.layout.fragment_response_list, container, false);
        listView.setOnItemClickListener(mOnResponseClickListener);
        listView.setAdapter(mAdapter);
        // The list is filled from the host's model each time the view is built.
        mAdapter.setResponses(mActivityInterface.getCurrentResponsesModel());
        return listView;
    }

    private final AdapterView.OnItemClickListener mOnResponseClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActivityInterface!=null && mAdapter!=null){
                // No header views are added to this list, so the click position is used directly
                // as the adapter index.
                ResponsesModel.ProviderResponseModel response = mAdapter.getItem(position);
                mActivityInterface.onResponseClick(response);
            }
        }
    };

    /**
     * Before attach the adapter is null and the call does nothing.
     */
    public void notifyResponsesUpdated() {
        if (mAdapter != null) {
            mAdapter.setResponses(mActivityInterface.getCurrentResponsesModel());
            mAdapter.notifyDataSetChanged();
        }
    }

    public interface ResponseListActivityInterface {
        void onResponseClick(ResponsesModel.ProviderResponseModel response);
        ResponsesModel getCurrentResponsesModel();
    }
}
