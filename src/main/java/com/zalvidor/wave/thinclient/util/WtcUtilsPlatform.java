/*
 * Android helpers for printing an Intent, showing a toast from any thread and reading manifest
 * meta-data. Each toastShort and toastLong overload resolves its text, a resource id through
 * context.getString, and hands it with its duration to the one private toast method.
 */
package com.zalvidor.wave.thinclient.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class WtcUtilsPlatform
{
    private static final String TAG = WtcLog.TAG(WtcUtilsPlatform.class);

    /**
     * The intent with its extras, or "null".
     */
    public static String toString(Intent intent)
    {
        if (intent == null)
        {
            return "null";
        }
        // Starts from the intent's own toString, then appends each extra as key=value; a null
        // value prints as null.
        StringBuffer sb = new StringBuffer(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            sb.append(" extras={");
            boolean first = true;
            for (String key : extras.keySet())
            {
                // The flag puts ", " only between entries, so a single extra gives {k=v}.
                if (!first)
                {
                    sb.append(", ");
                }
                first = false;
                sb.append(key).append('=').append(extras.get(key));
            }
            sb.append('}');
        }
        return sb.toString();
    }

    public static void toastShort(Context context, String text)
    {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void toastShort(Context context, int resId)
    {
        toast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toastLong(Context context, String text)
    {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void toastLong(Context context, int resId)
    {
        toast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    /**
     * Shows the toast on the UI thread: at once when called there, else posted to it.
     */
    private static void toast(final Context context, final String text, final int duration)
    {
        Runnable show = new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, text, duration).show();
            }
        };
        // On a thread with no looper myLooper returns null, which differs from the main looper, so
        // the toast is posted; a posted toast appears after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            show.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * Reads an integer &lt;meta-data&gt; value of the application from the manifest.
     */
    public static int getMetaDataInt(Context context, String name, int defaultValue)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares none; getInt also returns
            // defaultValue when the name is missing or its value is not an integer, such as a
            // string.
            return (info.metaData == null) ? defaultValue : info.metaData.getInt(name, defaultValue);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Only a missing package is caught; it is logged and the default returned, so callers
            // do not see this exception.
            WtcLog.error(TAG, "getMetaDataInt(" + name + ")", e);
            return defaultValue;
        }
    }

    private WtcUtilsPlatform() {}
}
