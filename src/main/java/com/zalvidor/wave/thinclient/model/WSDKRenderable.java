package com.zalvidor.wave.thinclient.model;

/**
 * Marker base class for
 * renderable types
 *
 */
public class WSDKRenderable {

}
