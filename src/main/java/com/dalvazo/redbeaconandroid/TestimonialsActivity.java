/*
 * Fills a list screen with testimonials passed in as JSON. The required testimonials extra is read
 * with the shared Gson instance into TestimonialModel objects, and TestimonialAdapter supplies the
 * rows. An optional pro name becomes the action bar title.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.adapters.TestimonialAdapter;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;

import java.util.List;

/**
 * 
 * Shows a list of testimonials.
 *
 */
public class TestimonialsActivity extends RbActivity {
  
  /**
   * Intent extra keys; the testimonials value must be a JSON array string.
   */
  public static final String TESTIMONIALS_KEY = "testimonials";
  public static final String PRO_NAME_KEY = "proName";

  TestimonialAdapter mAdapter;
  ListView mListView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    enableActionUp(true);
    Intent intent = getIntent();

    // The list is built in code and is the whole content view, so no layout file is involved.
    mListView = new ListView(this);
    mListView.setBackgroundColor(getResources().getColor(R.color.white));
    mListView.setDivider(getResources().getDrawable(R.drawable.shadow_bottom));
    setContentView(mListView);

    // Without testimonials there is nothing to show, so the screen fails at once.
    if (!intent.hasExtra(TESTIMONIALS_KEY)) {
      throw new IllegalArgumentException(toString()
          + " starting intent must include testimonials");
    }
    
    Gson gson = GsonManager.getGson();
    String jTestimonials = intent.getStringExtra(TESTIMONIALS_KEY);
    // The anonymous TypeToken subclass keeps the generic type, so Gson builds a List of
    // TestimonialModel.
    List<TestimonialModel> testimonials = gson.fromJson(jTestimonials,
        new TypeToken<List<TestimonialModel>>() {
        }.getType());
    mAdapter = new TestimonialAdapter(this, testimonials);
    mListView.setAdapter(mAdapter);
    mListView.setDividerHeight(0);
    if (intent.hasExtra(PRO_NAME_KEY)) {
      String proName = intent.getStringExtra(PRO_NAME_KEY);
      getSupportActionBar().setTitle(proName);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      return false;
  }
}
