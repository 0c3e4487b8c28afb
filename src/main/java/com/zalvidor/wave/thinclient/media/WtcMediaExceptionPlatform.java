/*
 * Checked exception declared by the speaker's open and write methods; it adds no fields.
 */
package com.zalvidor.wave.thinclient.media;

public class WtcMediaExceptionPlatform extends Exception {
}
