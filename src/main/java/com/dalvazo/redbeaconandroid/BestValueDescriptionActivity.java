package com.dalvazo.redbeaconandroid;

import android.os.Bundle;

/**
 * Lists why a response is the best value, one reason a line, from the "bestValueReasons" extra.
 */
public class BestValueDescriptionActivity extends RbActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view);
        enableActionUp(true);
        setTitle("Best Value");

        StringBuilder reasons = new StringBuilder();
        for (String reason : getIntent().getStringArrayListExtra("bestValueReasons")) {
            reasons.append("\u2022 ").append(reason).append('\n');
        }
        setTextView(R.id.TextView_title, "Why this response is the best value");
        setTextView(R.id.TextView_text, reasons.toString().trim());
    }
}
