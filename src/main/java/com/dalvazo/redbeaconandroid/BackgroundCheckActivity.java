package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;

import com.dalvazo.redbeaconandroid.utils.Utils;

/**
 * Tells that the owner of a pro's business has passed a background check. Extras "owner_name" and
 * "business_name".
 */
public class BackgroundCheckActivity extends RbActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view);
        enableActionUp(true);
        setTitle("Background Check");

        Intent intent = getIntent();
        setTextView(R.id.TextView_title, intent.getStringExtra("business_name"));
        setTextView(R.id.TextView_text, Utils.format(
                "%s, the owner of this business, has passed a background check.",
                intent.getStringExtra("owner_name")));
    }
}
