/*
 * Lets the user pick a home address. Each text change sends a place autocomplete request, and the
 * returned predictions fill the list. Clicking a prediction geocodes its full address, stores the
 * first result as home and sets the host activity's flag that turns off the first-run slideshow.
 * The map view is hidden until addMapFragmentInNotAdded runs, either straight from onCreate or
 * after a permission answer when created with addMap, or from a host. mMapAdded connects that call
 * to onCreateView, which may run before or after it.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dalvazo.network.GsonRequest;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.network.UrlEncoder;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.adapters.AddressSearchAdapter;
import com.dalvazo.redbeaconandroid.models.AddressPredictionsModel;
import com.dalvazo.redbeaconandroid.models.GeocodeResults;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the home location: typed text is looked up with Google place autocomplete, and the picked
 * address is geocoded, stored as the home address and ends the host's first-run flow. The map
 * area is a plain placeholder, shown once location access has been settled.
 */
public class MapContainerFragment extends RbFragment {
    /**
     * Argument key read only in onCreate, and only on first creation.
     */
    private static final String ADD_MAP_KEY = "add_map";
    /**
     * Request code sent with the permission request. onRequestPermissionsResult adds the map
     * without checking it.
     */
    private static final int LOCATION_PERMISSION_ID = 103;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private AddressSearchAdapter mAdapter;
    private EditText mSearchField;
    private View mMap;
    /**
     * Stays set even before the view exists, so that onCreateView can show the map later.
     */
    private boolean mMapAdded = false;

    /**
     * @param addMap true when no host settles location access first, so this fragment asks for it
     *               itself and then adds the map.
     */
    public static MapContainerFragment newInstance(boolean addMap) {
        MapContainerFragment frag = new MapContainerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ADD_MAP_KEY, addMap);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state means first creation, so a recreated fragment does not ask for
        // permissions again.
        if (savedInstanceState == null && getArguments().getBoolean(ADD_MAP_KEY)) {
            String[] permissions = getRequiredPermissions(getContext());
            // An empty array means every location permission is already granted, so the map is
            // shown without prompting.
            if (permissions.length == 0) {
                addMapFragmentInNotAdded();
            } else {
                // The fragment's own requestPermissions routes the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(permissions, LOCATION_PERMISSION_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_map_container, container, false);
        mMap = content.findViewById(R.id.MapContainer_map);
        // The permission answer can arrive before the view is built, so the view takes its
        // visibility from the flag instead of assuming it is hidden.
        mMap.setVisibility(mMapAdded ? View.VISIBLE : View.GONE);
        mSearchField = (EditText) content.findViewById(R.id.MapContainer_search);
        // The watcher and adapter are created with each new view, so a rebuilt view starts with an
        // empty result list.
        mSearchField.addTextChangedListener(new SearchTextWatcher());
        mAdapter = new AddressSearchAdapter(inflater);
        ListView results = (ListView) content.findViewById(R.id.MapContainer_results);
        results.setAdapter(mAdapter);
        results.setOnItemClickListener(new AddressClickListener());
        return content;
    }

    /**
     * The location permissions not granted yet; empty when all are.
     */
    public String[] getRequiredPermissions(Context context) {
        // Only the permissions still missing are kept. For example, with fine location granted and
        // coarse location not, the result is just the coarse permission.
        List<String> required = new ArrayList<String>(LOCATION_PERMISSIONS.length);
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                required.add(permission);
            }
        }
        return required.toArray(new String[required.size()]);
    }

    public void addMapFragmentInNotAdded() {
        // The flag is set first so that a view created later still shows the map. Calling this
        // again only repeats the same assignments.
        mMapAdded = true;
        if (mMap != null) {
            mMap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The map is added whatever the answer; location access only ever served to show the user's
     * position on it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        addMapFragmentInNotAdded();
    }

    /**
     * Back first clears a search that shows addresses.
     */
    @Override
    public boolean onBackPressed() {
        // A non-empty adapter means the list of results is showing. Clearing the text fires
        // afterTextChanged with an empty string, which empties the adapter, and true reports the
        // back press as handled.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mSearchField.setText("");
            return true;
        }
        return false;
    }

    /**
     * A GET to the Google web API with one query parameter, tagged with the activity so that
     * leaving the screen cancels it.
     */
    private <T> void addGoogleRequest(String path, String name, String value,
            Response.Listener<T> listener, Class<T> responseClass) {
        // Only the single query parameter goes through UrlEncoder, so the value is escaped, for
        // example spaces in an address.
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(1);
        params.add(new RbNameValuePair(name, value));
        // The URL is the base, then the path, then "?" and the encoded parameter. The base comes
        // from the system property rb.googleApiUrl, or the built-in Maps API base when that
        // property is unset.
        String url = Utils.format("%s%s?%s", System.getProperty("rb.googleApiUrl", "https://maps.googleapis.com/maps/api/"),
                path, UrlEncoder.encode(params));
        GsonRequest<T> request = new GsonRequest<T>(Request.Method.GET, url, listener, new DefaultErrorHandler(), responseClass);
        request.setTag(getActivity());
        VolleyManager.addRequest(request);
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field clears the list locally instead of sending an empty query.
            if (s.length() == 0) {
                mAdapter.replaceAddressSet(new ArrayList<AddressPredictionsModel.AddressPrediction>());
            } else {
                // Each edit sends its own request, and each reply replaces the whole list when it
                // arrives.
                addGoogleRequest("place/autocomplete/json", "input", s.toString(),
                        new PredictionsListener(), AddressPredictionsModel.class);
            }
        }
    }

    private class PredictionsListener implements Response.Listener<AddressPredictionsModel> {
        @Override
        public void onResponse(AddressPredictionsModel response) {
            if (response.getSuccess()) {
                // The predictions replace the list rather than being added to it.
                mAdapter.replaceAddressSet(response.getPredictions());
            } else {
                showDialog(response.getErrorMessage());
            }
        }
    }

    /**
     * Predictions carry no place id, so the picked one is geocoded by its full address.
     */
    private class AddressClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The keyboard is hidden before the progress dialog so the dialog is not covered.
            hideKeyboard(mSearchField);
            startProgressDialog("Finding your home");
            // The address sent is the prediction's full address, taken from the adapter at the
            // clicked position.
            addGoogleRequest("geocode/json", "address", mAdapter.getItem(position).getFullAddress(),
                    new GeocodeListener(), GeocodeResults.class);
        }
    }

    private class GeocodeListener implements Response.Listener<GeocodeResults> {
        @Override
        public void onResponse(GeocodeResults response) {
            stopProgressDialog();
            // A reply counts only when it succeeded and has results; only the first result is
            // stored.
            if (response.getSuccess() && response.hasResults()) {
                GeocodeResults.writeHomeInformation(getActivity(), response.getFirstResult());
                ((RbActivity) getActivity()).writeDisableFirstTimeSlideshowFlag();
            } else {
                // With results but no success, the server's message is shown. With no results, a
                // fixed not-found message is shown instead.
                showDialog(response.hasResults() ? response.getErrorMessage() : "That address could not be found");
            }
        }
    }
}
