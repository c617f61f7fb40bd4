// Stand-in for the Google Maps SDK (see README): a polyline as the map keeps it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> carte;
    private List<LatLng> points;
    private int color;
    private float width;

    /**
     * The Maps SDK gives no public constructor; this one appends the polyline to the list passed
     * in.
     */
    public Polyline(List<Polyline> carte, PolylineOptions options) {
        this.carte = carte;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        carte.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void remove() {
        carte.remove(this);
    }
}
