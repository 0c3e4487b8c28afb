/*
 * Stores an endpoint's position as an Android Location that reads and writes a comma-separated
 * text form of key=value pairs. The two-string constructor splits that text and applies each
 * recognized key to the matching Location field. toString writes the same keys back in the same
 * order, so its output can be fed to that constructor again. All timestamps go through one shared
 * formatter fixed to GMT. getStateOfLocation compares the stored time with the current clock to
 * split fresh positions from ones five minutes old or more.
 */
package com.zalvidor.wave.thinclient;

import android.location.Location;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WtcClientEndpointLocation extends Location
{
    public enum LocationState
    {
        Fresh,
        Older5Min
    }

    private static final String TAG = WtcLog.TAG(WtcClientEndpointLocation.class);
    /**
     * This shared instance is built from an empty value, which splits to a single part with no '='
     * and so sets no fields and marks the object empty. It is created before the formatter below
     * is assigned, which works only because no t= key is parsed here.
     */
    private static WtcClientEndpointLocation mEmptyLocation =
        new WtcClientEndpointLocation("", "");
    /**
     * Formats and parses a 14-digit timestamp with no separators, always in GMT once the static
     * block has run.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT_GMT = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * 5 × 60 × 1000 = 300000 ms, the age at which getStateOfLocation reports Older5Min.
     */
    public static final long REMOVE_TIME_MS = 300000; // 5 minutes
    /**
     * True only when the value-string constructor got an empty string; the other constructors
     * leave it false.
     */
    private boolean mLocationIsEmpty;

    static
    {
        // Both parse and format use this zone, so a timestamp means the same instant whatever the
        // device's own zone is.
        SIMPLE_DATE_FORMAT_GMT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public WtcClientEndpointLocation(String provider)
    {
        super(provider);
    }

    public WtcClientEndpointLocation(String provider, String value)
    {
        this(provider);

        /*
         * location format: t=<timestamp>,la=<latitude>,lo=<longitude>,a=<altitude>,v=<speed>,h=<bearing>
         */
        String[] parts = value.split(",");

        // Create location from WAVE location
        setLocationProperties(parts);

        // Any non-empty value counts as non-empty, even one with no usable pairs, and then
        // toString prints the default zero fields.
        mLocationIsEmpty = value.isEmpty();
    }

    public WtcClientEndpointLocation(String provider, Location location)
    {
        this(provider);
        set(location);
    }

    // Return an Empty Location
    public static WtcClientEndpointLocation emptyLocation()
    {
        return mEmptyLocation;
    }

    private static long tryGetTime(String value)
    {
        long time;
        try
        {
            Date d = SIMPLE_DATE_FORMAT_GMT.parse(value);
            time = d.getTime();
        }
        catch (ParseException e)
        {
            // A timestamp that will not parse is logged and replaced with now, so such a location
            // reads as Fresh.
            WtcLog.error(TAG, "tryGetTime: Unable to parse value=" + WtcString.quote(value));

            // Unable to parse, use current time
            time = new Date().getTime();
        }

        return (time);
    }

    public String toString()
    {
        String s;
        if (mLocationIsEmpty)
        {
            s = "";
        }
        else
        {
            StringBuffer loc = new StringBuffer();

            /*
             * location format:
             * t=<timestamp>,la=<latitude>,lo=<longitude>,a=<altitude>,v=<speed>,h=<bearing>
             */
            try
            {
                // Successfully Get Time from the Location
                loc.append("t=").append(SIMPLE_DATE_FORMAT_GMT.format(getTime()));
            }
            catch (Exception e)
            {
                // else set time as zero
                loc.append("t=0");
                WtcLog.error(TAG, e.toString());
            }

            loc.append(",la=").append(Double.toString(getLatitude())).
            append(",lo=").append(Double.toString(getLongitude())).
            append(",a=").append(Double.toString(getAltitude())).
            append(",v=").append(Float.toString(getSpeed())).
            append(",h=").append(Float.toString(getBearing()));

            s = loc.toString();
        }
        return (s);
    }

    private void setLocationProperties(String[] parts)
    {
        for (String part: parts)
        {
            String[] pair = part.split("=");

            // A part with no '=' or with more than one is skipped, as is "t=" because split drops
            // the trailing empty piece. Keys are lowercased, so "LA=1.5" sets latitude, and
            // unknown keys fall to default. A malformed number throws NumberFormatException out of
            // the constructor.
            if (pair.length == 2)
            {
                String key = pair[0].toLowerCase();
                String value = pair[1];

                switch (key)
                {
                    case "t":
                        setTime(tryGetTime(value));
                        break;
                    case "la":
                        setLatitude(Double.parseDouble(value));
                        break;
                    case "lo":
                        setLongitude(Double.parseDouble(value));
                        break;
                    case "a":
                        // Altitude is parsed as double, matching how toString writes it.
                        setAltitude(Double.parseDouble(value));
                        break;
                    case "v":
                        setSpeed(Float.parseFloat(value));
                        break;
                    case "h":
                        setBearing(Float.parseFloat(value));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public LocationState getStateOfLocation()
    {
        Long currentTime = new Date().getTime();
        // The comparison uses >=, so a fix exactly 300000 ms old is Older5Min and one 299999 ms
        // old is Fresh. A timestamp in the future gives a negative age and counts as Fresh.
        return (currentTime - getTime()) >= REMOVE_TIME_MS ? LocationState.Older5Min : LocationState.Fresh;
    }
}
