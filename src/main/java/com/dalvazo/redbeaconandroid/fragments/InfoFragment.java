/*
 * Shows an info screen that passes each button tap to the host activity through InfoCallback,
 * shows who is signed in and the stored home street address, and reveals an update button when the
 * server reports this build as outdated. On attach it reads the installed versionCode and starts
 * an asynchronous version check, whose result arrives in onResponse. mOutdated holds that result,
 * is saved under OUTDATED_KEY and is reapplied by setUpdateButton. The response may arrive before
 * or after the view exists, so both onViewCreated and onResponse call setUpdateButton, which does
 * nothing while there is no view.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.AssociateModel;
import com.dalvazo.redbeaconandroid.models.GeocodeResults;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.models.VersionCheckResponse;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class InfoFragment extends RbFragment implements Response.Listener<VersionCheckResponse> {

	private static final String OUTDATED_KEY = "OUTDATED";
	
	/**
	 * Implemented by the host activity, which onAttach casts to this type. Every click listener
	 * below forwards to it, except logout for an associate, which is handled inside this fragment.
	 */
	public interface InfoCallback {
		public void onCallSupport();


		void onEmailSupport();


		void onHowItWorks();


		void onOurVideo();


		void onFAQ();


		void onLogout();


		void onLogin();


		void onSignup();


		void onAssociateLogin();


		void onUpdateApp();

		
		void onUpdateLocation();
	}

	private InfoCallback mCallback;
	/**
	 * Installed versionCode sent with the version check; it stays 0 if the package lookup throws.
	 */
	private int mAppVersion = 0;
	/**
	 * Set from a successful server response or from saved state, and drives the visibility of both
	 * the update button and its notice.
	 */
	private boolean mOutdated = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// ask the server whether this app version is outdated
		PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            mAppVersion = info.versionCode;
			// The check runs asynchronously: a parsed answer comes back to onResponse on this
			// fragment, and request errors go to the shared default error handler.
			RbApiRequests.checkIfOutdated(getActivity(), this, new RbLibFragment.DefaultErrorHandler(), mAppVersion);
			mCallback = (InfoCallback) activity;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
			// Rethrown with the activity named, so a host that lacks the interface fails at attach
			// time rather than on its first click.
			throw new ClassCastException(activity.toString()
					+ " must implement InfoCallback");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the last known outdated flag, so a recreated view can show the update button
		// without waiting for a new check.
		outState.putBoolean(OUTDATED_KEY, mOutdated);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			// Restored before the view is built so that setUpdateButton in onViewCreated applies
			// it; the button stays hidden when the key is absent.
			mOutdated = savedInstanceState.getBoolean(OUTDATED_KEY, false);
		}
		return inflater.inflate(R.layout.fragment_info, container, false);	
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addVersionString(view);

		View callButton = view.findViewById(R.id.callUs);
		callButton.setOnClickListener(newCallSuportListener());

		View emailButton = view.findViewById(R.id.mailUs);
		emailButton.setOnClickListener(newEmailSuportListener());

		View onHowItWorksButton = view.findViewById(R.id.how_it_works);
		onHowItWorksButton.setOnClickListener(newHowItWorksListener());

		View ourVideoButton = view.findViewById(R.id.watch);
		ourVideoButton.setOnClickListener(newOurVideoListener());

		View faqButton = view.findViewById(R.id.faq);
		faqButton.setOnClickListener(newFAQListener());

		View logoutButton = view.findViewById(R.id.logout);
		logoutButton.setOnClickListener(newLogoutListener());

		View associateButton = view.findViewById(R.id.associate_login);
		associateButton.setOnClickListener(newAssociateLoginListener());
		
		View loginButton = view.findViewById(R.id.login);
		loginButton.setOnClickListener(newLoginListener());

		View signupButton = view.findViewById(R.id.signup);
		signupButton.setOnClickListener(newSignupListener());
		
		View updateButton = view.findViewById(R.id.update);
		updateButton.setOnClickListener(newUpdateAppListener());
		
		TextView changeLocation = (TextView) view.findViewById(R.id.change_location);
		changeLocation.setOnClickListener(newChangeLocationListener());
		// The label is replaced only when the stored address yields some street text; otherwise
		// the layout's own text remains.
		setAddressString(changeLocation);
		setUserData(view);
		
		// Applies whatever mOutdated holds now, which covers a version check that finished before
		// this view existed.
		setUpdateButton();
	}
	
	/**
	 * Builds the label from the stored home address as street number plus route. For example,
	 * street_number "12" and route "Main St" give "12 Main St", only a route gives " Main St" with
	 * a leading space, and neither leaves the text unchanged.
	 */
	private void setAddressString(TextView location) {
		if (GeocodeResults.hasStoredAddress(getActivity())) {
			GeocodeResults.GeocodeResult geocodeResult = GeocodeResults.readHomeAddress(getActivity());
			String address = "";
			GeocodeResults.AddressComponent streetNumber = geocodeResult.getComponent("street_number");
			if (streetNumber != null) {
				address += streetNumber.getLongName();
			}
			GeocodeResults.AddressComponent streetAddres = geocodeResult.getComponent("route");
			if (streetAddres != null) {
				address += " " + streetAddres.getLongName();
			}
			if (address.length() > 0) {
				location.setText(address);
			}
		}
	}
	
	private void setUserData(View view) {
		UserModelManager userManager = UserModelManager.getInstance();
		// A regular user and an associate both count as signed in, and then only logout is shown;
		// otherwise login, signup and associate login are shown instead.
		boolean authenticated = userManager.isLoggedIn() || userManager.isAssociate();
		Utils.setViewVisiblity(view, R.id.logout, authenticated);
		Utils.setViewVisiblity(view, R.id.login, !authenticated);
		Utils.setViewVisiblity(view, R.id.signup, !authenticated);
		Utils.setViewVisiblity(view, R.id.associate_login, !authenticated);
		
		String username = "Not logged in";
		// A regular user is checked first, so that name wins if both checks report true.
		if (userManager.isLoggedIn()) {
			UserModelV2 user = userManager.getUserModel();
			username = "user: "+ user.getUsername();
		} else if (userManager.isAssociate()) {
			AssociateModel associate = userManager.getAssociate();
			username = associate.getNameString();
		}
		Utils.setTextView(view, R.id.username, username);
	}
	
	private View.OnClickListener newCallSuportListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onCallSupport();
			}
		};
	}

	private View.OnClickListener newEmailSuportListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onEmailSupport();
			}
		};
	}

	private View.OnClickListener newHowItWorksListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onHowItWorks();
			}
		};
	}

	private View.OnClickListener newOurVideoListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onOurVideo();
			}
		};
	}

	private android.view.View.OnClickListener newFAQListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onFAQ();
			}
		};
	}
	
	private android.view.View.OnClickListener newLogoutListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An associate is signed out right here: its data is cleared and this fragment
				// refreshes its own user rows. Logout for a regular user is left to the host
				// activity.
				UserModelManager userManager = UserModelManager.getInstance();
				if (userManager.isAssociate()) {
					userManager.clearUserData();
					notifyViewShouldRefresh();
				} else {
					mCallback.onLogout();
				}
			}
		};
	}
	
	private View.OnClickListener newLoginListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onLogin();
			}
		};
	}

	private View.OnClickListener newSignupListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onSignup();
			}
		};
	}
	
	private View.OnClickListener newAssociateLoginListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onAssociateLogin();
			}
		};
	}
	
	private View.OnClickListener newUpdateAppListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onUpdateApp();
			}
		};
	}
	
	private View.OnClickListener newChangeLocationListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onUpdateLocation();
			}
		};
	}
	
	private void addVersionString(View content) {
		String version = "Dalvazo for Android, version 1.5.7";
		Utils.setTextView(content, R.id.version, version);
	}


	/**
	 * Re-reads the login state into the current view. It does nothing before the view is created
	 * or after it is destroyed, and the host can call it after a login change.
	 */
	public void notifyViewShouldRefresh() {
		View content = getView();
		if (content != null) {
			setUserData(content);
		}
	}

	@Override
	public void onResponse(VersionCheckResponse versionCheck) {
		// On an unsuccessful response the server's error text is shown in a dialog, and mOutdated
		// keeps its previous value.
		if (versionCheck.getSuccess()) {
			mOutdated = versionCheck.isOutdated();
			setUpdateButton();
		} else {
			showDialog(versionCheck.getErrorString());
		}
	}

	private void setUpdateButton() {
		// The update button and its notice always switch together.
		if (getView() != null) {
			View view = getView();
			Utils.setViewVisiblity(view, R.id.update, mOutdated);
			Utils.setViewVisiblity(view, R.id.update_available, mOutdated);
		}
	}
}
