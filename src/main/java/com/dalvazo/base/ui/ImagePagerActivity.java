/*
 * Full-screen pager of media items. The intent carries the list as a Gson JSON string plus a start
 * page, and onCreate parses the list into mMedia. The adapter builds one WebImageFragment per
 * position, passing it that item serialized back to JSON. A title indicator labels the pages Image
 * 1, Image 2 and so on. Without the serialized extra the activity finishes at once.
 */
package com.dalvazo.base.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.R;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.fragment.WebImageFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Type;
import java.util.List;

public class ImagePagerActivity extends RbLibActivity {

	public static final String START_PAGE_KEY = "page";
	public static final String SERIALIZED_MEDIA_KEY = "serialiazed_media";

	private final Gson mGson = GsonManager.getGson();
	private List<MediaModel> mMedia;
	private WebImagePagerAdapter mAdapter;
	private ViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();

		bar.hide();
		setContentView(R.layout.activity_view_pager);

		Intent intent = getIntent();
		// Defaults to the first page when the extra is absent.
		int page = intent.getIntExtra(START_PAGE_KEY, 0);
		String serialiazedMedia = intent.getStringExtra(SERIALIZED_MEDIA_KEY);

		// finish does not end onCreate, so the else branch keeps the pager and adapter from being
		// built with a null list.
		if (serialiazedMedia == null) {
			finish();
		} else {

			Type type = new TypeToken<List<MediaModel>>() {
			}.getType();
			mMedia = mGson.fromJson(serialiazedMedia, type);

			mPager = (ViewPager) findViewById(R.id.PagerActivty_pager);

			FragmentManager fm = getSupportFragmentManager();
			mAdapter = new WebImagePagerAdapter(fm);

			mPager.setAdapter(mAdapter);
			// Called after setAdapter, because the pager has no pages to select before it has an
			// adapter.
			mPager.setCurrentItem(page);

			TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.PagerActivty_titles);
			titleIndicator.setViewPager(mPager);
		}

	}

	public class WebImagePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Records fragments by position as getItem creates them; entries are only added or
		 * replaced here.
		 */
		private final SparseArray<WebImageFragment> mActiveFragments = new SparseArray<>();

		public WebImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mMedia.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions are zero-based, so position 0 is titled Image 1.
			return "Image " + String.valueOf(position + 1);
		}

		@Override
		public Fragment getItem(int position) {

			MediaModel media = mMedia.get(position);
			// Each item travels to its fragment as a JSON string, so the fragment has to parse a
			// MediaModel back out of it.
			WebImageFragment frag = WebImageFragment.newInstance(mGson
					.toJson(media));
			mActiveFragments.put(position, frag);
			return frag;
		}

		public SparseArray<WebImageFragment> getActiveFragments() {
			return mActiveFragments;
		}
	}
}
