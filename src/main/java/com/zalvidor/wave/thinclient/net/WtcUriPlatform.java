package com.zalvidor.wave.thinclient.net;

import android.net.Uri;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class WtcUriPlatform
{
    /**
     * Never throws: malformed text still gives a WtcUri (whose parts may be null).
     */
    public static WtcUri parse(String uriString)
    {
        return new WtcUri(Uri.parse(uriString));
    }

    /**
     * True for a null or empty array, or when any entry is null or empty.
     */
    public static boolean isNullOrEmpty(WtcUri[] uris)
    {
        if (uris == null || uris.length == 0)
        {
            return true;
        }
        for (int i = 0; i < uris.length; i++)
        {
            if (uris[i] == null || uris[i].toString().length() == 0)
            {
                return true;
            }
        }
        return false;
    }

    private WtcUriPlatform() {}
}
