/*
 * Shows a Street View image of the saved home address with its street line beneath it.
 * onCreateView reads the stored geocode result and builds a square image request URL sized to the
 * display width. It hands that URL to Volley's image loader and builds the text from the street
 * number and route components.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.network.UrlEncoder;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.GeocodeResults;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeLocationFragment extends RbFragment {

    public static HomeLocationFragment newInstance() {
        return new HomeLocationFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View v = inflater
                .inflate(R.layout.fragment_home_slideshow_image, container, false);
        final NetworkImageView imageView = (NetworkImageView) v.findViewById(R.id.HomeLocation_image);
        final TextView textView = (TextView) v.findViewById(R.id.HomeLocation_text);
        // The result is read through the activity and used straight away for its geometry, so a
        // stored home address is expected to exist.
        final GeocodeResults.GeocodeResult geocodeResult = GeocodeResults.readHomeAddress(getActivity());

        final GeocodeResults.Location location = geocodeResult.getGeometry().getlocation();
        final LatLng latlon = location.getLatLng();
        final String url = getStreetViewUrl(latlon);

        imageView.setImageUrl(url, VolleyManager.getImageLoader());
        textView.setText(getStreetAddress(geocodeResult));

        return v;
    }

    private String getStreetViewUrl(final LatLng latlon) {

        final Display display = getActivity().getWindowManager().getDefaultDisplay();

        // get the maximum size that we have to load
        @SuppressWarnings("deprecation")
        final int width = display.getWidth();

        final List<RbNameValuePair> parameters = new ArrayList<RbNameValuePair>(4);
        // Requests a square image as wide as the display, so a width of 1080 gives size 1080x1080.
        parameters.add(new RbNameValuePair("size", Utils.format("%dx%d", width, width)));
        parameters.add(new RbNameValuePair("location", Utils.format("%f,%f", latlon.latitude, latlon.longitude)));
        parameters.add(new RbNameValuePair("sensor", "false"));

        // The base URL can be overridden by the rb.googleApiUrl system property. The default ends
        // in a slash, so streetview is appended directly, followed by ? and the encoded
        // parameters.
        return Utils.format("%s%s?%s", System.getProperty("rb.googleApiUrl", "https://maps.googleapis.com/maps/api/"), "streetview",
                UrlEncoder.encode(parameters));

    }

    /**
     * Joins the street number and the route with a space, so 12 and Main St give 12 Main St. A
     * missing number leaves a leading space, and if both are missing the result is an empty
     * string.
     */
    private String getStreetAddress(final GeocodeResults.GeocodeResult geocodeResult) {
        String address = "";

        final GeocodeResults.AddressComponent streetNumber = geocodeResult.getComponent("street_number");
        if (streetNumber != null) {
            address += streetNumber.getLongName();
        }

        final GeocodeResults.AddressComponent streetAddress = geocodeResult.getComponent("route");
        if (streetAddress != null) {
            address += " " + streetAddress.getLongName();
        }

        return address;
    }
}
