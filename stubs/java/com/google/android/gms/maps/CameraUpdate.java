// Stand-in for the Google Maps SDK (see README): where a camera update takes the camera from where it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> arrivee;

    CameraUpdate(UnaryOperator<CameraPosition> arrivee) {
        this.arrivee = arrivee;
    }
}
