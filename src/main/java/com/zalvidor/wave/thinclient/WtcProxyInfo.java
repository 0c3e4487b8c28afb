/*
 * Holds one proxy's socket addresses and its optional version check URL. It is built either from a
 * locator response element or from an address the caller already has. The node constructor checks
 * the element, reads Host, Port and SoftwareVersionCheckURL, and throws
 * WtcLocatorResponseInvalidException for any part it cannot use. The address constructor only
 * rejects null. Both constructors store a one-entry address array, which the getter returns as it
 * is. The two toString methods format one proxy, or an array of them, for logs.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseInvalidException;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A proxy (server) that the locator named, or that a wtcp:// address gave directly.
 * <p>
 * Locator form: &lt;Proxy Host="host" Port="4502" SoftwareVersionCheckURL="url"/&gt;; Port and
 * SoftwareVersionCheckURL may be left out (Port then is 4502).
 */
public class WtcProxyInfo
{
    public static final int DEFAULT_PORT = 4502;

    private final WtcInetSocketAddressPlatform[] inetSocketAddresses;
    private final String softwareVersionCheckURL;

    public WtcProxyInfo(Node node) throws WtcLocatorResponseInvalidException
    {
        // A text or attribute node cannot carry the expected attributes, so anything other than an
        // Element is rejected before the cast.
        if (!(node instanceof Element))
            throw new WtcLocatorResponseInvalidException("Proxy node is not an element", node);

        Element element = (Element) node;

        // DOM getAttribute returns an empty string rather than null for a missing attribute, so
        // the emptiness check is what catches an absent Host.
        String host = element.getAttribute("Host");
        if (WtcString.isNullOrEmpty(host))
            throw new WtcLocatorResponseInvalidException("Proxy node has no \"Host\" attribute", node);

        // A missing or empty Port keeps 4502. The text is trimmed first, so " 5000 " gives 5000.
        // Text such as "abc", or a number too large for an int, fails the parse and becomes an
        // invalid-response error.
        int port = DEFAULT_PORT;
        String portText = element.getAttribute("Port");
        if (!WtcString.isNullOrEmpty(portText))
        {
            try
            {
                port = Integer.parseInt(portText.trim());
            }
            catch (NumberFormatException e)
            {
                throw new WtcLocatorResponseInvalidException("Proxy node has an invalid \"Port\" attribute", node);
            }
        }

        // There is always exactly one address here; it is still an array because
        // getInetSocketAddresses returns an array.
        this.inetSocketAddresses = new WtcInetSocketAddressPlatform[] { new WtcInetSocketAddressPlatform(host, port) };

        String url = element.getAttribute("SoftwareVersionCheckURL");
        // An empty attribute is stored as null, so callers need only test for null.
        this.softwareVersionCheckURL = WtcString.isNullOrEmpty(url) ? null : url;
    }

    public WtcProxyInfo(WtcInetSocketAddressPlatform inetSocketAddress)
    {
        if (inetSocketAddress == null)
            throw new IllegalArgumentException("inetSocketAddress cannot be null");

        this.inetSocketAddresses = new WtcInetSocketAddressPlatform[] { inetSocketAddress };
        this.softwareVersionCheckURL = null;
    }

    public WtcInetSocketAddressPlatform[] getInetSocketAddresses()
    {
        return inetSocketAddresses;
    }

    public String getSoftwareVersionCheckURL()
    {
        return softwareVersionCheckURL;
    }

    public String toString()
    {
        // The output looks like {addresses=[a,b], softwareVersionCheckURL=...}, with the URL
        // passed through WtcString.quote.
        StringBuffer sb = new StringBuffer();
        sb.append("{addresses=[");
        for (int i = 0; i < inetSocketAddresses.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(inetSocketAddresses[i]);
        }
        sb.append("], softwareVersionCheckURL=").append(WtcString.quote(softwareVersionCheckURL)).append('}');
        return sb.toString();
    }

    public static String toString(WtcProxyInfo[] proxyInfos)
    {
        // A null array prints "null". A null entry inside the array also prints "null", because
        // StringBuffer.append(Object) does that.
        if (proxyInfos == null)
            return "null";

        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i = 0; i < proxyInfos.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(proxyInfos[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
