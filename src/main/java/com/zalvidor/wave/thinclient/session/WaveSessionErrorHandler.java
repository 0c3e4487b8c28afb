/*
 * Turns a session event from the thin client, and any exception chain it carries, into an
 * immutable WaveSessionErrorInfo. That result says whether the session must stop, what the user
 * and the log should read, whether a prompt is offered, whether the stored password must be
 * cleared, and which notification to post. toErrorInfo walks nested instanceof tests from the
 * event type down to the inner throwable, filling local variables that feed one constructor call
 * at its end. Cases it does not recognise throw the private WaveSessionUnknownErrorException,
 * which its own catch block turns into a generic error result with a log capture and a
 * notification aimed at the debug activity. Both notification helpers funnel into
 * createNotification, which builds the PendingIntent.
 */
package com.zalvidor.wave.thinclient.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.WaveNotification;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcFakeDisconnectException;
import com.zalvidor.wave.thinclient.WtcFeatureCapabilities;
import com.zalvidor.wave.thinclient.WtcLocatorErrorCodes;
import com.zalvidor.wave.thinclient.WtcLocatorException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorErrorException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseEmptyException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseInvalidException;
import com.zalvidor.wave.thinclient.WtcStackException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageReceiveException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageReceiveHeaderInvalidException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageReceiveOverflowException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageReceiveResponseUnexpectedException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageReceiveTypeUnknownException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageReceiveUnderflowException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackMessageRequestResponseTimeoutException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackProxyConnectException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackProxyLocateLocatorException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackRemoteDisconnectException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackSecurityAgreementException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackSecurityException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackSecurityInitializationException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackSessionCloseException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackThreadException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackThreadProcessReceivedMessagesException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackThreadSendException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackUserProfilesEmptyException;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcNetworkExceptionPlatform;
import com.zalvidor.wave.thinclient.net.WtcNetworkExceptionPlatform.WtcNetworkHostnameNotVerifiedException;
import com.zalvidor.wave.thinclient.net.WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException;
import com.zalvidor.wave.thinclient.net.WtcNetworkExceptionPlatform.WtcNetworkUnreachableException;
import com.zalvidor.wave.thinclient.net.WtcSocketExceptionPlatform;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.util.WaveLogCat;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcThrowablePlatform;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/**
 * Holds only three final references fixed by the constructor. Each call to toErrorInfo works on
 * its own local variables and returns a new result object, so earlier calls leave nothing behind.
 * The context is used both to load string resources and, through its application context, to build
 * notification intents.
 */
public class WaveSessionErrorHandler
{
  // Logging =====================================================================================

  private static final String TAG =
    WtcLog.TAG(WaveSessionErrorHandler.class);

  // Extras ======================================================================================

  public static final String EXTRA_MESSAGE =
    "EXTRA_MESSAGE";

  /**
   * Bundle key for the captured log text that the catch block of toErrorInfo attaches to the error
   * notification's intent; that text is loaded with EMAIL_MAX_BYTES as its limit.
   */
  public static final String EXTRA_LOG_RAW =
    "EXTRA_LOG_RAW";

  /**
   * Bundle key for the id from android.os.Process.myPid, stored beside the raw log so the receiver
   * has the id of the process that built the report.
   */
  public static final String EXTRA_LOG_PID =
    "EXTRA_LOG_PID";

  // Fields ======================================================================================

  private final Context   mContext;
  /**
   * Activity opened by disconnected-case notifications. createNotification returns null whenever
   * this is null, even for error notifications that target the debug activity.
   */
  private final Class<?>  mClassActivityMain;
  /**
   * Activity opened by the unexpected-error notification built in the catch block of toErrorInfo;
   * if it is null, that notification is not created.
   */
  private final Class<?>  mClassActivityDebug;

  // Exceptions ==================================================================================

  public static class WaveDataDisconnectedException extends Exception
  {
  }

  // Types =======================================================================================

  public static int EMAIL_MAX_BYTES = 1024 * 56;

  /**
   * Wave Session Error Info
   * <p>
   * NOTE: This class is immutable.
   */
  public class WaveSessionErrorInfo
  {
    /**
     * whether stopping is required -OR- is managed by Android
     */
    private final boolean           mStopRequired;

    /**
     * message shown to the user, if any
     */
    private final String            mMessageUser;

    /**
     * message written to the log file, if any
     * <p>
     * NOTE: No user should ever see this.
     */
    private final String            mMessageDebug;

    /**
     * short debug description of the error, if any
     */
    private final String            mDebugSpeech;

    /**
     * notification marking when the session was stopped, if any
     */
    private final WaveNotification  mNotification;

    /**
     * dialog offering the user a choice, if any
     */
    private final WaveSessionPrompt mPrompt;

    /**
     * original {@link WaveSessionEvent} object from which this object was derived
     */
    private final WaveSessionEvent  mSessionEvent;

    /**
     * Only the set-credentials-error branch of toErrorInfo can leave this true; every other branch
     * and the catch block set it to false.
     */
    private final boolean mClearPasswordRequired;

    /**
     * mStopRequired getter
     */
    public boolean isStopRequired()
    {
      // True when the caller must stop the session itself. False results come from cases such as a
      // dropped remote connection, a fake disconnect or any unexpected exception.
      return mStopRequired;
    }

    /**
     * mMessageUser getter
     */
    public String getMessageUser()
    {
      // Null whenever the case has nothing for the user to see; toErrorInfo then skips the
      // notification for disconnected and set-credentials events.
      return mMessageUser;
    }

    /**
     * mMessageDebug getter
     */
    public String getMessageDebug()
    {
      // For cases that fell into the catch block, this is the thrown exception's message, which
      // for WaveSessionUnknownErrorException is the formatted debug text built just before the
      // throw.
      return mMessageDebug;
    }

    /**
     * mDebugSpeech getter
     */
    public String getDebugSpeech()
    {
      // Mostly a fixed English phrase naming the matched case. Credential code 8 stores the
      // localized no-profile message here instead, and after the catch block it is the phrase
      // carried by the unknown-error exception or "Completely Unhandled Exception".
      return mDebugSpeech;
    }

    /**
     * mNotification getter
     */
    public WaveNotification getNotification()
    {
      // Null when there is no user message, or when createNotification returned null because an
      // activity class is missing.
      return mNotification;
    }

    /**
     * mPrompt getter
     */
    public WaveSessionPrompt getPrompt()
    {
      // Non-null only for the locator SSL/IO case, which offers a yes/no prompt with no message
      // body.
      return mPrompt;
    }

    /**
     * mSessionEvent getter
     */
    public WaveSessionEvent getSessionEvent()
    {
      // The same event that was passed to toErrorInfo; it is null for the graceful sign-out case.
      return mSessionEvent;
    }

    /**
     * True for set-credentials errors with codes other than 8, and for code 8 only when no
     * profiles were delivered.
     */
    public boolean getClearPasswordRequired()
    {
      return mClearPasswordRequired;
    }

