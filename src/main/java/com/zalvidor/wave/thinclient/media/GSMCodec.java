/*
 * Wraps native GSM encode and decode calls, running them only after the library has loaded and its
 * init routine has returned 1.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class GSMCodec extends Codec {

    private static final String TAG = WtcLog.TAG(GSMCodec.class);

    private static final String LIB_PATH = "gsmlib";
    private static final String LIB_NAME = "GSM";

    protected static boolean isInitialized = false;

    // Public
    
    public GSMCodec() {
        initialize();
    }

    @Override
    public String getName() {
        return LIB_NAME;
    }

    /**
     * The initialized flag is static and shared by every instance. After one success, later calls
     * skip InitLib and return true, and close() on any instance turns encode and decode into
     * no-ops for all instances.
     */
    public boolean initialize() {
        if(loadLibrary(LIB_PATH) && (isInitialized == false)) {
            try
            {
                isInitialized = (InitLib() == 1) ? true : false;
            }
            catch(Exception e)
            {
            	WtcLog.error(TAG, "EXCEPTION: Could not initialize " + LIB_PATH + " lib", e);
            }
        }

        return isInitialized;
    }

    public void close() {
        if(isInitialized) {
            Close();
            isInitialized = false;
        }
    }

    /**
     * Returns 0 without encoding when not initialized; otherwise passes the full length of
     * bufferEncoded as the output capacity and returns the native result.
     */
    public int encode(short[] bufferUnencoded, int offset, int sizeUnencoded, byte[] bufferEncoded) {
        int sizeEncoded = 0;

        if(isInitialized)
        {
            sizeEncoded = Encode(bufferUnencoded, offset, sizeUnencoded, bufferEncoded, bufferEncoded.length);
        }

        return sizeEncoded;
    }

    public int decode(byte[] frameEncoded, int sizeEncoded, short[] bufferUnencoded) {
        int sizeUnencoded = 0;

        if(isInitialized) {
            sizeUnencoded = Decode(frameEncoded, sizeEncoded, bufferUnencoded, bufferUnencoded.length);
        }

        return sizeUnencoded;
    }

    // Private

    private native int InitLib();

    private native int Close();

    private native int Decode(byte[] bufferEncoded, int sizeEncoded, short[] bufferUnencoded, int sizeUnencoded);

    private native int Encode(short[] bufferUnencoded, int offsetInShorts, int sizeInShortsUnencoded, byte[] bufferEncoded, int sizeEncoded);
}
