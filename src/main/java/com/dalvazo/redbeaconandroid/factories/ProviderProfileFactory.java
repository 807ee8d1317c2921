/*
 * Builds the provider profile screen by inflating one layout and then filling, hiding or adding
 * rows to its sections from a `ProviderModelV2`. `instantiateProfileView` drives everything in a
 * fixed order: header, details, score, badges, verifications, reviews, external reviews, contact
 * drill-downs and portfolio. Each section delegates to a private helper. Almost every row that
 * gets created or shown also gets a click listener that forwards to the shared
 * `ResponseFragmentCallback`, so that callback is the only way taps leave this class. Text,
 * thumbnails, visibility and rating bars are set through the inherited `RbViewFactory` helpers.
 */
package com.dalvazo.redbeaconandroid.factories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvazo.base.model.MediaModel;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.fragments.ResponseFragment.ResponseFragmentCallback;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.ReviewModel;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.List;
import java.util.Locale;

public class ProviderProfileFactory extends RbViewFactory {

    /**
     * `isBestValue` toggles the best-value badge, `isRbMedium` hides the score row, and
     * `showPhoneNumber` chooses between a tappable phone line and a hidden one.
     */
    public static View instantiateProfileView(ViewGroup root, RbActivity activity, final ProviderModelV2 provider,
                                              final ResponseFragmentCallback callback, boolean isBestValue,
                                              boolean isRbMedium, boolean showPhoneNumber) {

        final LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated against `root` for layout parameters but not attached; the caller adds the
        // returned view.
        final ViewGroup content = (ViewGroup)inflater.inflate(R.layout.provider_profile_v2, root, false);

        //Setup thumbnail, name, and location
        setViewVisibility(content, R.id.pro_details_rbmedium, true); //Always true
        setThumbnail(content, R.id.pro_image_rbmedium, provider.getImage());
        setTextView(content, R.id.pro_name_rbmedium, provider.getName());
        setTextView(content, R.id.pro_location_rbmedium, provider.getLocation());
        TextView phoneNumber = (TextView)content.findViewById(R.id.pro_phone_rbmedium);
        if (showPhoneNumber) {
            phoneNumber.setText(provider.getPhone());
            phoneNumber.setOnClickListener(new PhoneNumberClickListener());
            // The number is stored in the view's tag because `PhoneNumberClickListener` has no
            // fields and reads the number back from the clicked view.
            phoneNumber.setTag(provider.getPhone());
            phoneNumber.setVisibility(View.VISIBLE);
        }
        else {
            phoneNumber.setVisibility(View.GONE);
        }

        //Details
        setTextOrHide(content, R.id.details, provider.getDetails());

        //Rb score
        View rbScoreRow = content.findViewById(R.id.pro_score_row);
        // The score row and its listener are only filled when `isRbMedium` is false.
        if (!isRbMedium) {
            setTextView(rbScoreRow, R.id.rb_score, provider.getRbScore());
            setRbScoreListener(rbScoreRow, callback);
            rbScoreRow.setVisibility(View.VISIBLE);
        }
        else {
            rbScoreRow.setVisibility(View.GONE);
        }

        //HD Pro Certification
        setViewVisibility(content, R.id.hd_guaranteed, provider.isHdCertified());
        // The listener is attached even when the badge is `GONE`; a gone view cannot be tapped, so
        // that is harmless.
        addHDCertifiedListener(content, callback);

        //Best Value
        setViewVisibility(content, R.id.best_value, isBestValue);
        addBestValueListener(content, callback);

        //Verifications
        LinearLayout verifications = (LinearLayout)content.findViewById(R.id.verifications);
        addVerifications(activity, verifications, provider, callback);

        //Reviews
        hideOrShowReviewsView(content, provider, callback, inflater);

        //External Reviews
        ViewGroup otherReviews = (ViewGroup)content.findViewById(R.id.other_reviews_layout);
        // The header for external reviews is shown only if at least one row was actually added.
        boolean hasThirdPartyReviews = addExternalReviews(otherReviews, inflater, provider.getThirdPartyReiews(), callback);
        setViewVisibility(content, R.id.other_reviews, hasThirdPartyReviews);

        //Contact Drill downs
        LinearLayout contacts = (LinearLayout)content.findViewById(R.id.attribute_drilldowns);
        addContactDrillDowns(inflater, contacts, provider, callback);

        //Portfolio
        ViewGroup images = (ViewGroup)content.findViewById(R.id.ProviderProfile_media);
        // `getPortfolio()` must not be null here. An empty list hides both the header and the
        // thumbnail strip instead of leaving an empty section.
        if (provider.getPortfolio().size() > 0) {
            addPortfolioThumbnails(activity, images, provider, callback);
        }
        else {
            setViewVisibility(content, R.id.portfolio_header, false);
            setViewVisibility(content, R.id.ProviderProfile_media, false);
        }

        return content;
    }