    @Override
    public String toString() {
      // Builds a brace-wrapped, comma-separated list of fields, passing the three text fields
      // through WtcString.quote.
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append('{');
      stringBuffer.append("mStopRequired=").append(mStopRequired);
      stringBuffer.append(", mMessageUser=").append(WtcString.quote(mMessageUser));
      stringBuffer.append(", mMessageDebug=").append(WtcString.quote(mMessageDebug));
      stringBuffer.append(", mDebugSpeech=").append(WtcString.quote(mDebugSpeech));
      stringBuffer.append(", mNotification=").append(mNotification);
      stringBuffer.append(", mPrompt=").append(mPrompt);
      stringBuffer.append(", mSessionEvent=").append(mSessionEvent);
      stringBuffer.append('}');
      return stringBuffer.toString();
    }

    //
    // PRIVATE CONSTRUCTORS
    //

    /**
     * @param stopRequired whether stopping is required -OR- is managed by Android
     * @param messageUser message shown to the user, if any
     * @param messageDebug message written to the log file, if any
     * @param debugSpeech short debug description of the error, if any
     * @param notification notification marking when the session was stopped, if any
     * @param prompt dialog offering the user a choice, if any
     * @param sessionEvent original {@link WaveSessionEvent} object from which this object was
     * derived
     * @param clearPasswordRequired whether the stored password has to be cleared
     */
    private WaveSessionErrorInfo(final boolean stopRequired,
                                 final String messageUser,
                                 final String messageDebug,
                                 final String debugSpeech,
                                 final WaveNotification notification,
                                 final WaveSessionPrompt prompt,
                                 final WaveSessionEvent sessionEvent,
                                 final boolean clearPasswordRequired)
    {
      // Only toErrorInfo calls this. The class is a non-static inner class, so each instance also
      // keeps a reference to the handler that created it.
      mStopRequired           = stopRequired;
      mMessageUser            = messageUser;
      mMessageDebug           = messageDebug;
      mDebugSpeech            = debugSpeech;
      mNotification           = notification;
      mPrompt                 = prompt;
      mSessionEvent           = sessionEvent;
      mClearPasswordRequired  = clearPasswordRequired;
    }
  }

  /**
   * Plain holder for the text of a two-button prompt. The fields are public and final, and any of
   * them is null when built from a resource id of -1.
   */
  public static class WaveSessionPrompt
  {
    public final String mTextTitle;
    public final String mTextMessage;
    public final String mTextButtonPositive;
    public final String mTextButtonNegative;

    public WaveSessionPrompt(final Context context,
                             final int textTitleResId,
                             final int textButtonPositiveResId,
                             final int textButtonNegativeResId)
    {
      // Form for prompts without a body: it passes -1 as the message id, so mTextMessage ends up
      // null.
      this(context, textTitleResId, -1, textButtonPositiveResId, textButtonNegativeResId);
    }

    public WaveSessionPrompt(final Context context,
                             final int textTitleResId,
                             final int textMessageResId,
                             final int textButtonPositiveResId,
                             final int textButtonNegativeResId)
    {
      // Resolves each id through getString, so -1 in any slot becomes null instead of triggering a
      // resource lookup.
      this(getString(context, textTitleResId),
           getString(context, textMessageResId),
           getString(context, textButtonPositiveResId),
           getString(context, textButtonNegativeResId));
    }

    public WaveSessionPrompt(final String textTitle,
                             final String textMessage,
                             final String textButtonPositive,
                             final String textButtonNegative)
    {
      mTextTitle          = textTitle;
      mTextMessage        = textMessage;
      mTextButtonPositive = textButtonPositive;
      mTextButtonNegative = textButtonNegative;
    }

    //
    // PRIVATE METHODS
    //

    private static String getString(final Context context,
                                    final int resId)
    {
      // -1 is the sentinel for no text. Any other value goes to Context.getString, which throws
      // Resources.NotFoundException for an id that does not exist.
      return (resId != -1)
        ? context.getString(resId)
        : null;
    }
  }

  // Constructors ================================================================================

  /**
   * Constructor
   */
  public WaveSessionErrorHandler(final Context context,
                                 final Class<?> classActivityMain,
                                 final Class<?> classActivityDebug)
  {
    // The context is not checked for null. Null activity classes are tolerated and only suppress
    // notifications (see createNotification).
    mContext            = context;
    mClassActivityMain  = classActivityMain;
    mClassActivityDebug = classActivityDebug;
  }

  // Methods =====================================================================================

