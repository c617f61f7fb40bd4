// Stand-in for the Google Maps SDK (see README): a map that keeps its camera, padding, style, UI flags,
// markers and polylines, and reports the camera moves that start from a user's drag.
package com.google.android.gms.maps;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private ValueAnimator animation;
    private MapStyleOptions style;
    private boolean buildings = true;
    private boolean indoor = true;
    private final int[] padding = new int[4];
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always true here; the SDK returns false when it detects problems in the style JSON.
        return true;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildings = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoor = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /**
     * Stored but never called in this stub, whereas the SDK calls it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        arreterAnimation();
        camera = update.arrivee.apply(camera);
        signaler(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        arreterAnimation();
        CameraPosition depart = camera;
        CameraPosition arrivee = update.arrivee.apply(camera);
        signaler(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(durationMs);
        animation.addUpdateListener(etape -> {
            float f = etape.getAnimatedFraction();
            camera = new CameraPosition(
                new LatLng(
                    depart.target.latitude + (arrivee.target.latitude - depart.target.latitude) * f,
                    depart.target.longitude + (arrivee.target.longitude - depart.target.longitude) * f),
                depart.zoom + (arrivee.zoom - depart.zoom) * f,
                depart.tilt + (arrivee.tilt - depart.tilt) * f,
                depart.bearing + (arrivee.bearing - depart.bearing) * f);
            if (f == 1f) {
                animation = null;
                if (callback != null) callback.onFinish();
            }
        });
        animation.start();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    /** A drag on the MapView: with scroll gestures enabled, a camera move started by the user. */
    void glisser() {
        if (uiSettings.scrollGestures) {
            arreterAnimation();
            signaler(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    private void arreterAnimation() {
        // An interrupted animation is dropped without calling the callback's onCancel, which the
        // SDK calls when it cancels an animation.
        if (animation != null) animation.cancel();
        animation = null;
    }

    private void signaler(int raison) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(raison);
    }
}
