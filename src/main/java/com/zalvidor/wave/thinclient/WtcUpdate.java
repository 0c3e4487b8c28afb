package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.kexcrypto.WtcCryptoUtilPlatform;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.net.WtcNet;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.net.WtcUriPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An update for a Thin Client application.
 */
public class WtcUpdate {
  // Private constants
  private static final String TAG = WtcLog.TAG(WtcUpdate.class);

  /**
   * A WTC Update Exception.
   */
  public static class WtcUpdateException extends Exception {
    /** The URI to check for updates. */
    public final WtcUri uri;
    /** The optional inner exception. */
    public final Exception innerException;

    /**
     * Constructor for WtcUpdateException class.
     *
     * @param uri The URI to check for updates.
     */
    protected WtcUpdateException(WtcUri uri) {
      // This leaves the message null. Subclasses using it carry their details in their own fields
      // and toString.
      this.uri = uri;
      this.innerException = null;
    }

    /**
     * Constructor for WtcUpdateException class.
     *
     * @param msg The exception message.
     */
    public WtcUpdateException(String msg) {
      this(null, msg, null);
    }

    /**
     * Constructor for WtcUpdateException class.
     *
     * @param uri The URI to check for updates.
     * @param msg The exception message.
     */
    public WtcUpdateException(WtcUri uri, String msg) {
      this(uri, msg, null);
    }

    /**
     * Constructor for the WtcUpdateException class.
     *
     * @param uri The URI to check for updates.
     * @param msg The exception message.
     * @param innerException The optional inner exception.
     */
    public WtcUpdateException(WtcUri uri, String msg, Exception innerException) {
      super(msg);
      this.uri = uri;
      this.innerException = innerException;
    }
  }

  /**
   * A WTC Update Error Exception.
   */
  public static class WtcUpdateErrorException extends WtcUpdateException {
    /** The client's package code. */
    public final String clientPackageCode;
    /** The error code. */
    public final int errorCode;

    /**
     * Constructor for the WtcUpdateErrorException class.
     *
     * @param uri The URI to check for updates.
     * @param clientPackageCodeIn The client's package code.
     * @param errorCodeIn The error code.
     */
    public WtcUpdateErrorException(WtcUri uri, String clientPackageCodeIn, int errorCodeIn) {
      super(uri);

      this.clientPackageCode = clientPackageCodeIn;
      this.errorCode = errorCodeIn;
    }

    @Override
    public String toString() {
      return "WtcUpdateErrorException [clientPackageCode=\"" + this.clientPackageCode + "\", errorCode=" +
          WtcLocatorErrorCodes.toString(this.errorCode) + "]";
    }
  }

  // Protected fields
  /** The updated version value. */
  protected final WtcVersionString updateVersion;
  /** The update URI. */
  protected final WtcUri updateUri;
  /** The update required flag. */
  protected final boolean updateRequired;
  /** The update available flag. */
  protected final boolean updateAvailable;

  /**
   * Constructor for the WtcUpdate class.
   *
   * @param svi The response that holds the node with the software version information.
   * @param clientVersion The client version string.
   *
   * @throws WtcUpdateException If an update exception occurs.
   */
  protected WtcUpdate(Node svi, WtcVersionString clientVersion) throws WtcUpdateException {
    // Get the node attributes
    NamedNodeMap pairs = svi.getAttributes();

    // getAttributes returns null for any node that is not an element, so this check also rejects
    // text or other non-element nodes.
    if (pairs == null) {
      throw new WtcUpdateException("SoftwareVersionInfo node has no attributes");
    }

    // Get the individual attributes:
    // <SoftwareVersionInfo CurrVersion="1.500" InstallLocationURI="url" ForceSoftwareUpdate="N"/>
    String aCurrVersion = pairs.getNamedItem("CurrVersion").getNodeValue();
    // All three attributes are required. getNamedItem returns null for an absent one, and the
    // getNodeValue call then throws NullPointerException rather than WtcUpdateException.
    String aInstallLocationUri = pairs.getNamedItem("InstallLocationURI").getNodeValue();
    String aForceUpdate = pairs.getNamedItem("ForceSoftwareUpdate").getNodeValue();

    // Fill in the updated fields
    this.updateVersion = new WtcVersionString(aCurrVersion);
    this.updateUri = WtcUriPlatform.parse(aInstallLocationUri);
    // The update is required only when the flag is exactly "Y" (case-sensitive) and the versions
    // differ. Any difference counts, so an older server version also forces it: client 1.600,
    // server 1.500, "Y" gives required true.
    this.updateRequired = (aForceUpdate.equals("Y") ? (!(this.updateVersion.equals(clientVersion))) : false);
    // The update is available when the server is newer or when it is required. For example, client
    // 1.400, server 1.500, "N" gives available true and required false.
    this.updateAvailable = (this.updateVersion.greaterThan(clientVersion) ? true : false) ||
        (this.updateRequired ? true : false);
  }

  /**
   * Gets the updated version string.
   *
   * @return The updated version string.
   */
  public WtcVersionString getVersion() {
    return updateVersion;
  }

