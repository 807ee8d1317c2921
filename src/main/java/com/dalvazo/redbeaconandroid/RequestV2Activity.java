package com.dalvazo.redbeaconandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.dialog.AlertDialogFragment;
import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.redbeaconandroid.fragments.FilterProsFragment;
import com.dalvazo.redbeaconandroid.fragments.HdSubtaskFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestFreeFormQuestion;
import com.dalvazo.redbeaconandroid.fragments.RequestMediaFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestMultiAnswerFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestNoteFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestReviewFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestSeakySignupFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestSingleAnswerFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestSomethingElseFragment;
import com.dalvazo.redbeaconandroid.fragments.RequestUnlaunchedMetroFragment;
import com.dalvazo.redbeaconandroid.fragments.SelectProsFragment;
import com.dalvazo.redbeaconandroid.fragments.SimpleListFragment;
import com.dalvazo.redbeaconandroid.fragments.SubtaskFragment;
import com.dalvazo.redbeaconandroid.fragments.SubtaskSearchFragment;
import com.dalvazo.redbeaconandroid.fragments.ZipCodeFragment;
import com.dalvazo.redbeaconandroid.models.AssociateModel;
import com.dalvazo.redbeaconandroid.models.GeocodeResults;
import com.dalvazo.redbeaconandroid.models.OccupationsModel;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.RequestMediaModel;
import com.dalvazo.redbeaconandroid.models.RequestModelV2;
import com.dalvazo.redbeaconandroid.models.SubtaskQueryModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestV2Activity extends BaseMediaActivity implements
		RequestSingleAnswerFragment.SingleSubmitListener,
		RequestMultiAnswerFragment.SubmitMultiListener,
		SubtaskSearchFragment.SubtaskSearchListener,
		SimpleListFragment.RowClickListener,
		SubtaskFragment.SelectSubtaskListener,
		RequestMediaFragment.ExtraMediaListener,
		RequestReviewFragment.SendRequestListener,
		RequestSomethingElseFragment.SendSomethingElseListener,
		RequestFreeFormQuestion.FreeFormSubmitListener,
		ZipCodeFragment.ZipCodeRequestListener,
		RequestNoteFragment.NotesResponseListener,
		RequestSeakySignupFragment.HdRequestListener,
		RequestUnlaunchedMetroFragment.SubmitNotifyLaunchCallback,
		SelectProsFragment.ProsSelectedListener,
		FilterProsFragment.OnFilterSelectedListener {

	public static final String MEDIA_TAG = "media";
	public static final String NOTES_TAG = "notes";
	public static final String OCCUPATIONS_TAG = "occupations";
	public static final String ALL_SUBTASKS_TAG = "all_subtask";
	public static final String SELECT_PROS_TAG = "select_pros";
	public static final String FILTER_PROS_TAG  = "filter_pros";
	public static final String SUBTASK_TAG = "subtask";
	public static final String REVIEW_TAG = "review";
	public static final String SOMETHING_ELSE_TAG = "something_else";
	public static final String TEXT_QUESTION_TAG = "text_question";
	public static final String ZIP_CODE_TAG = "zipcode";
	public static final String SEARCH_TAG = "search";
	public static final String HD_USER_TAG = "hd_request_user";
	public static final String HD_REDIRECT_TAG = "hd_redirect";
	public static final String UNLAUNCHED_METRO_TAG = "unlaunched_metro";

	/**
	 * Tags of pages on which the question progress bar is hidden.
	 */
	public static final String[] NO_PROGRESS_FRAGMENTS = { ZIP_CODE_TAG,
			SELECT_PROS_TAG, SEARCH_TAG, SUBTASK_TAG, ALL_SUBTASKS_TAG,
			SOMETHING_ELSE_TAG, UNLAUNCHED_METRO_TAG, HD_REDIRECT_TAG };

	private DrawerLayout mDrawerLayout;

	// Key used to get occupations back
	private final static int OCCUPATION_SUBMIT_KEY = 32;
	// Key used to launch subtask queries
	private final static int ALL_SUBTASKS_SUBMIT_KEY = 53;
	// Special Key to signal that the subtask searched was a single match and
	// is being launched.
	private final static int USE_FIRST_SUBTASK = -24;

	private RequestMediaModel mMedia;
	private RequestModelV2 mRequest;
	private OccupationsModel mOccupations;
	private SubtaskQueryModelV2 mFormData;
	private ArrayList<String> mSelectedProviderIds;

	private String mZipCode;
	private boolean mRbMedium;
	private boolean isRecommendationFlow = false;
	
	private Menu mOptionsMenu;
	private boolean isShowSelectProFilter = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_v2_view);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer stays locked closed until startFilterProsFragment unlocks the right side for
		// pro selection.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout.setEnabled(false);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			// The filter menu item reads "done" while the drawer is open and "filter" while it is
			// closed.
			@Override
			public void onDrawerOpened(View drawerView) {
				if (mOptionsMenu != null) {
				    MenuItem filterText = mOptionsMenu.findItem(R.id.select_pro_filter);
				    if (filterText != null) {
				        filterText.setTitle(R.string.done);
				    }
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				if (mOptionsMenu != null) {
				    MenuItem filterText = mOptionsMenu.findItem(R.id.select_pro_filter);
				    if (filterText != null) {
				        filterText.setTitle(R.string.filter);
				    }
				}
			}
		});
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(newBackStackListener());

		if (savedInstanceState == null) {
			createNewInstance();
		} else {
			restoreSavedState(savedInstanceState);
		}
	}

	/**
	 * Handles activity case if we come to the activity for the first time.
	 * 
	 */
	private void createNewInstance() {
		GeocodeResults.GeocodeResult geocodeResult = GeocodeResults
				.readHomeAddress(this);
		if (geocodeResult != null) {
			GeocodeResults.AddressComponent zipAddressComponent = geocodeResult
					.getComponent("postal_code");
			if (zipAddressComponent != null) {
				mZipCode = zipAddressComponent.getLongName();
			}
		}
		mMedia = new RequestMediaModel();
		mSelectedProviderIds = new ArrayList<String>();

		Intent intent = getIntent();
		if (!intent.hasExtra("subtask")) {
			setSubtaskSearchView();
		} else {
			String subtask = intent
					.getStringExtra("subtask");
			startProgressDialog("Loading subtask...");
			onSubtaskSearch(subtask, 0);

			// This is set after the request is queued. The response is handled later, so
			// setChooseSubtaskView already sees true and leaves the subtask list off the back
			// stack.
			isRecommendationFlow = true;
		}
	}

	/**
	 * Resets the activity to the state it was in when onSaveInstance was
	 * called.
	 * 
	 * @param savedInstanceState
	 */
	private void restoreSavedState(Bundle savedInstanceState) {
		Gson gson = GsonManager.getGson();
		// Each model is restored from the JSON written in onSaveInstanceState. The keys must stay
		// in step with that method.
		mFormData = gson.fromJson(savedInstanceState.getString("mFormData"),
				SubtaskQueryModelV2.class);
		mOccupations = gson.fromJson(
				savedInstanceState.getString("mOccupations"),
				OccupationsModel.class);
		mMedia = gson.fromJson(savedInstanceState.getString("mMedia"),
				RequestMediaModel.class);
		mRequest = gson.fromJson(savedInstanceState.getString("mRequest"),
				RequestModelV2.class);
		mZipCode = savedInstanceState.getString("mZipCode");
		mRbMedium = savedInstanceState.getBoolean("mRbMedium", false);
		mSelectedProviderIds = savedInstanceState
				.getStringArrayList("mSelectedProviderIds");
		// The select-pros page keeps its filter menu and drawer.
		isShowSelectProFilter = savedInstanceState.getBoolean("isShowSelectProFilter");
		if (isShowSelectProFilter) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
			mDrawerLayout.setEnabled(true);
		}
		if (savedInstanceState.getBoolean("progress_dialog")) {
			startProgressDialog("Uploading your video");
		}
		// An upload still running when state was saved shows the upload progress again.
		if (isUploadingMedia()) {
			onStartUpload();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the keyboard so it does not stay up over the next screen.
		hideKeyboard(this.getCurrentFocus());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Gson gson = GsonManager.getGson();
		// Models are saved as JSON strings under the same keys that restoreSavedState reads.
		outState.putString("mFormData", gson.toJson(mFormData));
		outState.putString("mZipCode", mZipCode);
		outState.putString("mMedia", gson.toJson(mMedia));
		outState.putString("mRequest", gson.toJson(mRequest));
		outState.putString("mOccupations", gson.toJson(mOccupations));
		outState.putBoolean("mRbMedium", mRbMedium);
		outState.putStringArrayList("mSelectedProviderIds",
				mSelectedProviderIds);
		outState.putBoolean("isShowSelectProFilter", isShowSelectProFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (!isShowSelectProFilter) {
			inflater.inflate(R.menu.request_menu, menu);
		} else {
			inflater.inflate(R.menu.select_filter_pro_menu, menu);
		}
		mOptionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hasBeenHandled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			hideKeyboard(this.getCurrentFocus());
			onBackPressed();
			break;
		case R.id.cancel_request:
			finish();
			break;
		case R.id.select_pro_filter:
			if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
			else
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			break;
		default:
			hasBeenHandled = super.onOptionsItemSelected(item);
			break;
		}
		return hasBeenHandled;
	}

	@Override
	public void onBackPressed() {
		
		// An open filter drawer takes the Back press. Only when it is closed does the page stack
		// pop.
		if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
			mDrawerLayout.closeDrawer(Gravity.RIGHT);
		else {
			super.onBackPressed();
			// Leaving select pros relocks the drawer closed, matching the state set in onCreate.
			if (isShowSelectProFilter) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				mDrawerLayout.setEnabled(false);
			}
			
			// Every page pop leaves the select-pros state, so the flag is cleared and the menu is
			// rebuilt with request_menu.
			updateRequestModel();
			isShowSelectProFilter = false;
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Updates the RequestModelV2 when the user hits the back button on a
	 * question.
	 */
	private void updateRequestModel() {
		FragmentManager fm = getSupportFragmentManager();
		// This runs after super.onBackPressed, so the tag belongs to the page now shown. Single
		// and multi question pages are tagged with the question id. When that tag is three
		// dash-separated digit groups (for example "12-3-4"), the last stored answer is removed so
		// the question can be answered again. Text questions use TEXT_QUESTION_TAG, which never
		// matches, and an empty tag never matches either.
		if (getCurrentFragmentTag(fm).matches("[0-9]+-[0-9]+-[0-9]+")
				&& mRequest != null) {
			mRequest.removeLastQuestion();
		}
	}

	/**
	 * Changes the state of the progress bar based on the current fragment
	 * visible.
	 * 
	 * @return
	 */
	private FragmentManager.OnBackStackChangedListener newBackStackListener() {
		return new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager fm = getSupportFragmentManager();
				// The bar is hidden on pages listed in NO_PROGRESS_FRAGMENTS and whenever no
				// request exists yet.
				if (shouldShowProgress(fm) && mRequest != null) {
					setProgresBar(fm.getBackStackEntryCount());
					setViewVisibility(R.id.progressBar, true);
				} else {
					setViewVisibility(R.id.progressBar, false);
				}
			}
		};
	}

	private boolean shouldShowProgress(FragmentManager fm) {
		String pageType = getCurrentFragmentTag(fm);
		for (String type : NO_PROGRESS_FRAGMENTS) {
			if (type.equals(pageType))
				return false;
		}
		return true;
	}

	private String getCurrentFragmentTag(FragmentManager fm) {
		Fragment frag = fm.findFragmentById(R.id.content);
		// Returns an empty string when the content area holds no fragment, so tag checks never see
		// null.
		return frag == null ? "" : frag.getTag();
	}

	private void setSubtaskSearchView() {
		SubtaskSearchFragment subtaskSearch = new SubtaskSearchFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The search page is the root. It is added without a back stack entry, so Back from it
		// leaves the activity.
		ft.add(R.id.content, subtaskSearch, SEARCH_TAG);
		ft.commit();
	}
	
	private void startFilterProsFragment() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
		mDrawerLayout.setEnabled(true);
		
		// The filter fragment is added to the right drawer once. On later visits the existing one
		// is reset instead of a second one being stacked.
		if (getSupportFragmentManager().findFragmentByTag(FILTER_PROS_TAG) == null) {
			FilterProsFragment fp = FilterProsFragment.newInstance(mZipCode);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.right_drawer, fp, FILTER_PROS_TAG);
			ft.commit();
		} else {
			FilterProsFragment fp = (FilterProsFragment) 
					getSupportFragmentManager().findFragmentByTag(FILTER_PROS_TAG);
			fp.reset();
		}
	}

	// **********************SUBTASK LOOKUP**************************//
	/**
	 * Requests the user to choose a subtask.
	 * 
	 * @param request
	 */
	@Override
	public void onSubtaskSearch(String request, int subtask) {
		startProgressDialog("Setting up request...", true);
		RbApiRequests.getFormData(this, newFormDataListener(subtask),
				new DefaultErrorHandler(), request);
	}

	/**
	 * Creates a new listener to handle the return of the form data.
	 * 
	 * @param subtaskId
	 *            if greater than 0 or USE_FIRST_SUBTASK the subtask choice is
	 *            skipped.
	 * @return
	 */
	private Response.Listener<SubtaskQueryModelV2> newFormDataListener(
			final long subtaskId) {
		return new Response.Listener<SubtaskQueryModelV2>() {
			public void onResponse(SubtaskQueryModelV2 response) {
				mFormData = response;
				onCompleteGetFormData(subtaskId);
			}
		};
	}

	/**
	 * If there was only one clear match for a search act as if the first
	 * subtask was clicked.
	 */
	private void onCompleteGetFormData(long subtaskId) {
		stopProgressDialog();
		if (mFormData.getSuccess()) {
			// Zero and other non-positive ids show the subtask list. USE_FIRST_SUBTASK (-24) and
			// any positive id skip straight to that subtask, so the marker must stay negative and
			// distinct from 0.
			if (subtaskId <= 0 && subtaskId != USE_FIRST_SUBTASK) {
				setChooseSubtaskView();
			} else {
				skipSubtask(subtaskId);
			}
		} else {
			showStateSafeDialog(mFormData.getErrorString());
		}
	}

	/**
	 * Used if more then one subtask is returned by the search and they need to
	 * chosse which they actually need.
	 */
	private void setChooseSubtaskView() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag(SUBTASK_TAG);
		List<SubtaskQueryModelV2.Subtask> subtasks = mFormData.getSubtasks();
		if (frag != null) {
			SubtaskFragment subtaskFragment = (SubtaskFragment) frag;
			subtaskFragment.changeSubtaskSet(subtasks);
			// A shown subtask list is refilled with the new results and the stack is popped back
			// to it, keeping it instead of stacking a duplicate.
			fm.popBackStack(SUBTASK_TAG, 0);
		} else {
			SubtaskFragment subtaskFragment = SubtaskFragment
					.newInstance(subtasks);
			addFragment(subtaskFragment, SUBTASK_TAG, !isRecommendationFlow);
		}
	}

	/**
	 * When the search returns a subtask that matched exactly the subtask the
	 * user was searching for. They need not choose a subtask and can move right
	 * on to choosing questions.
	 * 
	 * @param subtaskId
	 */
	private void skipSubtask(long subtaskId) {
		try {
			SubtaskQueryModelV2.Subtask subtask;
			if (subtaskId == USE_FIRST_SUBTASK) {
				subtask = mFormData.getFirstSubtask();
			} else {
				subtask = mFormData.getSubtask(subtaskId);
			}

			// An unknown id or an empty result pops back to the subtask list instead of starting a
			// request.
			if (subtask == null)
				throw new IllegalArgumentException(subtaskId
						+ " is not a valid subtask");
			onSelectSubtask(subtask);
		} catch (IllegalArgumentException e) {
			getSupportFragmentManager().popBackStack(SUBTASK_TAG, 0);

			e.printStackTrace();
		}
	}

	// **********************SUBTASK SELECT**************************//
	/**
	 * Creates a new request instance.
	 */
	@Override
	public void onSelectSubtask(SubtaskQueryModelV2.Subtask subtask) {
		int subtaskIndex = mFormData.getSubtaskIndex(subtask);

		sendFlurrySelectSubtask(subtask.getId());
		mRequest = new RequestModelV2(subtask, subtaskIndex);

		startZipcodeFragment();
	}

	private void startZipcodeFragment() {
		ZipCodeFragment zipCodeFragment = ZipCodeFragment.newInstance(mZipCode);
		addFragment(zipCodeFragment, ZIP_CODE_TAG);
	}

	// **********************ZIP CODE CHECK**************************//
	/**
	 * Callback from ZipCodeFragment with the result of the zip code check.
	 * Continues to questions on success.
	 */
	@Override
	public void onCompleteZipCodeFragment(ZipCodeFragment.ZipCodeCheckModel response) {
		String zipCode = response.getZipcode();
		// The zip is stored even when the check fails. This lets the unlaunched-metro page and
		// later retries use it, and it reaches the open filter and something-else fragments.
		setZipCode(zipCode);
		if (response.getSuccess()) {
			String flow = response.getRbFlow();
			// Only the exact flow "medium" turns on the medium path. A null flow counts as false.
			mRbMedium = flow != null && flow.equals("medium");
			advanceToQuestions();
		} else {
			handleZipcodeError(response);
		}
	}

	@Override
	public void handleZipcodeError(ZipCodeFragment.ZipCodeCheckModel response) {
		String error = response.getErrorString();
		// Only a zip flagged invalid shows a dialog. Every other failure is treated as an area not
		// yet served.
		if (response.isInvalidZip()) {
			showStateSafeDialog(error);
		} else {
			setUnlaunchedMetroFragment(error, response.getZipcode());
		}
	}

	/**
	 * Checks if THD subtask or starts questions.
	 */
	private void advanceToQuestions() {
		SubtaskQueryModelV2.Subtask subtask = mRequest.getSubtask();
		// HD subtasks first ask the server for a match using the zip just stored. A match
		// redirects, and no match continues the same way as other subtasks.
		if (subtask.isHdSubtask()) {
			startProgressDialog("One moment please...");
			long subtaskId = subtask.getId();
			RbApiRequests.searchThdSubtask(this,
					newSearchThdSubtaskListener(), new DefaultErrorHandler(),
					mZipCode, subtaskId);
		} else {
			checkIfLaunchedSubtask();
		}
	}

	/**
	 * @param errorString
	 *            Error message explaining why zipcode was invalid.
	 * @param zipcode
	 *            zipcode of user.
	 */
	private void setUnlaunchedMetroFragment(String errorString, String zipcode) {
		RequestUnlaunchedMetroFragment frag = RequestUnlaunchedMetroFragment
				.newInstance(errorString, zipcode);
		addFragment(frag, UNLAUNCHED_METRO_TAG);
	}

	// **********************THD SUBTASK CHECK**************************//
	/**
	 * Creates a new listener that handles the response of a Home Depot subtask
	 * search.
	 * 
	 * @return
	 */
	private Response.Listener<SearchThdProResult> newSearchThdSubtaskListener() {
		return new Response.Listener<SearchThdProResult>() {
			public void onResponse(SearchThdProResult response) {
				stopProgressDialog();
				onCompleteSearchThdPros(response);
			}
		};
	}

	/**
	 * Checks to see if a THD match was found. If not continues. If so redirects
	 * to THD.
	 * 
	 * @param response
	 */
	private void onCompleteSearchThdPros(SearchThdProResult response) {
		if (response.hasMatchFound()) {
			redirectHdSubtask(response);
		} else {
			checkIfLaunchedSubtask();
		}
	}

	/**
	 * Checks if the subtask supports request or if we've stopped doing them.
	 */
	private void checkIfLaunchedSubtask() {
		// Both conditions are required. A subtask that is not core or is unlaunched offers the
		// service browser instead of questions.
		if (mRequest.isCore() && !mRequest.isUnlaunched()) {
			startQuestions(mRequest.getSubtask());
		} else {
			showAllServicesDialog();
		}
	}

	@Override
	public void onSendSomethingElse(String occupation, String request, String zipCode) {
		mRequest.addSomethingElseDetails(occupation, request);
		setZipCode(zipCode);
		sendRequestOrSignup();
	}

	// **********************QUESTIONS**************************//
	/**
	 * Starts the question process.
	 */
	private void startQuestions(SubtaskQueryModelV2.Subtask subtask) {
		SubtaskQueryModelV2.Question question = subtask.getFirstQuestion();
		askQuestion(question);
	}

	/**
	 * Redirects the user to the HD page to enter the provider search. They are
	 * there given the option to make a direct request or be redirected.
	 * 
	 * @param response
	 */
	private void redirectHdSubtask(SearchThdProResult response) {
		Fragment subtaskRedirect = HdSubtaskFragment.newInstance(response);
		addFragment(subtaskRedirect, HD_REDIRECT_TAG);
	}

	/**
	 * Shows the dialog asking if the user wants to search all availible
	 * serives.
	 */
	private void showAllServicesDialog() {
		DialogBuilder dialogBuilder = new DialogBuilder(this);
		dialogBuilder.setPositiveButtonText("Browse services");
		dialogBuilder.setNegativeButtonText("Something else");
		dialogBuilder.setMessage("Sorry, we haven't extended into this service yet.");
		dialogBuilder.setOnClickListener(new AlertDialogFragment.OnDialogClickListener() {

			public void onClick(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Occupations are fetched once and reused from memory, and from saved state,
					// on later visits.
					if (mOccupations == null) {
						startProgressDialog("Getting occupations");
						RbApiRequests.getCoreOccs(RequestV2Activity.this,
								newCoreOccsListener(),
								new DefaultErrorHandler());
					} else {
						showOccupations();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					RequestSomethingElseFragment somethingElse = new RequestSomethingElseFragment();
					somethingElse.setZipcode(mZipCode);
					addFragment(somethingElse, SOMETHING_ELSE_TAG);
				}
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Handles the return of all the core occupations.
	 * 
	 * @return
	 */
	private Response.Listener<OccupationsModel> newCoreOccsListener() {
		return new Response.Listener<OccupationsModel>() {
			public void onResponse(OccupationsModel result) {
				mOccupations = result;
				stopProgressDialog();
				showOccupations();
			}
		};
	}

	/**
	 * Displays a fragment which shows the user all the core occupations. A
	 * user selects a occupation and then a subtask.
	 * 
	 * Works like sub menu with different back navigational options.
	 */
	private void showOccupations() {
		SimpleListFragment occupationsFragment = new SimpleListFragment();
		occupationsFragment.setData("I'd like a service expert for a",
				(ArrayList) mOccupations.getOccupations(), OCCUPATION_SUBMIT_KEY);
		addFragment(occupationsFragment, OCCUPATIONS_TAG);
	}

	/**
	 * Shows all the subtasks for a given occupation.
	 * 
	 * @param occupation
	 */
	private void showSubtasksForOcc(String occupation) {
		SimpleListFragment occupationsFragment = new SimpleListFragment();
		occupationsFragment.setData("I need a",
				(ArrayList) mOccupations.getSuctasks(occupation),
				ALL_SUBTASKS_SUBMIT_KEY);
		addFragment(occupationsFragment, ALL_SUBTASKS_TAG);
	}

	@Override
	public void onRowClick(String text, int id) {
		// The key given to setData identifies which list was tapped. Any other id is ignored.
		switch (id) {
		case OCCUPATION_SUBMIT_KEY:
			// Show the subtasks for this occupation
			showSubtasksForOcc(text);
			break;
		case ALL_SUBTASKS_SUBMIT_KEY:
			allSubtaskSubmit(text);
			break;
		}
	}

	/**
	 * Launches the request for the form data of the chosen subtask.
	 * 
	 * @param text
	 */
	private void allSubtaskSubmit(String text) {
		startProgressDialog("Setting up request...", true);
		// The chosen name is looked up again, and its first subtask is used without showing a
		// choice.
		RbApiRequests.getFormData(this, newFormDataListener(USE_FIRST_SUBTASK),
				new DefaultErrorHandler(), text);
	}

	/**
	 * Asks a question. This question might have mutliple parts. First part is
	 * decided on whats in answer.
	 * 
	 * @param question
	 */
	private void askQuestion(SubtaskQueryModelV2.Question question) {
		String questionText = question.getText();
		// The order of checks matters. A "+" in the question text wins, so a text holding both "+"
		// and "^" becomes a multi-answer page. A "^" in the question or in any answer makes it
		// free form. Anything else is single choice.
		if (questionText.contains("+")) {
			multiQuestion(question);
		} else if (questionText.contains("^")
				|| checkForFreeFormAnswer(question)) {
			textQuestion(question);
		} else {
			singleQuestion(question);
		}
	}

	/**
	 * Checks if there are any free form answers for an answers.
	 * 
	 * @param question
	 * @return
	 */
	private boolean checkForFreeFormAnswer(SubtaskQueryModelV2.Question question) {
		boolean hasFreeFormFragment = false;
		for (SubtaskQueryModelV2.Answer answer : question.getAnswers()) {
			if (answer.getText().contains("^")) {
				hasFreeFormFragment = true;
				break;
			}
		}
		return hasFreeFormFragment;
	}

	/**
	 * A question which the user the select only one choice.
	 * 
	 * @param question
	 */
	private void singleQuestion(SubtaskQueryModelV2.Question question) {
		String id = question.getId();
		RequestSingleAnswerFragment questionSingleFragment = RequestSingleAnswerFragment
				.newInstance(question);
		addFragment(questionSingleFragment, id);
	}

	/**
	 * When a user makes a choice the request is added to the main model and it
	 * moves to the next question.
	 * 
	 * @param question
	 * @param answerIndex
	 * @param text
	 */
	@Override
	public void onSingleAnswerSubmit(SubtaskQueryModelV2.Question question,
			int answerIndex, String text) {
		// A single answer is wrapped in a one-element list so it shares addAnswer with
		// multi-answer questions.
		List<Integer> indexes = new ArrayList<Integer>(1);
		indexes.add(answerIndex);
		mRequest.addAnswer(question, indexes, text);
		nextQuestion();
	}

	/**
	 * A question in which the users can choose multiple answers.
	 * 
	 * @param question
	 */
	private void multiQuestion(SubtaskQueryModelV2.Question question) {
		String id = question.getId();
		RequestMultiAnswerFragment questionMultiFragment = RequestMultiAnswerFragment
				.newInstance(question);
		addFragment(questionMultiFragment, id);
	}

	/**
	 * Mutli version of single answer submit.
	 * 
	 * @param question
	 * @param answersIndexes
	 * @param text
	 */
	@Override
	public void onMultiAnswerSubmit(SubtaskQueryModelV2.Question question,
			List<Integer> answersIndexes, String text) {
		mRequest.addAnswer(question, answersIndexes, text);
		nextQuestion();
	}

	/**
	 * A question which the user give a free-form response.
	 * 
	 * @param question
	 */
	private void textQuestion(SubtaskQueryModelV2.Question question) {
		RequestFreeFormQuestion freeFormFragment = RequestFreeFormQuestion
				.newInstance(question, mRequest.getFreeFormAnswer());
		addFragment(freeFormFragment, TEXT_QUESTION_TAG);
	}

	/**
	 * When free-form response is submitted the questions end.
	 */
	@Override
	public void onFreeFormSubmit() {
		// A free-form answer ends the questions. The media page follows without checking for
		// further questions.
		startMediaFragment();
	}

	/**
	 * Saves the text from a free form question in the main model.
	 * 
	 * @param text
	 */
	@Override
	public void onSaveFreeFormText(String text) {
		if (mRequest != null) {
			mRequest.addFreeFormAnswer(text);
		}
	}

	/**
	 * Handles advancing to the next question.
	 */
	private void nextQuestion() {
		SubtaskQueryModelV2.Question nextQuestion = mRequest.getNextQuestion();
		if (nextQuestion != null) {
			askQuestion(nextQuestion);
		} else {
			startExtraQuestions();
		}
	}

	/**
	 * Starts the notes fragment for associates, otherwise the media fragment.
	 */
	private void startExtraQuestions() {
		UserModelManager userManager = UserModelManager.getInstance();
		// Associates skip the media page and go straight to notes.
		if (userManager.isAssociate()) {
			startNotesFragment();
		} else {
			startMediaFragment();
		}
	}

	/**
	 * Starts a which asks if a user would like to upload a photo from the extra
	 * media.
	 */
	private void startMediaFragment() {
		RequestMediaFragment mediaFragment = new RequestMediaFragment();
		addFragment(mediaFragment, MEDIA_TAG);
	}

	@Override
	public void onAddMedia() {
		getNewMedia();
	}

	/**
	 * Starts the note fragment.
	 */
	@Override
	public void onCompleteAddMedia() {
		startNotesFragment();
	}

	/**
	 * Starts the note fragment.
	 */
	private void startNotesFragment() {
		RequestNoteFragment notesFragment = new RequestNoteFragment();
		addFragment(notesFragment, NOTES_TAG);
	}

	/**
	 * Switches to the review panel or HD signup if an associate is signed in.
	 */
	@Override
	public void onCompleteNotesFragment() {
		// After notes, associates enter the customer's details on the signup panel instead of
		// seeing the review.
		UserModelManager userManager = UserModelManager.getInstance();
		if (userManager.isAssociate()) {
			startSneakySignupFragment();
		} else {
			startReviewFragment();
		}
	}

	/**
	 * Refreshes the media shown by the review, media or something else
	 * fragment, whichever exists and is visible.
	 */
	private void updateMedia() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment review = fm.findFragmentByTag(REVIEW_TAG);
		Fragment mediaFragment = fm.findFragmentByTag(MEDIA_TAG);
		Fragment somethingElseFragment = fm.findFragmentByTag(SOMETHING_ELSE_TAG);

		// Only the first of review, media and something-else that exists is considered, in that
		// order. If it is not visible, nothing is refreshed.
		if (review != null) {
			RequestReviewFragment rf = (RequestReviewFragment) review;
			if (rf.isVisible()) {
				rf.updateMedia();
			}
		} else if (mediaFragment != null) {
			RequestMediaFragment emf = (RequestMediaFragment) mediaFragment;
			if (emf.isVisible()) {
				emf.updateView();
			}
		} else if (somethingElseFragment != null) {
			RequestSomethingElseFragment rf = (RequestSomethingElseFragment) somethingElseFragment;
			if (rf.isVisible()) {
				rf.updateView();
			}
		}
	}

	/**
	 * Launches the review fragment.
	 */
	private void startReviewFragment() {
		RequestReviewFragment reviewFragment = RequestReviewFragment
				.newInstance(mZipCode, mRbMedium);
		addFragment(reviewFragment, REVIEW_TAG);
	}

	/**
	 * A signup panel that starts when an associate is registered.
	 */
	private void startSneakySignupFragment() {
		RequestSeakySignupFragment hdReuestUserFrag = new RequestSeakySignupFragment();
		addFragment(hdReuestUserFrag, HD_USER_TAG);
	}

	// **********************SENDING REQUEST**************************//
	/**
	 * Clicking "Send Request". Associates get the signup panel, RbMedium
	 * requests go to pro selection, otherwise the request is sent or the user
	 * is signed up.
	 */
	@Override
	public void onSendRequest() {
		UserModelManager userManager = UserModelManager.getInstance();
		if (userManager.isAssociate()) {
			startSneakySignupFragment();
		} else if (mRbMedium) {
			// The select-pros page must come first. It sets isShowSelectProFilter and rebuilds the
			// menu before the drawer is unlocked.
			startSelectProFragment();
			startFilterProsFragment();
		} else {
			sendRequestOrSignup();
		}
	}

	/**
	 * Starts the select professionals fragment.
	 */
	private void startSelectProFragment() {
		SelectProsFragment frag = SelectProsFragment.newInstance(mZipCode,
				mRequest.getSubtaskId());
		addFragment(frag, SELECT_PROS_TAG);
		isShowSelectProFilter = true;
		supportInvalidateOptionsMenu();
	}

	/**
	 * If user is logged in it send the request, if the user is not it begins
	 * the signup process.
	 */
	private void sendRequestOrSignup() {
		UserModelManager userManager = UserModelManager.getInstance();
		if (userManager.isLoggedIn()) {
			if (mRbMedium) {
				sendRbMediumRequest();
			} else {
				sendConsumerRequest();
			}
		} else {
			signupUser();
		}
	}

	/**
	 * Sends the request as a consumer request.
	 */
	private void sendConsumerRequest() {
		List<RbNameValuePair> parameters = mRequest.getRequestParameters(
				mZipCode, mMedia);
		submitRequest(parameters);
	}

	/**
	 * Sends a medium transaction if the request if exclusive to RbMedium
	 * supported occupations.
	 */
	private void sendRbMediumRequest() {
		List<RbNameValuePair> parameters = mRequest.getRequestParameters(
				mZipCode, mMedia);
		// The source sent is "mobile/android" followed by the SDK level, for example
		// "mobile/android19". This must match what submitRequest sends.
		String build = "mobile/android" + Build.VERSION.SDK_INT;
		String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		parameters.add(new RbNameValuePair("source", build));
		parameters.add(new RbNameValuePair("track_id", androidId));
		parameters.add(new RbNameValuePair("selected_pros", flattenProviderProfileIds(mSelectedProviderIds)));

		startProgressDialog("Sending your request");
		RbApiRequests.submitRbMediumRequest(this, newSubmitListener(),
				new DefaultErrorHandler(), parameters);
	}
	
	/**
	 * Joins the ids with ", ", so ["12", "7"] becomes "12, 7". An empty list gives an empty
	 * string.
	 */
	private String flattenProviderProfileIds(List<String> selectedProviderIds) {
		StringBuilder flatIds = new StringBuilder();
		for (int i = 0; i < selectedProviderIds.size(); i++) {
			flatIds.append(selectedProviderIds.get(i));
			if (i < selectedProviderIds.size() - 1) {
				flatIds.append(", ");
			}
		}
		Log.v("RequestV2", flatIds.toString());
		return flatIds.toString();
	}

	/**
	 * Submits the user request on behalf on the HD customer when request comes
	 * from a HD associate.
	 * 
	 * @param fullName
	 * @param email
	 * @param phoneNumber
	 */
	@Override
	public void onHdRequest(String fullName, String email, String phoneNumber) {
		UserModelManager userManager = UserModelManager.getInstance();
		AssociateModel associate = userManager.getAssociate();
		List<RbNameValuePair> parameters = mRequest.getRequestParameters(
				mZipCode, mMedia);
		parameters.add(new RbNameValuePair("email", email));
		parameters.add(new RbNameValuePair("phone", phoneNumber));
		parameters.add(new RbNameValuePair("full_name", fullName));
		parameters.add(new RbNameValuePair("store_id", associate.getStoreId()));
		parameters.add(new RbNameValuePair("associate_id", associate
				.getAssociateId()));
		// Marks the request as placed by an associate on the customer's behalf. The store and
		// associate ids come from the signed-in associate.
		parameters.add(new RbNameValuePair("hd_associate", "True"));

		submitRequest(parameters);
	}

	/**
	 * Registers the request with the server and handles navigating.
	 * 
	 * @param parameters
	 */
	private void submitRequest(List<RbNameValuePair> parameters) {
		String build = "mobile/android" + Build.VERSION.SDK_INT;
		String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		parameters.add(new RbNameValuePair("source", build));
		parameters.add(new RbNameValuePair("track_id", androidId));

		startProgressDialog("Sending your request");
		RbApiRequests.submitRequest(this, newSubmitListener(),
				new DefaultErrorHandler(), parameters);
	}

	/**
	 * Handles when the request is finally posted to the RbMedium or Consumer.
	 * 
	 * @return
	 */
	private Response.Listener<NewJobModel> newSubmitListener() {
		return new Response.Listener<NewJobModel>() {
			public void onResponse(NewJobModel response) {
				stopProgressDialog();
				// On success this activity finishes inside forwordToResponseList. The analytics
				// event afterwards still reads mRequest from memory.
				if (response.getSuccess()) {
					String newJobId = response.getJobId();
					forwordToResponseList(newJobId);
					sendFlurryNewRequest();
				} else {
					// Failure is reported to analytics as well as shown to the user, and the page
					// stays in place.
					FlurryAgent.onError("RequestSendFailed",
							response.getErrorString(), "");
					showStateSafeDialog(response.getErrorString());
				}
			}
		};
	}
	
	@Override
	public void onProsSelected(List<ProviderModelV2> providers) {
		// The list is cleared first, so a repeated selection replaces earlier ids instead of
		// appending to them. Ids are stored as strings for the saved state and the selected_pros
		// parameter.
		mSelectedProviderIds.clear();
		for (ProviderModelV2 provider : providers) {
			mSelectedProviderIds.add("" + provider.getId());
		}
		sendRequestOrSignup();
	}

	/**
	 * When a new request is submitted its subtask is passed to the flurry
	 * analytics.
	 */
	private void sendFlurryNewRequest() {
		Map<String, String> flurryRequestInfo = new HashMap<String, String>();
		flurryRequestInfo.put("Subtask",
				String.valueOf(mRequest.getSubtaskId()));
		FlurryAgent.logEvent("New Request", flurryRequestInfo);
	}

	/**
	 * When a subtask is chosen and the form is loaded. The analytics are sent
	 * back to flurry to track what subtask the user clicked on.
	 * 
	 * @param subtask
	 */
	private void sendFlurrySelectSubtask(long subtask) {
		Map<String, String> flurryRequestInfo = new HashMap<String, String>();
		flurryRequestInfo.put("Subtask", String.valueOf(subtask));
		FlurryAgent.logEvent("Choose Subtask", flurryRequestInfo);
	}
	
	@Override
	public void onRadiusChanged(int radius) {
		Fragment prosFragment = getSupportFragmentManager().findFragmentByTag(SELECT_PROS_TAG);
		if (prosFragment != null) {
			SelectProsFragment selectProsFragment = (SelectProsFragment) prosFragment;
			selectProsFragment.onRadiusChanged(radius);
		}
	}
	
	@Override
	public void onRatingChanged(int rating) {
		Fragment prosFragment = getSupportFragmentManager().findFragmentByTag(SELECT_PROS_TAG);
		if (prosFragment != null) {
			SelectProsFragment selectProsFragment = (SelectProsFragment) prosFragment;
			selectProsFragment.onRatingChanged(rating);
		}
	}

	@Override
	public void onLicensedChanged(boolean checked) {
		Fragment prosFragment = getSupportFragmentManager().findFragmentByTag(SELECT_PROS_TAG);
		if (prosFragment != null) {
			SelectProsFragment selectProsFragment = (SelectProsFragment) prosFragment;
			selectProsFragment.onLicensedChanged(checked);
		}
	}

	@Override
	public void onBondedChanged(boolean checked) {
		Fragment prosFragment = getSupportFragmentManager().findFragmentByTag(SELECT_PROS_TAG);
		if (prosFragment != null) {
			SelectProsFragment selectProsFragment = (SelectProsFragment) prosFragment;
			selectProsFragment.onBondedChanged(checked);
		}
	}

	@Override
	public void onInsuredChanged(boolean checked) {
		Fragment prosFragment = getSupportFragmentManager().findFragmentByTag(SELECT_PROS_TAG);
		if (prosFragment != null) {
			SelectProsFragment selectProsFragment = (SelectProsFragment) prosFragment;
			selectProsFragment.onInsuredChanged(checked);
		}
	}

	@Override
	public void onReset() {
		Fragment prosFragment = getSupportFragmentManager().findFragmentByTag(SELECT_PROS_TAG);
		if (prosFragment != null) {
			SelectProsFragment selectProsFragment = (SelectProsFragment) prosFragment;
			selectProsFragment.onReset();
		}
	}

	// *************************SIGN IN*****************************//
	/**
	 * Navigates to signup or login. Request code 14 marks the result as a
	 * sign in.
	 */
	private void signupUser() {
		Intent signupIntent = new Intent(this, LoginSignupActivity.class);
		// Page 0 of LoginSignupActivity is opened. The result comes back as request code 14.
		signupIntent.putExtra(LoginSignupActivity.KEY_PAGE, 0);
		startActivityForResult(signupIntent, 14);
	}

	// ****************************FRAGMENT HANDLING***************************//
	/**
	 * Adds the fragment passed through to the content view.
	 * 
	 * @param fragment
	 * @param tag
	 * @param addToBackStack
	 *            if true the transaction is animated and added to the back
	 *            stack under the tag.
	 */
	private void addFragment(Fragment fragment, String tag,
			boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (addToBackStack) {
			// The four animations are enter, exit, pop-enter and pop-exit, so Back slides the
			// other way.
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
			ft.addToBackStack(tag);
		}
		// replace swaps out the current page. Without a back stack entry, Back cannot return to
		// the page that was replaced.
		ft.replace(R.id.content, fragment, tag);
		ft.commit();
	}

	private void addFragment(Fragment fragment, String tag) {
		addFragment(fragment, tag, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case 9:
			// Remove the returned media item and refresh the media views.
			if (resultCode == RESULT_OK) {
				// The returned "serial" names the media item to remove from the request.
				String imageId = intent.getStringExtra("serial");
				removeImage(imageId);
				updateMedia();
			}
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		// Request code 14 is the login/signup started by signupUser. On RESULT_OK the send/sign-up
		// choice runs again. Any other result leaves the request unsent.
		case 14:
			if (resultCode == RESULT_OK) {
				sendRequestOrSignup();
			}
			break;
		}
	}

	public RequestMediaModel getMedia() {
		return mMedia;
	}

	@Override
	public RequestModelV2 getRequest() {
		return mRequest;
	}

	private void removeImage(String imageId) {
		mMedia.removeMedia(imageId);
	}

	// ***********************MISC**************************//
	/**
	 * Shows proportion of completed questions.
	 * 
	 * @param page
	 */
	private void setProgresBar(int page) {
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		int progress;
		if (mRequest == null) {
			// Integer percentage of the back stack depth. With a request, five non-question pages
			// are added to the question count: 3 entries and 7 questions give 300 / 12 = 25.
			// Without one the divisor is fixed at 14, so 7 entries give 50.
			progress = (page * 100) / 14;
		} else {
			progress = (page * 100) / (5 + mRequest.getTotalQuestions());
		}
		bar.setProgress(progress);
	}

	/**
	 * Stores the zipcode and passes it to the something else and filter
	 * fragments.
	 * 
	 * @param zipCode
	 */
	private void setZipCode(String zipCode) {
		// The value is also pushed into the something-else and filter fragments when they exist,
		// so they use the current zip.
		mZipCode = zipCode;
		FragmentManager fm = getSupportFragmentManager();
		Fragment sFrag = fm.findFragmentByTag(SOMETHING_ELSE_TAG);
		Fragment filterFrag = fm.findFragmentByTag(FILTER_PROS_TAG);
		
		if (sFrag != null) {
			RequestSomethingElseFragment somethingElseFrag = (RequestSomethingElseFragment) sFrag;
			somethingElseFrag.setZipcode(zipCode);
		}
		
		if (filterFrag != null) {
			FilterProsFragment filterProsFrag = (FilterProsFragment) filterFrag;
			filterProsFrag.setZipcode(zipCode);
		}
			
	}

	private void forwordToResponseList(String jobId) {
		Intent newIntent = new Intent(this, ResponseListActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing ResponseListActivity in the task and
		// removes the activities above it. This activity then finishes so Back does not return to
		// the finished request.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		newIntent.putExtra("job_id", jobId);
		newIntent.putExtra("forceUpdate", false);
		startActivity(newIntent);
		finish();
	}

	// **********************GET NOTIFIED WHEN LAUNCHING******************//

	/**
	 * Submits the users email so they will be notified when we launch in a
	 * particular area.
	 * 
	 * @param email
	 * @param zipcode
	 */
	@Override
	public void onSubmitNotifyLaunch(String email, String zipcode) {
		startProgressDialog("Sending notification request");
		String occupation = mRequest.getOccupation();
		String jobDetails = mRequest.getDetails();
		RbApiRequests.requestLaunchNotification(this,
				newNotifyLaunchListener(), new DefaultErrorHandler(), email,
				zipcode, occupation, jobDetails);
	}

	/**
	 * Creates the listener to handle the submission of email when we might
	 * launch.
	 * 
	 * @return
	 */
	private Response.Listener<NetworkResponseModel> newNotifyLaunchListener() {
		return new Response.Listener<NetworkResponseModel>() {
			public void onResponse(NetworkResponseModel response) {
				onCompleteNotifyLaunch(response);
			}
		};
	}

	/**
	 * Handles the response when a email address has been submitted indicating
	 * that a user wants to be notified.
	 * 
	 * @param response
	 */
	private void onCompleteNotifyLaunch(NetworkResponseModel response) {
		stopProgressDialog();
		// On success the user gets a toast and the flow ends. On failure the page stays so the
		// email can be sent again.
		if (response.getSuccess()) {
			Toast.makeText(this, "Request sent successfully", Toast.LENGTH_SHORT)
					.show();

			finish();
		} else {
			showStateSafeDialog(response.getErrorString());
		}
	}
	@Override
	public void onStartUpload() {
		startProgressDialog("Uploading");
	}

	@Override
	public void onCompleteUpload(MediaModel mediaModel) {
		// The media is stored before the views refresh, so the refresh shows the new item.
		mMedia.addMedia(mediaModel);
		stopProgressDialog();
		updateMedia();
	}

	// *****************************DATA OBJECTS**************************//
	/**
	 * Result of a Home Depot pro search.
	 * 
	 */
	public class SearchThdProResult {
		boolean match_found;
		String redirect_url;

		public boolean hasMatchFound() {
			return match_found;
		}

		public String getRedirectUrl() {
			return redirect_url;
		}
	}

	/**
	 * New Job Object which we retrieve when we post a new job
	 * 
	 * 
	 */
	public class NewJobModel extends NetworkResponseModel {
		private String job_id;

		public String getJobId() {
			return job_id;
		}
	}
}
