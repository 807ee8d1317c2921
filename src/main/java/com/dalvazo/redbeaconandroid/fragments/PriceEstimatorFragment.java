/*
 * Shows a price distribution chart and a quote summary for the host activity's current responses.
 * The host must implement ResponseListActivityInterface, which onAttach checks. onCreateView binds
 * the views and draws once if a responses model is already available, and the host calls
 * notifyResponsesChanged to redraw later. Both paths end in showPriceGraph, which does nothing
 * while the views are missing.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.PriceEstimatorModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.utils.Utils;
import com.dalvazo.redbeaconandroid.views.PriceEstimatorView;

public class PriceEstimatorFragment extends RbFragment {

	/**
	 * Set in onAttach and asked for a fresh model on each draw, so this fragment keeps no
	 * responses model of its own.
	 */
	private ResponseListActivityInterface mActivityInterface;
	private PriceEstimatorView mPriceEstimator;
	private TextView mNumQuotesAnalyzed;
	private TextView mSubtaskInCity;
	private View mNoResponsesBanner;

	public interface ResponseListActivityInterface {
		public ResponsesModel getCurrentResponsesModel();
	}

	public PriceEstimatorFragment() {
		/* required empty constructor */
	}

	/**
	 * Fails at attach time with a clearer message when the host lacks the interface, rather than
	 * failing at the first draw.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mActivityInterface = (ResponseListActivityInterface)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ResponseListActivityInterface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.price_estimator_view, container, false);

		mPriceEstimator = (PriceEstimatorView)v.findViewById(R.id.price_estimator);
		mNumQuotesAnalyzed = (TextView)v.findViewById(R.id.quotesAnalyzed);
		mSubtaskInCity = (TextView)v.findViewById(R.id.subtaskInCity);
		mNoResponsesBanner = v.findViewById(R.id.no_responses_text);

		ResponsesModel responsesModel = mActivityInterface.getCurrentResponsesModel();
		if( responsesModel != null ){
			showPriceGraph(responsesModel);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a notifyResponsesChanged call while the view is gone hits the null guard
		// in showPriceGraph instead of touching old views.
		mPriceEstimator = null;
		mNumQuotesAnalyzed = null;
		mSubtaskInCity = null;
	}

	public void notifyResponsesChanged(){
		ResponsesModel responsesModel = mActivityInterface.getCurrentResponsesModel();
		if( responsesModel  != null ){
			showPriceGraph(responsesModel);
		}
	}

	private void showPriceGraph(ResponsesModel responses){
		if( mPriceEstimator == null || mNumQuotesAnalyzed == null || mSubtaskInCity == null
				|| mNoResponsesBanner == null ){
			return;
		}

		PriceEstimatorModel priceEstimator = responses.getPriceEstimatorData();

		double[] highlight_points = priceEstimator.getHighlightPoints();
		double mu = (float)priceEstimator.getMu();
		double sigma = (float)priceEstimator.getSigma();

		mPriceEstimator.setPoints(mu, sigma, highlight_points, true);

		int quoteCount = priceEstimator.getQuoteCount();

		mNumQuotesAnalyzed.setText(Utils.comma(quoteCount) + " quotes analyzed");
		// Every occurrence of "quotes" is removed, not only a trailing one, before " in " and the
		// city are appended.
		String quoteText = priceEstimator.getQuoteText().replace("quotes", "");
		mSubtaskInCity.setText(quoteText + " in " + responses.getCity());

		// if the job is cancelled, no need to alert the user that they didn't get any respones,
		// so remove this banner
		mNoResponsesBanner.setVisibility(responses.isCanceled() ? View.GONE : View.VISIBLE);
	}


}
