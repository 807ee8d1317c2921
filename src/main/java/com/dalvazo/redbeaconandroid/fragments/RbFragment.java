package com.dalvazo.redbeaconandroid.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.redbeaconandroid.ResponseListActivity;

import java.util.Locale;

@SuppressWarnings({"UnusedDeclaration", "EmptyMethod"})
public abstract class RbFragment extends RbLibFragment {

	/**
	 * Opens a webpage through an app chooser, or shows a dialog with the url if no browser is installed.
	 */
	public void openWebPage(String url) {

		// Intent to open a browser window
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		// The chooser shows every app that can open the url instead of a saved default.
		Intent chooser = Intent.createChooser(intent, "Open with");
		// now try to start the chooser intent.  If there are no
		// browsers we catch the ActivityNotFoundException; the chooser itself always starts, so
		// the url's own handlers are looked up first.
		try {
			if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
				throw new ActivityNotFoundException();
			}
			startActivity(chooser);
		} catch (ActivityNotFoundException ex) {
			// Without any activity for the url, the url is shown in a dialog so the user can open
			// it manually.
			DialogBuilder.showDialog(getActivity(), String.format(Locale.US, "It seems your device does not have a web browser installed, please go to \"%s\" to view this content", url));
		}
	}

	protected void goToResponseListPage(String jobId, boolean jobExpired) {

		Intent newIntent = new Intent(getActivity(), ResponseListActivity.class);
		// If ResponseListActivity is already in the stack, the activities above it are finished
		// and the existing instance gets this intent instead of a new one being stacked.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		newIntent.putExtra("job_id", jobId);
		newIntent.putExtra("EXPIRED", jobExpired);

		// Marks the intent as one that must refresh even when an existing instance receives it.
		newIntent.putExtra("forceUpdate", true);

		startActivity(newIntent);
	}

	public void onNetworkError(VolleyError error) {
		// if needed, override this to listen for errors
	}

	// Default consumes nothing and returns false; subclasses override this to handle back.
	public boolean onBackPressed() {
		return false;
	}

	protected void enableEditText(final EditText view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view takes focus before the keyboard is shown, so input goes to this field.
				v.requestFocusFromTouch();
				showKeyboard(v);
			}
		});
	}
}
