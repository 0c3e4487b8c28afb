/*
 * Holds a Google Maps MarkerOptions together with a BitmapDescriptor as a mutable pair, and
 * isValid reports whether both halves have been set.
 */
package com.zalvidor.wave.location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Data Class for WaveMarker(com.google.android.gms.maps.model.Marker).
 *
 */
public class WaveMarkerOptions {
    BitmapDescriptor mBitmapDescriptor;
    MarkerOptions mMarkerOptions;

    public WaveMarkerOptions() {
        // Both fields start null, so isValid returns false until both setters receive non-null
        // values.
        this(null, null);
    }

    public WaveMarkerOptions(MarkerOptions markerOptions, BitmapDescriptor bitmapDescriptor) {
        this.mMarkerOptions = markerOptions;
        this.mBitmapDescriptor = bitmapDescriptor;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.mMarkerOptions = markerOptions;
    }

    public BitmapDescriptor getBitmapDescriptor() {
        return mBitmapDescriptor;
    }

    public void setBitmapDescriptor(BitmapDescriptor bitmapDescriptor) {
        this.mBitmapDescriptor = bitmapDescriptor;
    }

    public boolean isValid() {
        // False if either field is null; the code does not check the options and descriptor
        // against each other.
        return (mBitmapDescriptor != null && mMarkerOptions != null);
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as "null", so this also works on an incomplete
        // instance.
        return "WaveMarkerOptions=[" + "MarkerOptions=" + mMarkerOptions + ", BitmapDescriptor="
                + mBitmapDescriptor + "]";
    }

}
