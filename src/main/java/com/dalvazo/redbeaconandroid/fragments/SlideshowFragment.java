/*
 * Builds one intro slide per page. newInstance stores the page number, onCreate reads it
 * (defaulting to 1), and onCreateView picks the caption from mTextList and a drawable named
 * "intro_" plus the number. Page 0 shows its image as the container background, and every other
 * page shows it in the ImageView.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

public class SlideshowFragment extends RbFragment {
    private String[] mTextList = {"Home improvement is finally easy with Dalvazo", "Make a request",
            "View instant estimates", "Find a quality pro", "Review, discuss, connect", "You have our guarantee"};
    private int mNum;

    public static SlideshowFragment newInstance(int num) {
        SlideshowFragment f = new SlideshowFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNum = getArguments() != null ? getArguments().getInt("num") : 1;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slideshow_layout, container, false);
        Resources resources = getResources();
        // Looks the drawable up by name: page 3 resolves "intro_3" in the app package. The lookup
        // returns 0 when no drawable has that name.
        int imageId = resources.getIdentifier("intro_" + mNum, "drawable", "com.dalvazo.redbeaconandroid");
        TextView text = (TextView) v.findViewById(R.id.SlideShowLayout_text);

        // mNum must be between 0 and 5 to index the caption array.
        text.setText(mTextList[mNum]);
        // Only page 0 puts its image behind the whole slide.
        if (mNum != 0) {
            ImageView image = (ImageView) v.findViewById(R.id.SlideShowLayout_image);
            image.setImageResource(imageId);
        } else {
            RelativeLayout slideshowContainer = (RelativeLayout) v.findViewById(R.id.slideshowContainer);
            slideshowContainer.setBackgroundResource(imageId);
        }

        return v;
    }
}