  /**
   * Gets the update URI.
   *
   * @return The update URI.
   */
  public WtcUri getUri() {
    return updateUri;
  }

  /**
   * Indicates if the update is required.
   *
   * @return True if the update is required. False, if not required.
   */
  public boolean isRequired() {
    return this.updateRequired;
  }

  /**
   * Indicates if the update is available.
   *
   * @return True if the update is available. False if not available.
   */
  public boolean isAvailable() {
    return this.updateAvailable;
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("{updateAvailable=").append(this.updateAvailable)
        .append(",updateRequired=").append(this.updateRequired)
        .append(",updateVersion=").append(this.updateVersion)
        .append(",updateUri=\"").append(this.updateUri)
        .append("\"}");

    return result.toString();
  }

  /**
   * Checks the server for an update.
   *
   * @param proxy The Thin Client proxy interface.
   * @param clientPackageCode The client's package code.
   * @param clientVersion The client version.
   *
   * @return The update version that holds the update information.
   *
   * @throws IOException If an I/O error occurs.
   * @throws WtcUpdateException If an update exception occurs.
   */
  public static WtcUpdate checkForUpdate(WtcProxyInfo proxy, String clientPackageCode,
      WtcVersionString clientVersion) throws IOException, WtcUpdateException {
    // The finally block pairs the exit log with the entry log, even when a request or parse step
    // throws.
    try {
      WtcLog.info(TAG, "+checkForUpdate(proxy=" + proxy + ", clientPackageCode=\"" + clientPackageCode
          + "\", clientVersion=" + clientVersion + ")");

      // Get the update request URI.
      WtcUri updateRequestUri = WtcUriPlatform.parse(proxy.getSoftwareVersionCheckURL());
      WtcUri.Builder updateRequestBuilder = updateRequestUri.buildUpon();
      updateRequestBuilder.appendQueryParameter("pc", clientPackageCode);
      updateRequestBuilder.appendQueryParameter("ver", clientVersion.toString());

      // The pc and ver parameters must be in the URI before verifyQuery adds the nonce.
      updateRequestUri = updateRequestBuilder.build();

      // Verify the query and add the random nonce
      updateRequestUri = WtcLocator.verifyQuery(updateRequestUri, "nonce", WtcCryptoUtilPlatform.getRandomInt64());

      // <ServerResponse Error="0">
      //  <SoftwareVersionInfo CurrVersion="1.500" InstallLocationURI="url" ForceSoftwareUpdate="N"/>
      // </ServerResponse>

      // Get the response
      Element xmlRoot;

      try {
        xmlRoot = WtcNet.makeRequestXml(updateRequestUri);
      } catch (WtcLocatorException.WtcLocatorResponseInvalidException e) {
        // Only the invalid-response exception is wrapped, so the request URI travels with it.
        throw new WtcUpdateException(updateRequestUri, "makeRequestXml", e);
      }

      if (xmlRoot == null) {
        throw new WtcUpdateException(updateRequestUri, "XML response not valid");
      }

      // ServerResponse node
      String xmlRootTag = xmlRoot.getTagName();

      if (!xmlRootTag.equals("ServerResponse")) {
        throw new WtcUpdateException(updateRequestUri, "XML root node name is not \"ServerResponse\"");
      }

      // ServerResponse Error attribute
      String xmlRootError = xmlRoot.getAttribute("Error");

      // getAttribute returns an empty string for an absent attribute, so this covers both a
      // missing and a blank Error.
      if (WtcString.isNullOrEmpty(xmlRootError)) {
        throw new WtcUpdateException(updateRequestUri, "ServerResponse node has no \"Error\" attribute");
      }

      // A non-numeric value throws NumberFormatException, which is unchecked and not wrapped.
      int xmlRootErrorValue = Integer.parseInt(xmlRootError);

      // Any nonzero code aborts the check. The package code is kept so the error can be reported
      // with WtcLocatorErrorCodes.
      if (xmlRootErrorValue != 0) {
        throw new WtcUpdateErrorException(updateRequestUri, clientPackageCode, xmlRootErrorValue);
      }

      // SoftwareVersionInfo node
      NodeList sviNodes = xmlRoot.getElementsByTagName("SoftwareVersionInfo");

      // getElementsByTagName searches all descendants, not only direct children. An empty list
      // comes back rather than null, so the length test below does the real check.
      if (sviNodes == null) {
        throw new WtcUpdateException(updateRequestUri, "ServerResponse node has no \"SoftwareVersionInfo\" child node(s)");
      }

      // Exactly one node is accepted; zero or duplicate SoftwareVersionInfo nodes are rejected.
      if (sviNodes.getLength() != 1) {
        throw new WtcUpdateException(updateRequestUri, "ServerResponse node \"SoftwareVersionInfo\" must only have one child node");
      }

      // SoftwareVersionInfo node processing
      Node sviNode = sviNodes.item(0);
      WtcUpdate result = new WtcUpdate(sviNode, clientVersion);

      return result;
    } finally {
      WtcLog.info(TAG, "-checkForUpdate(proxy=" + proxy + ", clientPackageCode=\"" + clientPackageCode
          + "\", clientVersion=" + clientVersion + ")");
    }
  }
}
