/*
 * Lists provider responses in one of two row layouts, chosen by the rb-medium flag from the last
 * setResponses call. The full row shows a status banner, score, star rating, summary, provider
 * name, image and a best-value marker. The compact row shows business name, location, phone and
 * avatar. setResponses copies the responses and best-value data without notifying. Each bind looks
 * its child views up again, with no holder.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;

import java.util.ArrayList;
import java.util.List;

public class ResponseListAdapter extends BaseAdapter {

    private final List<ResponsesModel.ProviderResponseModel> mResponses = new ArrayList<ResponsesModel.ProviderResponseModel>();
    private final LayoutInflater mInflater;
    private ResponsesModel.BestValue mBestValue;
    private boolean mIsRbMedium;

    public ResponseListAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    /**
     * The list is not notified here, so callers must call notifyDataSetChanged afterwards. The
     * responses are copied into the adapter's own list.
     */
    public void setResponses(final ResponsesModel responses) {
        mBestValue = responses.getBestValue();
        mIsRbMedium = responses.isRbMedium();
        mResponses.clear();
        mResponses.addAll(responses.getResponses());
    }

    @Override
    public int getCount() {
        return mResponses.size();
    }

    @Override
    public ResponsesModel.ProviderResponseModel getItem(int position) {
        return mResponses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        return mIsRbMedium ?
                getRbMediumView(position, row, parent) :
                getFullView(position, row, parent);
    }

    private View getFullView(int position, View row, ViewGroup parent) {
        ResponsesModel.ProviderResponseModel response = getItem(position);
        ProviderModelV2 profile = response.getProfile();

        if (row == null) {
            row = mInflater.inflate(R.layout.response_row, parent, false);
        }

        TextView responseStatus = (TextView) row.findViewById(R.id.selected);
        responseStatus.setText(response.getStatus());
        TextView rbScore = (TextView) row.findViewById(R.id.rb_score);
        TextView responseTitle = (TextView) row.findViewById(R.id.price_status);
        TextView proName = (TextView) row.findViewById(R.id.bid_status);
        NetworkImageView proImage = (NetworkImageView) row.findViewById(R.id.pro_image);
        View bestResponse = row.findViewById(R.id.best_value);

        responseTitle.setText(response.getSummary());
        String rbScoreString = profile.getRbScore();

        proName.setText(profile.getName());

        boolean canceledByPro = response.isCanceledByProvider();
        // A response that is neither connected nor canceled by the provider hides the banner and
        // shows the score and stars. Otherwise the banner replaces them.
        if (!response.isConnected() && !canceledByPro) {
            responseStatus.setVisibility(View.INVISIBLE);
            rbScore.setText(rbScoreString);
            setStarRating(profile, row);
            responseTitle.setText(response.getSummary());
            responseStatus.setText(response.getStatus());
        } else {
            // Cancellation by the provider takes precedence: yellow with black text. A connected
            // response gets green with white text.
            int bannerColor = canceledByPro ? R.color.banner_yellow
                                            : R.color.banner_green;
            int textColor = canceledByPro ? R.color.black
                                          : R.color.white;
            Context context = mInflater.getContext();
            responseStatus.setBackgroundResource(bannerColor);
            responseStatus.setTextColor(context.getResources().getColor(textColor));
            responseStatus.setVisibility(View.VISIBLE);
            // The banner stands in for the score and stars, which a recycled row may still hold.
            rbScore.setText(null);
            row.findViewById(R.id.rating_bar).setVisibility(View.INVISIBLE);
            row.findViewById(R.id.no_reviews).setVisibility(View.INVISIBLE);
        }

        // The image is set on every bind, so a recycled row never keeps the previous provider's
        // picture.
        proImage.setImageUrl(profile.getImage(), VolleyManager.getImageLoader());

        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
        // between responses.
        if (mBestValue != null && mBestValue.isBestValue(response.getBidId())) {
            bestResponse.setVisibility(View.VISIBLE);
        } else {
            bestResponse.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * The rating is always set, but with zero reviews the "no reviews" view replaces the bar. Both
     * visibilities are set each time because rows are recycled.
     */
    private void setStarRating(ProviderModelV2 profile, View row) {
        final RatingBar ratingBar = (RatingBar) row.findViewById(R.id.rating_bar);
        ratingBar.setRating(profile.getRbReviewAverage());
        final View noReviews = row.findViewById(R.id.no_reviews);
        if (profile.getReviewCount() == 0) {
            noReviews.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            noReviews.setVisibility(View.INVISIBLE);
            ratingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The compact row carries no status banner, rating or best-value marker, so only the four
     * provider fields are bound.
     */
    private View getRbMediumView(int position, View row, ViewGroup parent) {
        ResponsesModel.ProviderResponseModel response = getItem(position);
        ProviderModelV2 profile = response.getProfile();

        if (row == null) {
            row = mInflater.inflate(R.layout.response_row_rb_medium, parent, false);
        }

        TextView proBusinessName = (TextView) row.findViewById(R.id.ResponseRowRbMedium_proBusinessNameTextView);
        proBusinessName.setText(response.getProfile().getBusinessName());

        TextView proLocation = (TextView) row.findViewById(R.id.ResponseRowRbMedium_proLocationTextView);
        proLocation.setText(response.getProfile().getLocation());

        TextView proPhoneNumber = (TextView) row.findViewById(R.id.ResponseRowRbMedium_proPhoneNumberTextView);
        proPhoneNumber.setText(response.getProfile().getPhone());

        NetworkImageView proAvatar = (NetworkImageView) row.findViewById(R.id.ResponseRowRbMedium_proAvatarNetworkImageView);
        proAvatar.setImageUrl(profile.getImage(), VolleyManager.getImageLoader());

        return row;

    }

}
