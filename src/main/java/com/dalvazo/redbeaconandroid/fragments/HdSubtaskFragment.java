/*
 * Shows one button that opens a redirect URL taken from a search result. The URL is put into the
 * arguments by newInstance and kept across recreation through the saved state.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RequestV2Activity;

public class HdSubtaskFragment extends RbFragment {
    private static final String REDIRECT_KEY = "redirect";

    private String mRedirect;

    public static HdSubtaskFragment newInstance(RequestV2Activity.SearchThdProResult thdSearchResult) {
        final HdSubtaskFragment frag = new HdSubtaskFragment();

        final Bundle args = new Bundle();
        args.putString(REDIRECT_KEY, thdSearchResult.getRedirectUrl());

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(REDIRECT_KEY, mRedirect);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // Saved state takes priority over the arguments. With neither present the URL becomes an
        // empty string, so the button is still wired.
        if (savedInstanceState != null) {
            mRedirect = savedInstanceState.getString(REDIRECT_KEY);
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                mRedirect = args.getString(REDIRECT_KEY);
            } else {
                mRedirect = "";
            }
        }

        final View content = inflater.inflate(R.layout.fragment_hd_subtask, container, false);

        // The value is null only when the stored string was itself null, and then the button gets
        // no click handler.
        if (mRedirect != null) {
            final View hdRedirectButton = content.findViewById(R.id.go_to_h_depot);
            hdRedirectButton.setOnClickListener(getHdRedirectListener(mRedirect));
        }

        return content;
    }

    /**
     * The URL is captured when the listener is built, so later changes to mRedirect do not affect
     * it. openWebPage comes from the base class.
     */
    public View.OnClickListener getHdRedirectListener(final String reidrectUrl) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(reidrectUrl);
            }
        };
    }
}
