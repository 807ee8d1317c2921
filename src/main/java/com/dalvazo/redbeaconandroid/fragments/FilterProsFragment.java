/*
 * Builds a filter panel for pros, with a distance slider, a minimum-star rating bar and three
 * checkboxes, and forwards each change to the host activity through OnFilterSelectedListener. The
 * zipcode and both label arrays are loaded in onCreate, so onCreateView depends on onCreate having
 * run first. Slider progress and the rounded rating are used directly as indexes into those arrays
 * to pick the label text. The Reset button notifies the host and then restores the defaults.
 * reset() restores the widgets without sending onReset; the widgets' own listeners still report
 * each value that actually changes.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

public class FilterProsFragment extends RbFragment {
    private String mZipcode;
    private OnFilterSelectedListener mCallback;

    /**
     * Distance labels indexed by seek bar progress, so the array needs an entry for every progress
     * value up to the slider's maximum, and at least DEFAULT_RADIUS + 1 entries.
     */
    private String[] mDistances;
    /**
     * Star labels indexed by the rounded rating, so the array needs entries from 0 up to the
     * rating bar's maximum.
     */
    private String[] mStars;

    /**
     * Serves both as the slider's default progress and as the index of the default label, so the
     * label first shown is mDistances[9].
     */
    private static final int DEFAULT_RADIUS = 9;
    private static final int DEFAULT_STARS = 0;

    private static final String ZIPCODE_KEY = "zipcode";

    /**
     * The zipcode travels in the arguments bundle, so it is restored together with the fragment.
     */
    public static FilterProsFragment newInstance(String zipcode) {
        final Bundle args = new Bundle();
        args.putString(ZIPCODE_KEY, zipcode);

        final FilterProsFragment fp = new FilterProsFragment();
        fp.setArguments(args);

        return fp;
    }

    public interface OnFilterSelectedListener {
        public void onRadiusChanged(int radius);
        public void onRatingChanged(int rating);
        public void onLicensedChanged(boolean licensed);
        public void onBondedChanged(boolean bonded);
        public void onInsuredChanged(boolean insured);
        public void onReset();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnFilterSelectedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFilterSelectedListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mZipcode stays null unless setZipcode is called before the view is
        // built. In that case the heading label is followed by the text null.
        if (getArguments() != null) {
            mZipcode = getArguments().getString(ZIPCODE_KEY);
        }

        mDistances = getResources().getStringArray(R.array.distance_from_array);
        mStars = getResources().getStringArray(R.array.stars);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root,
            final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_filter_pros, root, false);
        final TextView distanceFrom = (TextView) v.findViewById(R.id.distance_from);
        final TextView miles = (TextView) v.findViewById(R.id.miles);
        final SeekBar radius = (SeekBar) v.findViewById(R.id.radius);

        final TextView minRating = (TextView) v.findViewById(R.id.min_rating);
        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.pro_rating_bar);
        final CheckBox licensed = (CheckBox) v.findViewById(R.id.licensed);
        final CheckBox bonded = (CheckBox) v.findViewById(R.id.bonded);
        final CheckBox insured = (CheckBox) v.findViewById(R.id.insured);

        final Button reset = (Button) v.findViewById(R.id.reset);

        // The zipcode is read only here, so calling setZipcode after the view exists does not
        // update this label.
        distanceFrom.setText(getResources().getString(R.string.distance_from) + " " + mZipcode);
        miles.setText(mDistances[DEFAULT_RADIUS]);
        minRating.setText(mStars[DEFAULT_STARS]);

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told first and the widgets are reset afterwards. Each widget whose
                // value actually changes then reports that new value through its own listener.
                mCallback.onReset();

                miles.setText(mDistances[DEFAULT_RADIUS]);
                minRating.setText(mStars[DEFAULT_STARS]);
                ratingBar.setRating(DEFAULT_STARS);
                radius.setProgress(DEFAULT_RADIUS);
                licensed.setChecked(false);
                insured.setChecked(false);
                bonded.setChecked(false);
            }
        });

        radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Progress is used directly as an index. For example, progress 3 shows
                // mDistances[3] and reports radius 3 to the host. This also runs when setProgress
                // is called from code, not only on user drags.
                miles.setText(mDistances[progress]);
                mCallback.onRadiusChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both controls use the intercepting listener so that a parent container does not take
        // over their drags.
        radius.setOnTouchListener(mInterceptOnTouchListener);
        ratingBar.setOnTouchListener(mInterceptOnTouchListener);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float floatRating, boolean fromUser) {
                // The rating is rounded to the nearest whole star, so 3.5 becomes 4 and 2.4
                // becomes 2. That same value is sent to the host and used to index mStars.
                final int rating = Math.round(floatRating);

                mCallback.onRatingChanged(rating);
                minRating.setText(mStars[rating]);
            }
        });

        licensed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCallback.onLicensedChanged(isChecked);
            }
        });

        bonded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCallback.onBondedChanged(isChecked);
            }
        });

        insured.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCallback.onInsuredChanged(isChecked);
            }
        });

        return v;
    }

    public void setZipcode(String zipcode) {
        mZipcode = zipcode;
    }

    /**
     * Claims the gesture for the touched control. On press it tells the parent not to intercept,
     * on release it lifts that request, and every event is passed to the view's own handler.
     * Returning true consumes the event, so no other touch handling sees it.
     */
    private View.OnTouchListener mInterceptOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                default:
                    break;
            }

            v.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Reads the widgets from the current view, so it can be called only while the view exists,
     * since getView() is null otherwise. Labels update only through the widgets' listeners, and
     * the host is not sent onReset.
     */
    public void reset() {
        final View v = getView();
        final SeekBar radius = (SeekBar) v.findViewById(R.id.radius);
        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.pro_rating_bar);
        final CheckBox licensed = (CheckBox) v.findViewById(R.id.licensed);
        final CheckBox bonded = (CheckBox) v.findViewById(R.id.bonded);
        final CheckBox insured = (CheckBox) v.findViewById(R.id.insured);

        radius.setProgress(DEFAULT_RADIUS);
        ratingBar.setRating(DEFAULT_STARS);
        licensed.setChecked(false);
        bonded.setChecked(false);
        insured.setChecked(false);
    }
}
