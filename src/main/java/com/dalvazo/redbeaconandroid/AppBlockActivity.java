package com.dalvazo.redbeaconandroid;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalvazo.base.ui.RbLibActivity;

/**
 * Tells the user the app has moved to the mobile web and opens the stored "new_mobile_web_url"
 * in the browser. It is not an RbActivity, whose onCreate would open this screen again.
 */
public class AppBlockActivity extends RbLibActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_block);

        findViewById(R.id.app_block_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(PreferenceManager.getDefaultSharedPreferences(AppBlockActivity.this)
                        .getString("new_mobile_web_url", ""));
            }
        });
    }

    /**
     * Back closes the whole app rather than returning to the blocked screens.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
