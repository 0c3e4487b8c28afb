package com.zalvidor.wave.thinclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * App, device and time-formatting helpers.
 */
public class WaveUtils
{
    public static final String LINEFEED = System.getProperty("line.separator", "\n");

    /**
     * Runs in WtcLog's static initialiser, so it must not log.
     */
    public static int getNumberOfCores()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    private static PackageInfo getPackageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The manifest's versionName, or null when there is none.
     */
    public static String getVersionName(Context context)
    {
        PackageInfo info = getPackageInfo(context);
        return (info == null) ? null : info.versionName;
    }

    /**
     * The versionName cut to "major.minor.build", e.g. "5.8.1" for "5.8.1.1234"; "" when there is none.
     */
    public static String getSimpleVersionName(Context context)
    {
        String versionName = getVersionName(context);
        if (WtcString.isNullOrEmpty(versionName))
        {
            return "";
        }
        String[] parts = WtcString.split(versionName, ".", 4);
        if (parts.length < 4)
        {
            return versionName;
        }
        return parts[0] + '.' + parts[1] + '.' + parts[2];
    }

    /**
     * The manifest's versionCode, 0 when the package info cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static Integer getVersionCode(Context context)
    {
        PackageInfo info = getPackageInfo(context);
        return (info == null) ? 0 : info.versionCode;
    }

    /**
     * True when the build carries no real version: no versionName, or one whose parts are all 0.
     */
    public static boolean isUnspecifiedVersion(Context context)
    {
        String versionName = getVersionName(context);
        if (WtcString.isNullOrEmpty(versionName))
        {
            return true;
        }
        try
        {
            return new WtcVersionString(versionName).equals(new WtcVersionString("0"));
        }
        catch (IllegalArgumentException e)
        {
            // A non-numeric name such as "dev" is still a name someone gave the build.
            return false;
        }
    }

    public static String getOsVersion()
    {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Manufacturer and model, without repeating the manufacturer when the model starts with it.
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))
        {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Human-readable duration, e.g. "1d 2h 3m 4s"; leading zero units are left out ("3m 4s").
     */
    public static String getDurationString(long durationMs)
    {
        long seconds = Math.max(0, durationMs) / 1000;
        long days = seconds / 86400;
        long hours = (seconds / 3600) % 24;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;

        StringBuffer sb = new StringBuffer();
        if (days > 0)
        {
            sb.append(days).append("d ");
        }
        if (days > 0 || hours > 0)
        {
            sb.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0)
        {
            sb.append(minutes).append("m ");
        }
        return sb.append(seconds).append('s').toString();
    }

    /**
     * Duration label for analytics events as "HH:MM:SS", e.g. "00:01:30" for 90500 ms.
     */
    public static String convertMSToAnalyticsDuration(long durationMs)
    {
        long seconds = Math.max(0, durationMs) / 1000;
        return WtcString.formatNumber(seconds / 3600, 2) + ':' + WtcString.formatNumber((seconds / 60) % 60, 2) + ':'
                + WtcString.formatNumber(seconds % 60, 2);
    }

    private WaveUtils() {}
}
