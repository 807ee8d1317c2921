/*
 * Shows a screen where the user reviews a pro on a bid, then answers a follow-up survey, and posts
 * both through RbApiRequests. When the pro was hired, a star rating and text are posted first. The
 * message list for the bid is then fetched and cached, and only then are the pro survey questions
 * loaded. When the pro was not hired, the not-hired survey questions are loaded straight away.
 * Each survey question is its own fragment on the back stack, and mSurveyAnswers grows and shrinks
 * with that stack. addReviewDetails then posts the answers, and the screen closes once the post
 * succeeds.
 */
package com.dalvazo.redbeaconandroid;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.dialog.AlertDialogFragment;
import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.fragments.ReviewFragment;
import com.dalvazo.redbeaconandroid.fragments.SurveyQuestionFragment;
import com.dalvazo.redbeaconandroid.models.ResponseMessagesModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewProActivity extends BaseResponseActivity {

  public class QuestionsModel extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Intent extra keys read in onCreate and postProfileDetails; a missing HIRED_KEY counts as
   * hired.
   */
  public static final String HIRED_KEY = "hired";
  public static final String PRO_IMAGE_KEY = "proImage";
  public static final String PRO_NAME_KEY = "proName";
  public static final String PRO_LOCATION_KEY = "proLocation";

  /**
   * Sent with every request and put back into the result data by finishActivity.
   */
  private String mBidId;
  private boolean mHired;
  /**
   * Name is the key posted with an answer and value is the prompt shown; the order comes from the
   * entry set of the fetched map.
   */
  private List<RbNameValuePair> mSurveyQuestions;
  /**
   * Entry i answers question i, so the size equals the number of questions already answered;
   * negative entries are left out when posting.
   */
  private List<Integer> mSurveyAnswers = new ArrayList<Integer>();
  /**
   * Set by startSurvey; while true, back presses undo answers instead of only popping fragments.
   */
  private boolean inSurvey = false;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.review_view);

    mSurveyQuestions = new ArrayList<RbNameValuePair>();

    Intent intent = getIntent();
    // bid_id is required; without it the screen cannot post anything, so it fails at once.
    if (!intent.hasExtra("bid_id")) {
      throw new IllegalArgumentException(toString()
          + " starting intent must include bid_id");
    }
    mBidId = intent.getStringExtra("bid_id");
    mHired = intent.getBooleanExtra(HIRED_KEY, true);
    postProfileDetails(intent);

    // Hired users rate the pro first, while not-hired users go straight to the survey.
    if (mHired) {
      addReviewFragment();
    } else {
      fetchNotHiredSurveyQuestions();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Returning false shows no options menu.
      return false;
  }

  @Override
  public void onBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    // On the first question the back stack is empty, so leaving goes through finishSurvey instead
    // of popping. On a later question the pop returns to the previous one and its answer is
    // dropped: on question 2 with answers [a0, a1], a1 is removed and the bar shows question 1.
    if (inSurvey){
      if (fm.getBackStackEntryCount() == 0) {
        finishSurvey();
        return;
      } else {
        int invalidAnswerIndex = mSurveyAnswers.size() - 1;
        mSurveyAnswers.remove(invalidAnswerIndex);
        setProgresBar(invalidAnswerIndex);
      }
    }
    // Outside the survey the review fragment is not on the back stack, so this closes the
    // activity.
    super.onBackPressed();
  }

  @Override
  public void onResponsesReceived(ResponsesModel responses) {
  }

  /**
   * The review fragment is added without a back stack entry, Next is bound to submit it, and the
   * step progress bar is hidden.
   */
  private void addReviewFragment() {
    ReviewFragment reviewFrag = new ReviewFragment();

    FragmentManager fm = getSupportFragmentManager();

    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.content, reviewFrag);
    ft.commit();
    View nextButton = findViewById(R.id.next);
    nextButton.setOnClickListener(newSubmitReviewListener(reviewFrag));
    showProgressBar(false);
  }

  private View.OnClickListener newSubmitReviewListener(ReviewFragment reviewFrag) {
    return new View.OnClickListener() {
      public void onClick(View v) {
        submitReview(reviewFrag);
      }
    };
  }

  /**
   * A rating of 0 or less means no star was picked, so only a dialog is shown and nothing is sent.
   */
  private void submitReview(ReviewFragment reviewFrag) {
      int rating = reviewFrag.getRating();
      String review = reviewFrag.getReview();
      if (rating > 0) {
          startProgressDialog("Sending your review");
          reviewFrag.hideKeyboard();
          RbApiRequests.postReview(this, newReviewPostedListener(), new DefaultErrorHandler(), mBidId,
                  String.valueOf(rating), review);
      } else {
          this.showStateSafeDialog("Please select a star rating before submitting");
      }
  }

  private Response.Listener<NetworkResponseModel> newReviewPostedListener() {
      return new Response.Listener<NetworkResponseModel>() {
          public void onResponse(NetworkResponseModel response) {
            onCompleteLeaveReview(response);
          }
      };
  }
  
  /**
   * On success the progress dialog is not stopped here; updateResponses starts the next one, and
   * the survey questions listener stops it.
   */
  private void onCompleteLeaveReview(NetworkResponseModel response) {
    if (response.getSuccess()) {
      Toast.makeText(this, "Review sent!", Toast.LENGTH_SHORT).show();
      updateResponses();
    } else {
      stopProgressDialog();
      showStateSafeDialog(response.getErrorString());
    }
  }

  private void updateResponses() {
    startProgressDialog("Updating responses");
    RbApiRequests.getResponseDetails(this, newFetchMessagesListener(), new DefaultErrorHandler(),
        mBidId);
  }

  private Response.Listener<ResponseMessagesModel> newFetchMessagesListener() {
    return new Response.Listener<ResponseMessagesModel>() {
      public void onResponse(ResponseMessagesModel response) {
        // The fresh message list is cached under the key for this bid before the pro survey
        // questions are requested.
        cacheResult(BaseResponseActivity.getMessageListCacheKey(mBidId), response);
        fetchPostJobSurveyQuestions();
      }
    };
  }

  private void fetchPostJobSurveyQuestions() {
    RbApiRequests.getProSurveyQuestions(this, newSurveyQuestionsListener(),
        new DefaultErrorHandler());
  }

  private void fetchNotHiredSurveyQuestions() {
    RbApiRequests.getNotHiredSurveyQuestions(this, newSurveyQuestionsListener(),
        new DefaultErrorHandler());
  }

  /**
   * Both survey fetches share this listener. An empty question map skips the survey and posts an
   * empty answer list.
   */
  private Response.Listener<Map<String, String>> newSurveyQuestionsListener() {
    return new Response.Listener<Map<String, String>>() {
      public void onResponse(Map<String, String> response) {
        stopProgressDialog();
        // With no questions to ask, the (empty) answers are posted at once.
        if (parseServeyQuestions(response)) {
          startSurvey();
        } else {
          addReviewDetails();
        }
      }
    };
  }

  /**
   * Copies every entry into mSurveyQuestions, replacing any earlier list, and returns true only if
   * at least one question came back.
   */
  private boolean parseServeyQuestions(Map<String, String> questions) {
    mSurveyQuestions.clear();
    for (Map.Entry<String, String> question : questions.entrySet()) {
      mSurveyQuestions.add(new RbNameValuePair(question.getKey(), question.getValue()));
    }
    return mSurveyQuestions.size() > 0;
  }

  /**
   * Shows question 0 with the bar at 0% and marks the survey as started.
   */
  private void startSurvey() {
    inSurvey = true;
    showProgressBar(true);
    setProgresBar(0);
    RbNameValuePair question = mSurveyQuestions.get(0);
    SurveyQuestionFragment surveyFrag = SurveyQuestionFragment
        .newInstance(question.getValue(), 0);
    FragmentManager fm = getSupportFragmentManager();
    // A survey started again (the screen was made again by a rotation) drops the questions an
    // earlier one left on the back stack, whose answers are gone.
    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.content, surveyFrag);
    ft.commit();
    // After every back stack change, such as a pop on back, Next is bound again to
    // addAnswerOrSubmit.
    fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      public void onBackStackChanged() {
        updateNextServeyQuestionListener();
      }
    });
    updateNextServeyQuestionListener();

    // The pro location line is reused to show the survey prompt, in the default typeface at 16sp.
    TextView surveyPrompt = (TextView) findViewById(R.id.pro_location);
    surveyPrompt.setText(getResources().getString(R.string.pro_survey_prompt));
    surveyPrompt.setTypeface(Typeface.DEFAULT);
    surveyPrompt.setTextSize(16f);
  }

  private void updateNextServeyQuestionListener() {
    View nextButton = findViewById(R.id.next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        addAnswerOrSubmit(v);
      }
    });
  }

  /**
   * The shown fragment's index decides the next step. With 3 questions and question 2 shown,
   * nextIndex is 3, so the answer list grows to 3 and the answers are submitted.
   */
  private void addAnswerOrSubmit(View button) {
    SurveyQuestionFragment frag = (SurveyQuestionFragment) getSupportFragmentManager()
        .findFragmentById(R.id.content);
    int nextIndex = frag.getIndex() + 1;
    // A retried submit must not store the last answer twice.
    if (mSurveyAnswers.size() >= nextIndex) {
      mSurveyAnswers.remove(mSurveyAnswers.size() - 1);
    }
    mSurveyAnswers.add(frag.getAnswer());
    if (nextIndex < mSurveyQuestions.size()) {
      nextSurveyQuestion(nextIndex);
    } else {
      // Next stays disabled while the post runs; the failure handlers enable it again.
      button.setEnabled(false);
      addReviewDetails();
    }
    // The bar shows answered questions: nextIndex 3 of 3 gives 100%, and 1 of 3 gives 33% by
    // integer division.
    setProgresBar(nextIndex);
  }

  /**
   * Each later question replaces the current one on the back stack, so back returns to the
   * previous question with the reverse slide.
   */
  private void nextSurveyQuestion(int nextIndex) {
    RbNameValuePair question = mSurveyQuestions.get(nextIndex);
    SurveyQuestionFragment surveyFrag = SurveyQuestionFragment
        .newInstance(question.getValue(), nextIndex);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
        R.anim.slide_out_right);
    ft.addToBackStack(null);
    ft.replace(R.id.content, surveyFrag);
    ft.commit();
  }

  /**
   * Fills the header from the intent extras: the image is loaded through Volley's image loader,
   * and the name and location go into text views.
   */
  private void postProfileDetails(Intent intent) {
    String proImage = intent.getStringExtra(PRO_IMAGE_KEY);
    String proName = intent.getStringExtra(PRO_NAME_KEY);
    String proLocation = intent.getStringExtra(PRO_LOCATION_KEY);

    NetworkImageView proImageView = (NetworkImageView) findViewById(R.id.pro_image);
    proImageView.setImageUrl(proImage, VolleyManager.getImageLoader());

    setTextView(R.id.pro_name, proName);
    setTextView(R.id.pro_location, proLocation);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = true;
    switch (item.getItemId()) {
    // The up button goes through onBackPressed, so it undoes survey answers just as the back key
    // does.
    case android.R.id.home:
      onBackPressed();
      break;
    default:
      success = super.onOptionsItemSelected(item);
      break;
    }
    return success;
  }

  /**
   * bid_id is returned in both cases; the result code is OK or CANCELED depending on success.
   */
  private void finishActivity(boolean success) {
    Intent data = new Intent();
    data.putExtra("bid_id", mBidId);
    if (success) {
      setResult(RESULT_OK, data);
    } else {
      setResult(RESULT_CANCELED, data);
    }
    finish();
  }

  /**
   * In the hired path the review has already been posted, so leaving the survey first asks for
   * confirmation. In the not-hired path the screen closes with RESULT_CANCELED.
   */
  private void finishSurvey() {
    if (mHired) {
      Resources res = getResources();
      DialogBuilder dialogBuilder = new DialogBuilder(this);
      dialogBuilder.setTitle(res.getString(R.string.exit_survey));
      dialogBuilder.setMessage(res.getString(R.string.pro_servey_warning));
      dialogBuilder.setPositiveButtonText(res.getString(R.string.yes));
      dialogBuilder.setNegativeButtonText(res.getString(R.string.no));
      dialogBuilder.setOnClickListener(new WarningDismissListener());
      dialogBuilder.show();
    } else {
      finishActivity(false);
    }
  }

  /**
   * Only the positive button closes the screen, through finish() with no setResult call; any other
   * button leaves the survey open.
   */
  private class WarningDismissListener implements AlertDialogFragment.OnDialogClickListener {
    @Override
    public void onClick(int which) {
      switch (which) {
      case Dialog.BUTTON_POSITIVE:
        ReviewProActivity.this.finish();
        break;
      }
    }
  }

  /**
   * Answers are paired with questions by position and negative values are skipped: answers [2, -1,
   * 0] send only question 0 = 2 and question 2 = 0. The hired flag picks which endpoint gets them.
   */
  private void addReviewDetails() {
    List<RbNameValuePair> perameters = new ArrayList<RbNameValuePair>();
    for (int i = 0; i < mSurveyAnswers.size(); i++) {
      String question = mSurveyQuestions.get(i).getName();
      int answer = mSurveyAnswers.get(i);
      if (answer >= 0) {
        perameters.add(new RbNameValuePair(question, String.valueOf(answer)));
      }
    }

    startProgressDialog("Sending your review");
    if (mHired) {
      RbApiRequests.postAdditionalReviewQuestions(this, newPostSurveyQuestionsListener(),
          new DefaultErrorHandler(), mBidId, perameters);
    } else {
      RbApiRequests.postNotHiredSurvey(this, newPostNotHiredQuestionsListener(),
          new DefaultErrorHandler(), mBidId, perameters);
    }
  }

  private Response.Listener<NetworkResponseModel> newPostSurveyQuestionsListener() {
    return new Response.Listener<NetworkResponseModel>() {
      public void onResponse(NetworkResponseModel response) {
        onCompletePostProSurvey(response);
      }
    };
  }

  /**
   * On success the screen closes with finish() and sets no result itself.
   */
  private void onCompletePostProSurvey(NetworkResponseModel response) {
    stopProgressDialog();
    if (response.getSuccess()) {
      finish();
    } else {
      // Allow the user to try again.
      findViewById(R.id.next).setEnabled(true);
      showStateSafeDialog(response.getErrorString());
    }
  }

  private Response.Listener<NetworkResponseModel> newPostNotHiredQuestionsListener() {
    return new Response.Listener<NetworkResponseModel>() {
      public void onResponse(NetworkResponseModel response) {
        onCompleteNotHiredSurvey(response);
      }
    };
  }

  /**
   * On success the progress dialog is not stopped here, and updateMessageListAndFinish from the
   * base activity takes over.
   */
  private void onCompleteNotHiredSurvey(NetworkResponseModel response) {
    if (response.getSuccess()) {
      updateMessageListAndFinish(mBidId);
    } else {
      // Allow the user to try again.
      stopProgressDialog();
      findViewById(R.id.next).setEnabled(true);
      showStateSafeDialog(response.getErrorString());
    }
  }

  private void setProgresBar(int question) {
    int questionsCount = mSurveyQuestions.size();
    int progress = (question * 100) / questionsCount;
    ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
    bar.setProgress(progress);
  }

  private void showProgressBar(boolean show) {
    ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
    bar.setVisibility(show ? View.VISIBLE : View.GONE);
  }
}
