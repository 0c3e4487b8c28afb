// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps): what a new Marker starts with.
package com.google.android.gms.maps.model;

/**
 * The library's MarkerOptions also sets draggable, visible, alpha, rotation, flat and zIndex; this
 * stub keeps only position, title, snippet, icon and anchor.
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    @Override
    public String toString() {
        return "MarkerOptions{position=" + mPosition + ", title=" + mTitle + ", snippet=" + mSnippet + "}";
    }
}