    private static void hideOrShowReviewsView(ViewGroup content, ProviderModelV2 provider, ResponseFragmentCallback callback, LayoutInflater inflater) {
        // All three review views share this one flag, so they appear or disappear together.
        boolean hasReviews = provider.getReviewCount() > 0;

        setViewVisibility(content, R.id.total_reviews_view, hasReviews);
        setViewVisibility(content, R.id.rb_review_title, hasReviews);
        setViewVisibility(content, R.id.all_reviews_drilldown, hasReviews);

        if (hasReviews) {
            setRatingBar(content, R.id.rating, provider.getRbReviewAverage());
            setTextView(content, R.id.details, provider.getDetails());
            LinearLayout reviewsRow = (LinearLayout)content.findViewById(R.id.all_reviews_drilldown);
            addRbReviewsRow(reviewsRow, provider, callback);
            // For example, a count of 12 gives "overall rating based on 12 reviews".
            setTextView(content, R.id.total_reviews, format("overall rating based on %d reviews", provider.getReviewCount()));
            LinearLayout reviews = (LinearLayout)content.findViewById(R.id.reviews);
            // The preview rows are appended to the existing `reviews` layout, so calling this
            // twice on the same view would add them twice.
            addReviews(inflater, reviews, provider);
        }
    }

    private static void addHDCertifiedListener(View root, final ResponseFragmentCallback callback) {
        View hdRow = root.findViewById(R.id.hd_guaranteed);
        hdRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onHdProDescriptionClick();
            }
        });
    }

    public static void addBestValueListener(View root, final ResponseFragmentCallback callback) {
        View bestValueRow = root.findViewById(R.id.best_value);
        bestValueRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBestValueResponseClick();
            }
        });
    }

    /**
     * Adds up to five kinds of rows, in this order: background check, one row per license,
     * insurance, bond and customer count. Each kind is added only when the provider has it.
     */
    private static void addVerifications(RbActivity activity,
                                         ViewGroup verifications,
                                         final ProviderModelV2 provider,
                                         final ResponseFragmentCallback callback) {

        if (provider.hasBackgroundCheck()) {
            View row = verificationRow(activity, R.drawable.icon_background, "Background checked");
            // The cast requires the verifications container to sit inside a `LinearLayout`. The
            // 1-pixel bottom margin leaves a thin gap between stacked rows.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) verifications.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            verifications.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onBackgroundCheckClick(provider);
                }
            });
        }

        // One row per license, labelled with `toString()`. The loop variable is final so each
        // row's listener reports its own license.
        for (final ProviderModelV2.License license : provider.getLicences()) {
            View row = verificationRow(activity, R.drawable.icon_licensed, license.toString());
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) verifications.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            verifications.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onLicenceClick(license);
                }
            });
        }

        if (provider.isInsured()) {
            // For example, an insured amount of 1000000 becomes "1,000,000" through `comma`,
            // giving "Insured for $1,000,000".
            String insuredAmount = format("Insured for $%s", comma(provider.getInsuredAmount()));
            View row = verificationRow(activity, R.drawable.icon_insured, insuredAmount);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) verifications.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            verifications.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onInsuredClick();
                }
            });
        }

        if (provider.isBonded()) {
            // Built the same way as the insurance row, for example "Bonded for $25,000" from
            // 25000.
            String bondedAmount = format("Bonded for $%s", comma(provider.getBondedAmount()));
            View row = verificationRow(activity, R.drawable.icon_bonded, bondedAmount);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) verifications.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            verifications.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onBondedClick();
                }
            });
        }

        int customers = provider.getCustomerCount();
        // Zero or negative counts add no row.
        if (customers > 0) {
            // For example, 1 gives "1 Dalvazo Customer" and 3 gives "3 Dalvazo Customers".
            String rbCustomers = customers + " Dalvazo Customer" + plural(customers);
            View row = verificationRow(activity, R.drawable.icon_customers, rbCustomers);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) verifications.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            verifications.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onCustomerCountClick();
                }
            });
        }
    }

    private static void addPortfolioThumbnails(RbActivity activity,
                                               ViewGroup thumbnails,
                                               final ProviderModelV2 provider,
                                               final ResponseFragmentCallback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The index is the position in the portfolio list and tracks the loop by hand because the
        // for-each gives no position.
        int index = 0;
        for (final MediaModel image : provider.getPortfolio()) {
            View thumbnail = inflater.inflate(R.layout.thumbnail_holder, thumbnails, false);
            thumbnails.addView(thumbnail);
            setThumbnail(thumbnail, R.id.ThumbnailHolder_image, image.getThumbNailUrl());
            // A final copy per iteration, so each thumbnail's listener keeps its own position; for
            // example, the third thumbnail reports page 2.
            final int page = index;
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is fetched at click time and passed whole, together with the
                    // starting page.
                    callback.onImageClick(provider.getPortfolio(), page, false);
                }
            });
            index++;
        }
    }

    private static void addRbReviewsRow(View row, final ProviderModelV2 provider, final ResponseFragmentCallback callback) {
        // A zero count hides the row instead of showing "0" with a listener.
        if (provider.getReviewCount() == 0) {
            row.setVisibility(View.GONE);
        }
        else {
            // The count is passed as an `Integer`, which `setTextView` turns into text with
            // `toString()`.
            setTextView(row, R.id.review_count, provider.getReviewCount());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onReviewClick(provider);
                }
            });
        }
    }

    private static void addReviews(LayoutInflater inflater, ViewGroup reviews, ProviderModelV2 provider) {
        for (ReviewModel review : provider.getReviewPreview()) {
            reviews.addView(getReviewView(inflater, reviews, review));
        }
    }

    /**
     * Returns true only if at least one source had a review count above zero. For example, sources
     * with counts 0 and 5 produce one row and return true, and an empty list returns false.
     */
    private static boolean addExternalReviews(ViewGroup otherReviews, LayoutInflater inflater, List<ProviderModelV2.ThirdPartyReview> reviews,
                                           final ResponseFragmentCallback callback) {
        boolean hasThirdPartyReview = false;
        for (ProviderModelV2.ThirdPartyReview review : reviews) {
            if (review.getReviewCount() > 0) {
                hasThirdPartyReview = true;
                View row = inflater.inflate(R.layout.third_party_review_row, otherReviews, false);
                setRatingBar(row, R.id.rating_bar, review.getAverageRating());
                TextView reviewCount = (TextView)row.findViewById(R.id.review_count);
                reviewCount.setText(String.valueOf(review.getReviewCount()));
                // The icon shows to the right of the count; an unrecognized source gives 0, which
                // Android treats as no drawable.
                int drawableId = getThirdPartyReviewDrawable(review.getSource());
                reviewCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
                final String link = review.getLink();
                // Rows with a blank link are still shown but get no click listener.
                if (!Utils.isWhiteSpace(link))
                    row.setOnClickListener(newExternalReviewClickListener(link, callback));
                otherReviews.addView(row);
            }
        }
        return hasThirdPartyReview;
    }

    /**
     * Pulled into its own method so each listener captures its own link as a final parameter.
     */
    private static View.OnClickListener newExternalReviewClickListener(final String link, final ResponseFragmentCallback callback) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUrlClick(link);
            }
        };
    }

    /**
     * Maps the four recognized source codes to their drill-down icons and returns 0 for any other
     * code. A null `source` throws `NullPointerException`, because a switch on a null `String`
     * does.
     */
    private static int getThirdPartyReviewDrawable(String source) {
        int drawableId = 0;
        switch(source) {
            case "CG" :
                drawableId = R.drawable.citysearch_drill_down;
                break;
            case "GO" :
                drawableId = R.drawable.google_drill_down;
                break;
            case "YH" :
                drawableId = R.drawable.yahoo_drill_down;
                break;
            case "YP" :
                drawableId = R.drawable.yelp_drill_down;
                break;
        }
        return drawableId;
    }

    /**
     * Adds up to five rows in order: testimonials, skills, website, Facebook and business listing.
     * Each row appears only when its data is present.
     */
    private static void addContactDrillDowns(LayoutInflater inflater, ViewGroup contacts,
                                             final ProviderModelV2 provider,
                                             final ResponseFragmentCallback callback) {

        //Testimonials
        final List<TestimonialModel> testimonials = provider.getTestimonials();
        // A null or empty list adds nothing. One testimonial gives "1 Testimonial", and three give
        // "3 Testimonials".
        if (testimonials != null && testimonials.size() > 0) {
            String testimonialsStr = String.format(Locale.US, "%d Testimonial%s", testimonials.size(), testimonials.size() == 1 ? "" : "s");
            View row =  getDrillDownRow(inflater, contacts, testimonialsStr, R.drawable.ic_verification_testimonials);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contacts.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            contacts.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onTestimonialsClick(testimonials);
                }
            });
        }

        int skillsCount = provider.getSkillsCount();
        if (skillsCount > 0) {
            String occupation = provider.getOccupation();
            // For example, 4 skills with occupation "Plumber" give "4 Plumber Skills". The icon is
            // chosen from the occupation by `Utils.getVerticalDrawableId`.
            String skillsStr = String.format(Locale.US, "%d %s Skills", skillsCount, occupation);
            View row =  getDrillDownRow(inflater, contacts, skillsStr, Utils.getVerticalDrawableId(occupation));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contacts.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            contacts.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSkillsClick(provider);
                }
            });
        }

        // `getWebsiteUrl()` must be non-null; an empty string adds no row.
        if (provider.getWebsiteUrl().length() > 0) {
            String webAddress = provider.getWebsiteUrl().replace("http://", "").replace("https://", "");
            View row = getDrillDownRow(inflater, contacts, webAddress, R.drawable.ic_website);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contacts.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            contacts.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUrlClick(provider.getWebsiteUrl());
                }
            });
        }

        if (provider.getFacebook().length() > 0) {
            // The label is fixed text. The stored URL is used only when the row is tapped.
            View row = getDrillDownRow(inflater, contacts, "Facebook Profile", R.drawable.ic_facebook);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contacts.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            contacts.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUrlClick(provider.getFacebook());
                }
            });
        }

        if (provider.getBetterBusinessListing().length() > 0) {
            View row = getDrillDownRow(inflater, contacts, "Better Business Bureau listing", R.drawable.ic_bbb);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contacts.getLayoutParams();
            lp.setMargins(0,0,0,1);
            row.setLayoutParams(lp);
            contacts.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUrlClick(provider.getBetterBusinessListing());
                }
            });
        }
    }

    /**
     * The listener is set on the whole row, so a tap anywhere on it opens the score description.
     */
    private static void setRbScoreListener(View row, final ResponseFragmentCallback callback) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRbScoreDescriptionClick();
            }
        });
    }

    /**
     * Each field goes through `setTextOrHide`, so a review with blank author or date text leaves
     * that view gone instead of empty.
     */
    private static View getReviewView(LayoutInflater inflater, ViewGroup root, ReviewModel review) {
        View row = inflater.inflate(R.layout.review_row, root, false);
        setTextOrHide(row, R.id.review, review.getText());
        setRatingBar(row, R.id.ratingBar,review.getRating());
        setTextOrHide(row, R.id.author, review.getAuthor());
        setTextOrHide(row, R.id.date, review.getShortDateString());
        return row;
    }

    /**
     * Inflated without attaching, because the caller sets layout parameters before adding the row
     * itself.
     */
    private static View getDrillDownRow(LayoutInflater inflater, ViewGroup root, String text, int icon) {
        View row = inflater.inflate(R.layout.drill_down_row, root, false);
        setTextView(row, R.id.DrillDownRow_text, text);
        ImageView iconView = (ImageView)row.findViewById(R.id.DrillDownRow_drawable);
        iconView.setImageResource(icon);
        return row;
    }

    /**
     * Built in code instead of from a layout. The icon sits on the left with 10 pixels of padding,
     * and the text is vertically centred against it.
     */
    private static View verificationRow(RbActivity context, int imageId, String text) {
        TextView row = new TextView(context);
        row.setBackgroundResource(R.drawable.list_selector_holo_light_white_bg);
        row.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
        row.setText(text);
        row.setCompoundDrawablePadding(10);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Has no fields, so one class can serve any phone view whose tag holds the number.
     */
    private static class PhoneNumberClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();
            Context c = v.getContext();
            // `ACTION_DIAL` opens the dialer with the number filled in but does not place the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            // Starts the dialer only if some app handles the intent, so devices without a dialer
            // do nothing instead of throwing `ActivityNotFoundException`.
            if (intent.resolveActivity(c.getPackageManager()) != null) {
                c.startActivity(intent);
            }
        }
    }
}
