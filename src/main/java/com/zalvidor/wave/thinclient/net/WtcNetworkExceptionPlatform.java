/*
 * Network failure that is an IOException, carrying the target socket address and the exception
 * underneath it. Static classifiers sort raw exceptions by type, by class name or by lowercased
 * message text, and the nested subclasses name the kind of failure. WtcNet uses isUnreachable,
 * isUnknownHostException and isHostnameNotVerified to choose which subclass to throw.
 */
package com.zalvidor.wave.thinclient.net;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

public class WtcNetworkExceptionPlatform extends IOException {
	private static final long serialVersionUID = 786021788411188364L;

	private static final String TAG = WtcLog.TAG(WtcNetworkExceptionPlatform.class);

    public final WtcInetSocketAddressPlatform address;
    public final Exception innerException;

    /**
     * True only for a wrapped unknown host or a socket timeout; every other exception gives false.
     */
    public static boolean mayTryNextServer(Exception exception) {
        boolean retval = false;
        retval |= exception instanceof WtcNetworkUnknownHostException;
        retval |= exception instanceof SocketTimeoutException;
        return retval;
    }

    protected static boolean isIOException(Throwable exception) {
        return (exception != null) && (exception instanceof IOException);
    }

    protected static boolean isSocketException(Throwable exception) {
        return (exception != null) && (exception instanceof SocketException);
    }

    /**
     * Class names are compared instead of instanceof, so a class that cannot be referenced here
     * still matches. For example, java.net.UnknownHostException lowercases to the first literal,
     * while subclasses of it do not match.
     */
    public static boolean isUnknownHostException(Exception exception) {
        boolean retval = false;
        if (isIOException(exception)) {
            final String className = exception.getClass().getName().toLowerCase();
            retval |= className.equals("java.net.unknownhostexception");
            retval |= className.equals("net.rim.device.cldc.io.dns.dnsexception");
        }
        return retval;
    }

    public static boolean isHostnameNotVerified(Exception exception) {
        boolean retval = false;
        if (isIOException(exception)) {
            final String message = exception.getMessage();
            if (message != null) {
                final String _message = message.toLowerCase();
                // Pattern.matches needs the whole lowercased message to match, so "Hostname <host>
                // was not verified" passes, and any text before or after it fails.
                retval |= Pattern.matches("hostname <.*?> was not verified", _message);
            }
        }
        return retval;
    }

    public static boolean isUnreachable(Exception exception) {
        boolean retval = false;
        // Exceptions that are not SocketExceptions always give false.
        if (isSocketException(exception)) {
            // A ConnectException counts as unreachable whatever its message says.
            if (exception instanceof ConnectException) {
                retval = true;
            } else {
                final String message = exception.getMessage();
                if (message != null) {
                    final String _message = message.toLowerCase();
                    if (_message.contains("no route to host")) {
                        retval = true;
                    } else if (_message.contains("network unreachable")) {
                        retval = true;
                    } else if (_message.contains("network is unreachable")) {
                        retval = true;

                    }
                }
            }
        }
        return retval;
    }

    public static boolean isApnError(Throwable exception) {
        boolean retval = false;
        if (isIOException(exception)) {
            final String message = exception.getMessage();
            if (message != null) {
                final String _message = message.toLowerCase();
                retval = _message.contains("apn is not specified");
            }
        }
        return retval;
    }

    /**
     * The cause is only logged for diagnosis; the result depends on the message containing
     * "connection reset by peer", ignoring case.
     */
    public static boolean isRemoteConnectionClosed(SocketException exception) {
        WtcLog.warn(TAG,"isRemoteConnectionClosed(...)");
        final Throwable cause = exception.getCause();
        if( cause != null ){
            WtcLog.info(TAG,"isRemoteConnectionClosed: cause="+cause, cause);
        }
        final String message = exception.getMessage();
        return (message != null) && message.toLowerCase().contains("connection reset by peer");
    }

    public static boolean isLocalConnectionClosed(SocketException exception) {
        WtcLog.warn(TAG,"isLocalConnectionClosed(...)");
        final Throwable cause = exception.getCause();
        if( cause != null ){
            WtcLog.info(TAG,"isLocalConnectionClosed: cause="+cause, cause);
        }
        final String message = exception.getMessage();
        if(message != null){
            final String _message = message.toLowerCase();
            // A timeout or an unreachable network counts as a local close; a null message gives
            // false.
            if(_message.contains("connection timed out") || _message.contains("network is unreachable")){
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * No message is passed to IOException, so getMessage is null, and toString below shows the
     * address and the inner exception instead.
     */
    protected WtcNetworkExceptionPlatform(WtcInetSocketAddressPlatform address, Exception innerException) {
        this.address = address;
        this.innerException = innerException;
    }

    public WtcNetworkExceptionPlatform(WtcUri uri, Exception innerException) {
        this(toWtcInetSocketAddress(uri), innerException);
    }

    @Override
    public String toString() {
        return new StringBuffer()
            .append('{')
            .append("address=")
            .append(address)
            .append(", innerException=")
            .append(innerException)
            .append('}')
            .toString();
    }

    public static class WtcNetworkUnknownHostException extends WtcNetworkExceptionPlatform {
        private static final long serialVersionUID = -4791427279849143246L;

        public WtcNetworkUnknownHostException(WtcInetSocketAddressPlatform address, Exception innerException) {
            super(address, innerException);
        }

        public WtcNetworkUnknownHostException(WtcUri uri, Exception innerException) {
            super(uri, innerException);
        }
    }

    public static class WtcNetworkUnreachableException extends WtcNetworkExceptionPlatform {
        private static final long serialVersionUID = -5749677690136934889L;

        public WtcNetworkUnreachableException(WtcInetSocketAddressPlatform address, Exception innerException) {
            super(address, innerException);
        }

        public WtcNetworkUnreachableException(WtcUri uri, Exception innerException) {
            super(uri, translate(innerException));
        }

        public static Exception translate(Exception innerException) {
            if (innerException instanceof ConnectException) {
            }
            return innerException;
        }
    }

    public static class WtcNetworkHostnameNotVerifiedException extends WtcNetworkExceptionPlatform {
        private static final long serialVersionUID = -7278000041207334636L;

        public WtcNetworkHostnameNotVerifiedException(WtcUri uri, Exception innerException) {
            super(uri, innerException);
        }
    }

    /**
     * The default port is 80 for "http", 443 for "https" and 0 for any other scheme. The scheme is
     * compared with case, so "HTTPS" with no port gives 0.
     */
    protected static WtcInetSocketAddressPlatform toWtcInetSocketAddress(WtcUri uri) {
        int uriPort = uri.getPort();
        if( uriPort == -1 ){
            if("http".equals(uri.getScheme())){
                uriPort = 80;
            }
            else if("https".equals(uri.getScheme())){
                uriPort = 443;
            }
            else{
                uriPort = 0;
            }
        }
        // Building an InetSocketAddress from a host name tries to resolve it; if lookup fails the
        // address stays unresolved.
        return new WtcInetSocketAddressPlatform(uri.getHost(),uriPort);
    }
}
