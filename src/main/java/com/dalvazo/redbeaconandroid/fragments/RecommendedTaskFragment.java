/*
 * Holds a fixed slideshow of ten example tasks and the page fragment that shows one of them. Each
 * page gets an index through newInstance and reads it in onCreate. It binds its image and label in
 * onActivityCreated. Tapping the image opens the request screen with the label as the subtask
 * query.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RequestV2Activity;

public class RecommendedTaskFragment extends Fragment {

	/**
	 * Parallel to slidshowText, so the same index gives an image and its label. Both arrays must
	 * keep the same length and order.
	 */
	public static final Integer[] slidshowImageIds = {
			R.drawable.example_fall_yard_cleanup,
			R.drawable.example_fence_build,
			R.drawable.example_handyman_services,
			R.drawable.example_house_cleaning,
			R.drawable.example_interior_painting,
			R.drawable.example_kitchen_remodel,
			R.drawable.example_lawn_mowing,
			R.drawable.example_light_fixture_installation,
			R.drawable.example_tile_repair,
			R.drawable.example_unclog_drain,
	};

	public static final String[] slidshowText ={
			"Fall yard cleanup",
			"Fence build",
			"Handyman services",
			"House cleaning",
			"Interior paint",
			"Kitchen remodel",
			"Lawn mowing",
			"Light installation",
			"Tile repair",
			"Unclog drain",
	};
				
	public static class RecommendedTaskImageDetailFragment extends Fragment {
		
		private static final String IMAGE_DATA_EXTRA = "resId";
		private int mImageNum;
		private ImageView mImageView;
		private TextView mTextView;
		
		public static RecommendedTaskImageDetailFragment newInstance(int imageNum) {
			RecommendedTaskImageDetailFragment f = new RecommendedTaskImageDetailFragment();
			Bundle args = new Bundle();
			args.putInt(IMAGE_DATA_EXTRA, imageNum);
			f.setArguments(args);
			return f;
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This is the index into both slideshow arrays, and it falls back to -1 when no
			// arguments were set. When the views are bound, it must lie between 0 and 9.
			mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.recommended_task_slide, container, false);
			mImageView = (ImageView)v.findViewById(R.id.RecommendedTask_image);
			mTextView  = (TextView)v.findViewById(R.id.RecommendedTask_text);
            setOnClickListener();
			return v;
		}
		
		private void setOnClickListener() {
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The query sent is whatever label was bound in onActivityCreated. For
					// example, page 6 sends "Lawn mowing".
					String query = mTextView.getText().toString();
					Intent newRequestIntent = new Intent(getActivity(), RequestV2Activity.class);
					// CLEAR_TOP together with SINGLE_TOP reuses a request screen already in the
					// task, clearing the activities above it, instead of stacking a new one.
					newRequestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					newRequestIntent.putExtra("subtask", query);
					startActivityForResult(newRequestIntent, 11);
				}
			});
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			int resId = slidshowImageIds[mImageNum];
			String text = slidshowText[mImageNum];
			mImageView.setImageResource(resId);
			mTextView.setText(text);
		}
		
	}
}
