/*
 * Arms a timeout for each outgoing KEX request and control request, and later matches the incoming
 * response to cancel it. start() is called on send: it files the task in a single KEX slot or in a
 * map keyed by transaction id, records the newest transaction id for each opcode, and schedules
 * the task on the shared Timer. cancel() is called on receive: it removes the task, logs and feeds
 * the latency into connectionStatistics, and tells the caller whether the response answers a
 * superseded request. Incoming control traffic also resets the ping watchdog. A null timer marks
 * the filter closed, and both scheduling and firing check it.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.util.IntegerPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WTC Message filter.
 */
public class WtcMessageFilter {

  private static final String TAG = WtcLog.TAG(WtcMessageFilter.class);
  private static final boolean VERBOSE_LOG = false;
  private static final boolean REQUEST_TIMEOUT_DISABLED = false;

  private final IRequestTxResponseRxTimeoutListener listenerRequestTxResponseRxTimeout;
  private final WtcConnectionStatistics connectionStatistics;
  /**
   * Used as the delay for the next task started. Each matched response replaces it with the value
   * returned by connectionStatistics.latency.add(), so it follows measured round-trip times.
   */
  private int requestTxResponseRxTimeoutMs = WtcStack.TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_DEFAULT;

  /**
   * Read into a local copy before use because close() nulls this field.
   */
  private WtcPingRequestRxTimeout timeoutPingRequestRx;
  /**
   * Holds at most one outstanding KEX task. Only a KEX response in cancel(), or close(), clears
   * it.
   */
  private RequestTxResponseRxTimeoutTask taskKex;
  /**
   * Maps an opcode Integer to the transaction id of the newest control request sent with that
   * opcode. cancel() uses it to spot responses to requests that have since been superseded.
   */
  private final Hashtable latestOpCodeRequestTransactionId;
  /**
   * Maps a transaction id Integer to the pending timeout task for that control request.
   */
  private final Hashtable tasksControl;
  private Timer timer;

  public WtcMessageFilter(IRequestTxResponseRxTimeoutListener listenerRequestTxResponseRxTimeout,
                            WtcPingRequestRxTimeout.IPingRequestRxTimeoutListener listenerPingRequestRxTimeout,
                            WtcConnectionStatistics connectionStatistics)
  {
    this.listenerRequestTxResponseRxTimeout = listenerRequestTxResponseRxTimeout;
    this.connectionStatistics = connectionStatistics;
    latestOpCodeRequestTransactionId = new Hashtable();
    tasksControl = new Hashtable();
    timer = new Timer();
    timeoutPingRequestRx = new WtcPingRequestRxTimeout(listenerPingRequestRxTimeout, connectionStatistics); 
    // Arms the ping watchdog at once. Its interval starts at the maximum and is widened by the
    // current request timeout.
    timeoutPingRequestRx.reset(false);
  }

  public void close() {
    try {
      WtcLog.info(TAG, "+close()");
      
      if (timeoutPingRequestRx != null) {
        WtcLog.info(TAG, "timeoutPingRequestRx.close()");        
        timeoutPingRequestRx.close();
        timeoutPingRequestRx = null;
      }
      
      // Runs under the same monitor that RequestTxResponseRxTimeoutTask.run() takes, so a task
      // firing at the same moment sees a null timer and skips the listener.
      synchronized (this) {
        if (timer != null) {
          // Timer.cancel() discards every scheduled task, so no pending request timeout fires
          // after close.
          timer.cancel();
          timer = null;
        }
        
        taskKex = null;
        
        synchronized (tasksControl) {
          tasksControl.clear();
        }
        
        synchronized (latestOpCodeRequestTransactionId) {
          latestOpCodeRequestTransactionId.clear();
        }
      }
    }
    finally {
      WtcLog.info(TAG, "-close()");
    }
  }

  public void start(WtcpMessage message) {

    // Start timer...

    final int timeoutMs = requestTxResponseRxTimeoutMs;
    final byte messageType = message.getMessageType();
    RequestTxResponseRxTimeoutTask task = null;

    switch (messageType) {
      case 3: // KEX request
        synchronized (this) {
          // A second KEX request cannot be started until the first is answered or the filter is
          // closed.
          if (taskKex != null) {
            throw new IllegalStateException("KEX message already in progress");
          }
          task = new RequestTxResponseRxTimeoutTask(timeoutMs, messageType, -1, -1);
          taskKex = task;
        }
        break;

      case 4: // CNTL request
        final WtcpControlHeader controlHeader = (WtcpControlHeader) message.getSubHeader();
        // Only control requests get a timeout. Other op types fall through with task still null.
        if (controlHeader.verOpCode.getOpType() == 1) // Control Request
        {
          final Integer opCode = IntegerPlatform.valueOf(controlHeader.verOpCode.getOpCode());
          final Integer transactionId = IntegerPlatform.valueOf(controlHeader.transactionId);

          synchronized (latestOpCodeRequestTransactionId) {
            // Overwrites any earlier id for the same opcode, so only the newest request counts as
            // the latest.
            latestOpCodeRequestTransactionId.put(opCode, transactionId);
          }

          task = new RequestTxResponseRxTimeoutTask(timeoutMs, messageType, opCode.intValue(), transactionId.intValue());
          synchronized (tasksControl) {
            tasksControl.put(transactionId, task);
          }
        }
        break;

    }

    if (task != null) {
      synchronized (this) {
        // After close() the task is built but never scheduled, so it never fires.
        if (timer != null) {
          timer.schedule(task, timeoutMs);
        }
      }
    }

  }

