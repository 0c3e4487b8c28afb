/*
 * Collects per-session counters under this object's lock and formats them for the log. Counts and
 * bytes per message type are kept in four arrays indexed by the header's message type. The Latency
 * instance has its own lock and turns each measured round trip into the request timeout the caller
 * should use. reset clears every counter and the latency, and toString lists only message types
 * seen at least once.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * Counters of one session's connection: messages and bytes per message type in each direction,
 * locator and proxy connect attempts, disconnects, and the request round-trip latency that sets
 * the request timeout. Thread-safe.
 */
public class WtcConnectionStatistics
{
    private static final String TAG = WtcLog.TAG(WtcConnectionStatistics.class);

    /** The header's message type has 3 bits. */
    private static final int MESSAGE_TYPES = 8;

    /**
     * Indexed by message type from 0 to 7; the count and byte arrays share those indexes.
     */
    private final long[] rxedCount = new long[MESSAGE_TYPES];
    private final long[] rxedBytes = new long[MESSAGE_TYPES];
    private final long[] txedCount = new long[MESSAGE_TYPES];
    private final long[] txedBytes = new long[MESSAGE_TYPES];
    private int locatorAttempts;
    private int locatorSuccess;
    private int proxyConnectAttempts;
    private int proxyConnectSuccess;
    private int proxyDisconnects;

    public final Latency latency = new Latency();

    /**
     * Request round trips, smoothed as TCP does for its retransmission timeout (RFC 6298): the
     * timeout is the smoothed latency plus four times its variation, kept between
     * WtcStack.TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_MIN and _DEFAULT. Before any sample it is the
     * default.
     */
    public static class Latency
    {
        private int count;
        private int last;
        private int max;
        private double smoothed;
        private double variation;

        /**
         * Adds one measured round trip.
         *
         * @return the request timeout to use from now on, in ms
         */
        public synchronized int add(int ms)
        {
            // The first sample seeds both estimates: for a 100 ms round trip, smoothed becomes 100
            // and variation 50.
            if (count == 0)
            {
                smoothed = ms;
                variation = ms / 2.0;
            }
            else
            {
                // Variation is updated before smoothed, so it uses the previous smoothed value.
                // Example: after a first sample of 100 ms, a 200 ms sample gives variation 0.75*50
                // + 0.25*100 = 62.5 and smoothed 112.5.
                variation = 0.75 * variation + 0.25 * Math.abs(smoothed - ms);
                smoothed = 0.875 * smoothed + 0.125 * ms;
            }
            count++;
            last = ms;
            max = Math.max(max, ms);
            return getRequestTimeoutMs();
        }

        public synchronized int getRequestTimeoutMs()
        {
            if (count == 0)
            {
                return WtcStack.TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_DEFAULT;
            }
            // With those numbers the timeout is ceil(112.5 + 250) = 363 ms, which is then clamped
            // to the MIN..DEFAULT range.
            int timeout = (int) Math.ceil(smoothed + 4 * variation);
            return Math.max(WtcStack.TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_MIN,
                    Math.min(WtcStack.TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_DEFAULT, timeout));
        }

        /**
         * After a reset, getRequestTimeoutMs returns the default again until the next sample.
         */
        protected synchronized void reset()
        {
            count = 0;
            last = 0;
            max = 0;
            smoothed = 0;
            variation = 0;
        }

        @Override
        public synchronized String toString()
        {
            return "{count=" + count + ", lastMs=" + last + ", maxMs=" + max + ", smoothedMs=" + Math.round(smoothed)
                    + ", timeoutMs=" + getRequestTimeoutMs() + '}';
        }
    }

    public synchronized void incRxed(byte messageType, long bytes)
    {
        // Masking with 7 keeps the index in 0..7 for any byte, including negative ones: (byte) -1
        // maps to 7.
        rxedCount[messageType & 7]++;
        rxedBytes[messageType & 7] += bytes;
    }

    public synchronized void incTxed(byte messageType, int bytes)
    {
        txedCount[messageType & 7]++;
        txedBytes[messageType & 7] += bytes;
    }

    public synchronized void incLocatorAttempts()
    {
        locatorAttempts++;
    }

    public synchronized void incLocatorSuccess()
    {
        locatorSuccess++;
    }

    public synchronized void incProxyConnectAttempts()
    {
        proxyConnectAttempts++;
    }

    public synchronized void incProxyConnectSuccess()
    {
        proxyConnectSuccess++;
    }

    public synchronized void incProxyDisconnects()
    {
        proxyDisconnects++;
    }

    public synchronized void reset()
    {
        for (int i = 0; i < MESSAGE_TYPES; i++)
        {
            rxedCount[i] = 0;
            rxedBytes[i] = 0;
            txedCount[i] = 0;
            txedBytes[i] = 0;
        }
        locatorAttempts = 0;
        locatorSuccess = 0;
        proxyConnectAttempts = 0;
        proxyConnectSuccess = 0;
        proxyDisconnects = 0;
        latency.reset();
    }

    /**
     * This method is not synchronized itself, but toString takes the lock, so the logged snapshot
     * is consistent.
     */
    public void log()
    {
        WtcLog.info(TAG, toString());
    }

    private static void appendCounts(StringBuffer sb, String name, long[] counts, long[] bytes)
    {
        sb.append(name).append("={");
        boolean first = true;
        for (int i = 0; i < MESSAGE_TYPES; i++)
        {
            // Types never seen are skipped. A sample output is rxed={type2=5/340b}, and arrays
            // that are all zero print as rxed={}.
            if (counts[i] != 0)
            {
                if (!first)
                {
                    sb.append(", ");
                }
                first = false;
                sb.append("type").append(i).append('=').append(counts[i]).append('/')
                        .append(bytes[i]).append('b');
            }
        }
        sb.append('}');
    }

    @Override
    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer("{");
        appendCounts(sb, "rxed", rxedCount, rxedBytes);
        sb.append(", ");
        appendCounts(sb, "txed", txedCount, txedBytes);
        // Locator and proxy connects print as successes/attempts. Appending latency calls its
        // toString, which takes the Latency lock while this one is held.
        sb.append(", locator=").append(locatorSuccess).append('/').append(locatorAttempts)
                .append(", proxyConnect=").append(proxyConnectSuccess).append('/').append(proxyConnectAttempts)
                .append(", proxyDisconnects=").append(proxyDisconnects)
                .append(", latency=").append(latency)
                .append('}');
        return sb.toString();
    }
}
