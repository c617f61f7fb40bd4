// Stand-in for the Google Maps SDK (see README): a plain value holder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double sud = Double.POSITIVE_INFINITY;
        private double nord = Double.NEGATIVE_INFINITY;
        private double ouest = Double.POSITIVE_INFINITY;
        private double est = Double.NEGATIVE_INFINITY;

        /**
         * Takes plain min/max longitude, whereas the SDK's builder may span the 180° meridian when
         * that is narrower.
         */
        public Builder include(LatLng point) {
            sud = Math.min(sud, point.latitude);
            nord = Math.max(nord, point.latitude);
            ouest = Math.min(ouest, point.longitude);
            est = Math.max(est, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (sud > nord) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(sud, ouest), new LatLng(nord, est));
        }
    }
}
