/*
 * Watchdog that calls its listener when nothing re-arms it within an interval: the current request
 * timeout plus a ping interval clamped to 5 s–120 s. reset() re-arms it; reset(true) first
 * measures the gap since it was last armed and uses that as the new interval. All state changes
 * happen under syncCancel. Once closed, cancel() returns -1, which stops reset() and schedule()
 * from arming a task again. The short value the listener returns is kept and handed back to it on
 * the next timeout.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.util.Timer;
import java.util.TimerTask;

public class WtcPingRequestRxTimeout {
  private static final String TAG = WtcLog.TAG(WtcPingRequestRxTimeout.class);
  private static final boolean VERBOSE_LOG = false;

  private final int INTERVAL_PING_MS_MAX = 120000; // 120s
  private final int INTERVAL_PING_MS_MIN = 5000; // 5s

  private final Object syncCancel = new Object();
  private final WtcConnectionStatistics connectionStatistics;
  private final IPingRequestRxTimeoutListener listener;

  private short lastPingRequestTxId;
  private Timer timer;
  private TimerTask timerTask;
  /**
   * Most recent measured gap between arming and a reset(true). It is clamped only when used.
   */
  private long timePingInterval;
  private long timeStarted;
  private boolean closed;

  public WtcPingRequestRxTimeout(IPingRequestRxTimeoutListener listener, WtcConnectionStatistics connectionStatistics) {
    this.listener = listener;
    this.connectionStatistics = connectionStatistics;
    timer = new Timer();
    lastPingRequestTxId = 0;
    timePingInterval = INTERVAL_PING_MS_MAX;
  }

  public void close() {
    try {
      WtcLog.debug(TAG, "+close()");

      synchronized(syncCancel) {
        cancel();

        closed = true;

        if (timer != null) {
          WtcLog.debug(TAG, "timer.cancel()");
          timer.cancel();
          timer = null;
        }
      }
    }
    finally {
      WtcLog.debug(TAG, "-close()");
    }
  }

  /**
   * Returns -1 when closed, INTERVAL_PING_MS_MAX when nothing is armed, and otherwise the
   * milliseconds since arming. Callers treat any non-negative value as permission to re-arm.
   */
  public long cancel() {
    long elapsedMs = -1;

    synchronized(syncCancel) {
      if (closed) {
        elapsedMs = -1;
      }
      else if ((timer == null) || (timerTask == null)) {
        elapsedMs = INTERVAL_PING_MS_MAX;
      }
      else {
        timerTask.cancel();
        timerTask = null;

        final long timeoutMs = System.currentTimeMillis();
        elapsedMs = (timeoutMs-timeStarted);
      }
      return elapsedMs;
    }
  }

  public void reset(boolean calculatePingInterval) {
    synchronized(syncCancel) {
      if (cancel() >= 0) {
        if (calculatePingInterval) {
          final long timeoutMs = System.currentTimeMillis();
          // Example: armed at t=0 and reset(true) at t=30000 gives an interval of 30000.
          timePingInterval = (timeoutMs-timeStarted);
        }

        final long timeoutMs = connectionStatistics.latency.getRequestTimeoutMs();
        // Example: with a request timeout of 3000, an interval of 30000 gives 33000, an interval
        // of 2000 gives 8000, and an interval of 200000 gives 123000.
        final int timeoutInterval = (int)(timeoutMs + Math.max(INTERVAL_PING_MS_MIN, Math.min(timePingInterval, INTERVAL_PING_MS_MAX)));
        schedule(timeoutInterval);
      }
    }
  }

  protected void schedule(int timeoutMs) {
    synchronized(syncCancel) {

      // Cancelling again under the same lock ensures only one task is ever armed. timer is
      // non-null here because only close() nulls it, and it sets closed first.
      if (cancel() >= 0) {
        timerTask = new TimerTask() {
          public void run() {
            WtcPingRequestRxTimeout.this.run(this, timeoutMs);
          }
        };
        timeStarted = System.currentTimeMillis();
        timer.schedule(timerTask, timeoutMs);
      }
    }
  }

  protected void run(TimerTask task, int timeoutMs) {
    try {
      WtcLog.warn(TAG, "+run(timeoutMs="+timeoutMs+")");

      final long elapsedMs;
      synchronized(syncCancel) {
        // Only the task still armed times out; the listener is called outside the lock.
        if (timerTask != task) {
          return;
        }
        timerTask = null;
        elapsedMs = System.currentTimeMillis()-timeStarted;
      }
      // Nothing re-arms the watchdog after it fires; only a later reset() does.
      lastPingRequestTxId = listener.onPingRequestRxTimeout(timeoutMs, elapsedMs, lastPingRequestTxId);
    }
    catch (final Exception e) {
      // Catching keeps a listener exception from ending the Timer thread.
      WtcLog.error(TAG, "EXCEPTION run(timeoutMs="+timeoutMs+")", e);
    }
    finally {
      WtcLog.warn(TAG, "-run(timeoutMs="+timeoutMs+")");
    }
  }

  public interface IPingRequestRxTimeoutListener {
    short onPingRequestRxTimeout(long timeoutMs, long elapsedMs, short lastPingRequestTxId);
  }
}
