// Stand-in for the Google Maps SDK (see README): the stand-in has a single renderer, which it reports.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST }

    private MapsInitializer() {
    }

    /**
     * Always reports LATEST, whereas the SDK may report LEGACY.
     */
    public static int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) callback.onMapsSdkInitialized(Renderer.LATEST);
        return 0;
    }
}
