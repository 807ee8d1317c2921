/*
 * Shows a no-connection screen whose retry button reloads the page through the hosting activity.
 * The fragment keeps the activity only when it implements RefreshPageInterface, and the button is
 * shown and wired only in that case, otherwise hidden. onAttach runs before onCreateView in the
 * fragment lifecycle, so the visibility choice sees the stored reference.
 */
package com.dalvazo.base.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvazo.base.R;

public class FragmentNoConnection extends RbLibFragment {

    private RefreshPageInterface mRefreshPageInterface;

    public interface RefreshPageInterface {
        public void refreshPage();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RefreshPageInterface) {
            mRefreshPageInterface = (RefreshPageInterface) activity;
        } else {
            // Resets the reference so a host that cannot refresh gets no retry button.
            mRefreshPageInterface = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.fragment_no_connection, container, false);

        View refreshButton = content.findViewById(R.id.NoConnectionFragment_retry);

        if (mRefreshPageInterface != null) {
            refreshButton.setOnClickListener(new RefreshClickListener());
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.GONE);
        }

        return content;
    }

    private class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Rechecks the reference at click time before calling refreshPage.
            if (mRefreshPageInterface != null) {
                mRefreshPageInterface.refreshPage();
            }
        }
    }

}
