// Stand-in for the Google Maps SDK (see README): a plain value holder.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap image;

    BitmapDescriptor(Bitmap image) {
        this.image = image;
    }
}
