/*
 * Collects a five-digit zip code and asks the server whether service exists there. The zip is
 * prefilled from the arguments, from saved state, or, when empty, from the device's last known
 * location. With no zip, onCreateView checks location permission, getLocation connects the
 * GoogleApiClient, and onConnected reads the last location and starts a GeocodeTask whose result
 * setZipCode writes into mZipCode and the field. On submit, validateFields checks the length,
 * disables the button, and sendRequest sends the zip with the host's occupation and subtask id.
 * Success hands the ZipCodeCheckModel to the host, and both success and error re-enable the
 * button.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.RequestModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

import java.io.IOException;
import java.util.List;

public class ZipCodeFragment extends RbFragment
        implements GoogleApiClient.ConnectionCallbacks {
    /* ************** Instance Variables **************** */
    // Bundle keys
    private static final String ZIP_CODE_KEY = "zipCodeKey";

    // Permission Ids
    private static final int LOCATION_PERMISSION_REQUEST_ID = 105;

    // Fields
    private String mZipCode; // This zip code may be stored as an edit. So, it must be stored.
    private EditText mZipCodeField;
    private View mSubmitZipButton;

    // Callback
    private ZipCodeRequestListener mCallback;

    // Geocoding
    private GoogleApiClient mGoogleApiClient;
    /**
     * An AsyncTask does reverse geocoding off the main thread; onPostExecute applies the result on
     * the main thread. A task runs once, so each location gets a new one.
     */
    private AsyncTask<Location, Integer, Address> mGeocodeTask = new GeocodeTask();

    /**
     * As an inner class, the task reaches the fragment. If the fragment has no context, or no
     * locations were passed, the task yields a null address.
     */
    private class GeocodeTask extends AsyncTask<Location, Integer, Address> {
                @Override
                protected Address doInBackground(Location... locations) {
                    Address address;
                    if (locations.length == 0 || getContext() == null) { // TODO send error
                        address = null;
                    } else {
                        Geocoder geocoder = new Geocoder(getContext().getApplicationContext());
                        Location location = locations[0];
                        List<Address> results = null;
                        try {
                            // Asking for at most one result means only the first match is used. An
                            // IOException leaves results null, so the task returns null and the
                            // field is left as it is.
                            results = geocoder.getFromLocation(location.getLatitude(),
                                    location.getLongitude(), 1);
                        } catch (IOException e) {
                            // TODO: Add error handling
                            e.printStackTrace();
                        }


                        if (results == null || results.isEmpty()) {
                            address = null;
                        } else {
                            address = results.get(0);
                        }
                    }

                    return address;
                }

                @Override
                protected void onPostExecute(Address result) {
                    super.onPostExecute(result);
                    // A null address changes nothing, and setZipCode also ignores an address
                    // without a postal code.
                    if (result != null) {
                        setZipCode(result.getPostalCode());
                    }
                }
            }

    // Response model of the zip code check
    public static class ZipCodeCheckModel extends NetworkResponseModel {
        String rb_flow;
        String zipcode;
        public static final String RB_FLOW_MEDIUM = "medium";

        private static final String INVALID_ZIP_KEY = "invalid_zipcode";

        public String getRbFlow() {
            return rb_flow;
        }

        public String getZipcode() {
            return zipcode;
        }

        /**
         * This is true when the inherited errors map holds INVALID_ZIP_KEY, so a five-character
         * zip that passed validateFields can still be reported invalid by the server.
         */
        public boolean isInvalidZip() {
            return errors.containsKey(INVALID_ZIP_KEY);
        }
    }

    /* ************** Constructors **************** */
    public static ZipCodeFragment newInstance(String initialZipCode) {
        ZipCodeFragment zipCodeFragment = new ZipCodeFragment();

        Bundle args = new Bundle();
        args.putString(ZIP_CODE_KEY, initialZipCode);

        zipCodeFragment.setArguments(args);
        return zipCodeFragment;
    }

    public ZipCodeFragment() {
        super();
    }

    /* ************** Lifecycle functions **************** */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start uses the argument. Re-creation prefers the saved value, which
        // onSaveInstanceState takes from the field while the view exists, so unsubmitted edits
        // survive.
        if (savedInstanceState == null) {
            mZipCode = getArguments().getString(ZIP_CODE_KEY, ""); // This really should never
            //   be null, but just to prevent a crash
        } else {
            mZipCode = savedInstanceState.getString(ZIP_CODE_KEY, "");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The typed zip is in the field; without a view, the one last set.
        outState.putString(ZIP_CODE_KEY, mZipCodeField != null ? mZipCodeField.getText().toString() : mZipCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (ZipCodeRequestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SendRequestListener");
        }

        // The client is built on each attach with this fragment as its connection callback; it is
        // connected only by getLocation.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.fragment_request_zipcode, container, false);

        // Bind the submit button.
        mSubmitZipButton = content.findViewById(R.id.send_request);
        setSubmitListener(mSubmitZipButton);

        // Bind the zip code editor
        mZipCodeField = (EditText) content.findViewById(R.id.enterZip);
        mZipCodeField.setText(mZipCode);

        // A location lookup starts only when no zip is known yet, so a zip from the arguments or
        // from saved state is shown as it is.
        if (mZipCode == null || mZipCode.isEmpty()) {
            checkLocationPermissions(inflater.getContext());
        }

        return content;
    }

    private void checkLocationPermissions(@NonNull Context context) {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            // Requesting through the fragment delivers the result to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_ID);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_ID:
                // An empty grantResults array, which the platform gives when the request is
                // interrupted, is treated like a denial. Either way, the field stays empty for
                // manual entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                }
                break;
            default:
                // DO Nothing
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With the views cleared, the null checks in setZipCode, setSubmitEnabled and
        // validateFields make later geocode or network callbacks skip all UI work.
        mZipCodeField = null;
        mSubmitZipButton = null;

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        // Cancelling the task means that, if it is still running, onCancelled runs instead of
        // onPostExecute, so no zip is applied after the view is gone. Cancelling a finished task
        // has no effect.
        mGeocodeTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mZipCodeField != null) {
            showKeyboard(mZipCodeField);
            // Re-enabling on resume keeps the button from staying disabled after a submit that
            // started before the pause.
            setSubmitEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause, while the fragment still has its window.
        hideKeyboard();
        super.onPause();
    }

    /* ************** Functional calls **************** */

    private void getLocation() {
        // This check skips a second lookup once a zip is already known, for example when the
        // permission result arrives after a geocode has filled mZipCode.
        if (mZipCode == null || mZipCode.isEmpty()) {
            mGoogleApiClient.connect(); // This will call the onConnected function
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return; // TODO: Should throw some error maybe?
        }

        // The last known location can be null when no fix is cached; in that case no zip is filled
        // in.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (location != null) {
            // The field is replaced so that onDestroyView cancels the task that is currently
            // running.
            mGeocodeTask = new GeocodeTask();
            mGeocodeTask.execute(location);
        } // TODO: Else handle the null state

        // The client is needed only for this single read, so it disconnects right away.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Not implemented
    }

    private void setZipCode(String zipCode) {
        if (zipCode != null) {
            mZipCode = zipCode;
            if (mZipCodeField != null) {
                mZipCodeField.setText(zipCode);
                // The cursor is moved to the end so further typing continues after the digits.
                mZipCodeField.setSelection(zipCode.length());
            }
        }
    }

    private void setSubmitListener(View submit) {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateFields();
            }
        });
    }

    private void validateFields() {
        if (mZipCodeField != null) {
            String zipCode = mZipCodeField.getText().toString();

            // Only the length is checked: "9410" opens the error dialog, while "94105", or any
            // five characters, is sent to the server.
            if (zipCode.length() == 5) {
                // The button is disabled to block duplicate submissions until the response
                // listener or the error handler re-enables it.
                setSubmitEnabled(false);
                sendRequest(zipCode);
            } else {
                showDialog(getResources().getString(R.string.invalid_zipcod_error));
            }
        }
    }

    private void sendRequest(String zipCode) {
        // The host supplies the request model, whose occupation and subtask id are sent along with
        // the zip.
        RequestModelV2 request = mCallback.getRequest();
        String occupation = request.getOccupation();
        long subtask = request.getSubtaskId();

        RbApiRequests.checkIfLaunchedZipcode(getActivity(),
                newCheckIfLaunchedZipListener(), new ZipCodeErrorHandler(), zipCode,
                occupation, subtask);
    }

    private Response.Listener<ZipCodeCheckModel> newCheckIfLaunchedZipListener() {
        return new Response.Listener<ZipCodeCheckModel>() {
            @Override
            public void onResponse(ZipCodeCheckModel response) {
                onCompleteVerifyZipCode(response);
            }
        };
    }

    private void onCompleteVerifyZipCode(ZipCodeCheckModel response) {
        // The host decides what to do with the result, including checking isInvalidZip and
        // getRbFlow.
        mCallback.onCompleteZipCodeFragment(response);
        setSubmitEnabled(true);
    }

    private void setSubmitEnabled(boolean state) {
        if (mSubmitZipButton != null) {
            mSubmitZipButton.setEnabled(state);
        }
    }

    /* ************** Callbacks **************** */
    // Container Activity must implement this interface
    public interface ZipCodeRequestListener {
        RequestModelV2 getRequest();
        void onCompleteZipCodeFragment(ZipCodeCheckModel checkedZipCode);
    }

    /* ************** Inner Classes **************** */
    private class ZipCodeErrorHandler extends RbLibFragment.DefaultErrorHandler {
        public ZipCodeErrorHandler() {
            super();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);

            setSubmitEnabled(true);
        }
    }
}
