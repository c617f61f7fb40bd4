// Stand-in for the Google Maps SDK (see README): a plain value holder.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float ancreX = 0.5f;
    float ancreY = 1f;
    float zIndex;
    float rotation;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        ancreX = u;
        ancreY = v;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
