/*
 * Shows a title and a body of text taken from intent extras, with proName used as the screen
 * title. Every extra is optional.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TextActivity extends RbActivity{
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.text_view);

    enableActionUp(true);
    Intent extras = getIntent();
    if (extras.hasExtra("proName")) {
      String proName = extras.getStringExtra("proName");
      setTitle(proName);
    }
    
    TextView titleView = (TextView) findViewById(R.id.TextView_title);
    // Without a title extra, the title view is hidden so it takes no space.
    if (extras.hasExtra("title")) {
      String title = extras.getStringExtra("title");
      titleView.setText(title);
    } else {
      titleView.setVisibility(View.GONE);
    }
    
    // Without a text extra, the body view keeps whatever the layout sets.
    if (extras.hasExtra("text")) {
      String text = extras.getStringExtra("text");
      TextView textView = (TextView) findViewById(R.id.TextView_text);
      textView.setText(text);
    }
  }
}
