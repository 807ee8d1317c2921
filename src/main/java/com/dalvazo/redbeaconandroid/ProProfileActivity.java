/*
 * Shows a provider profile passed as a Serializable ProviderModelV2 under PROFILE_KEY, built by
 * ProviderProfileFactory inside a ScrollView. The activity serves as the ResponseFragmentCallback
 * for taps on that view. Each handled tap opens another screen with intent extras: skills and
 * fixed explanation texts through TextActivity, testimonials as Gson JSON, reviews, background
 * check, license details through ProLicenceActivity, and media through a review screen or a pager.
 * Callbacks about refunds, feedback, pro reviews, uploads, the score description and best value
 * are empty here.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.redbeaconandroid.factories.ProviderProfileFactory;
import com.dalvazo.redbeaconandroid.fragments.ResponseFragment;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.List;

public class ProProfileActivity extends RbActivity implements
        ResponseFragment.ResponseFragmentCallback {

    public static final String PROFILE_KEY = "profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableActionUp(true);

        // The root ScrollView is created in code rather than inflated, and the profile view is
        // added to it as its only child.
        ScrollView rootPage = new ScrollView(this);
        rootPage.setBackgroundResource(R.color.light_background);
        this.setContentView(rootPage);

        Intent intent = getIntent();
        ProviderModelV2 provider = (ProviderModelV2)intent.getSerializableExtra(PROFILE_KEY);

        // Without a profile extra, the screen stays as an empty scrolling background.
        if (provider != null) {
            View providerProfileView = ProviderProfileFactory.instantiateProfileView(
                    null, this, provider, this, false, true, false);

            rootPage.addView(providerProfileView);
        }
    }

    public void onUrlClick(String url) {
        openWebPage(url);
    }

    public void onPhoneNumbrerClick(String number) {
        makeCall(number);
    }

    public void onSkillsClick(ProviderModelV2 provider) {
        Intent intent = new Intent(this, TextActivity.class);
        // The title is built from the provider's name, for example "%s's Skills" with a name of
        // "Ann" gives "Ann's Skills".
        intent.putExtra("title", Utils.format("%s's Skills", provider.getName()));
        intent.putExtra("text", provider.getSkills());
        startActivity(intent);
    }

    @Override
    public void onTestimonialsClick(List<TestimonialModel> testimonials) {
        Intent intent = new Intent(this, TestimonialsActivity.class);

        // The testimonial list is turned into one JSON string, so the whole list travels as a
        // single String extra.
        String jsonTestimonials = GsonManager.getGson().toJson(testimonials);
        intent.putExtra("testimonials", jsonTestimonials);
        startActivity(intent);
    }

    @Override
    public void onRbScoreDescriptionClick() {
    }

    @Override
    public void onReviewClick(ProviderModelV2 provider) {
        // The review screen gets the pro's name, id and review count as extras under the keys
        // proName, profileId and totalReviews.
        Intent reviews = new Intent(this, ProReviewsActivity.class);
        reviews.putExtra("proName", provider.getName());
        reviews.putExtra("profileId", provider.getId());
        reviews.putExtra("totalReviews", provider.getReviewCount());
        this.startActivity(reviews);
    }

    @Override
    public void onHdProDescriptionClick() {
        Intent hdCertPage = new Intent(this, HdGuaranteedActivity.class);
        startActivity(hdCertPage);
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
        // The license fields go under the keys ProLicenceActivity reads; the license date is
        // stored as exp_date.
        Intent intent = new Intent(this, ProLicenceActivity.class);
        intent.putExtra("number", license.getNumber());
        intent.putExtra("state", license.getState());
        intent.putExtra("type", license.getType());
        intent.putExtra("exp_date", license.getDate());
        startActivity(intent);
    }

    @Override
    public void onInsuredClick() {
        // The insured, bonded and customer-count taps all reuse TextActivity with a fixed title
        // and explanation text.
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
    public void onBestValueResponseClick() { }

    @Override
    public void onImageClick(List<MediaModel> media, int page, boolean deleteable) {
        // A deletable image, or a single image, opens media review for media.get(page); any other
        // case opens the pager at page. For example, three non-deletable images tapped at page 2
        // open the pager on the third image.
        if(deleteable || media.size() == 1) {
            startMediaReview(media.get(page), deleteable);
        }
        else {
            startImagePager(media, page);
        }
    }

    @Override
    public void onRefundRequested(String responseId, String chargeId) { }

    @Override
    public void onReviewPro(String BidId, ProviderModelV2 provider) { }

    @Override
    public void onLeaveFeedbackClick(String bidId, ProviderModelV2 provider) { }

    @Override
    public void uploadPhoto(String proId) { }
}
