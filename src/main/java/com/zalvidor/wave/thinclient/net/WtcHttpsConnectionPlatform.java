package com.zalvidor.wave.thinclient.net;

import java.io.IOException;

/**
 * HTTPS connection: an https URL opens an HttpsURLConnection, so the platform's default TLS
 * settings and host name check apply.
 */
public class WtcHttpsConnectionPlatform extends WtcHttpConnectionPlatform
{
    public WtcHttpsConnectionPlatform(WtcUri uri) throws IOException
    {
        super(uri);
    }
}
