/*
 * Shows a fixed list of cancellation reasons and passes the text of the tapped reason to the host
 * activity. The host is stored as the callback in onAttach, so it must implement
 * CancelJobReasonCallback before the fragment attaches. The list is filled and its click listener
 * wired only once the view exists, in onViewCreated.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvazo.redbeaconandroid.R;

public class CancelJobReasonFragment extends Fragment {
    /**
     * The row order here is the order shown on screen. The callback receives the exact string, not
     * an index, so changing any wording changes the value passed on.
     */
    public static final String[] REASONS = {
        "I already booked one of the Dalvazo professionals.",
        "I found a different pro outside of Dalvazo",
        "Prices where too high",
        "Professionals' profiles weren't good enough.",
        "I changed my mind, I'm not going to do the job at all.",
        "Something else",
    };

    public static CancelJobReasonFragment newInstance() {
        return new CancelJobReasonFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming it, instead of failing later on the first tap.
            mCallback = (CancelJobReasonCallback) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CancelJobReasonCallback");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.cancel_request_reason, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView reasons = (ListView) view.findViewById(R.id.reasons);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(),
                        R.layout.clickable_list_item,
                        REASONS);
        reasons.setAdapter(adapter);
        reasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is fetched from the adapter by position, so it is the same string shown
                // in the tapped row.
                mCallback.onCancelReasonSelected(adapter.getItem(position));
            }
        });
    }

    /**
     * Set in onAttach and not cleared anywhere in this class; the click listener reads it on every
     * tap.
     */
    private CancelJobReasonCallback mCallback;

    public interface CancelJobReasonCallback {
        public void onCancelReasonSelected(String reason);
    }
}
