/*
 * Decides which features the client may use by comparing a server version with the fixed
 * thresholds declared here. Each check is a static test with no shared state. A null version gives
 * false, except in requiresEndpointLookups, which treats an unknown server as one that needs
 * lookups and returns true.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.util.WtcVersionString;

public class WtcFeatureCapabilities
{
    /**
     * Thresholds used by the checks below; all but VERSION_5_7_3_53081 have 0 as their fourth
     * part.
     */
    public static final WtcVersionString VERSION_5_3_0 = new WtcVersionString("5.3.0.0");
    public static final WtcVersionString VERSION_5_6_0 = new WtcVersionString("5.6.0.0");
    public static final WtcVersionString VERSION_5_7_0 = new WtcVersionString("5.7.0.0");
    public static final WtcVersionString VERSION_5_7_3 = new WtcVersionString("5.7.3.0");
    public static final WtcVersionString VERSION_5_7_3_53081 = new WtcVersionString("5.7.3.53081");
    public static final WtcVersionString VERSION_5_8_1 = new WtcVersionString("5.8.1.0");

    private WtcFeatureCapabilities()
    {
    }

    public static boolean requiresEndpointLookups(WtcVersionString version)
    {
        // A null version counts as needing lookups, which is the opposite default from every other
        // check in this class.
        return (version != null) ? version.lessThan(VERSION_5_7_0) : true;
    }

    public static boolean supportsBatchedEndpoints(WtcVersionString version)
    {
        return (version != null) ? version.greaterThanOrEqualTo(VERSION_5_8_1) : false;
    }

    public static boolean supportsGoneBit(WtcVersionString version)
    {
        return (version != null) ? version.greaterThanOrEqualTo(VERSION_5_8_1) : false;
    }

    public static boolean hasLocationUpdatesOnSPC(WtcVersionString version)
    {
        // True exactly when supportsGoneBit is false, except that a null version gives false for
        // both.
        return (version != null) ? !version.greaterThanOrEqualTo(VERSION_5_8_1) : false;
    }

    public static boolean supportsAddressBook(WtcVersionString version)
    {
        // Versions from 5.8.1 on qualify, and so does any version whose major, minor and build
        // equal those of 5.7.0, as tested by isMtaServer.
        return (version != null) ? ((version.greaterThanOrEqualTo(VERSION_5_8_1)) || isMtaServer(version)) : false;
    }

    public static boolean supportsPrivateCallPushToTalk(WtcVersionString version)
    {
        return (version != null) ? version.greaterThanOrEqualTo(VERSION_5_7_0) : false;
    }

    public static boolean supportsCallConnected(WtcVersionString version)
    {
        return (version != null) ? version.greaterThanOrEqualTo(VERSION_5_7_0) : false;
    }


    public static boolean isOlderThan58(WtcVersionString version)
    {
        // Returns false on null, so a false result does not prove the server is 5.8.1 or newer.
        return (version != null) ? version.lessThan(VERSION_5_8_1) : false;
    }

    public static boolean supportsTextMessaging(WtcVersionString version)
    {
        // This threshold has a nonzero fourth part, 53081, so the check depends on the last
        // component and not only on 5.7.3.
        return (version != null) ? version.greaterThanOrEqualTo(VERSION_5_7_3_53081) : false;
    }

    //Check if we are a MTA server (any 5.7.0 revision).

    private static boolean isMtaServer(WtcVersionString version)
    {
        // Reached only after the null check in supportsAddressBook; the fourth component is not
        // compared.
        return version.getMajor() == VERSION_5_7_0.getMajor() && version.getMinor() == VERSION_5_7_0.getMinor() && version.getBuild() == VERSION_5_7_0.getBuild();
    }
}
