/*
 * Shows a fixed HD Guaranteed details screen with an up button and a set action bar title.
 */
package com.dalvazo.redbeaconandroid;

import android.os.Bundle;

public class HdGuaranteedActivity extends RbActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableActionUp(true);
        setContentView(R.layout.hd_pro_details);
        getSupportActionBar().setTitle("HD Guaranteed");
    }
}
