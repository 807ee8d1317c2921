/*
 * Shows one license's number, state, type and expiration date from intent string extras, each
 * after a fixed label, and hides any row whose value is missing or blank, then sets a fixed
 * disclaimer.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ProLicenceActivity extends RbActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.license_check_view);
        enableActionUp(true);

        Intent intent = getIntent();
        // These keys match the extras put by ProProfileActivity.onLicenceClick.
        String number = intent.getStringExtra("number");
        String state = intent.getStringExtra("state");
        String type = intent.getStringExtra("type");
        String expDate = intent.getStringExtra("exp_date");

        TextView numberView = (TextView) findViewById(R.id.number);
        TextView stateView = (TextView) findViewById(R.id.state);
        TextView typeView = (TextView) findViewById(R.id.type);
        TextView expDateView = (TextView) findViewById(R.id.exp_date);

        // A value made only of whitespace counts as blank: "  " is empty after replaceAll, so the
        // row is hidden. Any other value is shown unchanged, surrounding spaces included, after
        // its label.
        if (number == null || number.replaceAll("\\s", "").length() == 0) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setText("License #: " + number);
        }

        if (state == null || state.replaceAll("\\s", "").length() == 0) {
            stateView.setVisibility(View.GONE);
        } else {
            stateView.setText("State: " + state);
        }

        if (type == null || type.replaceAll("\\s", "").length() == 0) {
            typeView.setVisibility(View.GONE);
        } else {
            typeView.setText("Type: " + type);
        }

        if (expDate == null || expDate.replaceAll("\\s", "").length() == 0) {
            expDateView.setVisibility(View.GONE);
        } else {
            expDateView.setText("Expiration Date: " + expDate);
        }

        TextView disclaimerView = (TextView) findViewById(R.id.disclaimer);
        disclaimerView.setText("Please verify which license is appropriate for your specific job.");
    }
}
