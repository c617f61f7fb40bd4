// Stand-in for the Google Maps SDK (see README): a marker as the map keeps it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> carte;
    private LatLng position;
    private float ancreX;
    private float ancreY;
    /**
     * Fixed at creation: this stub has no setZIndex, unlike the SDK's Marker.
     */
    private final float zIndex;
    private float rotation;
    private BitmapDescriptor icon;

    public Marker(List<Marker> carte, MarkerOptions options) {
        this.carte = carte;
        position = options.position;
        ancreX = options.ancreX;
        ancreY = options.ancreY;
        zIndex = options.zIndex;
        rotation = options.rotation;
        icon = options.icon;
        carte.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setAnchor(float u, float v) {
        ancreX = u;
        ancreY = v;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        carte.remove(this);
    }
}
