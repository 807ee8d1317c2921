// Stand-in for the maps LatLng: play-services-maps is served only as the AndroidX-based 17.0.0,
// which needs the Play services app. A plain coordinate pair.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
