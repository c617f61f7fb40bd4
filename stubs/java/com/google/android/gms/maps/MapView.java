// Stand-in for the Google Maps SDK (see README): a plain FrameLayout that follows its lifecycle calls,
// answers getMapAsync on the main thread with its GoogleMap and hands a drag on to that map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap carte = new GoogleMap();
    private String etat = "initialise";
    private boolean glisse;

    public MapView(Context context) {
        super(context);
    }

    /**
     * These only record a state name, unlike the SDK's MapView, whose lifecycle calls start and
     * stop the map.
     */
    public void onCreate(Bundle savedInstanceState) { etat = "cree"; }
    public void onStart() { etat = "demarre"; }
    public void onResume() { etat = "repris"; }
    public void onPause() { etat = "en-pause"; }
    public void onStop() { etat = "arrete"; }
    public void onDestroy() { etat = "detruit"; }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(carte));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first move of a finger that went down on the map starts the user's camera move.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) glisse = false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !glisse) {
            glisse = true;
            carte.glisser();
        }
        return true;
    }
}
