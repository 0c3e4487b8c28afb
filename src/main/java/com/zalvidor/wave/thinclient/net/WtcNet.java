/*
 * Sends HTTP or HTTPS requests and returns the body as text, or parsed as XML through
 * makeRequestXml, which wraps makeRequestText. A URI whose text contains "WaveIdps" is treated as
 * a cloud request: its query is sent as a POST body, and the network failures it recognises give a
 * null result instead of an exception. makeRequestText follows 301, 302 and 307 redirects by
 * looping with the Location URI. It hands back every other status with its body, so the caller has
 * to check the code.
 */
package com.zalvidor.wave.thinclient.net;

import com.zalvidor.wave.thinclient.WtcLocator;
import com.zalvidor.wave.thinclient.WtcLocatorCloud;
import com.zalvidor.wave.thinclient.WtcLocatorException;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcXml;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;

public class WtcNet {
    private static final String TAG = WtcLog.TAG(WtcNet.class);

	/**
	 * Network failures and an invalid response are thrown to the caller. A cloud request whose
	 * network failed has no response text, and that comes back as a null return.
	 */
	public static Element makeRequestXml(WtcUri requestUri) throws IOException, WtcLocatorException.WtcLocatorResponseInvalidException {
        Element locatorXml = null;
        try {
        	WtcLog.info(TAG, "+makeRequestXml("+WtcLocator.withoutQuery(requestUri)+")");

            // For a cloud request this can be null, and reading response from it then fails with
            // an unchecked exception.
            final WtcHttpResponseText httpResponseText = makeRequestText(requestUri);

            try {
                locatorXml = WtcXml.toXmlDoc(httpResponseText.response);
            } catch (WtcXml.WtcXmlException x) {
                // The raw response text goes with the parse error so the caller can see what the
                // server sent.
                throw new WtcLocatorException.WtcLocatorResponseInvalidException(x, httpResponseText.response);
            }
        }
        catch(IOException | WtcLocatorException.WtcLocatorResponseInvalidException ex){
        	// These are rethrown here so that the catch-all below does not swallow them.
        	throw ex;
        }
        catch(Throwable ex){
        	// What is left is unchecked, chiefly the null response of a cloud request whose network
        	// failed; the XML parsed so far (null) is returned
        }
        finally {
        	WtcLog.info(TAG, "+makeRequestXml("+WtcLocator.withoutQuery(requestUri)+")");
        }
        return locatorXml;
    }


    /**
     * Holds the status code and the decoded body of one finished request; the constructor is
     * protected, so callers only receive instances.
     */
    public static class WtcHttpResponseText {
        private final int responseCode;
        private final String response;

        protected WtcHttpResponseText(int responseCode, String response) {
            this.responseCode = responseCode;
            this.response = response;
        }

        public int getResponseCode() {
            return this.responseCode;
        }

        public String getResponse() {
            return response;
        }
    }

