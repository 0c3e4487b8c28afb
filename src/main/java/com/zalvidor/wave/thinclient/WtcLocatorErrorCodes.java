/*
 * Defines the integer result codes for locator replies and turns them into display text. getName
 * maps each known code to a fixed phrase. toString puts that phrase in quotes and adds the number
 * in parentheses, in decimal or hexadecimal.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.util.WtcString;

public class WtcLocatorErrorCodes
{
    public static final int OK = 0;	
    public static final int ActionNotSupported = 1;
    public static final int NoProxyFound = 2;
    public static final int UnsupportedPackageCode = 3;
    /**
     * Cloud codes are set by WtcLocatorResponse from a cloud error reply, or by WtcLocatorCloud on
     * timeout or missing data.
     */
    public static final int CloudLocatorCredentials = 98;
    public static final int CloudLocatorTimeout = 99;
    public static final int CloudLocatorNoVoiceStackDefined = 95;
    public static final int CloudLocatorNoVoiceStackAccess = 96;

    public static boolean isOK(int errorCode)
    {
        return errorCode == OK;
    }

    public static boolean isError(int errorCode)
    {
        // Any nonzero value counts as an error, including codes not declared here.
        return errorCode != OK;
    }

    public static String getName(int errorCode)
    {
        String s = null;

        switch (errorCode)
        {
        case OK: s = "OK"; break;
        case ActionNotSupported: s = "Action Not Supported"; break;
        case NoProxyFound: s = "No Proxy Found"; break;
        case UnsupportedPackageCode: s = "Unsupported Package Code"; break;
        case CloudLocatorCredentials: s = "Cloud Locator Credentials Failure"; break;
        case CloudLocatorTimeout: s = "Cloud Locator Timeout"; break;
        case CloudLocatorNoVoiceStackDefined: s = "Cloud Locator No Voice Stack Defined"; break;
        case CloudLocatorNoVoiceStackAccess: s = "Cloud Locator No Voice Stack Access"; break;

        // Codes not declared here, such as an unknown value from a ServerResponse Error attribute,
        // get the name "?".
        default: s = "?"; break;
        }
        return s;
    }

    public static String toString(int errorCode)
    {
        return toString(errorCode, 'd');
    }

    public static String toString(int errorCode, char format)
    {
        String s;

        // 'x', 'h' and every other format character fall through to the hexadecimal branch; only
        // 'd' prints decimal.
        switch (format)
        {
        case 'd': s = '\"' + getName(errorCode) + "\"(" + WtcString.formatNumber(errorCode, 1) + ')'; break;

        case 'x':
        case 'h':

        default: s = '\"' + getName(errorCode) + "\"(0x" + WtcString.toHexString(errorCode, 1) + ')'; break;
        }
        return s;
    }
}