  /**
   * Converts a {@link WaveSessionEvent} into a {@link WaveSessionErrorInfo}.
   */
  public WaveSessionErrorInfo toErrorInfo(final WaveSessionEvent sessionEvent,
                                          final boolean wereChannelsAndEndpointsEverReady,
                                          final WtcClient client)
  {
    // Defaults for every path. Each branch overwrites only what it needs, so anything a branch
    // leaves alone keeps these values. clearPasswordRequired starts true and is switched off by
    // every branch except set-credentials errors.
    boolean clearPasswordRequired = true;
    boolean stopRequired = false;
    String messageUser = null;
    String messageDebug = null;
    WaveNotification notification = null;
    WaveSessionPrompt prompt = null;
    String debugSpeech = null;

    // Every unrecognised case in this block throws WaveSessionUnknownErrorException. Other runtime
    // failures, such as a null error code reaching isOK, also land in the catch below, so ordinary
    // failures become a result rather than escaping the method.
    try
    {
      //
      // Compare the WaveSessionEvent object to each possible case in order; unexpected cases end
      // with an exception.

      Bundle extras = null;

      // Process the WaveSessionEvent object.
      if (sessionEvent == null)
      {
        // A null event means the user signed out: the session stops, the stored password is kept,
        // and no notification is built because messageUser stays null.
        WtcLog.warn(TAG, "toErrorInfo: sessionEvent == null; assuming graceful \"Sign Out\"");
        messageUser = null;
        messageDebug = null;
        debugSpeech = "Graceful Sign Out";
        stopRequired = true;
        clearPasswordRequired = false;
      }
      else if (sessionEvent instanceof WaveSessionEvent.WaveSessionEventDisconnected)
      {
        // Disconnect events never clear the password. That also holds for the ones that end in the
        // catch block, which sets the flag false itself.
        clearPasswordRequired = false;
        // <editor-fold defaultstate="collapsed" desc="WaveSessionEventDisconnected Event">
        final WaveSessionEvent.WaveSessionEventDisconnected eventDisconnected =
          (WaveSessionEvent.WaveSessionEventDisconnected) sessionEvent;

        // The exception carried by the event selects the sub-case. Null is reported with the
        // EXCEPTION_HANDLER_CELL_CALL text as "Cell Call" and does not stop the session.
        final Exception outerException = eventDisconnected.mException;

        if (outerException == null)
        {
          final String message = mContext.getString(R.string.EXCEPTION_HANDLER_CELL_CALL);
          messageUser = message;
          messageDebug = message;
          debugSpeech ="Cell Call";
        }
        else
        {
          if (outerException instanceof WtcFakeDisconnectException)
          {
            // A fake disconnect produces no messages at all, so no notification is built and
            // stopRequired stays false.
            messageUser = null;
            messageDebug = null;
            debugSpeech = null;
          }
          else
          {
            if (outerException instanceof WtcStackException)
            {
              // <editor-fold defaultstate="collapsed" desc="WtcStackException">
              final WtcStackException stackException = (WtcStackException) outerException;
              // The stack exception's subclass is tested first, and then, for some subclasses, the
              // inner throwable it wraps. This value may be null, and since instanceof is false
              // for null, a null inner throwable falls through to each group's unexpected case.
              final Throwable innerThrowable = stackException.innerThrowable;

              if (stackException instanceof WtcStackSecurityException)
              {
                // <editor-fold defaultstate="collapsed" desc="WtcStackSecurityException">
                final WtcStackSecurityException stackSecurityException = (WtcStackSecurityException) stackException;
                final int kexSize = stackSecurityException.kexSize;

                // Every security failure stops the session. The flag is set before the subclass
                // test, so the unknown branch sets it too, but the catch block then resets it to
                // false.
                stopRequired = true;

                if (stackSecurityException instanceof WtcStackSecurityInitializationException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Key Exchange Initialization">
                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_CRYPTO_INIT);
                  messageUser = message;
                  // kexSize goes only into the debug text; for example, a kexSize of 2048 gives
                  // the user message followed by " 2048".
                  messageDebug = message + " " + kexSize;
                  debugSpeech = "Key Exchange Initialization";
                  // </editor-fold>
                }
                else if (stackSecurityException instanceof WtcStackSecurityAgreementException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Key Exchange Handshake Error">
                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_CRYPTO_HANDSHAKE);
                  messageUser = message;
                  messageDebug = message + " " + kexSize;
                  debugSpeech = "Key Exchange Handshake";
                  // </editor-fold>
                }
                else
                {
                  // <editor-fold defaultstate="collapsed" desc="Unexpected WtcStackSecurityException">
                  messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_CRYPTO_UNEXPECTED_DEBUG), kexSize, stackSecurityException);
                  debugSpeech = "Key Exchange Unknown Error";
                  // Throwing skips the notification step at the end of the disconnected branch;
                  // the catch block builds an error notification instead.
                  throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                  // </editor-fold>
                }

                // </editor-fold>
              }
              else if (stackException instanceof WtcStackProxyLocateLocatorException)
              {
                // <editor-fold defaultstate="collapsed" desc="Proxy Locate Locator Exception">
                if (innerThrowable instanceof WtcNetworkUnreachableException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Locator Unreachable">
                  final WtcNetworkUnreachableException unreachableException =
                    (WtcNetworkUnreachableException) innerThrowable;
                  // The unreachable address and its wrapped cause go only into the debug text. The
                  // user sees the plain resource message, and stopRequired stays false, so the
                  // session is not stopped.
                  final WtcInetSocketAddressPlatform unreachableHostAddress = unreachableException.address;
                  final Exception unreachableInnerThrowable = unreachableException.innerException;

                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNREACHABLE);
                  messageUser = message;
                  messageDebug = message + " " + unreachableHostAddress + " " + unreachableInnerThrowable;
                  debugSpeech = "Locator Unreachable";
                  // </editor-fold>
                }
                else if (innerThrowable instanceof WtcNetworkUnknownHostException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Locator Not Found">
                  final WtcNetworkUnknownHostException unknownHostException =
                    (WtcNetworkUnknownHostException) innerThrowable;
                  // Same shape as the unreachable case: address and cause go to the log only, and
                  // the session is not stopped.
                  final WtcInetSocketAddressPlatform unknownHostAddress = unknownHostException.address;
                  final Exception unknownHostInnerException = unknownHostException.innerException;

                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_NOT_FOUND);
                  messageUser = message;
                  messageDebug = message + " " + unknownHostAddress + " " + unknownHostInnerException;
                  debugSpeech = "Locator Not Found";

                  // </editor-fold>
                }
                // NOTE: SocketTimeoutException extends InterruptedIOException.
                else if (innerThrowable instanceof InterruptedIOException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Locator Host Timeout">
                  messageUser = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_CONNECTION_TIMEOUT));
                  // User and debug texts are identical here; no address or cause is recorded.
                  messageDebug = messageUser;
                  debugSpeech = "Locator Timeout";
                  // </editor-fold>
                }
                else if (innerThrowable instanceof FileNotFoundException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Page Not Found (Invalid Locator Address)">
                  stopRequired = !wereChannelsAndEndpointsEverReady;
                  // Stops only if channels and endpoints were never ready. For example,
                  // wereChannelsAndEndpointsEverReady true gives stopRequired false.
                  // FileNotFoundException is an IOException, so it must be tested before the broad
                  // IOException branch below or it would be reported as an SSL error.
                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_NOT_AVAILABLE);
                  messageUser = message;
                  messageDebug = message + " " + innerThrowable;
                  debugSpeech = "Locator Page Not Found";
                  // </editor-fold>
                }
                else if (innerThrowable instanceof SocketException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Socket Connection Closed">
                  final SocketException socketException = (SocketException) innerThrowable;

                  // SocketException also extends IOException and must precede that test. A remote
                  // close yields a debug-only result: messageUser stays null, so no notification
                  // is built and stopRequired stays false.
                  if (WtcNetworkExceptionPlatform.isRemoteConnectionClosed(socketException))
                  {
                    // <editor-fold defaultstate="collapsed" desc="Remote Connection Closed">
                    messageUser = null;
                    messageDebug = mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED) + " " + socketException;
                    debugSpeech = "Locator Remote Connection Closed";
                    // </editor-fold>
                  }
                  else if (WtcNetworkExceptionPlatform.isLocalConnectionClosed(socketException))
                  {
                    // <editor-fold defaultstate="collapsed" desc="Local Connection Closed">
                    final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCAL_CONNECTION_CLOSED);
                    // A local close is shown to the user as well as logged, but does not stop the
                    // session.
                    messageUser = message;
                    messageDebug = message + " " + socketException;
                    debugSpeech = "Locator Local Connection Closed";
                    // </editor-fold>
                  }
                  else
                  {
                    // <editor-fold defaultstate="collapsed" desc="Unexpected Socket Exception">
                    messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNEXPECTED_SOCKET_EXCEPTION_DEBUG), socketException);
                    debugSpeech = "Locator Unknown Socket Exception";
                    // Neither close test matched, so the socket failure is treated as unknown and
                    // handed to the catch block.
                    throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                    // </editor-fold>
                  }
                  // </editor-fold>
                }
                else if ((innerThrowable instanceof SSLException)
                         || (innerThrowable instanceof IOException)
                         || (innerThrowable instanceof WtcNetworkHostnameNotVerifiedException))
                {
                  // <editor-fold defaultstate="collapsed" desc="SSL Exception">
                  final String message = mContext.getString(R.string.ERROR_CONNECTION_SSL);
                  // Catches SSLException, WtcNetworkHostnameNotVerifiedException and any
                  // IOException not matched above; the earlier tests already took
                  // InterruptedIOException, FileNotFoundException and SocketException. Every one
                  // of these stops the session and attaches a yes/no prompt titled from
                  // ERROR_CONNECTION_SSL_PROMPT with a null message.
                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Locator SSL Exception";
                  stopRequired = true;
                  prompt = new WaveSessionPrompt(mContext,
                                                 R.string.ERROR_CONNECTION_SSL_PROMPT,
                                                 R.string.yes,
                                                 R.string.no);
                  // </editor-fold>
                }
                else if (innerThrowable instanceof WtcLocatorResponseInvalidException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Locator Response Invalid">
                  final WtcLocatorResponseInvalidException locatorResponseInvalidException =
                    (WtcLocatorResponseInvalidException) innerThrowable;
                  // The raw locator response is quoted into the debug text only. As in the
                  // page-not-found case, the stop decision depends on whether the session was ever
                  // ready.
                  final String response = locatorResponseInvalidException.response;

                  final boolean neverConnected = !wereChannelsAndEndpointsEverReady;
                  stopRequired = neverConnected;
                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_RESPONSE_INVALID);
                  messageUser = message;
                  messageDebug = message + " " + WtcString.quote(response);
                  debugSpeech = "Locator Invalid Response";
                  // </editor-fold>
                }
                else if (innerThrowable instanceof WtcLocatorErrorException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Locator Error">
                  final WtcLocatorErrorException locatorErrorException =
                    (WtcLocatorErrorException) innerThrowable;
                  // The numeric locator code is turned into text by WtcLocatorErrorCodes.toString
                  // and shown to the user; the session is not stopped.
                  final int errorCode = locatorErrorException.errorCode;

                  String message =
                    String.format(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_ERROR_CODE_FORMATTED),
                                  WtcLocatorErrorCodes.toString(errorCode));
                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Locator Invalid Error Code";

                  // </editor-fold>
                }
                else if (innerThrowable instanceof WtcLocatorResponseEmptyException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Empty Response">
                  final boolean neverConnected = !wereChannelsAndEndpointsEverReady;
                  // An empty response is logged but never shown, because messageUser is null. So
                  // no notification is built, even when stopRequired becomes true because the
                  // session was never ready.
                  stopRequired = neverConnected;
                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_RESPONSE_EMPTY);
                  messageUser = null;
                  messageDebug = message;
                  debugSpeech = "Empty Locator Response";
                  // </editor-fold>
                }
                else
                {
                  // <editor-fold defaultstate="collapsed" desc="Unexpected Locator Exception">
                  messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_UNEXPECTED_DEBUG), innerThrowable);
                  // Any other inner throwable under a locator failure is unknown and goes to the
                  // catch block with the outer exception as cause.
                  debugSpeech = "Locator Unknown Error";
                  throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                  // </editor-fold>
                }
                // </editor-fold>
              }
              else if (stackException instanceof WtcStackProxyConnectException)
              {
                // <editor-fold defaultstate="collapsed" desc="Proxy Connect Exception">
                final WtcStackProxyConnectException stackProxyConnectException =
                  (WtcStackProxyConnectException) stackException;
                // The proxy address appears only in the timeout and unexpected-error debug texts.
                // The unreachable and not-found cases use the address stored in the inner
                // exception instead.
                final WtcInetSocketAddressPlatform proxy = stackProxyConnectException.proxy;

                if (innerThrowable instanceof WtcNetworkUnreachableException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Proxy Unreachable">
                  final WtcNetworkUnreachableException unreachableException =
                    (WtcNetworkUnreachableException) innerThrowable;
                  // None of the recognised proxy failures stops the session; stopRequired keeps
                  // its false default.
                  final WtcInetSocketAddressPlatform unreachableAddress = unreachableException.address;
                  final Exception unreachableInnerException = unreachableException.innerException;

                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_UNREACHABLE);
                  messageUser = message;
                  messageDebug = message + " " + unreachableAddress + " " + unreachableInnerException;
                  debugSpeech = "Proxy Unreachable";
                  // </editor-fold>
                }
                else if (innerThrowable instanceof WtcNetworkUnknownHostException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Proxy Not Found">
                  final WtcNetworkUnknownHostException unknownHostException =
                    (WtcNetworkUnknownHostException) innerThrowable;
                  final WtcInetSocketAddressPlatform unknownHostAddress = unknownHostException.address;
                  final Exception unknownHostInnerException = unknownHostException.innerException;

                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND);
                  messageUser = message;
                  messageDebug = message + " " + unknownHostAddress + " " + unknownHostInnerException;
                  debugSpeech = "Proxy Not Found";
                  // </editor-fold>
                }
                else if (innerThrowable instanceof SocketTimeoutException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Proxy Timeout">
                  final SocketTimeoutException socketTimeoutException =
                    (SocketTimeoutException) innerThrowable;

                  // Only SocketTimeoutException is matched here, unlike the locator group's wider
                  // InterruptedIOException test. Other interrupted-I/O errors therefore reach the
                  // unexpected-proxy branch and the catch block.
                  final String message = mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_CONNECT_TIMEOUT);
                  messageUser = message;
                  messageDebug = message + " " + proxy + " " + socketTimeoutException;
                  debugSpeech = "Proxy Timeout";
                  // </editor-fold>
                }
                else
                {
                  // <editor-fold defaultstate="collapsed" desc="Unexpected Proxy Error">
                  messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_PROXY_UNEXPECTED_DEBUG_FORMATTED),
                                               proxy, innerThrowable);
                  debugSpeech = "Proxy Unknown Error";
                  throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                  // </editor-fold>
                }
                // </editor-fold>
              }
              else if (stackException instanceof WtcStackThreadException)
              {
                // <editor-fold defaultstate="collapsed" desc="Stack Thread Error">
                final WtcStackThreadException stackThreadException =
                  (WtcStackThreadException) stackException;
                // source and message are only formatted into the debug texts of the branches
                // below, always in the order source, message, inner throwable.
                final String source = stackThreadException.source;
                final WtcpMessage message = stackThreadException.message;

                if (stackThreadException instanceof WtcStackThreadSendException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Stack Thread Send Error">
                  messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_THREAD_SEND_DEBUG_FORMATTED),
                                               source, message, innerThrowable);
                  debugSpeech = "Stack Thread Send Error";
                  // A send failure is always treated as unexpected, so it always ends in the catch
                  // block.
                  throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                  // </editor-fold>
                }
                else if (stackThreadException instanceof WtcStackThreadProcessReceivedMessagesException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Stack Thread Process Received Message Error">
                  if (innerThrowable instanceof WtcStackUserProfilesEmptyException)
                  {
                    // <editor-fold defaultstate="collapsed" desc="No Profiles">
                    final String errorMessage = mContext.getString(R.string.EXCEPTION_HANDLER_NO_PROFILE);
                    messageUser = errorMessage;
                    messageDebug = errorMessage;
                    debugSpeech = "No User Profile";
                    // An empty profile list is the only recognised receive-processing failure; it
                    // stops the session and shows the no-profile text.
                    stopRequired = true;
                    // </editor-fold>
                  }
                  else
                  {
                    // <editor-fold defaultstate="collapsed" desc="Unknwon Process Received Message Error">
                    messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_THREAD_PROCESSING_DEBUG_FORMATTED),
                                                 source, message, innerThrowable);
                    debugSpeech = "Stack Thread Process Received Message Error";
                    throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                    // </editor-fold>
                  }
                  // </editor-fold>
                }
                else
                {
                  // <editor-fold defaultstate="collapsed" desc="Unknown Stack Thread Error">
                  messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_THREAD_UNEXPECTED_DEBUG_FORMATTED),
                                               source, message, innerThrowable);
                  debugSpeech = "Stack Thread Unknown Error";
                  throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                  // </editor-fold>
                }
                // </editor-fold>
              }
              else if (stackException instanceof WtcStackMessageRequestResponseTimeoutException)
              {
                // <editor-fold defaultstate="collapsed" desc="Request Response Timeout Error">
                final WtcStackMessageRequestResponseTimeoutException stackMessageRequestResponseTimeoutException = (WtcStackMessageRequestResponseTimeoutException) stackException;
                // These four values fill the format resource in the order expected ms, actual ms,
                // opcode name, transaction id. For instance, expectedMs 5000 and actualMs 5230 are
                // passed in that order.
                final long expectedMs = stackMessageRequestResponseTimeoutException.expectedMs;
                final long actualMs = stackMessageRequestResponseTimeoutException.actualMs;
                final int opCode = stackMessageRequestResponseTimeoutException.opCode;
                final int transactionId = stackMessageRequestResponseTimeoutException.transactionId;

                // Logged at error level with both the opcode name from
                // WtcpConstants.WtcpOpCode.getName and the raw number, before any message is
                // built.
                WtcLog.error(TAG, "Server not responding to message, opCode: " + WtcpConstants.WtcpOpCode.getName(opCode) + " ," + opCode);

                final String errorMessage =
                  String.format(mContext.getString(R.string.EXCEPTION_HANDLER_REQUEST_RESPONSE_TIMEOUT_DEBUG_FORMATTED),
                                expectedMs, actualMs, WtcpConstants.WtcpOpCode.getName(opCode), transactionId);

                // The same formatted text goes to the user and to the log, and the session keeps
                // running.
                messageUser = errorMessage;
                messageDebug = errorMessage;
                debugSpeech = "Stack Request Response Timeout";
                // </editor-fold>
              }
              else if (stackException instanceof WtcStackMessageReceiveException)
              {
                // <editor-fold defaultstate="collapsed" desc="Receive Message Error">
                final WtcStackMessageReceiveException stackMessageReceiveException =
                  (WtcStackMessageReceiveException) stackException;

                // None of the recognised receive errors sets stopRequired, so all of them leave it
                // false, and each shows the user the same formatted text as the log.
                if (stackMessageReceiveException instanceof WtcStackMessageReceiveOverflowException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Read Overflow Error">
                  final WtcStackMessageReceiveOverflowException stackMessageReceiveOverflowException =
                    (WtcStackMessageReceiveOverflowException) stackMessageReceiveException;

                  final int actualLength = stackMessageReceiveOverflowException.actualLength;
                  final int maximumLength = stackMessageReceiveOverflowException.maximumLength;
                  // Arguments go in the order maximum, then actual. For example, maximumLength
                  // 4096 and actualLength 5000 pass (4096, 5000), so the format resource must list
                  // them in that order.
                  String message = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_READ_OVERFLOW_DEBUG_FORMATTED),
                                                 maximumLength, actualLength);
                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Stack Message Overflow Error";
                  // </editor-fold>
                }
                else if (stackMessageReceiveException instanceof WtcStackMessageReceiveUnderflowException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Read Underflow Error">
                  final WtcStackMessageReceiveUnderflowException stackMessageReceiveUnderflowException =
                    (WtcStackMessageReceiveUnderflowException) stackMessageReceiveException;
                  final int actualLength = stackMessageReceiveUnderflowException.actualLength;
                  final int minimumLength = stackMessageReceiveUnderflowException.minimumLength;
                  // Underflow passes minimum first, then actual, mirroring the overflow case.
                  String message = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_READ_UNDERFLOW_DEBUG_FORMATTED),
                                                 minimumLength, actualLength);
                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Stack Message Underflow Error";
                  // </editor-fold>
                }
                else if (stackMessageReceiveException instanceof WtcStackMessageReceiveTypeUnknownException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Read Unkown Message Type Error">
                  final WtcStackMessageReceiveTypeUnknownException stackMessageReceiveTypeUnknownException =
                    (WtcStackMessageReceiveTypeUnknownException) stackMessageReceiveException;
                  final byte messageType = stackMessageReceiveTypeUnknownException.messageType;
                  // The unknown type byte is shown by name through
                  // WtcpConstants.WtcpMessageType.getName rather than as a number.
                  String message = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_READ_UNKNOWN_MESSAGE_TYPE_DEBUG_FORMATTED),
                                                 WtcpConstants.WtcpMessageType.getName(messageType));
                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Stack Message Unknown Type";
                  // </editor-fold>
                }
                else if (stackMessageReceiveException instanceof WtcStackMessageReceiveHeaderInvalidException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Read Invalid Header Error">
                  final WtcStackMessageReceiveHeaderInvalidException stackMessageReceiveHeaderInvalidException =
                    (WtcStackMessageReceiveHeaderInvalidException) stackMessageReceiveException;
                  final WtcpHeader header = stackMessageReceiveHeaderInvalidException.header;

                  // The header object itself is the format argument; with a %s placeholder, its
                  // toString text is what the user and log see.
                  final String message = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_READ_INVALID_HEADER_DEBUG_FORMATTED),
                                                       header);

                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Stack Message Header Invalid";
                  // </editor-fold>
                }
                else if (stackMessageReceiveException instanceof WtcStackMessageReceiveResponseUnexpectedException)
                {
                  // <editor-fold defaultstate="collapsed" desc="Read Response Unexcepted Error">
                  final WtcStackMessageReceiveResponseUnexpectedException stackMessageReceiveResponseUnexpectedException =
                    (WtcStackMessageReceiveResponseUnexpectedException) stackMessageReceiveException;

                  final int opCode = stackMessageReceiveResponseUnexpectedException.opCode;
                  final int transactionId = stackMessageReceiveResponseUnexpectedException.transactionId;

                  // Shows the opcode by name and the transaction id, so the unmatched response can
                  // be traced to the request it claimed to answer.
                  String message = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_READ_RESPONSE_UNEXPECTED_DEBUG_FORMATTED),
                                                 WtcpConstants.WtcpOpCode.getName(opCode), transactionId);

                  messageUser = message;
                  messageDebug = message;
                  debugSpeech = "Stack Message Response Unexpected";
                  // </editor-fold>
                }
                else
                {
                  // <editor-fold defaultstate="collapsed" desc="Unexpected Read Error">
                  messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_READ_UNEXPECTED_DEBUG_FORMATTED), stackMessageReceiveException);
                  debugSpeech = "Stack Message Unknown Error";
                  // A receive failure of any other subclass is unknown and goes to the catch
                  // block.
                  throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                  // </editor-fold>
                }
                // </editor-fold>
              }
              else if (stackException instanceof WtcStackSessionCloseException)
              {
                // <editor-fold defaultstate="collapsed" desc="WtcStackSessionCloseException">
                final WtcStackSessionCloseException sessionCloseException =
                  (WtcStackSessionCloseException) stackException;
                // Solicited closes stop the session; unsolicited closes stop only when the error
                // code is OK. For example, unsolicited with a non-OK code gives false, and
                // unsolicited with OK gives true. A null errorCode throws NullPointerException at
                // isOK, and the catch block turns that into the unexpected-error result.
                final boolean unsolicited = sessionCloseException.unsolicited;
                boolean privateStopRequired = true;
                String unsolicitedMessage = null;
                WtcLog.error(TAG, "toErrorInfo: WtcStackSessionCloseException unsolicited=" + unsolicited);
                final WtcpErrorCode errorCode = sessionCloseException.errorCode;
                WtcLog.error(TAG, "toErrorInfo: WtcStackSessionCloseException errorCode=" + errorCode);
                if (unsolicited && !errorCode.isOK())
                {
                  privateStopRequired = false;
                }
                if (unsolicited)
                {
                  unsolicitedMessage = mContext.getString(R.string.EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED);
                  debugSpeech = "Unsolicited Session Close";
                  // Only unsolicited closes attach extras, under the literal key "ERROR_MESSAGE"
                  // rather than EXTRA_MESSAGE. They travel in the disconnected notification's
                  // intent to the main activity.
                  extras = new Bundle();
                  extras.putString("ERROR_MESSAGE", unsolicitedMessage);
                }
                else
                {
                  unsolicitedMessage = mContext.getString(R.string.EXCEPTION_HANDLER_SESSION_CLOSED);
                  debugSpeech = "Solicited Session Close";
                }
                stopRequired = privateStopRequired;
                messageUser = unsolicitedMessage;
                // The debug text starts from the user text and gains a space plus the error code's
                // string form only when the code is not OK.
                final StringBuilder errorSB = new StringBuilder(unsolicitedMessage);
                if(!errorCode.isOK())
                {
                  errorSB.append(' ').append(errorCode);
                }
                messageDebug = errorSB.toString();
                // </editor-fold>
              }
              else if (stackException instanceof WtcStackRemoteDisconnectException)
              {
                // No user text means no notification; the session is explicitly left running.
                messageUser = null;
                messageDebug = mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED);
                debugSpeech = "Stack Remote Disconnect";
                stopRequired = false;
              }
              else
              {
                // <editor-fold defaultstate="collapsed" desc="Unexpected WtcStackException">
                messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_STACK_UNEXPECTED_DEBUG_FORMATTED), stackException);
                debugSpeech = "Stack Unknown Error";
                // Unlike the other unknown cases, the inner throwable becomes the cause here, so
                // the catch block's stack trace comes from it rather than from the stack
                // exception.
                throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, innerThrowable, sessionEvent);
                // </editor-fold>
              }
              // </editor-fold>
            }
            else if ((outerException instanceof WtcSocketExceptionPlatform)
                     || (outerException instanceof SocketException))
            {
              // <editor-fold defaultstate="collapsed" desc="Socket Connection Closed">
              final SocketException socketException = (SocketException) outerException;

              // Top-level socket failures are split with the same remote/local tests as the
              // locator group, but report their own speech phrases.
              if (WtcNetworkExceptionPlatform.isRemoteConnectionClosed(socketException))
              {
                // <editor-fold defaultstate="collapsed" desc="Remote Connection Closed">
                messageUser = null;
                messageDebug = mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED) + " " + socketException;
                debugSpeech = "Remote Socket Closed";
                // </editor-fold>
              }
              else if (WtcNetworkExceptionPlatform.isLocalConnectionClosed(socketException))
              {
                // <editor-fold defaultstate="collapsed" desc="Local Connection Closed">
                final String message = mContext.getString(R.string.EXCEPTION_HANDLER_LOCAL_CONNECTION_CLOSED);
                messageUser = message;
                messageDebug = message + " " + socketException;
                debugSpeech = "Local Socket Closed";
                // </editor-fold>
              }
              else
              {
                // <editor-fold defaultstate="collapsed" desc="Unexpected Socket Exception">
                messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_SOCKET_UNEXPECTED_DEBUG_FORMATTED), socketException);
                debugSpeech = "Unknown Socket Error";
                throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
                // </editor-fold>
              }
              // </editor-fold>
            }
            else if (outerException instanceof WaveDataDisconnectedException)
            {
              // <editor-fold defaultstate="collapsed" desc="Data Connectivity Problem">
              messageUser = null;
              // A data-connectivity loss yields no texts at all, so no notification is built and
              // the session is not stopped.
              messageDebug = null;
              debugSpeech = null;
              // </editor-fold>
            }
            else if (outerException instanceof WtcLocatorException.WtcLocatorErrorException)
            {
              // <editor-fold defaultstate="collapsed" desc="Locator Error">
              final WtcLocatorException.WtcLocatorErrorException locatorErrorException = (WtcLocatorException.WtcLocatorErrorException) outerException;
              // The top-level locator error sets only the user text and the stop flag;
              // messageDebug and debugSpeech keep their null defaults.
              final int errorCode = locatorErrorException.errorCode;
              messageUser =
                  String.format(mContext.getString(R.string.EXCEPTION_HANDLER_LOCATOR_ERROR_CODE_FORMATTED), WtcLocatorErrorCodes.toString(errorCode));
              stopRequired = true;
              // </editor-fold>
            }
            else
            {
              // Any other exception type carried by a disconnect event is unknown and goes to the
              // catch block.
              messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_UNEXPECTED_DEBUG_FORMATTED), outerException);
              debugSpeech = "Unknown Session Event Error";
              throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, outerException, sessionEvent);
            }
          }
        }

        // Shared by every disconnected sub-case that did not throw. A notification is created only
        // when there is user text, and it carries the extras set by the unsolicited-close case,
        // otherwise null.
        notification = (messageUser != null)
          ? createDisconnectedNotification(messageUser, extras)
          : null;
        // </editor-fold>
      }
      else if (sessionEvent instanceof WaveSessionEvent.WaveSessionEventSessionClose)
      {
        // Mirrors the WtcStackSessionCloseException handling, but reads unsolicited from the event
        // itself and logs at warn level.
        clearPasswordRequired = false;
        // <editor-fold defaultstate="collapsed" desc="WaveSessionEventSessionClose">
        final WaveSessionEvent.WaveSessionEventSessionClose eventSessionClose =
          (WaveSessionEvent.WaveSessionEventSessionClose) sessionEvent;
        boolean privateStopRequired = true;
        final boolean unsolicited = sessionEvent.isUnsolicited();
        String unsolicitedMessage = null;
        WtcLog.warn(TAG, "toErrorInfo: WaveSessionEventSessionClose unsolicited=" + unsolicited);
        final WtcpErrorCode errorCode = eventSessionClose.mErrorCode;
        WtcLog.warn(TAG, "toErrorInfo: WaveSessionEventSessionClose errorCode=" + errorCode);
        // Same stop rule as the stack close case: only an unsolicited close with a non-OK code
        // leaves the session running.
        if (unsolicited && !errorCode.isOK())
        {
          privateStopRequired = false;
        }
        if (unsolicited)
        {
          unsolicitedMessage = mContext.getString(R.string.EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED);
          debugSpeech = "Unsolicited Session Close";
          extras = new Bundle();
          extras.putString("ERROR_MESSAGE", unsolicitedMessage);
        }
        else
        {
          unsolicitedMessage = mContext.getString(R.string.EXCEPTION_HANDLER_SESSION_CLOSED);
          debugSpeech = "Solicited Session Close";
        }
        stopRequired = privateStopRequired;
        messageUser = unsolicitedMessage;
        final StringBuilder errorSB = new StringBuilder(unsolicitedMessage);
        if(!errorCode.isOK())
        {
          errorSB.append(' ').append(errorCode);
        }
        messageDebug = errorSB.toString();
        // Unlike the disconnected branch, the notification is built without checking messageUser,
        // because this branch always assigns a string resource to it.
        notification = createDisconnectedNotification(messageUser, extras);
        // </editor-fold>
      }
          // <editor-fold defaultstate="collapsed" desc="WaveSessionEventSetCredentialsError">
      else if (sessionEvent instanceof WaveSessionEvent.WaveSessionEventSetCredentialsError)
      {
        final WaveSessionEvent.WaveSessionEventSetCredentialsError setCredentialsError = (WaveSessionEvent.WaveSessionEventSetCredentialsError) sessionEvent;
        // The numeric code from the event's error code object selects the outcome. Codes without
        // their own case fall to default, which stops and shows the code's text from
        // WtcpConstants.WtcpErrorCodes.toString.
        final int errorCode = setCredentialsError.mErrorCode.getErrorCode();
        switch (errorCode)
        {
          // Codes 7, 23 and 52 each stop with a fixed message and leave clearPasswordRequired at
          // its default of true.
          case 7:
          {
            final String errorMessage = mContext.getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD);
            messageUser     = errorMessage;
            messageDebug    = errorMessage;
            debugSpeech     = "Incorrect Username Or Password";
            stopRequired    = true;
            break;
          }
          case 23:
          {
            final String errorMessage = mContext.getString(R.string.ERROR_LOGIN_LIMIT_REACHED);
            messageUser     = errorMessage;
            messageDebug    = errorMessage;
            debugSpeech     = "Sign In Limit Reached";
            stopRequired    = true;
            break;
          }
          case 8:
          {
            // Stops only when the profile list is null or empty. For example, two profiles give
            // stopRequired false, clearPasswordRequired false, no message and no notification.
            // Zero profiles stop, clear the password and show ERROR_NO_USER_PROFILE.
            stopRequired = !((setCredentialsError.mProfiles != null) && (setCredentialsError.mProfiles.size() > 0));
            clearPasswordRequired = stopRequired;
            if (stopRequired)
            {
              final String errorMessage = mContext.getString(R.string.ERROR_NO_USER_PROFILE);
              messageUser  = errorMessage;
              messageDebug = errorMessage;
              debugSpeech  = errorMessage;
            }
            break;
          }
          case 52:
          {
            final String errorMessage = mContext.getString(R.string.ERROR_PROFILE_ERROR);
            messageUser  = errorMessage;
            messageDebug = errorMessage;
            debugSpeech  = "No profiles";
            stopRequired = true;
            break;
          }
          case 54:
          {
            // client may be null, in which case a null version is passed to isOlderThan58. The
            // result chooses between the profile-error text and the generic unknown-credential
            // text; either way the session stops.
            final WtcVersionString serverVersion = (client == null) ? null : client.getServerVersion();
            final boolean olderFormat = WtcFeatureCapabilities.isOlderThan58(serverVersion);
            stopRequired = true;
            final String errorMessage;
            if (olderFormat)
            {
              errorMessage    = mContext.getString(R.string.ERROR_PROFILE_ERROR);
              debugSpeech     = "No profiles";
            }
            else
            {
              errorMessage    = mContext.getString(R.string.ERROR_UNKNOWN_CREDENTIAL_ERROR_FORMATTED,
                                                   WtcpConstants.WtcpErrorCodes.toString(errorCode));
              debugSpeech     = "Unknown Set Credentials Error " + WtcpConstants.WtcpErrorCodes.toString(errorCode);
            }

            messageUser  = errorMessage;
            messageDebug = errorMessage;
            break;
          }
          default:
          {
            String errorMessage = mContext.getString(R.string.ERROR_UNKNOWN_CREDENTIAL_ERROR_FORMATTED,
                                                     WtcpConstants.WtcpErrorCodes.toString(errorCode));
            messageUser  = errorMessage;
            messageDebug = errorMessage;
            debugSpeech = "Unknown Set Credentials Error " + WtcpConstants.WtcpErrorCodes.toString(errorCode);
            stopRequired = true;
            break;
          }
        }

        // A notification is built only when a user message exists, which excludes code 8 with
        // profiles present. extras is still null on this path.
        if (messageUser != null)
        {
          notification   = createDisconnectedNotification(messageUser, extras);
        }
      }
          // </editor-fold>
          // <editor-fold defaultstate="collapsed" desc="WaveSessionEventNoChannelsAndNoPhoneLinesError">
      else if (sessionEvent instanceof WaveSessionEvent.WaveSessionEventNoChannelsAndNoPhoneLinesError)
      {
        // Always stops and posts a notification while keeping the stored password.
        final String errorMessage = mContext.getString(R.string.ERROR_TALKGROUPPHONELINE_ERROR);
        messageUser     = errorMessage;
        messageDebug    = errorMessage;
        debugSpeech = "No Channels And No Phone Lines";
        stopRequired    = true;
        clearPasswordRequired = false;
        notification    = createDisconnectedNotification(messageUser, extras);
      }
          // </editor-fold>
      else
      {
        // <editor-fold defaultstate="collapsed" desc="Completely Unknown Error">
        messageDebug = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_UNEXPECTED_DEBUG_FORMATTED), sessionEvent);
        debugSpeech = "Completely Unknown Error";
        // An event of any other type has no exception to pass, so null is the cause, and the catch
        // block later hands that null cause to WtcThrowablePlatform.toStackTraceString.
        throw new WaveSessionUnknownErrorException(messageDebug, debugSpeech, null, sessionEvent);
        // </editor-fold>
      }
    }
    catch (final Exception e)
    {
      // <editor-fold defaultstate="collapsed" desc="Unexpected Exception">
      final Throwable cause = e.getCause();
      // For WaveSessionUnknownErrorException this is the formatted debug text; for any other
      // exception it is whatever message that exception carried.
      messageDebug = e.getMessage();

      final Object displayException;
      // For a planned unknown-error throw, the session event is what gets named and formatted; for
      // any other exception, the exception itself is.
      if (e instanceof WaveSessionUnknownErrorException)
      {
        final WaveSessionUnknownErrorException unknownException = (WaveSessionUnknownErrorException) e;
        displayException = unknownException.mSessionEvent;
        debugSpeech = unknownException.mSpeech;
      }
      else
      {
        displayException = e;
        debugSpeech = "Completely Unhandled Exception";
      }

      String shortClassName = WtcString.getShortClassName(displayException);

      // Keeps only the part after the last '$', so nested class names log briefly. For example,
      // "WaveSessionEvent$WaveSessionEventSessionClose" becomes "WaveSessionEventSessionClose",
      // and a name without '$' is left unchanged.
      int index = shortClassName.lastIndexOf("$");
      if (index != -1)
      {
        shortClassName = shortClassName.substring(index + 1);
      }

      WtcLog.error(TAG, "toErrorInfo: UNEXPECTED EXCEPTION " + shortClassName, e);

      // The stack trace comes from the cause, not from e, so it points at the exception that
      // triggered the unknown case rather than at the throw inside toErrorInfo.
      final String stackTraceString = WtcThrowablePlatform.toStackTraceString(cause);

      final String unexpectedErrorMessage = String.format(mContext.getString(R.string.EXCEPTION_HANDLER_UNEXPECTED_DEBUG_FORMATTED),
                                                          displayException) + stackTraceString;

      // Loads log output with EMAIL_MAX_BYTES, 56 × 1024 = 57,344, as the limit, for inclusion in
      // the error report.
      final String logRawWithLogCat = WaveLogCat.load(mContext, EMAIL_MAX_BYTES);

      int pid = android.os.Process.myPid();
      // Gives the debug activity the formatted error plus stack trace, the captured log and this
      // process id under the three EXTRA_ keys.
      final Bundle extras = new Bundle();
      extras.putString(EXTRA_MESSAGE, unexpectedErrorMessage);
      extras.putString(EXTRA_LOG_RAW, logRawWithLogCat);
      extras.putInt(EXTRA_LOG_PID, pid);

      final String contentTitle = mContext.getString(R.string.app_full_name);
      String errorMessage = mContext.getString(R.string.EXCEPTION_HANDLER_UNEXPECTED);
      // The ticker joins the app name and the generic error as "name: error".
      final String tickerText = String.format("%s: %s", contentTitle, errorMessage);
      notification = createErrorNotification(contentTitle, errorMessage, tickerText, extras);

      // An unexpected error never stops the session, never offers a prompt and never clears the
      // password; whatever a branch set before throwing is replaced here.
      messageUser = errorMessage;
      stopRequired = false;
      prompt = null;
      clearPasswordRequired = false;

       // </editor-fold>
    }

    // Single exit point: every path, the catch block included, constructs the result here with the
    // original event attached.
    return new WaveSessionErrorInfo(stopRequired, messageUser, messageDebug, debugSpeech, notification,
                                    prompt, sessionEvent, clearPasswordRequired);
  }

  /**
   * Creates a notification appropriate for the "Disconnected" case.
   */
  private WaveNotification createDisconnectedNotification(final String contentText,
                                                          final Bundle extras)
  {
    // The title is the app name and the ticker repeats the content text; the intent targets the
    // main activity with request code 201.
    final String contentTitle = mContext.getString(R.string.app_full_name);
    final String tickerText = contentText;
    final int iconId = R.drawable.ic_stat_connected;
    final int requestCode = 201;
    final Class<?> cls = mClassActivityMain;

    return createNotification(contentTitle, contentText, tickerText, iconId, cls, requestCode, extras);
  }

  /**
   * Creates a notification appropriate for the "Error" case.
   */
  private WaveNotification createErrorNotification(final String contentTitle,
                                                   final String contentText,
                                                   final String tickerText,
                                                   final Bundle extras)
  {
    final int iconId = R.drawable.ic_stat_error;
    // Uses request code 501 and the debug activity instead of the main activity's 201.
    final int requestCode = 501;
    final Class<?> cls = mClassActivityDebug;

    return createNotification(contentTitle, contentText, tickerText, iconId, cls, requestCode, extras);
  }

  /**
   * Creates a notification.
   */
  private WaveNotification createNotification(final String contentTitle,
                                              final String contentText,
                                              final String tickerText,
                                              final int iconId,
                                              final Class<?> cls,
                                              final int requestCode,
                                              final Bundle extras)
  {
    final WaveNotification notification;

    // Returns null when either class is missing. Because mClassActivityMain is checked as well, a
    // handler without a main activity posts no notification at all, error ones included.
    if ((cls == null) || (mClassActivityMain == null))
    {
      notification = null;
    }
    else
    {
      // <editor-fold defaultstate="collapsed" desc="">
      final Context context = mContext.getApplicationContext();
      // Fixed presentation: no large icon, not ongoing, auto-cancelled, not indeterminate, and a
      // timestamp of -1 with timestampIsVisible false.
      final Bitmap largeIcon = null;
      final boolean ongoing = false;

      final boolean autoCancel = true;
      final boolean indeterminate = false;
      final long timestamp = -1;
      final boolean timestampIsVisible = false;

      final Intent intent = new Intent(context, cls);
      // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is not
      // an Activity, as with the application context used here.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (extras != null)
      {
        // Extras are added only when supplied; null leaves the intent without any.
        intent.putExtras(extras);
      }

      // FLAG_IMMUTABLE exists from API 23 (Build.VERSION_CODES.M) on, so older devices get
      // FLAG_UPDATE_CURRENT alone.
      final int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
      // Android hands back an existing PendingIntent when the request code and an equal Intent
      // match, and extras are not compared. FLAG_UPDATE_CURRENT replaces its extras with the
      // current ones.
      final PendingIntent pendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, flags);

      // The request code goes to WaveNotification as well as to the PendingIntent. mContext, not
      // the application context, is handed over here, and the final argument is null.
      notification = new WaveNotification(mContext,
                                          requestCode,
                                          contentTitle,
                                          contentText,
                                          tickerText,
                                          iconId,
                                          largeIcon,
                                          ongoing,
                                          autoCancel,
                                          indeterminate,
                                          timestamp,
                                          timestampIsVisible,
                                          pendingIntent,
                                          null);
      // </editor-fold>
    }

    return notification;
  }

  // =============================================================================================

  private static class WaveSessionUnknownErrorException extends Exception
  {
    /**
     * Exception is Serializable, so a fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = -4547282773880484393L;

    /**
     * Short phrase that the catch block of toErrorInfo copies into debugSpeech.
     */
    public final String                       mSpeech;
    /**
     * Event named in the catch block's log line and error text in place of the exception itself.
     */
    public final WaveSessionEvent   mSessionEvent;

    public WaveSessionUnknownErrorException(final String message,
                                            final String speech,
                                            final Throwable innerException,
                                            final WaveSessionEvent sessionEvent)
    {
      // The cause given here is read back with getCause() in the catch block to build the stack
      // trace. It is outerException in most throws, the inner throwable for an unexpected stack
      // exception, and null for an unknown event type.
      super(message, innerException);
      mSpeech = speech;
      mSessionEvent = sessionEvent;
    }
  }
}