    public static WtcHttpResponseText makeRequestText(WtcUri requestUri) throws IOException {
        WtcLog.info(TAG, "+makeRequestText("+WtcLocator.withoutQuery(requestUri)+")");
        try {
            // Each pass makes one request. A redirect sets requestUri and goes round again, and
            // the loop ends only through a return or a throw.
            for (;;) {
                WtcLog.info(TAG, "Request: " + WtcLocator.withoutQuery(requestUri));

                // Connect to server
                final WtcHttpConnectionPlatform connection;
                InputStream inputStream = null;
                // A failure to open the input stream is kept here and sorted below rather than
                // thrown at once.
                IOException openException = null;
                try {
                	WtcLog.info(TAG, "+WtcConnection.open(uri)");
                	String query = null;
                	// A URI whose text contains "WaveIdps" is a cloud request. Its query is sent
                	// as a POST body and the URI is rebuilt from host, port and path.
                	boolean isCloud = requestUri.toString().contains("WaveIdps");
            		if(isCloud){
            			// The query must be read before requestUri is replaced, because the
            			// rebuilt URI is built from host, port and path only.
            			query = requestUri.getQuery();
                		// The port part is added only when getPort is not -1; for example host h,
                		// port 8443 and path /p give "h:8443/p".
                		requestUri = WtcLocatorCloud.createLocatorUri(null, null, null, false, requestUri.getHost()+(requestUri.getPort() != -1 ? ":"+requestUri.getPort() : "")+requestUri.getPath());
            		}
                	// The cast needs the opened connection to be a WtcHttpConnectionPlatform.
                	connection = (WtcHttpConnectionPlatform) WtcConnection.open(requestUri);
                	if(isCloud){
                		connection.setRequestMethod("POST");
                		connection.setDoOutput(true);
                		connection.setDoInput(true);

	                    OutputStream os = connection.getOutputStream();
	                	// The query is written as UTF-8, and the writer and stream are closed
	                	// before connect is called.
	                	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	                    writer.write(query);
	                    writer.flush();
	                    writer.close();
	                    os.close();
	                    connection.connect();

                	}
                	WtcLog.info(TAG, "-WtcConnection.open(uri)");

                    try {
                    	WtcLog.info(TAG, "conn.openInputStream()");
                        inputStream = connection.openInputStream();
                    } catch (IOException ex) {
                        openException = ex;
                    }
                } catch (IOException ex) {
                    WtcLog.error(TAG, "EXCEPTION: makeRequestText conn=WtcConnection.open("+requestUri+")", ex);
                	
                    // Failures while opening, or while writing the POST body, reach the caller
                    // with no sorting.
                    throw ex;
                }

                // The checks run in this order: unreachable, unknown host, hostname not verified.
                // Each one closes the connection and then returns null for a cloud URI or throws
                // its own network exception.
                if (openException != null) {
                    WtcLog.error(TAG, "EXCEPTION: makeRequestText inputStream=conn.openInputStream()", openException);

                    // Host unreachable
                    if (WtcNetworkExceptionPlatform.isUnreachable(openException)) {
                        connection.close();
                        if(requestUri.toString().contains("WaveIdps")){
                        	return null;
                        }
                    	else{
                            throw new WtcNetworkExceptionPlatform.WtcNetworkUnreachableException(requestUri, openException);
                    	}
                    }

                    // Unknown Host Exception
                    if (WtcNetworkExceptionPlatform.isUnknownHostException(openException)) {
                        connection.close();
                        if(requestUri.toString().contains("WaveIdps")){
                        	return null;
                        }
                    	else{
                            throw new WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException(requestUri, openException);
                    	}
                    }

                    // Hostname not verified
                    if (WtcNetworkExceptionPlatform.isHostnameNotVerified(openException)) {
                        connection.close();
                        if(requestUri.toString().contains("WaveIdps")){
                        	return null;
                        }
                    	else{
                            throw new WtcNetworkExceptionPlatform.WtcNetworkHostnameNotVerifiedException(requestUri, openException);
                    	}
                    }

                    // For these two failures the error stream is tried instead, so the server's
                    // error body can still be read and returned.
                    if (openException instanceof FileNotFoundException || openException instanceof InterruptedIOException) {
                        try {
                            inputStream = connection.getErrorStream();
                        } catch (Exception e) {
	                        if(requestUri.toString().contains("WaveIdps")){
	                        	return null;
	                        }
                        	else{
                                WtcLog.error(TAG, "EXCEPTION: ", e);
                                throw e;
                        	}
                        }
                    }
                    // With no stream to read from, the original open failure is thrown.
                    if (inputStream == null) {
                        connection.close();
                        throw openException;
                    }
                }

                // The status is read before the body loop, because the finally block below closes
                // the connection.
                final int responseCode = connection.getResponseCode();
                WtcLog.info(TAG,"responseCode="+responseCode);

                // The buffer starts at 128 bytes and grows; the body is read in chunks of up to
                // 1024 bytes.
                final ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(128);
                final byte[] buffer = new byte[1024];
                final BufferedInputStream reader = new BufferedInputStream(inputStream);
                try {
                    int bytesRead;
                    while ((bytesRead = reader.read(buffer)) != -1) {
                        byteArrayBuffer.append(buffer, 0, bytesRead);
                    }
                } catch (IOException ex) {
                    WtcLog.error(TAG, "EXCEPTION: makeRequestText reader.read(...)", ex);
                    throw ex;
                } finally {
                    // The streams and the connection are closed whether the read succeeds or
                    // fails.
                    inputStream.close();
                    reader.close();
                    connection.close();
                }

                // The bytes are decoded with the platform's default charset.
                final String response = new String(byteArrayBuffer.toByteArray());
                WtcLog.info(TAG, "Response: " + WtcString.quote(response));
                // An empty body with status 200 only logs a warning and is still returned.
                if (WtcString.isNullOrEmpty(response) && responseCode == 200) {
                	WtcLog.warn(TAG, "makeRequestText: Unexpected response="+WtcString.quote(response)+" && responseCode=200");
                }

                // HTTP responses
                switch(responseCode) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case 307: // temporary redirect
                        // The Location header becomes the next requestUri; without it the redirect
                        // fails with an IOException.
                        final String location = connection.getHeaderField("location");
                        if (location != null) {
                            requestUri = WtcUriPlatform.parse(location);
                        } else {
                            throw new IOException("Missing \"location\" redirect header");
                        }
                        break;

                    default:
                        // Handle Server Responses
                        if (HttpURLConnection.HTTP_OK == responseCode ) {
                            return new WtcHttpResponseText(responseCode, response);
                        }
                        // Other responses are still handed back to the caller
                        WtcLog.warn(TAG, "Unknown HTTP response. responseCode="+responseCode+"; returning response anyway.");
                        // Statuses other than 200 come back with their body, so callers must check
                        // getResponseCode.
                        return new WtcHttpResponseText(responseCode, response);
                }
            }
        } finally {
            // requestUri here is the last one used, which after a cloud rebuild or a redirect
            // differs from the one passed in.
            WtcLog.info(TAG, "-makeRequestText("+requestUri+")");
        }
    }
}
