package com.zalvidor.wave.thinclient.util;

import android.content.Context;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads and clears the device log through the logcat command. Where logcat cannot run, load
 * returns a short note instead and clear does nothing.
 */
public class WaveLogCat
{
    private static final String TAG = WtcLog.TAG(WaveLogCat.class);

    public static void clear()
    {
        try
        {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
            process.waitFor();
        }
        catch (IOException e)
        {
            WtcLog.warn(TAG, "clear(): logcat not available: " + e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The logcat buffer as the app may read it (on newer Android, its own lines only), keeping
     * the newest lines within maxBytes characters.
     */
    public static String load(Context context, int maxBytes)
    {
        StringBuilder log = new StringBuilder();
        try
        {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    log.append(line).append(WaveUtils.LINEFEED);
                    if (log.length() > maxBytes)
                    {
                        // Drop the oldest text, cutting at a line start where possible.
                        int cut = log.length() - maxBytes;
                        int nextLine = log.indexOf(WaveUtils.LINEFEED, cut);
                        log.delete(0, (nextLine == -1) ? cut : nextLine + WaveUtils.LINEFEED.length());
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            WtcLog.warn(TAG, "load(): logcat not available: " + e);
            log.append("(logcat not available: ").append(e.getMessage()).append(')');
        }
        return log.toString();
    }

    private WaveLogCat() {}
}
