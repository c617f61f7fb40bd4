// Stand-in for the Google Maps SDK (see README): the map's UI flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbar = true;
    private boolean compass = true;
    private boolean zoomControls;
    /**
     * Only this flag has an effect here, because GoogleMap.glisser reads it; the other flags are
     * just stored.
     */
    boolean scrollGestures = true;
    private boolean zoomGestures = true;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
