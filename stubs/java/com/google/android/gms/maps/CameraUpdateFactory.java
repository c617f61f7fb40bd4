// Stand-in for the Google Maps SDK (see README): camera updates, with newLatLngBounds fitting the bounds
// into a Web Mercator view (a 256 px world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float ZOOM_MAXIMAL = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(actuelle -> position);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // The share of the world's width and height that the bounds cover on the Mercator plane.
        double largeur = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double hauteur = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(
            Math.log((width - 2.0 * padding) / (256 * largeur)),
            Math.log((height - 2.0 * padding) / (256 * hauteur))
        ) / Math.log(2);
        float ajuste = (float) Math.max(0, Math.min(ZOOM_MAXIMAL, zoom));
        // Keeps the current tilt and bearing, whereas the SDK's bounds update sets both to 0.
        return new CameraUpdate(actuelle -> new CameraPosition(bounds.getCenter(), ajuste, actuelle.tilt, actuelle.bearing));
    }

    private static double mercator(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }
}
