/*
 * Builds one provider card with an avatar, name, location, rating, a select toggle and up to four
 * feature rows, and opens the provider's profile when the card is tapped. newInstance puts the
 * provider in the arguments, and onCreateView reads it back. Selection state is not kept here. It
 * is read from a fragment tagged "select_pros", which onAttach looks up and which must already
 * exist then. Without that fragment the button shows the unselected state and taps only log.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.ProProfileActivity;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class ProfileCardFragment extends RbFragment {

	private static final String PROVIDER_KEY = "provider";
	/**
	 * Limits the number of feature rows. With five candidates in PROFILE_POINTS, at most four are
	 * shown.
	 */
	private static final int PROFILE_POINT_COUNT = 4;
	private static final String SELECTED_PRO_TEXT = "Pro Selected";
	private static final String NON_SELECTED_PRO_TEXT = "Select this Pro";

	// Priority of notable Dalvazo features in display priority order.
	private static final char BACKGROUND_CHECKED = 'b';
	private static final char CUSTOMER_COUNT = 'c';
	private static final char LICENCED = 'l';
	private static final char INSURED = 'i';
	private static final char BONDED = 'o';
	/**
	 * The order here decides which features win the four slots, because earlier entries are tried
	 * first. Each char needs a matching case in addRowForType, or it adds no row.
	 */
	private static final char[] PROFILE_POINTS = new char[] {
		BACKGROUND_CHECKED,
		CUSTOMER_COUNT,
		LICENCED,
		INSURED,
		BONDED
	};

	private ProviderModelV2 mProvider;

	public ProfileCardFragment() {

	}

	/**
	 * Use this instead of the empty constructor, because onCreateView expects the provider in the
	 * arguments bundle set here.
	 */
	public static ProfileCardFragment newInstance(ProviderModelV2 provider) {
		ProfileCardFragment frag = new ProfileCardFragment();
		Bundle args = new Bundle();
		args.putSerializable(PROVIDER_KEY, provider);
		frag.setArguments(args);
		return frag;
	}

	private SelectProInterface mSelectProInterface;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must be a FragmentActivity, or this cast throws ClassCastException. The lookup
		// runs only at attach time, so a "select_pros" fragment added later is not seen.
		final FragmentActivity activity = (FragmentActivity) context;
		FragmentManager fragManager = activity.getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentByTag("select_pros");
		if (frag instanceof SelectProInterface) {
			mSelectProInterface = (SelectProInterface) frag;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.select_pro_card, container, false);
		v.setOnClickListener(new StartProfileClickListener());

		mProvider = (ProviderModelV2)getArguments().getSerializable(PROVIDER_KEY);

		NetworkImageView avitar = (NetworkImageView)v.findViewById(R.id.SelectPro_image);
		avitar.setDefaultImageResId(R.drawable.ghostman);

		avitar.setImageUrl(mProvider.getImage(), VolleyManager.getImageLoader());

		setTextView(v, R.id.SelectPro_business_name, mProvider.getBusinessName());
		setTextView(v, R.id.SelectPro_location, mProvider.getLocation());

		ViewGroup selectProButton = (ViewGroup)v.findViewById(R.id.SelectPro_button);
		selectProButton.setOnClickListener(new OnSelectClickListener());
		// The initial state comes from the selection fragment, so a recreated card shows the
		// current choice.
		updateSelectButton(selectProButton,
				mSelectProInterface != null && mSelectProInterface.isProSelected(mProvider));

		updateRatings(v);

		ViewGroup profileItemContainer = (ViewGroup)v.findViewById(R.id.SelectPro_profile_attributes);
		addProfileItems(getActivity(), profileItemContainer);

		return v;
	}

	private void updateRatings(View container) {
		int reviewCount = mProvider.getReviewCount();
		RatingBar ratingBar = (RatingBar)container.findViewById(R.id.SelectPro_avg_rating);
		// Saving view state is turned off, so the stars always come from the provider below rather
		// than from a value restored by view id.
		ratingBar.setSaveEnabled(false);

		// With no reviews, both the count and the stars are hidden. For example, 12 reviews shows
		// "12 ratings" and the provider's average.
		if (reviewCount > 0) {
			String reviewText = String.format(Locale.US, "%d ratings", reviewCount);
			setTextView(container, R.id.SelectPro_review_count, reviewText);
			ratingBar.setRating(mProvider.getRbReviewAverage());
		} else {
			setViewVisibility(container, R.id.SelectPro_review_count, false);
			ratingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks the features in priority order and counts only rows that were actually added, so a
	 * missing feature frees its slot. If all five apply, bonded is dropped. If there is no
	 * background check, the other four all show.
	 */
	private void addProfileItems(Context context, ViewGroup container) {
		int profilePointsSet = 0;
		for (char feature : PROFILE_POINTS) {
			if (profilePointsSet >= PROFILE_POINT_COUNT) {
				break;
			}

			if (addRowForType(feature, context, container)) {
				profilePointsSet++;
			}
		}
	}

	/**
	 * Returns whether a row was added. An unknown char falls to default and adds nothing.
	 */
	private boolean addRowForType(char feature, Context context, ViewGroup container) {
		boolean success = false;
		switch (feature) {
			case BACKGROUND_CHECKED:
				success = addBackGroundCheck(context, container);
				break;

			case CUSTOMER_COUNT:
				success = addCustomerCount(context, container);
				break;

			case LICENCED:
				success = addLicenced(context, container);
				break;

			case INSURED:
				success = addInsured(context, container);
				break;

			case BONDED:
				success = addBonded(context, container);
				break;

			default:
				success = false;
				break;
		}

		return success;
	}

	private boolean addBackGroundCheck(Context context, ViewGroup container) {
		if (mProvider.hasBackgroundCheck()) {
			View backgroundCheckRow = createProfileRow(context, "Background Checked", R.drawable.icon_background);
			container.addView(backgroundCheckRow);
			return true;
		}

		return false;
	}

	private boolean addCustomerCount(Context context, ViewGroup container) {
		if (mProvider.getCustomerCount() > 0) {
			String customerCountText = String.format(Locale.US, "%d Dalvazo Customers", mProvider.getCustomerCount());
			View customerCountRow = createProfileRow(context, customerCountText, R.drawable.icon_customers);
			container.addView(customerCountRow);
			return true;
		}

		return false;
	}

	private boolean addLicenced(Context context, ViewGroup container) {
		List<ProviderModelV2.License> licences = mProvider.getLicences();
		// A null or empty list adds no row. Only the first license is shown.
		if (licences != null && licences.size() > 0) {
			String licenceText = String.format(Locale.US, "License #%s", licences.get(0));

			View licenceRow = createProfileRow(context, licenceText, R.drawable.icon_licensed);
			container.addView(licenceRow);
			return true;
		}

		return false;
	}

	private boolean addInsured(Context context, ViewGroup container) {
		if (mProvider.isInsured()) {
			String insuredText = String.format(Locale.US, "Insured for $%s", comma(mProvider.getInsuredAmount()));
			View insuredRow = createProfileRow(context, insuredText, R.drawable.icon_insured);
			container.addView(insuredRow);
			return true;
		}

		return false;
	}

	private boolean addBonded(Context context, ViewGroup container) {
		if (mProvider.isBonded()) {
			String bondedText = String.format(Locale.US, "Bonded for $%s", comma(mProvider.getBondedAmount()));
			View bondedRow = createProfileRow(context, bondedText, R.drawable.icon_bonded);
			container.addView(bondedRow);
			return true;
		}

		return false;
	}

	/**
	 * Formats with grouping separators and no decimals, so 250000 becomes "250,000" with a comma
	 * separator. The separator comes from the default locale. val must be a Number, or
	 * DecimalFormat.format throws IllegalArgumentException.
	 */
	public static String comma(Object val){
		DecimalFormat df = new DecimalFormat("#,###");
		return df.format(val);
	}

	private View createProfileRow(Context context, String text, int imageId) {
		TextView row = new TextView(context);
		row.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
		row.setText(text);
		// setCompoundDrawablePadding takes raw pixels, so this gap is 10 px on every screen
		// density.
		row.setCompoundDrawablePadding(10);
		row.setGravity(Gravity.CENTER_VERTICAL);

		return row;
	}

	/**
	 * Flips the selection through the selection fragment, which can refuse a change by returning
	 * false. In that case the button is left as it was, so a rejected select keeps "Select this
	 * Pro".
	 */
	private void toggleSelect(View view) {
		if ( mSelectProInterface == null ){
			Log.d("ProfileCardFragment", "mSelectProInterface is null");
			return;
		}

		boolean isSelected = mSelectProInterface.isProSelected(mProvider);
		boolean newSelectedState 	= !isSelected;
		boolean success 			= false;

		if (newSelectedState) {
			success = mSelectProInterface.onProSelected(mProvider);
		} else {
			success = mSelectProInterface.onProDeSelected(mProvider);
		}

		if (success) {
			updateSelectButton(view, newSelectedState);
		}
	}

	private void updateSelectButton(View selectProButton, boolean providerSelected) {
		final TextView selectProText = (TextView)selectProButton.findViewById(R.id.SelectPro_button_text);
		// Saving state is off here too, so the text and icon always follow the current selection
		// rather than a restored state.
		selectProText.setSaveEnabled(false);

		final String buttonText = providerSelected ? SELECTED_PRO_TEXT : NON_SELECTED_PRO_TEXT;
		selectProText.setCompoundDrawablesWithIntrinsicBounds(providerSelected ? R.drawable.ic_check_white : 0, 0, 0, 0);
		selectProText.setCompoundDrawablePadding( (int) getResources().getDimension(R.dimen.padding_small) );

		selectProText.setSelected(providerSelected);
		selectProButton.setSelected(providerSelected);

		selectProText.setText(buttonText);
	}

	/**
	 * Implemented by the fragment tagged "select_pros". The two change methods return false to
	 * reject a change, and isProSelected is the only source of the button's state.
	 */
	public interface SelectProInterface {
		public boolean onProSelected(ProviderModelV2 provider);
		public boolean onProDeSelected(ProviderModelV2 provider);
		public boolean isProSelected(ProviderModelV2 provider);
	}

	private class StartProfileClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Starts a provider profile view
			Intent intent = new Intent(getActivity(), ProProfileActivity.class);
			// The provider goes in as a Serializable extra, as it does in the arguments bundle, so
			// ProviderModelV2 must stay serializable for both.
			intent.putExtra("profile", mProvider);
			startActivity(intent);
		}

	}

	private class OnSelectClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The clicked view is the select button itself, which updateSelectButton searches for
			// its text child.
			toggleSelect(view);
		}

	}
}
