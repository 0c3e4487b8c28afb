// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps): a camera move, made by
// CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this move, from the map's current projection. */
    abstract CameraPosition apply(Projection current);
}
