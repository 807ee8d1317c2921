/*
 * Shows a job's responses in a swipeable pager, opened at the page of the bid named in the
 * starting intent, and turns each page fragment's click callbacks into other screens. The
 * responses come either from JSON kept in the saved state or from asyncFetchResponses. Both paths
 * end in onResponsesReceived, which builds the adapter, and every fragment lookup here depends on
 * that adapter and on mResponses. One photo upload at a time is tracked through
 * uploadingFragmentId from uploadPhoto to onCompleteUpload, and it survives recreation. A
 * two-window feedback popup is closed by its buttons, its background, back, or destroy.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.redbeaconandroid.adapters.ResponseFragmentPagerAdapter;
import com.dalvazo.redbeaconandroid.fragments.ResponseFragment;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;
import com.dalvazo.redbeaconandroid.utils.Utils;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ResponsePagerActivity extends BaseResponseActivity implements
		ResponseFragment.ResponseFragmentCallback {

	/**
	 * Bundle key for the responses serialized to JSON with the shared Gson, so a recreated
	 * activity can skip the fetch.
	 */
	public final static String RESPONSES_KEY = "responses";
	/**
	 * Bundle key for the bid id of the page that started the upload still in progress.
	 */
	public final static String UPLOADING_FRAGMENT_KEY = "uploading_fragment_id";

	private ResponseFragmentPagerAdapter mAdapter;
	private ViewPager mPager;
	private ResponsesModel mResponses;

	/**
	 * Tracks whether the feedback popup is up, so back closes it before leaving and onDestroy
	 * dismisses it.
	 */
	private boolean mFeedbackPopupShowing;
	/**
	 * Created on first showing and then reused; its button listeners are bound again on each
	 * showing.
	 */
	private PopupWindow mFeedbackPupup;
	private PopupWindow mPopupBackground;
	/**
	 * Bid id of the page that requested the running upload, or null when none is pending; set in
	 * uploadPhoto and cleared in onCompleteUpload.
	 */
	private String uploadingFragmentId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_view_pager);

		mPager = (ViewPager) findViewById(R.id.PagerActivty_pager);

		// The bid id picks the start page, so a launch without it fails here instead of at a later
		// lookup.
		if (!getIntent().hasExtra("bid_id")) {
			throw new IllegalArgumentException(this.toString()
					+ " starting Intent must contain bid_id");
		}

		// The banner text is set once here; whether it shows is decided by isCanceled once
		// responses arrive.
		setTextView(R.id.PagerActivty_banner,
				getResources().getString(R.string.request_canceled));

		mFeedbackPopupShowing = false;

		String responses = null;
		if (savedInstanceState != null) {
			uploadingFragmentId = savedInstanceState.getString(UPLOADING_FRAGMENT_KEY);
			responses = savedInstanceState.getString(RESPONSES_KEY);
		}
		// Saved JSON is reused as it is; a first launch, or a state saved before the responses
		// arrived, falls through to a fetch.
		if (responses != null) {
			Gson gson = GsonManager.getGson();
			ResponsesModel responseModel = gson.fromJson(responses, ResponsesModel.class);
			onResponsesReceived(responseModel);
		} else {
			asyncFetchResponses(false);
		}
		
		// A recreated activity whose upload is still running shows the uploading progress dialog
		// again.
		if (isUploadingMedia()) {
			onStartUpload();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Gson gson = GsonManager.getGson();
		outState.putString(UPLOADING_FRAGMENT_KEY, uploadingFragmentId);
		// Responses not loaded yet: leave the key out so they are fetched again
		if (mResponses != null) {
			outState.putString(RESPONSES_KEY, gson.toJson(mResponses));
		}
	}

	@Override
	public void onBackPressed() {

		if (mFeedbackPopupShowing) {
			hideFeedbackPopup();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mFeedbackPopupShowing) {
			hideFeedbackPopup();
		}
	}

	/**
	 * Reached for both restored and fetched responses; each call replaces mResponses and builds a
	 * fresh adapter.
	 */
	@Override
	public void onResponsesReceived(ResponsesModel responses) {

		mResponses = responses;
		if (mResponses.isRbMedium()) {
			setTitle("Selected Pros");
		} else {
			setTitle("Responses");
		}

		setViewVisibility(R.id.PagerActivty_banner, mResponses.isCanceled());

		addResponseFragments(responses);

	}

	private void addResponseFragments(ResponsesModel responses) {

		FragmentManager fm = getSupportFragmentManager();
		// The adapter gets the model directly, and the start page comes from getIndexofBid on the
		// intent's bid id.
		mAdapter = new ResponseFragmentPagerAdapter(fm, responses);

		String bidId = getIntent().getStringExtra("bid_id");
		int startIndex = mResponses.getIndexofBid(bidId);

		mPager.setAdapter(mAdapter);
		// The current item is set after the adapter, since the pager has no pages before that.
		mPager.setCurrentItem(startIndex);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.PagerActivty_titles);
		titleIndicator.setViewPager(mPager);
		titleIndicator.setTitlePadding(60f);

		setPageChangeListener(titleIndicator);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			openResponsesList();
			break;

		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}

		return toReturn;

	}

	private void setPageChangeListener(TitlePageIndicator titleIndicator) {
		titleIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Selecting a page hides the soft keyboard, using the newly shown page's
						// view.
						notifyFragment(position);
					}
				});
	}

	private void notifyFragment(int index) {

		ResponseFragment responseFragment = getResponseFragmentByIndex(index);
		// Pages missing from the adapter's active set are skipped.
		if (responseFragment != null) {
			hideKeyboard(responseFragment.getView());
		}
	}

	@Override
	public void uploadPhoto(String id) {
		// Only one upload runs at a time; a refused one leaves the running upload's id.
		if(!isUploadingMedia()) {
			uploadingFragmentId = id;
			// The id is stored before the media is requested, because onCompleteUpload uses it to
			// find the page to notify.
			getNewMedia();
		} else {
			showStateSafeDialog("Already Uploading");
		}
	}
	
	@Override
	public void onStartUpload() {
		startProgressDialog("Uploading");
	}

	@Override
	public void onCompleteUpload(MediaModel mediaModel) {
		// A null id means no upload was tracked, yet the progress dialog is still stopped below.
		if (uploadingFragmentId != null) {
			// The lookup reads uploadingFragmentId itself, so it has to run before the field is
			// cleared on the next line.
			ResponseFragment responseFragment = getResponseFragmentById(uploadingFragmentId);
			uploadingFragmentId = null;
			
			if(responseFragment != null) {
				// If that page is no longer in the active set, the media is not delivered to any
				// fragment.
				responseFragment.notifyMediaUploaded(mediaModel);
			}
		}
		stopProgressDialog();
	}

	/**
	 * Maps a bid id to its pager position with getIndexofBid, then reads the active fragment
	 * stored under that position. It uses the uploadingFragmentId field, not bidId, and
	 * SparseArray.get gives null when no fragment is stored there.
	 */
	private ResponseFragment getResponseFragmentById(String bidId) {

		SparseArray<ResponseFragment> frags = mAdapter.getActiveFragments();
		int responseIndex = mResponses.getIndexofBid(uploadingFragmentId);
		ResponseFragment responseFragment = frags.get(responseIndex);

		return responseFragment;
	}

	/**
	 * The index is the pager position; a page that is not active gives null.
	 */
	private ResponseFragment getResponseFragmentByIndex(int index) {

		SparseArray<ResponseFragment> frags = mAdapter.getActiveFragments();
		ResponseFragment responseFragment = frags.get(index);

		return responseFragment;
	}

	private void updateCurrentResponseFragmentMessageList() {
		int index = mPager.getCurrentItem();
		// Before the responses are back there is no adapter, and a page not made yet has no
		// fragment: each reads the cache when it is made.
		ResponseFragment frag = mAdapter == null ? null : getResponseFragmentByIndex(index);
		if (frag != null) {
			frag.updateMessageListFromCache();
		}
	}

	/**
	 * The popups are reused, so every showing binds the listeners again with this call's bidId and
	 * provider.
	 */
	private void showFeedbackPopup(final String bidId, final ProviderModelV2 provider) {

		mFeedbackPopupShowing = true;
		final View root = findViewById(android.R.id.content);

		if (mPopupBackground == null) {
			mPopupBackground = createBackgroundPopup();
		}

		if (mFeedbackPupup == null) {
			mFeedbackPupup = createFeedbackPopup();
		}

		// The full-screen background is shown first, then the sheet along the bottom edge.
		mPopupBackground.showAtLocation(root, Gravity.CENTER, 0, 0);
		mFeedbackPupup.showAtLocation(root, Gravity.BOTTOM, 0, 0);

		final View feedbackPopupView = mFeedbackPupup.getContentView();

		View hiredButton = feedbackPopupView.findViewById(R.id.hired_button);
		hiredButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openReviewPro(bidId, true, provider);
				hideFeedbackPopup();
			}
		});

		View notHiredButton = feedbackPopupView.findViewById(R.id.not_hired_button);
		notHiredButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReviewPro(bidId, false, provider);
				hideFeedbackPopup();
			}
		});

		View background = mPopupBackground.getContentView();
		// A tap anywhere on the background outside the sheet closes both windows.
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFeedbackPopup();
			}

		});
	}

	/**
	 * Starts the review screen with request code 12, the same code the refund screen uses. Any
	 * return under that code refreshes the current page's message list.
	 */
	private void openReviewPro(String bidId, boolean hired, ProviderModelV2 provider) {

		Intent reviewProIntent = new Intent(this, ReviewProActivity.class);
		reviewProIntent.putExtra("bid_id", bidId);
		reviewProIntent.putExtra("job_id", mJobId);
		reviewProIntent.putExtra("proImage", provider.getImage());
		reviewProIntent.putExtra("proName", provider.getName());
		reviewProIntent.putExtra("proLocation", provider.getLocation());
		reviewProIntent.putExtra("hired", hired);

		startActivityForResult(reviewProIntent, 12);
	}

	/**
	 * Works even if the popups were never created, and always resets the flag.
	 */
	private void hideFeedbackPopup() {

		if (mPopupBackground != null) {
			mPopupBackground.dismiss();
		}

		if (mFeedbackPupup != null) {
			mFeedbackPupup.dismiss();
		}
		mFeedbackPopupShowing = false;
	}

	private PopupWindow createFeedbackPopup() {

		View content = getLayoutInflater().inflate(R.layout.feedback_popup, null);
		// The sheet spans the full width and wraps its content height.
		PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setAnimationStyle(R.style.action_sheet_animations);

		return popup;
	}

	private PopupWindow createBackgroundPopup() {
		View content = new View(this);
		content.setBackgroundResource(R.color.transparent_white);
		// A full-screen window behind the sheet that tints the screen and takes taps meant to
		// close the popup.
		PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		popup.setAnimationStyle(R.style.AsLockAnimation);
		return popup;
	}

	// Callbacks for click responses

	@Override
	public void onUrlClick(String url) {
		openWebPage(url);
	}

	@Override
	public void onPhoneNumbrerClick(String number) {
		makeCall(number);
	}

	@Override
	public void onSkillsClick(ProviderModelV2 provider) {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra("title", Utils.format("%s's Skills", provider.getName()));
		intent.putExtra("text", provider.getSkills());
		startActivity(intent);
	}

	@Override
	public void onTestimonialsClick(List<TestimonialModel> testimonials) {
		Intent intent = new Intent(this, TestimonialsActivity.class);
		intent.putExtra("testimonials", GsonManager.getGson().toJson(testimonials));
		intent.putExtra("job_id", mJobId);
		startActivity(intent);
	}

	@Override
	public void onReviewClick(ProviderModelV2 provider) {
		Intent intent = new Intent(this, ProReviewsActivity.class);
		intent.putExtra("proName", provider.getName());
		intent.putExtra("profileId", provider.getId());
		intent.putExtra("totalReviews", provider.getReviewCount());
		startActivity(intent);
	}

	@Override
	public void onRbScoreDescriptionClick() {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra("title", "What is the Dalvazo Pro Score?");
		intent.putExtra(
				"text",
				"The Dalvazo Pro Score is used to compare service professionals within our community. The score is driven by qualifications, reputation, and service");
		startActivity(intent);
	}

	@Override
	public void onHdProDescriptionClick() {
		Intent hdCertPage = new Intent(this, HdGuaranteedActivity.class);
		startActivity(hdCertPage);
	}

	@Override
	public void onReviewPro(String bidId, ProviderModelV2 provider) {
		openReviewPro(bidId, true, provider);
	}

	@Override
	public void onImageClick(List<MediaModel> media, int page, boolean deleteable) {
		// A deletable image, or the only image, opens a review of that single item. Otherwise the
		// pager opens at the tapped item: with three images, not deletable, and page 1,
		// startImagePager gets all three and starts at index 1.
		if (deleteable || media.size() == 1) {
			startMediaReview(media.get(page), deleteable);
		} else {
			startImagePager(media, page);
		}
	}

	@Override
	public void onBackgroundCheckClick(ProviderModelV2 provider) {
		Intent intent = new Intent(this, BackgroundCheckActivity.class);
		intent.putExtra("owner_name", provider.getOwnerName());
		intent.putExtra("business_name", provider.getBusinessName());

		startActivity(intent);
	}

	@Override
	public void onLicenceClick(ProviderModelV2.License license) {
		Intent intent = new Intent(this, ProLicenceActivity.class);
		intent.putExtra("number", license.getNumber());
		intent.putExtra("state", license.getState());
		intent.putExtra("type", license.getType());
		intent.putExtra("exp_date", license.getDate());
		
		startActivity(intent);
	}

	@Override
	public void onInsuredClick() {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra("title", "Insurance");
		intent.putExtra("text", "Insurance information was entered by the pro and has not been verified by Dalvazo");
		startActivity(intent);
	}

	@Override
	public void onBondedClick() {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra("title", "Bonded");
		intent.putExtra("text", "Bond information was entered by the pro and has not been verified by Dalvazo");
		startActivity(intent);
	}

	@Override
	public void onCustomerCountClick() {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra("title", "Dalvazo Customers");
		intent.putExtra("text", "The number of Dalvazo consumers who have completed a job with this pro");
		startActivity(intent);
	}

	@Override
	public void onBestValueResponseClick() {
		ResponsesModel.BestValue bestValue = mResponses.getBestValue();
		// Without a best value the tap does nothing.
		if (bestValue != null) {
			ArrayList<String> bestValueReasons = bestValue.getStrengths();
			Intent intent = new Intent(this, BestValueDescriptionActivity.class);
			// With these flags, an instance already in the task is brought forward and the
			// activities above it are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putStringArrayListExtra("bestValueReasons", bestValueReasons);
			startActivity(intent);
		}
	}

	@Override
	public void onRefundRequested(String repsonseId, String chrageId) {
		Intent intent = new Intent(this, IssueWithChargeActivity.class);
		intent.putExtra("job_id", mJobId);
		intent.putExtra("bid_id", repsonseId);
		intent.putExtra("paymentId", chrageId);
		startActivityForResult(intent, 12);
	}

	protected void openResponsesList() {
		Intent intent = new Intent(this, ResponseListActivity.class);
		// The home button returns to the existing responses list for this job instead of stacking
		// a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("job_id", mJobId);
		startActivity(intent);
	}

	@Override
	public void onLeaveFeedbackClick(String bidId, ProviderModelV2 provider) {
		showFeedbackPopup(bidId, provider);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The result code is not checked, so a cancelled review or refund also refreshes the
		// message list.
		if (requestCode == 12) {
			updateCurrentResponseFragmentMessageList();
		}
	}
}