  /**
   * Returns true when a control response answers an older request than the newest one tracked for
   * its opcode, so the caller can ignore it. Throws when a response or tracked redirect has no
   * recorded request for its opcode.
   */
  public boolean cancel(WtcpMessage message)
    throws WtcStackException.WtcStackMessageReceiveResponseUnexpectedException
  {
    // Cancel timer...

    boolean retVal = false;
    RequestTxResponseRxTimeoutTask task = null;
    final byte messageType = message.getMessageType();

    switch (messageType) {
      case 3: // KEX request
        synchronized (this) {
          // Taking and clearing the slot under the lock cancels a KEX task exactly once and lets
          // the next KEX start.
          task = taskKex;
          taskKex = null;
        }
        break;

      case 4: // CTRL request
        final WtcpControlHeader controlHeader = (WtcpControlHeader) message.getSubHeader();
        final int opType = controlHeader.verOpCode.getOpType();
        final int opCode = controlHeader.verOpCode.getOpCode();
        switch (opType) {
          case 1: // Request
            final WtcPingRequestRxTimeout pingRequestRxTimeout = timeoutPingRequestRx;
            if (pingRequestRxTimeout != null) {
              // A request from the peer re-arms the watchdog with true, which makes the time since
              // it was last armed the new ping interval.
              pingRequestRxTimeout.reset(true);
            }
            break;
          case 2: // Response
          // Fall-through
          case 4: // Redirect
            final int transactionId = controlHeader.transactionId;
            synchronized (tasksControl) {
              // The task is removed before any checks below, so its timeout stops even when this
              // method then throws.
              task = (RequestTxResponseRxTimeoutTask) tasksControl.remove(IntegerPlatform.valueOf(transactionId));
            }
            
            // Reset ping watchdog
            if ((opType == 2) || ((opType == 4) && ((opCode == 38) || (opCode == 39)))) {
              final WtcPingRequestRxTimeout pingResponseRxTimeout = timeoutPingRequestRx;
              if (pingResponseRxTimeout != null) {
                pingResponseRxTimeout.reset(false);
              }
  
              // Look for unexpected Request response
              Integer latestTransactionId;
              synchronized (latestOpCodeRequestTransactionId) {

                final Integer opCodeValue = IntegerPlatform.valueOf(opCode);
                latestTransactionId = (Integer) latestOpCodeRequestTransactionId.get(opCodeValue);
                // For opcodes 39, 23 and 6, a placeholder id of 1 stands in when no request was
                // recorded, so no exception is thrown. Example: a 39 response with transactionId 5
                // and nothing tracked gets latest 1; since 1 != 5, the method returns true.
                if ((latestTransactionId == null) && (opCode == 39)) {
                  WtcLog.info(TAG, "Creating TransactionId for CallPushToTalkOff");
                  latestTransactionId = Integer.valueOf(1);
                }
                else if ((latestTransactionId == null) && (opCode == 23)) {
                  WtcLog.info(TAG, "Creating TransactionId for EndpointPropertyFilterSet");
                  latestTransactionId = Integer.valueOf(1);
                }
                else if ((latestTransactionId == null) && (opCode == 6)) {
                  WtcLog.info(TAG, "Creating TransactionId for SessionClose");
                  latestTransactionId = Integer.valueOf(1);
                }
  
                // Example: an ON response with id 7 while an OFF request with id 8 is tracked is
                // compared against 8; since 8 != 7, it is ignored.
                if (opCode == 38) {
                  // Handle case where Call Push to Talk ON response arrives after a Call Push to Talk OFF request
                  final Integer latestCallPushToTalkOffTransactionId = (Integer) latestOpCodeRequestTransactionId.get(IntegerPlatform.valueOf(39));
                  if (latestCallPushToTalkOffTransactionId != null) {
                    WtcLog.info(TAG, "Call PTT OFF is in transit; ignoring Call PTT ON response");
                    latestTransactionId = latestCallPushToTalkOffTransactionId;
                  }
                }
                else if (opCode == 39) {
                  // An OFF response clears its entry, so later ON responses are again compared
                  // with the latest ON request.
                  latestOpCodeRequestTransactionId.remove(opCodeValue);
                }
              }
  
              // Throwing here skips the latency update below, even though a task may already have
              // been removed.
              if (latestTransactionId == null) {
                WtcLog.error(TAG, "UNEXPECTED: RXed Response for non-tracked Request; opCode="+WtcpConstants.WtcpOpCode.toString(opCode)+"; transactionId="+transactionId);
                throw new WtcStackException.WtcStackMessageReceiveResponseUnexpectedException(opCode, transactionId);
              }
  
              // Ignore responses to superseded requests
              switch (opCode) {
                case 10: // fall-through
                case 13: // fall-through
                case 14: // fall-through      
                case 32: // fall-through      
                case 35: // fall-through            
                case 38: // fall-through
                case 39:
                  if (latestTransactionId.intValue() != transactionId) {
                    retVal = true;
                  }
              }
            }
            break;
        }
        break;
    }

    // task is null when no timer was armed, such as a KEX response with no KEX pending or an
    // unknown transaction id.
    if (task != null) {
      // Cancel and calculate elapsed time...
      task.cancel();
      int latencyMs = task.getElapsedMs();
      
      switch (task.messageType) {
        case 3:
          WtcLog.warn(TAG, "$LATENCY: KEX = "+latencyMs+"ms");
          break;
          
        case 4:
          switch (task.opCode) {
            case 13:
              WtcLog.warn(TAG, "$LATENCY: PTT = "+latencyMs+"ms");
              break;
          }
          break;

      }
      
      requestTxResponseRxTimeoutMs = connectionStatistics.latency.add(latencyMs);
    }

    return retVal;
  }

