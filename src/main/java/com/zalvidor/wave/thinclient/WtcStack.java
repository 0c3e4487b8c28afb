package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.zalvidor.wave.thinclient.media.WtcMediaExceptionPlatform;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.net.WtcUriPlatform;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallHangup;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcInt8;
import com.zalvidor.wave.thinclient.util.WtcSimpleDateFormatPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.util.Calendar;
import java.util.Date;

/**
 * A class implementing the WTCP messaging protocol and integrating audio.
 */
public class WtcStack
implements WtcPingRequestRxTimeout.IPingRequestRxTimeoutListener, WtcMediaDeviceMicrophone.IWtcMediaMicrophoneBufferListener {
	/**
	 * With this set to true, censor() returns the placeholder for every input, null included.
	 */
	private static final boolean CENSOR = true;
	public static String censor(String s) {
		return CENSOR?"*censored*":s;
	}
	private static final String TAG = WtcLog.TAG(WtcStack.class);

	/**
	 * The id identifying this endpoint to the server.
	 */
	public static final String ID_ENDPOINT_SELF = "1";

	public static final byte TIMEOUT_SESSION_SECONDS_MIN = 5;
	public static final byte TIMEOUT_SESSION_SECONDS_MAX = 120;

	public static final int TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_MIN = 10000;
	public static final int TIMEOUT_REQUEST_TX_RESPONSE_RX_MS_DEFAULT = 30000;

	/** By default, timeout the connection attempt after this input value in milliseconds. */
	public static final int TIMEOUT_CONNECT_MS_DEFAULT = 15000;

	private static final WtcSimpleDateFormatPlatform sLogCatDateFormat = new WtcSimpleDateFormatPlatform("MM-dd HH:mm:ss.SSS");

	protected final WtcMediaDeviceMicrophone microphone;
	protected final WtcMediaDeviceSpeaker speaker;
	protected final WtcConnectionStatistics connectionStatistics;
	protected final String version;
	protected final WtcUri[] remoteAddresses;
	protected final WtcInetSocketAddressPlatform localAddress;
	private final int kexSize;
	protected final int connectTimeoutMs;
	
	private WtcVersionString serverVersion;
	
	protected final boolean useUdpForMedia = false;

	// Connected when connectionManager != null.
	protected WtcStackConnectionManager connectionManager;
	private final Object connectionSync = new Object();

	public static final String URI_SCHEMA_WTCP = "wtcp";
	public static final int PORT_WTCP_DEFAULT = 4502;
	public static final int ID_CHANNEL_SPC = 0;
	private byte bufferbyte=0;
	
	private final WtcpMediaHeader mAudioHeader = new WtcpMediaHeader(false);
	
	private int lastPingRequestId = 0;
	private final Object syncPingId = new Object();

	/**
	 * Every handler copies this field to a local once, so the null check and the call use the same
	 * listener even if setListener runs meanwhile.
	 */
	WtcStackListener _listener;

	/**
	 * Also updated by every call-progress message, not only by call-make responses.
	 */
	private int latestPrivateCallID = 0; // used by sendCallHangup(...) when no call id is given

	public void setListener(WtcStackListener listener) {
		_listener = listener;
	}

	/**
	 * Instantiate the WtcStack and specify the microphone+speaker to be used.
	 * 
	 * @param version product and version of which application is using ThinClient library.
	 * @throws IllegalArgumentException if the microphone, speaker or connectionStatistics is null, or remoteAddresses is null or empty.
	 */
	public WtcStack(
			WtcMediaDeviceMicrophone microphone,
			WtcMediaDeviceSpeaker speaker,
			WtcConnectionStatistics connectionStatistics,
			String version,
			WtcUri[] remoteAddresses,
			int kexSize,
			int connectTimeoutMs,
			WtcInetSocketAddressPlatform localAddress) {
		super();
		if (microphone == null)
			throw new IllegalArgumentException("microphone cannot be null");
		if (speaker == null)
			throw new IllegalArgumentException("speaker cannot be null");
		if (connectionStatistics == null)
			throw new IllegalArgumentException("connectionStatistics cannot be null");
		// Rejects a null array, an empty array and null or empty entries in one check.
		if (WtcUriPlatform.isNullOrEmpty(remoteAddresses))
			throw new IllegalArgumentException("remoteAddresses cannot be null, empty, or contain null/EMPTY values");
		this.microphone = microphone;
		this.speaker = speaker;
		this.connectionStatistics = connectionStatistics;
		// version may be null, and then sendSessionOpen adds no suffix.
		this.version = version;
		this.remoteAddresses = remoteAddresses;
		this.kexSize = kexSize;
		this.connectTimeoutMs = connectTimeoutMs;
		this.localAddress = localAddress;
	}

	public WtcStack(
			WtcMediaDeviceMicrophone microphone,
			WtcMediaDeviceSpeaker speaker,
			WtcConnectionStatistics connectionStatistics,
			String version,
			WtcUri[] remoteAddresses,
			int kexSize
			){
		// The shorter constructors fill in the default connect timeout and a null local address.
		this (microphone, speaker, connectionStatistics, version, remoteAddresses, kexSize, TIMEOUT_CONNECT_MS_DEFAULT, null);
	}

	public WtcStack(
			WtcMediaDeviceMicrophone microphone,
			WtcMediaDeviceSpeaker speaker,
			WtcConnectionStatistics connectionStatistics,
			String version,
			WtcUri[] remoteAddresses,
			int kexSize,
			int connectTimeoutMs
			){
		this (microphone, speaker, connectionStatistics, version, remoteAddresses, kexSize, connectTimeoutMs, null);
	}

	public WtcStack(
			WtcMediaDeviceMicrophone microphone,
			WtcMediaDeviceSpeaker speaker,
			WtcConnectionStatistics connectionStatistics,
			String version,
			WtcUri[] remoteAddresses,
			int kexSize,
			WtcInetSocketAddressPlatform localAddress
			){
		this (microphone, speaker, connectionStatistics, version, remoteAddresses, kexSize, TIMEOUT_CONNECT_MS_DEFAULT, localAddress);
	}

	/**
	 * A null thread is ignored. Failures of interrupt or join are logged and swallowed, so
	 * teardown always continues. With join set, this waits with no timeout until the thread ends.
	 */
	protected static void interrupt(Thread thread, boolean join) {
		if (thread != null) {
			String name = thread.getName();
			WtcLog.debug(TAG, "+"+name+".interrupt()");
			try {
				thread.interrupt();
			}
			catch (Exception e) {
				WtcLog.error(TAG, name+".interrupt()", e);
			}
			WtcLog.debug(TAG, "-"+name+".interrupt()");

			if (join) {
				WtcLog.debug(TAG, "+"+name+".join()");
				try {
					thread.join();
				}
				catch (Exception e) {
					WtcLog.error(TAG, name+".join()", e);
				}
				WtcLog.debug(TAG, "-"+name+".join()");
			}
		}
	}

	protected static void checkForInterruptedException() throws InterruptedException {
		// Thread.sleep throws InterruptedException when the current thread's interrupt flag is
		// set, and clears the flag. A zero sleep turns a pending interrupt into an exception at
		// this point without actually waiting.
		Thread.sleep(0);
	}

	public void disconnect() {
		disconnect(null);
	}

	private void disconnect(Exception e) {
		try {
			WtcLog.info(TAG, "+disconnect("+WtcString.repr(e)+")");

			// Teardown and clearing the field happen under connectionSync. After this block every
			// send method sees null and returns null instead of using the old manager.
			synchronized (connectionSync) {
				if (connectionManager != null) {
					connectionManager.disconnect(null);
					// The connection manager is interrupted without joining, so disconnect returns
					// without waiting for its thread to finish.
					interrupt(connectionManager, false);
					connectionManager = null;
				}
			}
		}
		finally {
			WtcLog.info(TAG, "-disconnect("+WtcString.repr(e)+")");
		}
	}

	public void connect() {
		try {
			WtcLog.debug(TAG, "+connect()");

			// connectionSync is held across teardown and start. The lock is reentrant, so the
			// nested disconnect() can take it again, and no second manager can start in between.
			synchronized (connectionSync) {
				// Ensure all connections get torn down.
				disconnect();

				// This is cleared so getServerVersion does not report the previous server until a
				// new session-open response arrives.
				serverVersion = null;

				// Start up a new connection.
				connectionManager = new WtcStackConnectionManager(this, 6, kexSize);

				connectionManager.start();
			}
		}
		finally {
			WtcLog.debug(TAG, "-connect()");
		}
	}

	void processReceivedMessage(
			final WtcpMessage message,
			final boolean ignore
			) throws WtcStackException.WtcStackMessageReceiveTypeUnknownException, WtcStackException.WtcStackSecurityAgreementException, WtcStackException.WtcStackSessionCloseException, WtcStackException.WtcStackUserProfilesEmptyException {
		final WtcpHeader header = message.getHeader();
		final IWtcMemoryStream inputStream = message.stream;
		final byte messageType = header.getMessageType();
		final long messageSizeBytes = inputStream.getLength();

		// Counting comes before the ignore check, so ignored messages still show up in the
		// statistics.
		connectionStatistics.incRxed(messageType, messageSizeBytes);

		// Ignored messages are logged and not dispatched, so no handler or listener runs.
		if (ignore) {
			WtcLog.warn(TAG, "processReceivedMessage ignoring "+message);
		}
		else {
			// Only types 1, 2, 4 and 5 are handled. Any other value throws, which reaches the
			// caller as an unknown-type failure.
			switch (messageType) {
			case 1:
			{
				// HELLO //
				processHelloMessage (message);
			}
			break;

			case 2:
			{
				// UDP_HELLO //
				processUdpHelloMessage (message);
			}
			break;

			case 4:
			{
				// CONTROL //
				final WtcpControlHeader controlHeader = (WtcpControlHeader) message.getSubHeader();
				processControlMessage(controlHeader, inputStream);
			}
			break;

			case 5:
			{
				// MEDIA //
				WtcpMediaHeader mediaHeader = (WtcpMediaHeader) message.getSubHeader();
				processMediaMessage(mediaHeader, inputStream);
			}
			break;

			default:
				throw new WtcStackException.WtcStackMessageReceiveTypeUnknownException(header.getMessageType());
			}
		}
	}

	private void processHelloMessage(final WtcpMessage message) {
		// Nothing to do here.
	}

	private void processUdpHelloMessage(final WtcpMessage message) {
		// Nothing to do here.
	}

	/**
	 * The stream is not read. Any exception from the listener becomes a security agreement failure
	 * carrying kexSize.
	 */
	protected void processKeyExchangeMessage(IWtcMemoryStream inputStream) throws WtcStackException.WtcStackSecurityAgreementException {
		// Any exception thrown by the listener is reported as a security agreement failure.
		try {
			WtcStackListener l = _listener;
			if(l!=null)
				l.onProxySecured(this, kexSize);
		} catch (final Exception e) {
			throw new WtcStackException.WtcStackSecurityAgreementException(kexSize, e);
		}
	}

	private void processMediaMessage(final WtcpMediaHeader mediaHeader, final IWtcMemoryStream inputStream) {
		// Skip the optional 16-bit checksum.
		if (mediaHeader.getHas16BitCrcAfterHeader()) {
			// The two checksum bytes sit between header and audio. Skipping them keeps them out of
			// the speaker data and out of count.
			inputStream.incPosition(2);
		}

		final byte[] buffer = inputStream.getBuffer(); // Returns entire buffer.
		final int index = inputStream.getPosition(); // Returns position of data to be read from buffer.
		// Everything from the current position to the end is audio. For example, length 162 with
		// position 2 after the checksum gives 160 bytes.
		final int count = inputStream.getLength() - index; // Returns length of data from current position.

		// Write to speaker.
		try {
			speaker.write(buffer, index, count);
		}
		catch (final WtcMediaExceptionPlatform e) {
			WtcLog.error(TAG, "processMediaMessage: speaker.write(...)", e);
		}

		// If being listened to, then tell them a media message was received.
		WtcStackListener l = _listener;
		if (l != null) 
			l.onMessageReceivedMedia (this, mediaHeader, count);
	}

	// mic listener binding
	@Override
	public void onMicrophoneBuffer(byte[] buffer, final int index, final int count) {
		// Runs on the microphone's callback thread and sends each buffer as it arrives. When
		// disconnected the buffer is dropped.
		sendMediaMessage(buffer, index, count); 
	}
	
	/**
	 * Mode 1 replaces the data with zeros of the same length. Mode 2 fills the first count bytes
	 * with bufferbyte and then increments it. Any other mode keeps the buffer. count must be at
	 * least 1.
	 */
	private byte[] dataSent(byte[] buffer, int count, int modDataType)
    {
		if (modDataType == 1)
		{
			buffer = new byte[buffer.length];
		}
		else if (modDataType == 2)
		{
			buffer = new byte[buffer.length];
            for (int i = 0 ; i < count; i++)
            {
                buffer[i] = bufferbyte;
            }
            // bufferbyte is a byte, so it wraps from 127 to -128.
            bufferbyte += 1;
		}
		
        StringBuilder strBuilder = new StringBuilder(count);
        strBuilder.append("{");
        for (int i = 0; i < count-1; i++)
        {
            strBuilder.append(buffer[i] + ", ");
        }
        strBuilder.append(buffer[count - 1] + "}");
        String test = strBuilder.toString();
        WtcLog.info(TAG, "MicDataSent: "+test);
        return buffer;
    }
	
	/**
	 * count must be at least 1, since the closing element is read at count - 1.
	 */
	private void dataReceived(byte [] buffer, int index, int count)
    {
        byte[] nbuffer = new byte[count];
        int i = 0;
        for (int j = index; j < index + count-1; j++)
        {
            nbuffer[i] = buffer[j];
            i++;
        }
        StringBuilder strBuilder = new StringBuilder(count);
        strBuilder.append("{");
        for (i = 0; i < count - 1; i++)
        {
            strBuilder.append(nbuffer[i] + ", ");
        }
        strBuilder.append(nbuffer[count - 1] + "}");
        String test = strBuilder.toString();
        WtcLog.info(TAG, "MicDataRec: "+test);
    }
	// END - mic listener binding
	

	public void sendMediaMessage(final byte[] buffer, final int index, final int count) {
		// Read the field once so a concurrent disconnect cannot cause an NPE.
		final WtcStackConnectionManager cm = connectionManager;
		if (cm != null) {
			// Every audio message is built from the single shared mAudioHeader instance.
			final WtcpMessage message = cm.getMessage(mAudioHeader);
			message.payloadSet(buffer, index, count);
			cm.send(message);
		}
	}

	/**
	 * Log a warning saying this control message was ignored.
	 * 
	 * @param controlHeader
	 */
	private void logControlMessageIgnored(final WtcpControlHeader controlHeader) {
		logWarnControlMessage(controlHeader, "Ignored");
	}

	/**
	 * Log a warning saying this control message is not implemented.
	 * 
	 * @param controlHeader
	 */
	private void LOG_CONTROL_MESSAGE_NOT_IMPLEMENTED(final WtcpControlHeader controlHeader) {
		logWarnControlMessage(controlHeader, "Not Implemented");
	}

	/**
	 * Log a warning that this is abnormal behavior.
	 * 
	 * @param controlHeader
	 * @param msg
	 */
	private void logWarnControlMessage(final WtcpControlHeader controlHeader, final String msg) {
		WtcLog.warn(TAG, "opType="+WtcpConstants.WtcpOpType.toString(controlHeader.getOpType())+", opCode=\""+WtcpConstants.WtcpOpCode.toString(controlHeader.getOpCode())+"), transactionId="+controlHeader.transactionId+": "+msg);
	}

	/**
	 * A method for processing incoming control message requests and responses.
	 * 
	 * @param controlHeader
	 * @throws WtcStackException.WtcStackSessionCloseException
	 */
	private void processControlMessage(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) throws WtcStackException.WtcStackSessionCloseException, WtcStackException.WtcStackUserProfilesEmptyException {
		final WtcpControlHeader.WtcpVersionedOpCode verOpCode = controlHeader.verOpCode;
		final int opCode = verOpCode.getOpCode();

		// Unsolicited and error flags only add a log line. Dispatch below depends on the op code
		// alone.
		if (controlHeader.isUnsolicited()) {
			WtcLog.debug(TAG, "Unsolicited Message: "+WtcpConstants.WtcpOpCode.toString(opCode));
		}
		if (controlHeader.isError()) {
			WtcLog.error(TAG, "ERROR Message: "+WtcpConstants.WtcpOpCode.toString(opCode));
		}

		switch (opCode) {
		case 1:
		{
			// The error code is parsed only to consume its bytes, so the trailing-bytes check
			// below does not warn for this op code.
			new WtcpErrorCode(inputStream);
			LOG_CONTROL_MESSAGE_NOT_IMPLEMENTED(controlHeader);
		}
		break;

		case 2:
		{
			processPing (controlHeader, inputStream);
		}
		break;

		case 3:
		{
			LOG_CONTROL_MESSAGE_NOT_IMPLEMENTED(controlHeader);
		}
		break;

		case 5:
		{
			processSessionOpen(controlHeader, inputStream);
		}
		break;

		case 6:
		{
			processSessionClose(controlHeader, inputStream);
		}
		break;

		case 7:
		{
			processSetCredentials(controlHeader, inputStream);
		}
		break;

		case 8:
		{
			processSessionResume(controlHeader, inputStream);
		}
		break;

		case 10:
		{
			processChannelSetActive(controlHeader, inputStream);
		}
		break;

		case 11:
		{
			processConfigChange(controlHeader, inputStream);
		}
		break;

		case 12:
		{
			processChannelActivity(controlHeader, inputStream);
		}
		break;

		case 13:
		{
			processChannelPushToTalk(controlHeader, inputStream);
		}
		break;

		case 14:
		{
			processChannelMute(controlHeader, inputStream);
		}
		break;

		case 15:
		{
			processChannelPropertiesGet(controlHeader, inputStream);
		}
		break;

		case 16:
		{
			processChannelPropertiesSet(controlHeader, inputStream);
		}
		break;

		case 20:
		{
			processEndpointPropertiesSet(controlHeader, inputStream);
		}
		break;

		case 21:
		{
			processEndpointLookup(controlHeader, inputStream);
		}
		break;

		case 22:
		{
			processEndpointPropertiesGet(controlHeader, inputStream);
		}
		break;

		case 23:
		{
			processEndpointPropertyFilterSet(controlHeader, inputStream);
		}
		break;

		case 30:
		{
			processPhoneLinesSetActive(controlHeader, inputStream);
		}
		break;

		case 31:
		{
			processPhoneLineStatus(controlHeader, inputStream);
		}
		break;

		case 32:
		{
			processCallMake(controlHeader, inputStream);
		}
		break;

		case 33:
		{
			processCallOffer(controlHeader, inputStream);
		}
		break;

		case 34:
		{
			processCallAnswer(controlHeader, inputStream);
		}
		break;

		case 35:
		{
			processCallHangup(controlHeader, inputStream);
		}
		break;

		case 36:
		{
			processCallDtmf(controlHeader, inputStream);
		}
		break;

		case 37:
		{
			processCallProgress(controlHeader, inputStream);
		}
		break;

		case 38:
		{
			processCallPushToTalkOn(controlHeader, inputStream);
		}
		break;

		case 39:
		{
			processCallPushToTalkOff(controlHeader, inputStream);
		}
		break;

		case 50:
		{
			processAddressBook(controlHeader, inputStream);
		}
		break;
		case 52:
			processTextMessage(controlHeader, inputStream);
			break;

		default:
			logControlMessageIgnored(controlHeader);
			break;
		}

		// Require one message per read.
		//
		// NOTE: Do not disconnect for unprocessed message data; only warn.
		if (inputStream.getPosition() != inputStream.getLength()) {
			final int unprocessed = inputStream.getLength() - inputStream.getPosition();
			WtcLog.warn(TAG, unprocessed+" unprocessed/stray trailing bytes in payload!");
		}
	}

	/**
	 * A convenience method for calling {@link #sendSessionOpen(WtcInt8, WtcInt8, WtcInt8, String, String)} with a null deviceId.
	 */
	public Integer sendSessionOpen(
			WtcInt8 audioCodec,
			WtcInt8 audioScale,
			WtcInt8 sessionTimeoutSeconds,
			String platformDescription
			) {
		return sendSessionOpen(audioCodec, audioScale, sessionTimeoutSeconds, platformDescription, null);
	}

	/**
	 * @param platformDescription identification of the application to the server. <br />
	 * The library appends "-" and its version unless the description already ends with it.
	 * @param deviceId (optional)
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendSessionOpen(
			WtcInt8 audioCodec,
			WtcInt8 audioScale,
			WtcInt8 sessionTimeoutSeconds,
			String platformDescription,
			String deviceId
			) {
		try {
			WtcLog.info(TAG, "+sendSessionOpen("+audioCodec+", "+audioScale+", "+sessionTimeoutSeconds+", "+WtcString.quote(platformDescription)+")");

			// Both bounds are inclusive (5 to 120 seconds). The check runs before the connection
			// check, so a bad value throws even while disconnected. sessionTimeoutSeconds must not
			// be null.
			if (sessionTimeoutSeconds.value < TIMEOUT_SESSION_SECONDS_MIN || sessionTimeoutSeconds.value > TIMEOUT_SESSION_SECONDS_MAX)
				throw new IllegalArgumentException("sessionTimeoutSeconds must be >= "+TIMEOUT_SESSION_SECONDS_MIN+" and <= "+TIMEOUT_SESSION_SECONDS_MAX);

			// Update protocol description to include library product and version.
			if (!WtcString.isNullOrEmpty(version) && !platformDescription.endsWith(version))
				platformDescription += "-"+version;

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			// Returns null while disconnected, with no message built and nothing queued.
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(5);
			message.payloadAppend(audioCodec);
			message.payloadAppend(audioScale);
			message.payloadAppend(sessionTimeoutSeconds);
			message.payloadAppend(platformDescription);
			// The field is appended only when given, so a null deviceId leaves it out of the
			// payload entirely.
			if (deviceId != null)
				message.payloadAppend(deviceId);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendSessionOpen("+audioCodec+", "+audioScale+", "+sessionTimeoutSeconds+", "+WtcString.quote(platformDescription)+")");
		}
	}

	private void processSessionOpen(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processSessionOpen");

			// From the session-open response on, raw byte tracing follows the after-session-open
			// setting.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm != null)
				cm.traceMessageRawBytes = cm.traceMessageRawBytesAfterSessionOpen;

			WtcpErrorCode errorCode;
			WtcStackListener l;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			{
				final String sessionId = inputStream.readString();

				final WtcInt32 pingRate;
				// The ping rate and server version are optional trailing fields. Each is read only
				// if bytes remain, and is null otherwise.
				if (inputStream.getPosition() < inputStream.getLength())
					pingRate = WtcInt32.valueOf(inputStream.readInt32(), false);
				else
					pingRate = null;
				if (inputStream.getPosition() < inputStream.getLength())
				{
					try {
						// An unparseable version string yields null instead of failing the whole
						// session open.
						serverVersion = new WtcVersionString(inputStream.readString());
					} catch (Exception e) {
						serverVersion = null;
					}
				}
				else
					serverVersion = null;
				
				l = _listener;
				if(l!=null){
					l.onSessionOpen(this, controlHeader, sessionId, pingRate, serverVersion);
				}
			}
				break;

			case 4:
				errorCode = new WtcpErrorCode(inputStream);
				l = _listener;
				if(l!=null){
					l.onSessionOpen(this, controlHeader, errorCode);
				}
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processSessionOpen");
		}
	}

	/**
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendSessionClose() {
		try {
			WtcLog.info(TAG, "+sendSessionClose()");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(6);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendSessionClose()");
		}
	}

	private void processSessionClose(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) throws WtcStackException.WtcStackSessionCloseException {
		try {
			WtcLog.debug(TAG, "+processSessionClose");

			WtcpErrorCode errorCode = null;

			switch (controlHeader.getOpType()) {
			default:
			// Success and unknown op types carry no error code, so the listener receives null.
			case 2:
				break;

			case 3:
				errorCode = new WtcpErrorCode(inputStream);
				break;
			}

			WtcStackListener l = _listener;
			if(l!=null){
				// WARNING: Arbitrary user code could block close.
				l.onSessionClose(this, controlHeader, errorCode);
			}

			// This always throws after the listener is notified, so the caller ends the connection
			// on every session close, solicited or not.
			throw new WtcStackException.WtcStackSessionCloseException(controlHeader.isUnsolicited(), errorCode);
		}
		finally {
			WtcLog.debug(TAG, "-processSessionClose");
		}
	}

	/**
	 * Sends the required user credentials to the server.
	 * 
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendSetCredentials(			
			String username,
			String password,
			String license,
			String profileId
			) {
		try {
			// The password passes through censor(), and with CENSOR set the log shows only the
			// placeholder.
			WtcLog.info(TAG, "+sendSetCredentials("+WtcString.quote(username)+", "+censor(password)+", "+WtcString.quote(license)+", "+WtcString.quote(profileId)+")");

			// A null or empty profileId is sent as "", so four strings are always appended.
			if (WtcString.isNullOrEmpty(profileId))
				profileId = "";

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(7);
			message.payloadAppend(username);
			message.payloadAppend(password);
			message.payloadAppend(license);
			message.payloadAppend(profileId);

			return cm.send(message);
		}
		finally {
			WtcLog.info(TAG, "-sendSetCredentials("+WtcString.quote(username)+", "+censor(password)+", "+WtcString.quote(license)+", "+WtcString.quote(profileId)+")");
		}
	}

	private void processSetCredentials(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) throws WtcStackException.WtcStackUserProfilesEmptyException {
		try {
			WtcLog.debug(TAG, "+processSetCredentials");

			WtcpErrorCode errorCode;
			WtcStackListener l;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			{
				final String localEndpointId = inputStream.readString();
				final byte activeProfileIndex = inputStream.readInt8();
				final WtcpProfileInfoList userProfiles = new WtcpProfileInfoList(inputStream);
				final WtcpChannelInfoList channels = new WtcpChannelInfoList(inputStream);
				final WtcpStringList privateCallServices = new WtcpStringList (inputStream);
				// The check comes after all required fields are read. An empty profile list throws
				// before the listener hears of the credentials.
				if (userProfiles.size() == 0) {
					throw new WtcStackException.WtcStackUserProfilesEmptyException();
				}
				final WtcStackListener listener = _listener;

				try {
					// The analytics list is an optional trailing field. If it is absent or
					// malformed the exception path below turns analytics on.
					final WtcpStringList disableLogAnalyticsFlag = new WtcpStringList (inputStream);
					// Analytics are turned off only when the key is present and its following
					// value is "n". Otherwise neither callback runs on this path.
					if(disableLogAnalyticsFlag.contains("enable_mobile_analytics") &&
							analyticsAreDisabled(disableLogAnalyticsFlag)) {
						if (listener != null)
							listener.disableAnalytics();
					}
				} catch(IndexOutOfBoundsException | IllegalArgumentException e) {
					WtcLog.error(TAG, e.getCause());
					if (listener != null)
						listener.enableAnalytics();
				}
				if (listener != null){
					WtcLog.info(TAG, "processSetCredentials(...): Received channels: "+channels);
					listener.onSetCredentials(this, controlHeader, localEndpointId, activeProfileIndex, userProfiles, channels, privateCallServices);
				}
			}
			break;

			case 4:
			{
				errorCode = new WtcpErrorCode(inputStream);
				WtcpProfileInfoList userProfiles = null;
				// This error code is followed by the list of the user's profiles.
				if (errorCode.getErrorCode() == 8)
					userProfiles = new WtcpProfileInfoList(inputStream);

				l = _listener;
				if(l!=null)
					l.onSetCredentials(this, controlHeader, errorCode, userProfiles);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processSetCredentials");
		}
	}

	private void processSessionResume(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processSessionResume");

			WtcpErrorCode errorCode;
			String sessionId;
			WtcStackListener l;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4:
				// Success and error responses share one layout: an error code followed by the
				// session id.
				errorCode = new WtcpErrorCode(inputStream);
				sessionId = inputStream.readString();

				l = _listener;
				if(l!=null)
					l.onSessionResume(this, controlHeader, errorCode, sessionId);
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processSessionResume");
		}
	}

	private void processConfigChange(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processConfigChange");

			WtcStackListener l;
			boolean reconnectRequested;
			int changeType;
			int talkGroupID;
			String uri;
			WtcpStringList callServiceList;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 3:
			{
				// Any nonzero byte counts as a reconnect request.
				reconnectRequested = inputStream.readInt8() != 0;
				changeType = inputStream.readInt8();
				talkGroupID = inputStream.readInt32();
				// Optional trailing fields.
				uri = null; callServiceList = null;
				// The uri and call service list are optional and are read together. When they are
				// absent, both reach the listener as null.
				if(inputStream.getPosition() < inputStream.getLength()){
					uri = inputStream.readString();
					callServiceList = new WtcpStringList(inputStream);
				}

				l = _listener;
				if(l!=null)
					l.onConfigChange(this, controlHeader, reconnectRequested, changeType, talkGroupID, uri, callServiceList);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processConfigChange");
		}
	}

	/**
	 * @param channelIds the channels to set active; <code>null</code> sends an empty list.
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendChannelSetActive(
			WtcpChannelIdList channelIds
			) {
		try {
			WtcLog.info(TAG, "+sendChannelSetActive("+channelIds+")");

			// A null list is sent as an empty list rather than omitted.
			if (channelIds == null)
				channelIds = new WtcpChannelIdList();

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(10);
			message.payloadAppend(channelIds);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendChannelSetActive("+channelIds+")");
		}
	}

	private void processChannelSetActive(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processChannelSetActive");

			WtcStackListener l;
			WtcpChannelIdErrorDictionary channelErrors;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
			{
				channelErrors = new WtcpChannelIdErrorDictionary(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelSetActive(this, controlHeader, channelErrors);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processChannelSetActive");
		}
	}

	/**
	 * Requests the activity of a channel.
	 * 
	 * @param channelId
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	protected Integer sendChannelActivityRequest(
			WtcInt32 channelId
			) {
		try {
			WtcLog.info(TAG, "+sendChannelActivityRequest("+channelId+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(12);
			message.payloadAppend(channelId);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendChannelActivityRequest("+channelId+")");
		}
	}

	private void processChannelActivity(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processChannelActivity");

			WtcStackListener l;
			WtcpChannelActivity channelActivity;
			WtcpErrorCode errorInfo;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
				channelActivity = new WtcpChannelActivity(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelActivity(this, controlHeader, channelActivity);
				break;

			case 4:
				errorInfo = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelActivity(this, controlHeader, errorInfo);
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processChannelActivity");
		}
	}

	/**
	 * @param channelIds the list of channels to be enabled for PTT; <code>null</code> sends an empty list.
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendChannelPushToTalk(
			WtcpChannelIdList channelIds
			) {
		try {
			WtcLog.info(TAG, "+sendChannelPushToTalk("+channelIds+")");

			if (channelIds == null)
				channelIds = new WtcpChannelIdList();

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(13);
			message.payloadAppend(channelIds);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendChannelPushToTalk("+channelIds+")");
		}
	}

	private void processChannelPushToTalk(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processChannelPushToTalk");

			WtcStackListener l;
			WtcpChannelIdErrorDictionary channelErrors;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
			{
				channelErrors = new WtcpChannelIdErrorDictionary(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelPushToTalk(this, controlHeader, channelErrors);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processChannelPushToTalk");
		}
	}

	/**
	 * @param channelIds the list of channels to be muted; <code>null</code> sends an empty list.
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendChannelMute(
			WtcpChannelIdList channelIds
			) {
		try {
			WtcLog.info(TAG, "+sendChannelMute("+channelIds+")");

			if (channelIds == null)
				channelIds = new WtcpChannelIdList();

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(14);
			message.payloadAppend(channelIds);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendChannelMute("+channelIds+")");
		}
	}

	private void processChannelMute(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processChannelMute");

			WtcStackListener l;
			WtcpChannelIdErrorDictionary channelErrors;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
			{
				channelErrors = new WtcpChannelIdErrorDictionary(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelMute(this, controlHeader, channelErrors);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processChannelMute");
		}
	}
	
	public Integer sendTextMessage(final String message, 
			final Integer looseChannelId,
			final String recipientId)
	{
		try {
			WtcLog.info(TAG, "+sendTextMessage("+message+"), for channel( "+looseChannelId+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage msg = cm.getMessage(52);
			// looseChannelId is unboxed here, so it must not be null. The payload order is channel
			// id, recipient, text, then an empty key/value list.
			msg.payloadAppend(WtcInt32.valueOf(looseChannelId.intValue(), false));
			msg.payloadAppend(recipientId);
			msg.payloadAppend(message);
			msg.payloadAppend(new WtcpKeyValueList());

			return cm.send(msg);
		}
		finally {
			WtcLog.debug(TAG, "+sendTextMessage("+message+"), for channel( "+looseChannelId+")");
		}
	}
	
	private void processTextMessage(final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream){
		
			try {
				WtcLog.debug(TAG, "+processTextMessage");
	
				WtcStackListener l;
				String sourceId;
				String displayName;
				int channelId;
				String recipientId;
				String message;
				int timeStamp;
				switch (controlHeader.getOpType()) {
				case 3:
					sourceId = inputStream.readString();
					displayName = inputStream.readString();
					// The fields are read in wire order. Any change in order misreads every field
					// after it.
					channelId = inputStream.readInt32();
					recipientId = inputStream.readString();
					message = inputStream.readString();
					timeStamp = inputStream.readInt32();

					l = _listener;
					if(l!=null)
						l.onTextMessageReceived(this,
							sourceId, 
							displayName, 
							channelId, 
							recipientId, 
							message, 
							timeStamp);
					break;
				default:
				
					break;
				}
			}
			finally {
				WtcLog.debug(TAG, "-processTextMessage");
			}
		
	}

	/**
	 * An overload function for {@link #sendChannelPropertiesGet(WtcInt32, WtcpStringList)} to simplify usage
	 * of the primitive/scalar value type int when it cannot be a WtcInt32.
	 */
	public Integer sendChannelPropertiesGet(
			final int channelId,
			final String[] propertyNames
			) {
		return sendChannelPropertiesGet(WtcInt32.valueOf(channelId, true), new WtcpStringList(propertyNames));
	}

	/**
	 * An overload function for {@link #sendChannelPropertiesGet(WtcInt32, WtcpStringList)} to simplify usage
	 * for a String array.
	 */
	public Integer sendChannelPropertiesGet(
			final WtcInt32 channelId,
			final String[] propertyNames
			) {
		return sendChannelPropertiesGet(channelId, new WtcpStringList(propertyNames));
	}

	/**
	 * An overload function for {@link #sendChannelPropertiesGet(WtcInt32, WtcpStringList)} to simplify usage
	 * of the primitive/scalar value type int when it cannot be a WtcInt32.
	 */
	public Integer sendChannelPropertiesGet(
			final int channelId,
			final WtcpStringList propertyNames
			) {
		return sendChannelPropertiesGet(WtcInt32.valueOf(channelId, true), propertyNames);
	}

	/**
	 * @param channelId
	 * @param propertyNames the list of properties to get.
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendChannelPropertiesGet(
			final WtcInt32 channelId,
			final WtcpStringList propertyNames
			) {
		try {
			WtcLog.info(TAG, "+sendChannelPropertiesGet("+channelId+", "+propertyNames+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(15);
			message.payloadAppend(channelId);
			message.payloadAppend(propertyNames);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendChannelPropertiesGet("+channelId+", "+propertyNames+")");
		}
	}

	private void processChannelPropertiesGet(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processChannelPropertiesGet");

			WtcStackListener l;
			int channelId;
			WtcpKeyValueList properties;
			WtcpErrorCode errorInfo;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
				// The channel id comes before the payload in both the success and error layouts.
				channelId = inputStream.readInt32();
				properties = new WtcpKeyValueList(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelPropertiesGet(this, controlHeader, channelId, properties);
				break;

			case 4:
				channelId = inputStream.readInt32();
				errorInfo = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelPropertiesGet(this, controlHeader, channelId, errorInfo);
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processChannelPropertiesGet");
		}
	}

	/**
	 * An overload function for {@link #sendChannelPropertiesSet(WtcInt32, WtcpKeyValueList)} to simplify usage
	 * of the primitive/scalar value type int when it cannot be a WtcInt32.
	 */
	public Integer sendChannelPropertiesSet(
			final int channelId,
			final WtcpKeyValueList properties
			) {
		return sendChannelPropertiesSet(WtcInt32.valueOf(channelId, true), properties);
	}

	/**
	 * @param channelId
	 * @param properties
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendChannelPropertiesSet(
			final WtcInt32 channelId,
			final WtcpKeyValueList properties
			) {
		try {
			WtcLog.info(TAG, "+sendChannelPropertiesSet("+channelId+", "+properties+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(16);
			message.payloadAppend(channelId);
			message.payloadAppend(properties);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendChannelPropertiesSet("+channelId+", "+properties+")");
		}
	}

	private void processChannelPropertiesSet(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processChannelPropertiesSet");

			WtcStackListener l;
			int channelId;
			WtcpErrorCode errorInfo;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4:
				// Success and error responses share one layout: channel id followed by an error
				// code.
				channelId = inputStream.readInt32();
				errorInfo = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onChannelPropertiesSet(this, controlHeader, channelId, errorInfo);
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processChannelPropertiesSet");
		}
	}

	/**
	 * An overload function for {@link #sendEndpointPropertiesSet(String, WtcpKeyValueList)} to simplify usage
	 * for scenarios where this endpoint is being updated.
	 */
	public Integer sendEndpointPropertiesSet(
			final WtcpKeyValueList property
			) {
		return sendEndpointPropertiesSet(property, ID_ENDPOINT_SELF);
	}

	/**
	 * An overload function for {@link #sendEndpointPropertiesSet(String, WtcpKeyValueList)} to simplify usage
	 * for scenarios where the parameter order is reversed.
	 * 
	 * @param endpointId always pass this value by property or direct string literal, so it can be tracked easily.
	 */
	public Integer sendEndpointPropertiesSet(
			final WtcpKeyValueList properties,
			final String endpointId
			) {
		return sendEndpointPropertiesSet(endpointId, properties);
	}

	/**
	 * @param endpointId always pass this value by property or direct string literal, so it can be tracked easily.
	 * @param properties
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendEndpointPropertiesSet(
			final String endpointId,
			final WtcpKeyValueList properties
			) {
		try {
			WtcLog.info(TAG, "+sendEndpointPropertiesSet("+WtcString.quote(endpointId)+", "+properties+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(20);
			message.payloadAppend(endpointId);
			message.payloadAppend(properties);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendEndpointPropertiesSet("+WtcString.quote(endpointId)+", "+properties+")");
		}
	}

	private void processEndpointPropertiesSet(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processEndpointPropertiesSet");

			WtcStackListener l;
			WtcpErrorCode errorInfo;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4:
				errorInfo = new WtcpErrorCode(inputStream);
				// The listener is told only on error. A successful set produces no callback.
				if (errorInfo.isError()) {
					l = _listener;
					if(l!=null)
						l.onEndpointPropertiesSet(this, controlHeader, errorInfo);
				}
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processEndpointPropertiesSet");
		}
	}

	/**
	 * An overload function for {@link #sendEndpointLookup(WtcInt32, String)} to simplify usage
	 * for scenarios where the channelId will be {@link #ID_CHANNEL_SPC}.
	 */
	public Integer sendEndpointLookup(
			final String searchKey
			) {
		// Searches channel ID_CHANNEL_SPC (0).
		final WtcInt32 channelId = WtcInt32.valueOf(ID_CHANNEL_SPC, true);
		return sendEndpointLookup(channelId, searchKey);
	}

	/**
	 * An overload function for {@link #sendEndpointLookup(WtcInt32, WtcInt32, String)} to simplify usage
	 * for the default include flags.
	 */
	public Integer sendEndpointLookup(
			final WtcInt32 channelId,
			final String searchKey
			) {
		// The default include flags are 64. Exclude flags default to 0 in the next overload.
		final WtcInt32 rawFlagsInclude = WtcInt32.valueOf(64, true);
		return sendEndpointLookup(channelId, rawFlagsInclude, searchKey);
	}

	/**
	 * An overload function for {@link #sendEndpointLookup(WtcInt32, WtcInt32, WtcInt32, String)} to simplify usage
	 * for an empty set of rawFlagsExclude.
	 */
	public Integer sendEndpointLookup(
			final WtcInt32 channelId,
			final WtcInt32 rawFlagsInclude,
			final String searchKey
			) {
		final WtcInt32 rawFlagsExclude = WtcInt32.valueOf(0, true);
		return sendEndpointLookup(channelId, rawFlagsInclude, rawFlagsExclude, searchKey);
	}

	/**
	 * An overload function for {@link #sendEndpointLookup(WtcInt32, WtcInt32, WtcInt32, WtcInt8, WtcInt16, String)} to simplify usage
	 * for the common case where pageSize = 0 and pageNumber = 0.
	 */
	public Integer sendEndpointLookup(
			final WtcInt32 channelId,
			final WtcInt32 rawFlagsInclude,
			final WtcInt32 rawFlagsExclude,
			final String searchKey
			) {
		// A page size and page number of 0 are passed through unchanged for the server to
		// interpret.
		return sendEndpointLookup(channelId, rawFlagsInclude, rawFlagsExclude, WtcInt8.ZERO, WtcInt16.ZERO, searchKey);
	}

	/**
	 * Helps find an endpoint in this network.
	 * 
	 * @param channelId the channel to search in.
	 * @param rawFlagsInclude bit flags of endpoints to include in the request.
	 * @param rawFlagsExclude bit flags of endpoints to exclude from the request.
	 * @param pageSize is the maximum number of records to return in one page.
	 * @param pageNumber is the page to return for a list of endpoints.
	 * @param searchKey the text to search for.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendEndpointLookup(
			final WtcInt32 channelId,
			final WtcInt32 rawFlagsInclude,
			final WtcInt32 rawFlagsExclude,
			final WtcInt8 pageSize,
			final WtcInt16 pageNumber,
			final String searchKey
			) {
		try {
			WtcLog.info(TAG, "+sendEndpointLookup("+channelId+", "+rawFlagsInclude+", "+rawFlagsExclude+", "+pageSize+", "+pageNumber+", "+WtcString.quote(searchKey)+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(21);
			message.payloadAppend(channelId);
			message.payloadAppend(rawFlagsInclude);
			message.payloadAppend(rawFlagsExclude);
			message.payloadAppend(pageSize);
			message.payloadAppend(pageNumber);
			message.payloadAppend(searchKey);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendEndpointLookup("+channelId+", "+rawFlagsInclude+", "+rawFlagsExclude+", "+pageSize+", "+pageNumber+", "+WtcString.quote(searchKey)+")");
		}
	}

	private void processEndpointLookup(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processEndpointLookup");

			WtcStackListener l;
			int channelId;
			short pageNumber;
			short numberOfPages;
			WtcpEndpointInfoList endpoints;
			WtcpErrorCode errorInfo;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
				channelId = inputStream.readInt32();
				pageNumber = inputStream.readInt16();
				numberOfPages = inputStream.readInt16();
				endpoints = new WtcpEndpointInfoList(inputStream);

				l = _listener;
				if(l!=null)
					l.onEndpointLookup(this, controlHeader, channelId, pageNumber, numberOfPages, endpoints);
				break;

			case 4:
				channelId = inputStream.readInt32();
				errorInfo = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onEndpointLookup(this, controlHeader, channelId, errorInfo);
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processEndpointLookup");
		}
	}

	/**
	 * An overload function for {@link #sendEndpointPropertiesGet(String, WtcpStringList)}.
	 */
	public Integer sendEndpointPropertiesGet(
			final String endpointId,
			final String[] propertyNames
			) {
		return sendEndpointPropertiesGet(endpointId, new WtcpStringList(propertyNames));
	}

	/**
	 * @param endpointId
	 * @param propertyNames
	 * 
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendEndpointPropertiesGet(
			final String endpointId,
			final WtcpStringList propertyNames
			) {
		try {
			WtcLog.info(TAG, "+sendEndpointPropertiesGet("+WtcString.quote(endpointId)+", "+propertyNames+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(22);
			message.payloadAppend(endpointId);
			message.payloadAppend(propertyNames);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendEndpointPropertiesGet("+WtcString.quote(endpointId)+", "+propertyNames+")");
		}
	}

	private void processEndpointPropertiesGet(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processEndpointPropertiesGet");

			WtcStackListener l;
			WtcpEndpointProperties endpointProperties;
			WtcpErrorCode errorCode;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
				endpointProperties = new WtcpEndpointProperties(inputStream);

				l = _listener;
				if(l!=null)
					l.onEndpointPropertiesGet(this, controlHeader, endpointProperties);
				break;

			case 4:
				errorCode = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onEndpointPropertiesGet(this, controlHeader, errorCode);
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processEndpointPropertiesGet");
		}
	}

	/**
	 * An overload function for {@link #sendEndpointPropertyFilterSet(WtcInt32, String)}.
	 */
	public Integer sendEndpointPropertyFilterSet(
			final int filterType,
			final String filterPattern
			) {
		return sendEndpointPropertyFilterSet(WtcInt32.valueOf(filterType, true), filterPattern);
	}

	/**
	 * @param filterType
	 * @param filterPattern the filter to set.
	 * 
	 * @return The transactionId used to identify the request or response. <code>null</code> when disconnected.
	 */
	public Integer sendEndpointPropertyFilterSet(
			final WtcInt32 filterType,
			final String filterPattern
			) {
		try {
			WtcLog.info(TAG, "+sendEndpointPropertyFilterSet("+filterType+", "+WtcString.quote(filterPattern)+")");

			// Send the request.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(23);
			message.payloadAppend(filterType);
			message.payloadAppend(filterPattern);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendEndpointPropertyFilterSet("+filterType+", "+WtcString.quote(filterPattern)+")");
		}
	}

	private void processEndpointPropertyFilterSet(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processEndpointPropertyFilterSet");

			WtcStackListener l;
			WtcpErrorCode errorCode;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4:
				errorCode = new WtcpErrorCode(inputStream);
				// As with endpoint properties, a successful filter set is silent and only errors
				// reach the listener.
				if (errorCode.isError()) {
					l = _listener;
					if(l!=null)
						l.onEndpointPropertyFilterSet(this, controlHeader, errorCode);
				}
				break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processEndpointPropertyFilterSet");
		}
	}

	/**
	 * Called when no PING request was received in time. Unless the listener returns something other than -1,
	 * a new PING request is sent with the next id.
	 * 
	 * @param timeoutMs the timeout value.
	 * @param elapsedMs the elapsed time for the timeout.
	 * @param lastPingRequestTxId
	 * @return the id of the last PING request sent.
	 */
	@Override
	public short onPingRequestRxTimeout(
			final long timeoutMs,
			final long elapsedMs,
			short lastPingRequestTxId
			) {
		String timeoutString = null;
		{
			final Date now = new Date(System.currentTimeMillis());
			// The start of the silent period is now minus elapsedMs. With an elapsedMs of 10000,
			// the logged time is 10 seconds before the moment of the call.
			final Date timeout = new Date(now.getTime() - elapsedMs);
			Calendar cal = Calendar.getInstance();
			cal.setTime(timeout);
			timeoutString = sLogCatDateFormat.format(cal.getTime());
		}

		WtcLog.warn(TAG, "$HEALTH: Did not RX PING Request in "+timeoutMs+"ms since "+timeoutString);

		// Send a new PING so the connection generates some traffic.
		WtcLog.warn(TAG, "$HEALTH: TXing PING Request; expecting RX PING Response or onMessageResponseTimeout."); 

		// Starts false, so a ping is queued unless a listener returns something other than -1.
		boolean dontQueuePingRequestMessage = false;
		final WtcStackListener l = _listener;
		if (l != null)
			dontQueuePingRequestMessage = l.onPingRequestRxTimeout(this, timeoutMs, elapsedMs, lastPingRequestTxId) != -1;

		//check if this listener preempted the queuing of another ping
		if (!dontQueuePingRequestMessage) {
			// The id is a short, so the increment wraps: 32767 + 1 becomes -32768. The server
			// echoes whatever id was sent, so wrapped values are still matched.
			lastPingRequestTxId = (short) (lastPingRequestTxId + 1);
			sendPingRequest(lastPingRequestTxId);
		}
		// Returns the id actually used. When the listener cancels the ping, the caller's id comes
		// back unchanged, so the next timeout increments from the same base.
		return lastPingRequestTxId;
	}

	/**
	 * Ping the server to detect that the connection is still available and working.
	 * 
	 * @param parameterId the unique number to identify this request if it times out or is lost.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendPingRequest(final short parameterId) {
		return sendPingRequest(new WtcInt16(parameterId));
	}

	public Integer sendPingRequest(final WtcInt16 parameterId) {
		return sendPing(1, parameterId);
	}

	public void sendPingResponse(final WtcInt16 parameterId) {
		// The transaction id of the response is not needed, so it is discarded.
		sendPing(2, parameterId);
	}

	/**
	 * Send a ping message with the given op type.
	 * 
	 * @param opType the op type of the ping message.
	 * @param count the ping id to send.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendPing(
			int opType,
			final WtcInt16 count
			) {
		try {
			WtcLog.info(TAG, "+sendPing("+WtcpConstants.WtcpOpType.toString(opType)+", "+count+")");

			// Recording the request id and submitting the message happen under one lock, so two
			// concurrent pings cannot leave lastPingRequestId naming one ping while the other is
			// sent.
			synchronized (syncPingId) {
				// Only requests (op type 1) record the id. Responses echo the server's id and must
				// not overwrite the one we are waiting on.
				if(opType == 1) lastPingRequestId = count.value;

				// Send the request.
				final WtcStackConnectionManager cm = connectionManager;
				if (cm == null)
					return null;

				// The second argument is the op code that processControlMessage dispatches to
				// processPing, so both directions of a ping share it.
				final WtcpMessage message = cm.getMessage(opType, 2);
				message.payloadAppend(count);

				return cm.send(message);
			}
		}
		finally {
			WtcLog.debug(TAG, "-sendPing("+WtcpConstants.WtcpOpType.toString(opType)+", "+count+")");
		}
	}

	private void processPing(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processPing");

			WtcInt16 parameterId = null;

			switch (controlHeader.getOpType()) {
			default:
				break;

			// The request id is echoed back unchanged in the response.
			case 1: {
				parameterId = new WtcInt16(inputStream);

				WtcLog.info(TAG, "lastPingRequestId="+lastPingRequestId);
				WtcLog.info(TAG, "RX Ping Request id="+parameterId+"; TX Ping Response id="+parameterId);
				sendPingResponse(parameterId);
			}
			break;

			case 2: {
				parameterId = new WtcInt16(inputStream);

				WtcLog.info(TAG, "RX Ping Response id="+parameterId);
			}
			break;

			case 3: {
				parameterId = new WtcInt16(inputStream);

				WtcLog.info(TAG, "RX Ping Unsolicited id="+parameterId+"; ignoring");
			}
			break;
			}

			// Only ping request, response and unsolicited op types set parameterId. Other op types
			// skip the listener.
			if (parameterId != null) {
				final WtcStackListener w = _listener;
				if (w != null)
					w.onPing(this, controlHeader, parameterId.value);
			}

			// Maintenance runs on every ping message received, whatever its op type.
			final WtcStackConnectionManager cm = connectionManager;
			if (cm != null)
				cm.maintenance();
		}
		finally {
			WtcLog.debug(TAG, "-processPing");
		}
	}

	/**
	 * An overload function for {@link #sendPhoneLinesSetActive(WtcpStringList)} to simplify usage
	 * of calling the method with a single String element.
	 */
	public Integer sendPhoneLineSetActive(
			final String phoneLine
			) {
		final WtcpStringList phoneLines = new WtcpStringList();
		phoneLines.addElement(phoneLine);
		return sendPhoneLinesSetActive(phoneLines);
	}

	/**
	 * An overload function for {@link #sendPhoneLinesSetActive(WtcpStringList)} to simplify usage
	 * of calling the method with an array.
	 */
	public Integer sendPhoneLinesSetActive(
			final String[] phoneLines
			) {
		return sendPhoneLinesSetActive(new WtcpStringList(phoneLines));
	}

	/**
	 * @param phoneLines the phone lines to report status for.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendPhoneLinesSetActive(
			final WtcpStringList phoneLines
			) {
		try {
			WtcLog.info(TAG, "+sendPhoneLinesSetActive("+phoneLines+")");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(30);
			message.payloadAppend(phoneLines);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendPhoneLinesSetActive("+phoneLines+")");
		}
	}

	private void processPhoneLinesSetActive(final WtcpControlHeader controlHeader, final IWtcMemoryStream inputStream) {
		try {
			WtcLog.info(TAG, "+processPhoneLinesSetActive");

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4: {
				final WtcpErrorCode errorCode = new WtcpErrorCode(inputStream);
				final WtcStackListener listener = _listener;
				if (listener != null)
					listener.onPhoneLinesSetActive(this, controlHeader, errorCode);
			}
			break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processPhoneLinesSetActive");
		}
	}

	private void processPhoneLineStatus(final WtcpControlHeader controlHeader, final IWtcMemoryStream inputStream) {
		try {
			WtcLog.info(TAG, "+processPhoneLineStatus");

			String phoneLine;
			WtcpErrorCode errorCode;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 3: {
				phoneLine = inputStream.readString();
				errorCode = new WtcpErrorCode(inputStream);

				final WtcStackListener l = _listener;
				if (l != null)
					l.onPhoneLineStatus(this, controlHeader, phoneLine, errorCode);
			}
			break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processPhoneLineStatus");
		}
	}

	/**
	 * Send a private call request to the other endpoint.
	 */
	public Integer sendCallMake(
			final byte privateCallType,
			final String phoneLine,
			final String calledNumber
			) {
		return sendCallMake(new WtcInt8(privateCallType), phoneLine, calledNumber);
	}

	/**
	 * Send a private call request and notify the listener that it was sent.
	 * 
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendCallMake(
			final WtcInt8 privateCallType,
			final String phoneLine,
			final String calledNumber
			) {
		try {
			WtcLog.info(TAG, "+sendCallMake("+privateCallType+", "+WtcString.quote(phoneLine)+", "+WtcString.quote(calledNumber)+")");

			final WtcStackConnectionManager cm = connectionManager;
			final WtcStackListener listener = _listener;
			if (cm == null)
				return null;

			// Send the request.
			final WtcpMessage message = cm.getMessage(32);
			message.payloadAppend(privateCallType);
			message.payloadAppend(phoneLine);
			message.payloadAppend(calledNumber);

			final Integer ret_val = cm.send(message);

			// The listener is notified only when a manager exists, and before any response
			// arrives, whatever send returned.
			if(listener != null)
				listener.onCallMakeSent();

			return ret_val;
		}
		finally {
			WtcLog.info(TAG, "-sendCallMake("+privateCallType+", "+WtcString.quote(phoneLine)+", "+WtcString.quote(calledNumber)+")");
		}
	}

	private void processCallMake(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processCallMake");

			WtcpCallInfo callInfo;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4:
				callInfo = new WtcpCallInfo(inputStream);

				// Only a successful call-make response updates the id that a null-id hangup will
				// use.
				if (callInfo.errorCode.isOK()) {
					// Remember the latest one for hangup.
					latestPrivateCallID = callInfo.callId;
				} else {
					WtcLog.info(TAG, "processCallMake: ERROR"+callInfo.errorCode);
				}

				final WtcStackListener listener = _listener;
				if (listener != null)
					listener.onCallMake(this, controlHeader, callInfo);
				break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processCallMake");
		}
	}

	/**
	 * A call is progressing; remembers its id and reports the progress to the listener.
	 */
	protected void processCallProgress(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processCallProgress");

			WtcpCallProgress callProgress;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 3:
				callProgress = new WtcpCallProgress(inputStream);
				// Remember the latest one for hangup.
				latestPrivateCallID = callProgress.callId;

				// Progress value 3 sends the OnPhone disposition before the listener is notified.
				if(callProgress.progress == 3){
					sendDispositionUpdate(WtcClientEndpointDisposition.OnPhone.getText());
				}

				final WtcStackListener l = _listener;
				if (l != null)
					l.onCallProgress(this, controlHeader, callProgress);
				break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processCallProgress");
		}
	}

	/**
	 * An overload function for {@link #sendCallHangup(WtcInt32)} to simplify usage
	 * where an int is used.
	 * 
	 * @param callId the last call ID passed to UI.
	 */
	public Integer sendCallHangup(
			final int callId
			) {
		return sendCallHangup(WtcInt32.valueOf(callId, true));
	}

	/**
	 * Hangup a private call.
	 * 
	 * @param callId is the last call ID passed to UI.<br />
	 * When it is set to null, then the latest known call id is used.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendCallHangup(
			final WtcInt32 callId
			) {
		try {
			// The log shows the id that will actually be sent.
			WtcLog.info(TAG, "+sendCallHangup("+((callId==null)?Integer.valueOf(latestPrivateCallID):(Object)callId)+")");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			// Send the request.
			final WtcpMessage message = cm.getMessage(35);
			// A null callId uses the latest remembered call id, which is 0 before any call has
			// been made or reported.
			if (callId == null) {
				message.payloadAppend(new WtcInt32(latestPrivateCallID));
			} else
				message.payloadAppend(callId);

			return cm.send(message);
		}
		finally {
			WtcLog.info(TAG, "-sendCallHangup("+callId+")");
		}
	}

	// Only the Ready and OnPhone dispositions are accepted.
	protected void sendDispositionUpdate(String disposition)
	{

		// The match ignores case. Accepted values go to this endpoint under the key "D", and
		// anything else throws.
		if (disposition.equalsIgnoreCase(WtcClientEndpointDisposition.OnPhone.getText()) || disposition.equalsIgnoreCase(WtcClientEndpointDisposition.Ready.getText()))
		{
			WtcpKeyValueList prop = new WtcpKeyValueList();
			prop.put("D", disposition);
			sendEndpointPropertiesSet(prop);
		}
		else
		{
			throw new IllegalArgumentException("Disposition must be Ready or OnPhone when using sendDispositionUpdate(..) method");		
		}
	}

	private void processCallHangup(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processCallHangup");

			WtcpCallHangup callHangup;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
			case 4:

				// Ready is sent before the hangup is parsed, so it goes out for success,
				// unsolicited and error responses alike.
				sendDispositionUpdate(WtcClientEndpointDisposition.Ready.getText());

				callHangup = new WtcpCallHangup(inputStream);
				// Error code 21 is only logged. The listener still receives the hangup.
				if (callHangup.errorCode.getErrorCode() == 21) {
					WtcLog.info(TAG, "processCallHangup: ERROR"+callHangup.errorCode);
				}

				final WtcStackListener l = _listener;
				if (l != null) {
					l.onCallHangup(this, controlHeader, callHangup);
				}
				break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processCallHangup");
		}
	}

	/**
	 * A call has been offered to this endpoint; reports the offer to the listener.
	 */
	private void processCallOffer(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processCallOffer");

			WtcpCallOffer callOffer;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 3:
				callOffer = new WtcpCallOffer(inputStream);

				final WtcStackListener l = _listener;
				if (l != null) {
					l.onCallOffer(this, controlHeader, callOffer); 
				}
				break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processCallOffer");
		}
	}

	/**
	 * An overload function for {@link #sendCallAnswer(WtcInt32)} to simplify usage
	 * where an int is used.
	 */
	public Integer sendCallAnswer(
			final int callId
			) {
		return sendCallAnswer(WtcInt32.valueOf(callId, true));
	}

	/**
	 * Answer an offered call.
	 * 
	 * @param callId the id of the call to answer.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendCallAnswer(
			final WtcInt32 callId
			) {
		try {
			WtcLog.info(TAG, "+sendCallAnswer("+callId+")");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(34);
			message.payloadAppend(callId);

			return cm.send(message);
		}
		finally {
			WtcLog.info(TAG, "-sendCallAnswer("+callId+")");
		}
	}

	private void processCallAnswer(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processCallAnswer");

			WtcpCallAnswer callAnswer;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 4:
				callAnswer = new WtcpCallAnswer(inputStream);

				final WtcStackListener l = _listener;
				if (l != null) 
					l.onCallAnswer(this, controlHeader, callAnswer);
				break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processCallAnswer");
		}
	}

	/**
	 * An overload function for {@link #sendCallDtmf(WtcInt32, String)} to simplify usage
	 * where an int is used.
	 * 
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendCallDtmf(
			final int callId,
			final String digits
			) {
		return sendCallDtmf(WtcInt32.valueOf(callId, true), digits);
	}

	/**
	 * Send DTMF digits on a call.
	 * 
	 * @param callId the id of the call.
	 * @param digits the digits to send.
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendCallDtmf(
			final WtcInt32 callId,
			final String digits
			) {
		try {
			WtcLog.info(TAG, "+sendCallDtmf("+callId+", "+WtcString.quote(digits)+")");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			// Send the request.
			final WtcpMessage message = cm.getMessage(36);
			message.payloadAppend(callId);
			message.payloadAppend(digits);

			return cm.send(message);
		}
		finally {
			WtcLog.info(TAG, "-sendCallDtmf("+callId+", "+WtcString.quote(digits)+")");
		}
	}

	private void processCallDtmf(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processCallDtmf");

			WtcpCallDtmf callDtmf;

			switch (controlHeader.getOpType()) {
			default:
				break;

			// This op type carries no payload, so nothing is read from the stream.
			case 2:
			{
				WtcStackListener l = _listener;
				if(l!=null)
					l.onCallDtmf(this, controlHeader);
			}
			break;
			case 3:
			{
				callDtmf = new WtcpCallDtmf(inputStream);

				WtcStackListener l = _listener;
				if(l!=null)
					l.onCallDtmf(this, controlHeader, callDtmf);
			}
			break;
			case 4:
			{
				WtcpErrorCode errorInfo = new WtcpErrorCode(inputStream);

				WtcStackListener l = _listener;
				if(l!=null)
					l.onCallDtmf(this, controlHeader, errorInfo);
			}
			break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processCallDtmf");
		}
	}

	/**
	 * An overload function for {@link #sendCallPushToTalk(WtcInt32, boolean)} to simplify usage
	 * when using an int.
	 */
	public Integer sendCallPushToTalk(
			final int callId,
			final boolean on
			) {
		return sendCallPushToTalk(WtcInt32.valueOf(callId, true), on);
	}

	/**
	 * Turn push to talk ON or OFF for a given private call.
	 * 
	 * @param callId the id of the call.
	 * @param on when true the PTT should begin, and when false the PTT should end for the local endpoint.
	 * 
	 * @return the transactionId used to identify the request or response.<br />
	 *  <code>null</code> when disconnected.
	 */
	public Integer sendCallPushToTalk(
			final WtcInt32 callId,
			final boolean on
			) {
		try {
			WtcLog.info(TAG, "+sendCallPushToTalk("+callId+", "+on+")");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			// On and off use separate op codes (38 and 39), each with its own handler.
			final WtcpMessage message = cm.getMessage(on ? 38 : 39);
			message.payloadAppend(callId);

			return cm.send(message);
		}
		finally {
			WtcLog.debug(TAG, "-sendCallPushToTalk("+callId+", "+on+")");
		}
	}

	private void processCallPushToTalkOn(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processCallPushToTalkOn");

			WtcStackListener l;
			WtcInt32 callId;
			WtcpErrorCode errorCode;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
			case 4:
			{
				// The call id comes before the error code in all three op types.
				callId = WtcInt32.valueOf(inputStream.readInt32(), true);
				errorCode = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onCallPushToTalkOn(this, controlHeader, callId, errorCode);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processCallPushToTalkOn");
		}
	}

	private void processCallPushToTalkOff(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.debug(TAG, "+processCallPushToTalkOff");

			WtcStackListener l;
			WtcInt32 callId;
			WtcpErrorCode errorCode;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
			case 3:
			case 4:
			{
				callId = WtcInt32.valueOf(inputStream.readInt32(), true);
				errorCode = new WtcpErrorCode(inputStream);

				l = _listener;
				if(l!=null)
					l.onCallPushToTalkOff(this, controlHeader, callId, errorCode);
			}
			break;
			}
		}
		finally {
			WtcLog.debug(TAG, "-processCallPushToTalkOff");
		}
	}

	/**
	 * An overload function for {@link #sendAddressBookRequest(WtcInt16, String)} to simplify usage
	 * when using primitive types.
	 */
	public Integer sendAddressBookRequest(
			final short addressBookVersion,
			final String filterString
			) {
		return sendAddressBookRequest(new WtcInt16(addressBookVersion), filterString);
	}

	/**
	 * Requests the address book from the server.
	 * 
	 * @param addressBookVersion the address book version known locally.
	 * @param filterString
	 * @return the transactionId when a message is submitted to the connection manager. <code>null</code> when disconnected.
	 */
	public Integer sendAddressBookRequest(
			final WtcInt16 addressBookVersion,
			final String filterString
			) {
		try {
			WtcLog.info(TAG, "+sendAddressBookRequest("+addressBookVersion+", "+WtcString.quote(filterString)+")");

			final WtcStackConnectionManager cm = connectionManager;
			if (cm == null)
				return null;

			final WtcpMessage message = cm.getMessage(50);
			message.payloadAppend(addressBookVersion);
			message.payloadAppend(filterString);
			return cm.send(message);
		}
		finally {
			WtcLog.info(TAG, "-sendAddressBookRequest("+addressBookVersion+", "+WtcString.quote(filterString)+")");
		}
	}

	private void processAddressBook(
			final WtcpControlHeader controlHeader,
			final IWtcMemoryStream inputStream
			) {
		try {
			WtcLog.info(TAG, "+processAddressBook");

			WtcInt16 ABV;
			WtcpErrorCode errorCode;
			WtcpAddressBookInfoList addressBookInfoList;

			switch (controlHeader.getOpType()) {
			default:
				break;

			case 2:
				// The fields are read in wire order: address book version, error code, then the
				// entry list.
				ABV = new WtcInt16(inputStream);
				errorCode = new WtcpErrorCode(inputStream);
				addressBookInfoList = new WtcpAddressBookInfoList(inputStream);

				final WtcStackListener l = _listener;
				if(l!=null)
					l.onAddressBook(this, controlHeader, ABV, errorCode, addressBookInfoList);
				break;
			}
		}
		finally {
			WtcLog.info(TAG, "-processAddressBook");
		}
	}
	// The value following the "enable_mobile_analytics" key tells whether analytics are enabled.
	private boolean analyticsAreDisabled(WtcpStringList disableLogAnalyticsList) {
		// Reads the element right after the key. For example, ["enable_mobile_analytics", "n"]
		// gives true, while "y" or any other value gives false. The comparison is case-sensitive.
		return disableLogAnalyticsList.elementAt(disableLogAnalyticsList.indexOf("enable_mobile_analytics")+1).equals("n");
	}

	public WtcVersionString getServerVersion() {
		return serverVersion;
	}
	
}
