/*
 * Base for native codecs; one static load flag serves the whole class hierarchy.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public abstract class Codec {

    private static final String TAG = WtcLog.TAG(Codec.class);
    
    private static boolean isLoaded = false;

    public abstract String getName();
    
    /**
     * A failed load leaves the flag false, so the next call retries. Once the flag is set, a call
     * with any library name only logs a warning and returns true.
     */
    protected static boolean loadLibrary(String libPath) {
    	
        if(isLoaded == false) {
            try {
            	System.loadLibrary(libPath);
            	WtcLog.info(TAG, libPath + " lib loaded");
            	
            	isLoaded = true;
            } catch(UnsatisfiedLinkError e) {
            	WtcLog.error(TAG, "EXCEPTION: Could not load " + libPath + " lib", e);
            }
        }
        else {
        	WtcLog.warn(TAG, libPath + " lib already loaded");
        }

        return isLoaded;
    }

}
