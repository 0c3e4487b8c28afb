// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps): a marker on a map, kept in its map's list
// of markers; at most one marker of a map shows its info window.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private final String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mInfoWindowShown;

    /**
     * Public here and given the map's list directly, whereas the library hands out markers only
     * through GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void showInfoWindow() {
        synchronized (mMapMarkers) {
            for (Marker marker : mMapMarkers) {
                marker.mInfoWindowShown = false;
            }
            mInfoWindowShown = mMapMarkers.contains(this);
        }
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        synchronized (mMapMarkers) {
            mMapMarkers.remove(this);
            mInfoWindowShown = false;
        }
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", title=" + mTitle + ", snippet=" + mSnippet + ", icon=" + mIcon
                + ", anchor=" + mAnchorU + "," + mAnchorV + "}";
    }
}