  /**
   * Remembers its creation time, so one object serves both to measure latency when cancelled and
   * to report the elapsed time when it fires.
   */
  private class RequestTxResponseRxTimeoutTask
    extends TimerTask
  {
    private final String TAG = WtcLog.TAG(RequestTxResponseRxTimeoutTask.class);

    public final long timeCreated;
    public final int timeoutMs;
    public final byte messageType;
    /**
     * Both this field and transactionId are -1 for KEX tasks.
     */
    public final int opCode;
    public final int transactionId;

    public RequestTxResponseRxTimeoutTask(int timeoutMs, byte messageType, int opCode, int transactionId) {
      this.timeCreated = System.currentTimeMillis();
      this.timeoutMs = timeoutMs;
      this.messageType = messageType;
      this.opCode = opCode;
      this.transactionId = transactionId;
    }

    @Override
    public String toString() {
      final StringBuffer sb = new StringBuffer();

      sb.append("timeCreated=").append(timeCreated).append(", timeoutMs=").append(timeoutMs);
      sb.append(", messageType=").append(WtcpConstants.WtcpMessageType.toString(messageType));
      if (messageType == 4) {
        sb.append('{');
        sb.append("opCode=").append(WtcpConstants.WtcpOpCode.toString(opCode));
        sb.append(", transactionId=").append("0x").append(WtcString.toHexString(transactionId, 2));
        sb.append('}');
      }

      return sb.toString();
    }

    public int getElapsedMs() {
      final long elapsedMs = System.currentTimeMillis()-timeCreated;
      return (int) elapsedMs;
    }
    
    @Override
    public void run() {
      try {
        WtcLog.info(TAG, "+run()");

        final int elapsedMs = getElapsedMs();
        // Locks the outer filter, the same monitor close() holds while nulling timer, so the
        // listener is never called after close. The listener also runs while holding this lock.
        synchronized (WtcMessageFilter.this) {
          if (timer == null) {
            // Ignore timeout
            return;
          }
          listenerRequestTxResponseRxTimeout.onRequestTxResponseRxTimeout(timeoutMs, elapsedMs, messageType, opCode, transactionId);
        }
      }
      catch (final Exception e) {
        WtcLog.error(TAG, "run()", e);
      }
      finally {
        WtcLog.info(TAG, "-run()");
      }
    }

  } // inner class RequestTxResponseRxTimeoutTask

  public class WtcpMediaMessageFilter {
    public void add(WtcpMediaHeader mediaHeader) {
    }
  }

  public interface IRequestTxResponseRxTimeoutListener {
    /**
     * Called on the Timer thread with the values the task captured when it was created.
     */
    void onRequestTxResponseRxTimeout(long timeoutMs, long elapsedMs, byte messageType, int opCode, int transactionId);
  }

}
