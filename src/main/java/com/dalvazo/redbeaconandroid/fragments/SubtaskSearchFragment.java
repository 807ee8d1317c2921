/*
 * Starts a subtask search, either from a typed query submitted with the enter key or from a tap on
 * one of a few randomly chosen example services, and passes it to the host's
 * SubtaskSearchListener. onCreate picks the example indices once, or restores them from saved
 * state. onCreateView inflates the layout and keeps the search field, and onViewCreated wires the
 * hint, key listener, call button and example rows. Both paths end in startSubtaskDownload, which
 * hides the keyboard and calls the listener: typed queries carry -1 as the subtask id, and
 * examples carry their own id.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;

import java.util.ArrayList;

public class SubtaskSearchFragment extends RbFragment {
    /**
     * Key for the chosen example indices, so re-creation shows the same examples instead of
     * drawing new ones.
     */
    private static final String CHOSEN_EXAMPLE_KEY = "CHOSEN_EXAMPLES";
    /**
     * One of these is picked at random as the search field's hint each time the view is created.
     */
    private static final String[] EXAMPLE_SEARCHES = {
            "install a light fixture",
            "install a garbage disposal",
            "install a ceiling fan",
            "mow my lawn",
            "install a faucet",
            "install an attic ladder",
            "fix my door",
            "install an outlet",
            "install a sink",
            "fix my garage door",
            "fix my faucet",
            "clean my house",
            "clean my gutters" };

    /**
     * The second constructor argument is the subtask id sent with the name when the example is
     * tapped, and the third is the icon drawable. mChosenExamples stores positions in this array,
     * so reordering it changes which examples a saved state restores.
     */
    private ExampleService[] EXAMPLE_SERVICES = {
            new ExampleService("Interior painting", 580, R.drawable.ic_vertical_painter),
            new ExampleService("House cleaning", 670, R.drawable.ic_vertical_housecleaner),
            new ExampleService("Lawn mowing", 1450, R.drawable.ic_vertical_gardener),
            new ExampleService("Drywall/sheetrock repair", 1170, R.drawable.ic_vertical_carpenter),
            new ExampleService("Handyman services", 3080, R.drawable.ic_vertical_pro)
    };
    /**
     * This is an upper bound on the number of examples shown; if fewer services existed, all of
     * them would be shown.
     */
    private static final int NUM_EXAMPLES_SHOWN = 3;
    private SubtaskSearchListener mCallback;
    private EditText mSearchField;
    /**
     * These are distinct indices into EXAMPLE_SERVICES, in display order.
     */
    private ArrayList<Integer> mChosenExamples;

    // Container Activity must implement this interface
    public interface SubtaskSearchListener {
        void onSubtaskSearch(String query, int selectedTaskId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring keeps the same examples after re-creation, while a fresh instance draws a new
        // set.
        if (savedInstanceState != null) {
            mChosenExamples = savedInstanceState.getIntegerArrayList(CHOSEN_EXAMPLE_KEY);
        } else {
            mChosenExamples = chooseExampleServices();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(CHOSEN_EXAMPLE_KEY, mChosenExamples);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (SubtaskSearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SubtaskSearchListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The retained instance keeps mChosenExamples across configuration changes without going
        // through saved state.
        setRetainInstance(true);

        View contentView = inflater.inflate(R.layout.fragment_subtask_search, container, false);
        mSearchField = (EditText) contentView.findViewById(R.id.task);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Math.random() is in [0, 1), so the truncated product runs from 0 to length - 1 and never
        // reaches the length; for example, 0.999 * 13 = 12.98 gives index 12.
        mSearchField.setHint(EXAMPLE_SEARCHES[(int) (Math.random() * EXAMPLE_SEARCHES.length)]);
        mSearchField.setOnKeyListener(getSearchEnterKeyListener());
        // The keyboard opens right away so the user can type without tapping the field.
        showKeyboard(mSearchField);

        TextView callButton = (TextView) view.findViewById(R.id.call_button);
        startPhoneListener(callButton);

        LinearLayout examples = (LinearLayout) view.findViewById(R.id.examples);
        addExampleServices(examples);
    }

    /**
     * This draws without replacement. With 5 services and 3 to show, the first pick comes from
     * indices 0 to 4 and is removed, the next comes from the remaining 4, then from 3, so no index
     * repeats. The loop also stops early if the pool empties.
     */
    private ArrayList<Integer> chooseExampleServices() {
        ArrayList<Integer> exampleServices = new ArrayList<>(NUM_EXAMPLES_SHOWN);
        ArrayList<Integer> remainingServices = new ArrayList<>(EXAMPLE_SERVICES.length);

        int i;
        for (i = 0; i < EXAMPLE_SERVICES.length; i++) {
            remainingServices.add(i);
        }
        for (i = 0; i < NUM_EXAMPLES_SHOWN && !remainingServices.isEmpty(); i++) {
            int pick = (int) (Math.random() * remainingServices.size());
            exampleServices.add(remainingServices.get(pick));
            // Because pick is a primitive int, this calls ArrayList.remove(int), which removes by
            // position rather than by Integer value.
            remainingServices.remove(pick);
        }

        return exampleServices;
    }

    private void addExampleServices(LinearLayout examples) {
        for (int exampleIndex : mChosenExamples) {
            ExampleService example = EXAMPLE_SERVICES[exampleIndex];
            View exampleView = getExampleRowView(example);
            examples.addView(exampleView);
            // A tapped example sends its display name as the query along with its subtask id.
            startExampleListener(exampleView, example.getName(), example.getSubTaskId());
        }
    }

    private View getExampleRowView(ExampleService example) {
        // Rows are built in code. The padding values are pixels, and setTextSize(20) is in scaled
        // pixels.
        TextView exampleView = new TextView(getActivity());
        exampleView.setCompoundDrawablesWithIntrinsicBounds(example.getImageId(), 0, 0, 0);
        exampleView.setCompoundDrawablePadding(25);
        exampleView.setBackgroundResource(R.drawable.text_button_background);
        exampleView.setPadding(10, 10, 10, 10);
        exampleView.setTextSize(20);
        exampleView.setGravity(Gravity.CENTER_VERTICAL);
        exampleView.setText(example.getName());
        return exampleView;
    }

    private void startPhoneListener(TextView button) {
        // The cast requires the host to be an RbActivity, and the number is dialed through its
        // makeCall.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RbActivity) getActivity()).makeCall("555-555-0100");
            }
        });
    }

    private void startExampleListener(View button, final String query, final int id) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSubtaskDownload(query, id);
            }
        });
    }

    /**
     * Typed searches use -1 as the subtask id.
     */
    private void startSubtaskDownload(String query) {
        startSubtaskDownload(query, -1);
    }

    private void startSubtaskDownload(String query, int subtask) {
        // mCallback is set in onAttach and mSearchField in onCreateView; until both exist, a tap
        // or key press does nothing. hideKeyboard also needs the field.
        if (mCallback != null && mSearchField != null) {
            hideKeyboard(mSearchField);
            mCallback.onSubtaskSearch(query, subtask);
        }
    }

    private View.OnKeyListener getSearchEnterKeyListener() {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and D-pad center both submit. Only ACTION_DOWN acts, so one key press,
                // which sends a down and an up event, fires once.
                if((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        EditText task = (EditText) v;
                        String query = task.getText().toString();
                        // Focus is cleared before the listener is called, so the field no longer
                        // holds focus when the search starts.
                        v.clearFocus();

                        if (query.length() > 0) {
                            startSubtaskDownload(query);
                        } else {
                            startSubtaskDownload(query);
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText still gets its
                // default key handling.
                return false;
            }
        };
    }

    private class ExampleService {
        private String mName;
        private int mImage;
        private int mSubtaskId;

        /**
         * The constructor takes the subtask id before the image, which is not the order the fields
         * are declared in; the array entries above follow the constructor's order.
         */
        public ExampleService(String name, int subtaskId, int image) {
            mName = name;
            mImage = image;
            mSubtaskId = subtaskId;
        }

        public String getName() {
            return mName;
        }

        public int getImageId() {
            return mImage;
        }

        public int getSubTaskId() { return mSubtaskId; }
    }
}
