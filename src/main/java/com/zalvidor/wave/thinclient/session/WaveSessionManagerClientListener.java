/*
 * Turns callbacks from the thin-client stack and the media speaker into messages on an Android
 * Handler. Each client callback first checks that the event came from the client this listener was
 * built with. If so, it wraps its arguments in a WaveSessionEvent subtype and posts it with a
 * Messages code through sendMessageToHandler; events from any other client are logged and dropped.
 * Many callbacks only log, or do nothing at all. The only state kept across calls is a table of
 * channel-activated events that are held back until that channel's first activity. close() drops
 * the client and the handler.
 */
package com.zalvidor.wave.thinclient.session;

import android.os.Handler;

import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientListener;
import com.zalvidor.wave.thinclient.WtcClientPhoneCall;
import com.zalvidor.wave.thinclient.WtcClientPhoneLine;
import com.zalvidor.wave.thinclient.WtcConnectionStatistics;
import com.zalvidor.wave.thinclient.WtcFeatureCapabilities;
import com.zalvidor.wave.thinclient.WtcProxyInfo;
import com.zalvidor.wave.thinclient.WtcStackException;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallHangup;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.textmessaging.WtcClientTextMessage;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcVersionString;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Handle async commands go through this class.
 */
public class WaveSessionManagerClientListener extends WtcClientListener
		implements WtcMediaDeviceSpeaker.IWtcMediaSpeakerStateListener {

	/**
	 * Log tag made by WtcLog.TAG from this class and passed to every log call in this listener.
	 */
	private final static String TAG = WtcLog.TAG(WaveSessionManagerClientListener.class);

	/**
	 * The client whose events are forwarded. Each client callback compares its client argument to
	 * this with equals and ignores the event on a mismatch. close() sets it to null, and
	 * equals(null) is false by the equals contract, so from then on every client callback takes
	 * its ignore branch.
	 */
	private WtcClient mClient;
	/**
	 * Receives every posted event through sendMessageToHandler. The speaker and analytics
	 * callbacks at the end post to it without any client check, because those callbacks get no
	 * client argument.
	 */
	private Handler mHandler;
	/**
	 * Channel-activated events waiting for the first activity on their channel, keyed by the
	 * channel's session id. onChannelActivated puts an entry, onChannelActivity removes it and
	 * posts it, and onChannelDeactivated removes it without posting. A second activation for the
	 * same id before any activity replaces the first, so only the latest is posted. HashMap
	 * lookups depend on WtcInt32's equals and hashCode. close() does not clear this table.
	 */
	Map<WtcInt32, WaveSessionEvent.WaveSessionEventChannelActivated> channelAlmostActivated = new HashMap<WtcInt32, WaveSessionEvent.WaveSessionEventChannelActivated>();

	/**
	 * Both arguments must be non-null. Until close() runs, every client check therefore compares
	 * against a real client, and every post has a handler to go to.
	 */
	public WaveSessionManagerClientListener(WtcClient client, Handler handler) {
		if (client == null)
			throw new IllegalArgumentException("client cannot be null");

		if (handler == null)
			throw new IllegalArgumentException("handler cannot be null");

		mClient = client;
		mHandler = handler;
	}

	/**
	 * Detaches the listener by dropping both references. After this, every client callback logs
	 * the non-current-client warning and returns without posting. Pending entries in
	 * channelAlmostActivated stay where they are.
	 */
	public void close() {
		WtcLog.info(TAG, "+close()");
		mClient = null;
		mHandler = null;
		WtcLog.info(TAG, "-close()");
	}
	
	/**
	 * The single path by which events leave this class. Callers choose what, arg1, arg2 and obj,
	 * and WaveSessionController.sendMessage builds and sends the actual message.
	 */
	private void sendMessageToHandler(int what, int arg1, int arg2, Object obj) {
		WaveSessionController.sendMessage(mHandler, what, arg1, arg2, obj);
	}

	/*************************************************************************
	 * Base handlers
	 *************************************************************************/

	@Override
	protected void onDisconnected(WtcClient client, WtcInetSocketAddressPlatform proxyAddress, Exception exception, WtcConnectionStatistics statistics){
		// The full signature goes only into the entry log line. The exit line in the finally block
		// uses a fixed short form.
		final String sig = "onDisconnected(..., " + WtcString.quote(proxyAddress) + ", " + exception + ", " + statistics + ")";
		// Chooses the log level for both the entry and the exit lines. A null exception gives
		// false. A session-close exception whose errorCode is non-null and isError() gives true,
		// and one with a null or non-error code gives false. Any other exception gives true.
		boolean unexpected = false;
		try {
			if (exception != null) {
				if (exception instanceof WtcStackException.WtcStackSessionCloseException) {
					WtcpErrorCode errorCode = ((WtcStackException.WtcStackSessionCloseException)exception).errorCode;
					unexpected = errorCode != null && errorCode.isError();
				} else
				{
					unexpected = true;
				}
			}

			if (unexpected) {
				WtcLog.warn(TAG, "+" + sig);
			} else {
				WtcLog.info(TAG, "+" + sig);
			}

			// The check comes after the entry log, so disconnects from a foreign client are still
			// recorded. The return still runs the finally block, so the exit line is logged on
			// that path too.
			if (!client.equals(mClient)) {
				WtcLog.warn(TAG, "Got event for non-current client");
				return;
			}
			
			WaveSessionEvent.WaveSessionEventDisconnected obj = new WaveSessionEvent.WaveSessionEventDisconnected(client, proxyAddress, exception, statistics);
			// arg1 is 1 here, the same as an OK close in onSessionClose. A non-OK close and
			// onSetCredentialsError post the same message with arg1 0. The handler can tell the
			// three sources apart by the type of obj.
			sendMessageToHandler(Messages.CLIENT_DISCONNECTED, 1, 0, obj);
		} finally {
			// The exit line uses the same level as the entry line, whichever path leaves the try
			// block.
			if (unexpected) {
				WtcLog.warn(TAG, "-onDisconnected(...)");
			} else {
				WtcLog.info(TAG, "-onDisconnected(...)");
			}
		}
	}

	/**
	 * The four proxy steps (locating, located, connecting, connected) each post their own message
	 * with a null obj. Addresses and proxy infos appear only in the log, so the handler learns
	 * that a step happened but not its details.
	 */
	@Override
	protected void onProxyLocating(WtcClient client, WtcUri remoteAddress) {
		WtcLog.info(TAG, "onProxyLocating(..., " + remoteAddress + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}

		sendMessageToHandler(Messages.PROXY_LOCATING, 0, 0, null);
	}

	@Override
	protected void onProxyLocated(WtcClient client, WtcProxyInfo[] proxyInfos) {
		// The proxyInfos array is shown in the log through WtcProxyInfo.toString and is not
		// forwarded.
		WtcLog.info(TAG, "onProxyLocated(..., " + WtcProxyInfo.toString(proxyInfos) + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}

		sendMessageToHandler(Messages.PROXY_LOCATED, 0, 0, null);
	}

	@Override
	protected void onProxyConnecting(WtcClient client, WtcInetSocketAddressPlatform addressProxy) {
		// The proxy address is quoted by WtcString.quote for the log only.
		WtcLog.info(TAG, "onProxyConnecting(..., " + WtcString.quote(addressProxy) + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}

		sendMessageToHandler(Messages.PROXY_CONNECTING, 0, 0, null);
	}

	@Override
	protected void onProxyConnected(WtcClient client, WtcProxyInfo proxyInfo, WtcInetSocketAddressPlatform proxyAddress) {
		// Neither proxyInfo nor proxyAddress reaches the handler; PROXY_CONNECTED has no payload.
		WtcLog.info(TAG, "onProxyConnected(..., " + proxyInfo + ", " + WtcString.quote(proxyAddress) + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}

		sendMessageToHandler(Messages.PROXY_CONNECTED, 0, 0, null);
	}

	/**
	 * Securing and secured post nothing. The client check here only adds a warning line, and
	 * kexSize goes no further than the log.
	 */
	@Override
	protected void onProxySecuring(WtcClient client, int kexSize) {
		WtcLog.info(TAG, "onProxySecuring(..., " + kexSize + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onProxySecured(WtcClient client, int kexSize) {
		// Like onProxySecuring, this only logs.
		WtcLog.info(TAG, "onProxySecured(..., " + kexSize + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	/**
	 * Empty body: media headers and payload lengths are neither logged nor posted.
	 */
	@Override
	protected void onMessageReceivedMedia(WtcClient client, WtcpMediaHeader mediaHeader, int payloadLength) {
	}

	/*************************************************************************
	 * Base session handlers
	 *************************************************************************/

	@Override
	protected void onSessionOpen(WtcClient client, int opType, int transactionId, String sessionId, WtcInt32 serverTime, WtcVersionString serverVersion) {
		// sessionId and serverTime are logged but left out of the event, which carries only
		// opType, transactionId and serverVersion.
		WtcLog.info(TAG, "onSessionOpen(..., " + WtcString.quote(sessionId) + ", " + serverTime + ", " + serverVersion + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		WaveSessionEvent.WaveSessionEventSessionOpen obj = new WaveSessionEvent.WaveSessionEventSessionOpen(client, opType, transactionId, serverVersion);
		sendMessageToHandler(Messages.SESSION_OPEN, 0, 0, obj);
	}

	@Override
	protected void onSessionOpenError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
		// A failed session open is logged at error level; no message is posted for it.
		WtcLog.error(TAG, "onSessionOpenError(..., errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onSessionResume(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode, String sessionId) {
		// A resume is logged with its error code and session id, but nothing is posted.
		WtcLog.info(TAG, "onSessionResume(..., errorCode=" + errorCode + ", sessionId=" + sessionId + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onSessionClose(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
		// Every close is logged at warn level, including one with an OK error code.
		WtcLog.warn(TAG, "onSessionClose(..., opType=" + opType + ", transactionId=" + transactionId + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		WaveSessionEvent.WaveSessionEventSessionClose obj = new WaveSessionEvent.WaveSessionEventSessionClose(client, opType, transactionId, errorCode);
		// errorCode is compared by reference with WtcpErrorCode.OK. A close with OK posts
		// CLIENT_DISCONNECTED with arg1 1, and any other code, null included, posts it with arg1
		// 0. Both carry the same WaveSessionEventSessionClose.
		if (errorCode == WtcpErrorCode.OK) {
			sendMessageToHandler(Messages.CLIENT_DISCONNECTED, 1, 0, obj);
		} else {
			sendMessageToHandler(Messages.CLIENT_DISCONNECTED, 0, 0, obj);
		}
	}

	/*************************************************************************
	 * Credentials handlers
	 *************************************************************************/

	@Override
	protected void onSetCredentials(WtcClient client, int opType, int transactionId, String localEndpointId, byte profileIndex, WtcpProfileInfoList profiles, WtcpChannelInfoList channels, WtcpStringList phoneLines) {
		// profileIndex is cast to int so the byte is logged as a plain number.
		WtcLog.info(TAG, "onSetCredentials(..., " + WtcString.quote(localEndpointId) + ", " + (int)profileIndex + ", " + profiles + ", " + channels + ", " + phoneLines + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		// id is passed straight through as the message's what value. It is a literal number rather
		// than a Messages constant, and it takes one of three values below.
		int id;
		WaveSessionEvent.WaveSessionEventProfileListReceived loginUpdate;
		// An index of -1 posts 103 with only the profile list. The channels and phoneLines
		// arguments are ignored on this path.
		if (profileIndex == (byte)-1) {
			id = 103;
			loginUpdate = new WaveSessionEvent.WaveSessionEventProfileListReceived(client, opType, transactionId, profileIndex, profiles);
		} else {
			// A null list counts as empty, so the test below needs no separate null handling.
			int numberOfChannels = (channels == null) ? 0 : channels.size();
			int numberOfPhoneLines = (phoneLines == null) ? 0 : phoneLines.size();

			// For example, index 0 with channels null and an empty phoneLines list posts 101 with
			// the error event. Index 0 with three channels posts 104 with
			// WaveSessionEventProfileSelected, which carries the profiles, channels and phone
			// lines.
			if (numberOfChannels == 0 && numberOfPhoneLines == 0) {
				WtcLog.error(TAG, "onSetCredentials: channelCount == 0 && phoneLinesCount == 0; not supported");
				id = 101;
				loginUpdate = new WaveSessionEvent.WaveSessionEventNoChannelsAndNoPhoneLinesError(client, opType, transactionId, profileIndex, profiles);
			} else {
				id = 104;
				loginUpdate = new WaveSessionEvent.WaveSessionEventProfileSelected(client, opType, transactionId, profileIndex, profiles, channels, phoneLines);
			}
		}

		// arg1 and arg2 are always 0; everything the handler needs is in loginUpdate.
		sendMessageToHandler(id, 0, 0, loginUpdate);
	}

	@Override
	protected void onSetCredentialsError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode, WtcpProfileInfoList profiles) {
		// The profiles list is logged alongside the error code.
		WtcLog.error(TAG, "onSetCredentialsError(..., errorCode=" + errorCode + ", profiles=" + profiles + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		// A credentials failure is posted as CLIENT_DISCONNECTED with arg1 0, and the event
		// carries the error code and the profiles list.
		WaveSessionEvent.WaveSessionEventSetCredentialsError obj = new WaveSessionEvent.WaveSessionEventSetCredentialsError(client, opType, transactionId, errorCode, profiles);
		sendMessageToHandler(Messages.CLIENT_DISCONNECTED, 0, 0, obj);
	}

	/*************************************************************************
	 * Config handlers
	 *************************************************************************/
	@Override
	protected void onConfigChange(WtcClient client, int opType, int transactionId, boolean reconnect, int changeType, int channelId, String profileName, WtcpStringList phoneLines) {
		// changeType is turned into text by WtcpConstants.WtcpConfigChange.toString only for the
		// log; the event gets the raw int.
		WtcLog.info(TAG, "onConfigChange(..., reconnect=" + reconnect + ", changeType=" + WtcpConstants.WtcpConfigChange.toString(changeType) + ", channelId=" + channelId + ", profileName=" + WtcString.quote(profileName) + ", phoneLines=" + phoneLines + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		// Every argument goes into the event unchanged, including the reconnect flag and the phone
		// line list.
		WaveSessionEvent.WaveSessionEventConfigChange obj = new WaveSessionEvent.WaveSessionEventConfigChange(client, opType, transactionId, reconnect, changeType, channelId, profileName, phoneLines);
		sendMessageToHandler(Messages.CONFIG_CHANGE, 0, 0, obj);
	}

	/*************************************************************************
	 * Channel handlers
	 *************************************************************************/
	@Override
	protected void onChannelActivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
		// Nothing is posted from this method; the handler first hears of the activation when the
		// same session id reports activity.
		WtcLog.info(TAG, "onChannelActivated(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			// If the channel is deactivated before any activity arrives, this event is discarded
			// and CHANNEL_ACTIVATED is never posted for it.
			WaveSessionEvent.WaveSessionEventChannelActivated obj = new WaveSessionEvent.WaveSessionEventChannelActivated(client, opType, transactionId, channel);
			// delay sending it onto the next message
			channelAlmostActivated.put(channel.getIdSession(), obj);
		}
	}

	@Override
	protected void onChannelDeactivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode, boolean removed) {
		// errorCode is logged but not put into the event.
		WtcLog.info(TAG, "onChannelDeactivated(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		// Clears any pending activation, so a late CHANNEL_ACTIVATED can never follow
		// CHANNEL_DEACTIVATED for this channel. In that case the handler sees only the
		// deactivation.
		channelAlmostActivated.remove(channel.getIdSession());
		
		WaveSessionEvent.WaveSessionEventChannelDeactivated obj = new WaveSessionEvent.WaveSessionEventChannelDeactivated(client, opType, transactionId, channel);
		// arg1 is 1 when removed is true and 0 otherwise.
		sendMessageToHandler(Messages.CHANNEL_DEACTIVATED, removed ? 1 : 0, 0, obj);
	}

	/**
	 * This overload, with channel flags and an endpoint list, is ignored. The WtcpChannelActivity
	 * overload below is the one that posts activity.
	 */
	@Override
	protected void onChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel, int channelFlags, WtcpEndpointInfoList activityEndpoints) {
		// Ignored
	}

	@Override
	protected boolean onChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpChannelActivity channelActivity) {
		// Every call is logged, whatever client it comes from.
		WtcLog.info(TAG, "onChannelActivity(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ", channelActivity=" + channelActivity + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			// the pending activation is sent ahead of the first activity for the channel
			WaveSessionEvent.WaveSessionEventChannelActivated almost = channelAlmostActivated.remove(channel.getIdSession());
			// almost is null when nothing is pending, for example on the second and later activity
			// after one activation. Activate id 7, then two activities, gives CHANNEL_ACTIVATED,
			// CHANNEL_ACTIVITY, CHANNEL_ACTIVITY.
			if (almost != null) {
				sendMessageToHandler(Messages.CHANNEL_ACTIVATED, 0, 0, almost);
			}
			WaveSessionEvent.WaveSessionEventChannelActivity obj = new WaveSessionEvent.WaveSessionEventChannelActivity(client, opType, transactionId, channel, channelActivity);
			sendMessageToHandler(Messages.CHANNEL_ACTIVITY, 0, 0, obj);
		}

		// Returns true whether or not the event came from the current client.
		return true;
	}

	@Override
	protected void onChannelActivityError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
		// Activity errors are only logged; no message is posted.
		WtcLog.error(TAG, "onChannelActivityError(..., errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onChannelMuteOn(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
		// Posts CHANNEL_MUTE_ON with an event holding only the channel and the transaction fields.
		WtcLog.info(TAG, "onChannelMuteOn(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventChannelMuteOn obj = new WaveSessionEvent.WaveSessionEventChannelMuteOn(client, opType, transactionId, channel);
			sendMessageToHandler(Messages.CHANNEL_MUTE_ON, 0, 0, obj);
		}
	}

	@Override
	protected void onChannelMuteOff(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
		// errorCode is logged, but WaveSessionEventChannelMuteOff does not carry it.
		WtcLog.info(TAG, "onChannelMuteOff(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventChannelMuteOff obj = new WaveSessionEvent.WaveSessionEventChannelMuteOff(client, opType, transactionId, channel);
			sendMessageToHandler(Messages.CHANNEL_MUTE_OFF, 0, 0, obj);
		}
	}

	@Override
	protected void onChannelTalkStarted(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
		// Posts CHANNEL_TALK_STARTED with the channel and the transaction fields.
		WtcLog.info(TAG, "onChannelTalkStarted(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventChannelTalkStarted obj = new WaveSessionEvent.WaveSessionEventChannelTalkStarted(client, opType, transactionId, channel);
			sendMessageToHandler(Messages.CHANNEL_TALK_STARTED, 0, 0, obj);
		}
	}

	@Override
	protected void onChannelTalkStopped(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
		// Unlike mute off, the talk-stopped event does carry errorCode to the handler.
		WtcLog.info(TAG, "onChannelTalkStopped(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventChannelTalkStopped obj = new WaveSessionEvent.WaveSessionEventChannelTalkStopped(client, opType, transactionId, channel, errorCode);
			sendMessageToHandler(Messages.CHANNEL_TALK_STOPPED, 0, 0, obj);
		}
	}

	@Override
	protected void onChannelPropertiesGet(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpKeyValueList keyValues) {
		// The key/value list is passed unchanged inside CHANNEL_PROPERTIES.
		WtcLog.info(TAG, "onChannelPropertiesGet(..., opType=" + opType + ", transactionId=" + transactionId + ", channel=" + channel + ", keyValues=" + keyValues + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventChannelProperties obj = new WaveSessionEvent.WaveSessionEventChannelProperties(client, opType, transactionId, channel, keyValues);
			sendMessageToHandler(Messages.CHANNEL_PROPERTIES, 0, 0, obj);
		}
	}

	@Override
	protected void onChannelPropertiesGetError(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
		// Only logged; the handler gets no message for a failed property read.
		WtcLog.error(TAG, "onChannelPropertiesGetError(..., channel=" + channel + ", errorCode=" + errorCode + ")");
		
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}		
	}

	@Override
	protected void onChannelPropertiesSet(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
		// Only logged.
		WtcLog.info(TAG, "onChannelPropertiesSet(..., channel=" + channel + ", errorCode=" + errorCode + ")");
		
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
		
		// no handler
	}

	/*************************************************************************
	 * Endpoint handlers
	 *************************************************************************/
	@Override
	protected void onEndpointPropertiesSet(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
		// Only logs the result; no message is posted.
		WtcLog.error(TAG, "onEndpointPropertiesSet(..., errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onEndpointLookup(WtcClient client, int opType, int transactionId, int channelId, short pageNumber, short numberOfPages, WtcpEndpointInfoList endpoints) {
		// channelId, pageNumber and numberOfPages are logged but not forwarded. Each call posts
		// its own ENDPOINTS_LOOKED_UP carrying only that call's endpoints.
		WtcLog.info(TAG, "onEndpointLookup(..., channelId=" + channelId + ", pageNumber=" + pageNumber + ", numberOfPages=" + numberOfPages + ", endpoints=" + endpoints + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventEndpointLookup obj = new WaveSessionEvent.WaveSessionEventEndpointLookup(client, opType, transactionId, endpoints);
			sendMessageToHandler(Messages.ENDPOINTS_LOOKED_UP, 0, 0, obj);
		}
	}

	@Override
	protected void onEndpointLookupError(WtcClient client, int opType, int transactionId, int channelId, WtcpErrorCode errorCode) {
		// Only logged.
		WtcLog.error(TAG, "onEndpointLookupError(..., errorCode=" + errorCode + ")");
		
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
    protected boolean onEndpointPropertiesUpdate(WtcClient client, int opType, int transactionId, WtcClientEndpoint endpoint, WtcpEndpointProperties endpointProperties) {
        // Returns true whether or not the event came from the current client.
        WtcLog.info(TAG, "onEndpointPropertyUpdate(..., endpoint=" + endpoint + ", endpointProperties=" + endpointProperties + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
        } else {
            WaveSessionEvent.WaveSessionEventEndpointPropertiesUpdated obj = new WaveSessionEvent.WaveSessionEventEndpointPropertiesUpdated(client, opType, transactionId, endpoint,
                    endpointProperties);
            sendMessageToHandler(Messages.ENDPOINT_PROPERTIES_UPDATED, 0, 0, obj);
        }
        return true;
    }
	
	@Override
	protected void onEndpointPropertiesGet(WtcClient client, int opType, int transactionId, WtcpEndpointProperties endpointProperties) {
		// The properties received are logged but not posted.
		WtcLog.info(TAG, "onEndpointPropertiesGet(..., opType=" + opType + ", transactionId=" + transactionId + ", endpointProperties=" + endpointProperties + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onEndpointPropertiesGetError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
		// Only logged.
		WtcLog.error(TAG, "onEndpointPropertiesGetError(..., errorCode=" + errorCode + ")");
		
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	@Override
	protected void onEndpointPropertyFilterSet(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
		// Only logged.
		WtcLog.error(TAG, "onEndpointPropertyFilterSet(..., errorCode=" + errorCode + ")");
		
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}
	}

	/*************************************************************************
	 * TextMessage handlers
	 *************************************************************************/

	/**
	 * Wraps a received text message and passes it to the handler, with the
	 * channel id as arg1 and the timestamp as arg2.
	 */
	@Override
	protected void onTextMessageReceived(WtcClient client, String sourceEndpointId, String displayName, int channelId, String destinationEndpointId, String text, int timestamp) {
		// Unlike the other client callbacks, this one logs nothing, and events from another client
		// are dropped silently.
		if (client.equals(mClient)) {
			// Looks up the sender through the client's endpoint manager only to learn whether the
			// sender is this endpoint itself, which becomes the message's self flag.
			WtcClientEndpoint wtcEndpoint = mClient.getEndpointManager().getEndpointByEndpointId(sourceEndpointId);
			// The first constructor argument is passed as null. The display name, text and sender
			// id come straight from the callback.
			WtcClientTextMessage textMessage = new WtcClientTextMessage(null, displayName, text,
					wtcEndpoint.isSelf(), sourceEndpointId);

			sendMessageToHandler(Messages.TEXT_MESSAGE_RECEIVED, channelId, timestamp, textMessage);
		}
	}

	/*************************************************************************
	 * Heartbeat handlers
	 *************************************************************************/
	@Override
	protected short onPingRequestRxTimeout(WtcClient client, long timeoutMilliseconds, long intervalMilliseconds, short sequenceNumber) {
		// The log labels intervalMilliseconds as elapsedMs and sequenceNumber as
		// lastPingRequestTxId.
		WtcLog.info(TAG, "onPingRequestRxTimeout(..., timeoutMs=" + timeoutMilliseconds + ", elapsedMs=" + intervalMilliseconds + ", lastPingRequestTxId=" + sequenceNumber + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			// This callback has no opType or transactionId, so -1 fills both slots of the event.
			WaveSessionEvent.WaveSessionEventPingRequestRxTimeout timeout = new WaveSessionEvent.WaveSessionEventPingRequestRxTimeout(client, -1, -1, timeoutMilliseconds, intervalMilliseconds, sequenceNumber);
			// Uses the same PING message as onPing; the handler tells them apart by the type of
			// obj.
			sendMessageToHandler(Messages.PING, 0, 0, timeout);
		}

		// Returns -1 on both branches.
		return -1;
	}

	@Override
	protected void onPing(WtcClient client, int opType, int transactionId, short pingId) {
		WtcLog.info(TAG, "onPing(..., opType=" + opType + ", transactionId=" + transactionId + ", pingId=" + pingId + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
		} else {
			WaveSessionEvent.WaveSessionEventPing ping = new WaveSessionEvent.WaveSessionEventPing(client, opType, transactionId, pingId);
			// Posts PING with the server's ping id and transaction fields.
			sendMessageToHandler(Messages.PING, 0, 0, ping);
		}
	}

	/*************************************************************************
	 * Phone line handlers
	 *************************************************************************/
	@Override
	protected boolean onPhoneLineActivating(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
		// The log names this onPhoneLineSettingActive. Like every phone line and call callback
		// that returns a boolean and posts, it returns false for a foreign client and true once
		// the event is posted.
		WtcLog.info(TAG, "onPhoneLineSettingActive(..., phoneLine=" + phoneLine + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}
		WaveSessionEvent.WaveSessionEventPhoneLineActivating activating = new WaveSessionEvent.WaveSessionEventPhoneLineActivating(client, opType, transactionId, phoneLine, errorCode);
		sendMessageToHandler(Messages.PHONE_LINE_ACTIVATING, 0, 0, activating);
		return true;
	}

	/**
	 * Empty: the set-active result is neither logged nor posted.
	 */
	@Override
	protected void onPhoneLineSetActive(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
	}

	@Override
	protected boolean onPhoneLineActivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine) {
		// Posts PHONE_LINE_ACTIVATED with the phone line.
		WtcLog.info(TAG, "onPhoneLineActivated(..., phoneLine=" + phoneLine + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}
		WaveSessionEvent.WaveSessionEventPhoneLineActivated activated = new WaveSessionEvent.WaveSessionEventPhoneLineActivated(client, opType, transactionId, phoneLine);
		sendMessageToHandler(Messages.PHONE_LINE_ACTIVATED, 0, 0, activated);
		return true;
	}

	@Override
	protected boolean onPhoneLineDeactivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
		// errorCode is logged and also carried in the deactivated event.
		WtcLog.info(TAG, "onPhoneLineDeactivated(..., phoneLine=" + phoneLine + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}
		WaveSessionEvent.WaveSessionEventPhoneLineDeactivated deactivated = new WaveSessionEvent.WaveSessionEventPhoneLineDeactivated(client, opType, transactionId, phoneLine, errorCode);
		sendMessageToHandler(Messages.PHONE_LINE_DEACTIVATED, 0, 0, deactivated);
		return true;
	}

	/**
	 * Empty body.
	 */
	@Override
	protected void onPhoneLineStatus(WtcClient client, int opType, int transactionId, String phoneLine, WtcpErrorCode errorCode) {
		// Do nothing. Unexciting.
	}

	@Override
	protected boolean onCallMake(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
		// Posts PRIVATE_CALL_MAKE with the phone call object.
		WtcLog.info(TAG, "onCallMake(..., phoneCall=" + phoneCall + ")");
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}

		WaveSessionEvent.WaveSessionEventPhoneCallMake make = new WaveSessionEvent.WaveSessionEventPhoneCallMake(client, opType, transactionId, phoneCall);
		sendMessageToHandler(Messages.PRIVATE_CALL_MAKE, 0, 0, make);

		return true;
	}

	@Override
	protected boolean onCallMakeError(WtcClient client, int opType, int transactionId, byte callType, WtcClientPhoneLine phoneLine, String remoteNumber, String remoteName, WtcpErrorCode errorCode) {
		// callType is turned into text by WtcpConstants.WtcpCallType.toString for the log; the
		// event keeps the raw byte along with the line, number, name and error code.
		WtcLog.warn(TAG, "onCallMakeError(..., callType=" + WtcpConstants.WtcpCallType.toString(callType) + ", phoneLine=" + WtcString.quote(phoneLine) + ", remoteNumber=" + WtcString.quote(remoteNumber) + ", remoteName=" + WtcString.quote(remoteName) + ", errorCode=" + errorCode + ")");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}

		WaveSessionEvent.WaveSessionEventPhoneCallMakeError error = new WaveSessionEvent.WaveSessionEventPhoneCallMakeError(client, opType, transactionId, callType, phoneLine, remoteNumber, remoteName, errorCode);
		sendMessageToHandler(Messages.PRIVATE_CALL_MAKE_ERROR, 0, 0, error);

		return true;
	}

	/**
	 * This WtcpCallInfo overload is empty; the phone call overload above is the one that posts.
	 */
	@Override
	protected void onCallMake(WtcClient client, int opType, int transactionId, WtcpCallInfo callInfo) {
		// Do nothing. Unexciting.
	}

	@Override
	protected boolean onCallProceeding(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
		// Posts PRIVATE_CALL_PROCEEDING with the phone call.
		WtcLog.info(TAG, "onCallProceeding(..., phoneCall=" + phoneCall + ")");
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}

		WaveSessionEvent.WaveSessionEventPhoneCallProceeding proceeding = new WaveSessionEvent.WaveSessionEventPhoneCallProceeding(client, opType, transactionId, phoneCall);
		sendMessageToHandler(Messages.PRIVATE_CALL_PROCEEDING, 0, 0, proceeding);

		return true;

	}

	@Override
	protected boolean onCallRinging(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall){
		// Passes the client check but posts nothing, and returns true.
		WtcLog.info(TAG, "onCallRinging(..., phoneCall=" + phoneCall + ")");
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}

		// Do nothing. Unexciting.
		return true;
	}

    @Override
    protected boolean onCallConnected(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        // Posts PRIVATE_CALL_CONNECTED.
        WtcLog.info(TAG, "onCallConnected(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallConnected connected = new WaveSessionEvent.WaveSessionEventPhoneCallConnected(client, opType, transactionId, phoneCall);
        sendMessageToHandler(Messages.PRIVATE_CALL_CONNECTED, 0, 0, connected);

        return true;
    }

    /**
     * Empty body.
     */
    @Override
    protected void onCallProgress(WtcClient client, int opType, int transactionId, WtcpCallProgress callProgress) {
        // Do nothing. Unexciting.
    }

    @Override
    protected boolean onCallOffer(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        // Posts PRIVATE_CALL_OFFER with the phone call.
        WtcLog.info(TAG, "onCallOffer(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallOffer offer = new WaveSessionEvent.WaveSessionEventPhoneCallOffer(client, opType, transactionId, phoneCall);
        sendMessageToHandler(Messages.PRIVATE_CALL_OFFER, 0, 0, offer);

        return true;
    }

    /**
     * The raw WtcpCallOffer overload is empty.
     */
    @Override
    protected void onCallOffer(WtcClient client, int opType, int transactionId, WtcpCallOffer callOffer){
        // Do nothing. Unexciting.
    }

    @Override
    protected boolean onCallAnswered(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall){
        // Posts nothing to the handler on either branch.
        WtcLog.info(TAG, "onCallAnswered(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Whether the server sends call-connected is decided from the server version through
        // WtcFeatureCapabilities.
        WtcVersionString serverVersion = client.getServerVersion();
        if(!WtcFeatureCapabilities.supportsCallConnected(serverVersion)){
            // server won't send call connected: feed a call progress event to the phone call manager instead
            WtcMemoryStream eventBuffer =  new WtcMemoryStream();
            // The buffer holds the call id as a 32-bit value followed by one byte, and
            // WtcpCallProgress is then built from those bytes.
            eventBuffer.writeInt32(phoneCall.getCallId());
            eventBuffer.writeInt8((byte) 3);
            // Moves back to the start after writing, so the WtcpCallProgress constructor reads the
            // bytes just written rather than starting at the end of the stream.
            eventBuffer.setPosition(0);
            // The header reuses this callback's opType, with -1 as the opcode's second argument.
            WtcpControlHeader callProgressEventHeader = new WtcpControlHeader(
                    new WtcpControlHeader.WtcpVersionedOpCode(opType, -1));
            WtcpCallProgress callProgressEvent = new WtcpCallProgress(eventBuffer);
            // The synthetic progress goes straight to the client's phone call manager and does not
            // pass through the handler.
            client.getPhoneCallManager().onCallProgress(callProgressEventHeader, callProgressEvent);
        }

        // Returns true whether or not a progress event was made.
        return true;

    }

    @Override
    protected boolean onCallAnswerError(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
        // Only the phone call is logged; errorCode is neither logged nor posted.
        WtcLog.warn(TAG, "onCallAnswerError(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        return true;
    }

    /**
     * Empty body.
     */
    @Override
    protected void onCallAnswer(WtcClient client, int opType, int transactionId, WtcpCallAnswer callAnswer){
        // Do nothing. Unexciting.
    }

    @Override
    protected boolean onCallHangup(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        // Posts PRIVATE_CALL_HANGUP with the phone call.
        WtcLog.info(TAG, "onCallHangup(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallHangup hangup = new WaveSessionEvent.WaveSessionEventPhoneCallHangup(client, opType, transactionId, phoneCall);
        sendMessageToHandler(Messages.PRIVATE_CALL_HANGUP, 0, 0, hangup);
        return true;
    }

	/**
	 * Empty body.
	 */
	@Override
	protected void onCallHangup(WtcClient client, int opType, int transactionId, WtcpCallHangup callHangup) {
		// Do nothing. Unexciting.
	}

	@Override
    protected boolean onCallDtmf(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, String digits, WtcpErrorCode errorCode) {
	    // Returns false for every client, with no check and no log.
	    return false;
    }

    @Override
    protected boolean onCallDtmf(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, String digits) {
        // Returns false for every client, with no check and no log.
        return false;
    }

	@Override
	protected void onCallDtmf(WtcClient client, int opType, int transactionId, WtcpCallDtmf callDtmf) {
	    // Logged at error level; nothing is posted.
	    WtcLog.error(TAG, "onCallDtmf(..., callDtmf=" + callDtmf + ")");
	    if (!client.equals(mClient)) {
	        WtcLog.warn(TAG, "Got event for non-current client; ignoring");
	        return;
	    }
	}

	@Override
	protected void onCallDtmf(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
	    // The log calls this onCallDtmfError. It only logs.
	    WtcLog.error(TAG, "onCallDtmfError(..., errorCode=" + errorCode + ")");
	    if (!client.equals(mClient)) {
	        WtcLog.warn(TAG, "Got event for non-current client; ignoring");
	        return;
	    }
	}

	@Override
	protected boolean onCallPushToTalkOn(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
		WtcLog.info(TAG, "onCallPushToTalkOn(..., phoneCall=" + phoneCall + ", errorCode=" + errorCode + ")");
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}

		// On and off use the same event type and the same message code; arg1 is the only
		// difference between them.
		WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk ptt = new WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk(client, opType, transactionId, phoneCall, errorCode);
		sendMessageToHandler(Messages.PRIVATE_CALL_PUSH_TO_TALK, 1, 0, ptt); // arg1 means button-is-pressed

		return true;
	}

	@Override
	protected boolean onCallPushToTalkOn(WtcClient client, int opType, int transactionId, WtcInt32 callId, WtcpErrorCode errorCode) {
		return true;
	}

	@Override
	protected boolean onCallPushToTalkOff(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
		// Builds the same event type as onCallPushToTalkOn but posts arg1 0.
		WtcLog.info(TAG, "onCallPushToTalkOff(..., phoneCall=" + phoneCall + ", errorCode=" + errorCode + ")");
		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return false;
		}

		WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk ptt = new WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk(client, opType, transactionId, phoneCall, errorCode);
		sendMessageToHandler(Messages.PRIVATE_CALL_PUSH_TO_TALK, 0, 0, ptt); // arg1 means button-is-pressed

		return true;
	}

	@Override
	protected boolean onCallPushToTalkOff(WtcClient client, int opType, int transactionId, WtcInt32 callId, WtcpErrorCode errorCode) {
		return true;
	}

	/*************************************************************************
	 * Address book handlers
	 *************************************************************************/
	@Override
	protected void onAddressBook(WtcClient client, int opType, int transactionId, WtcInt16 version, WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList) {
		// Logs only the list size, not the entries.
		WtcLog.info(TAG, "onAddressBook(..., version=" + version + ", errorCode=" + errorCode + ", addressBookInfoList(" + addressBookInfoList.size() + ")=...)");

		if (!client.equals(mClient)) {
			WtcLog.warn(TAG, "Got event for non-current client; ignoring");
			return;
		}

		// The event carries the address book version, the error code and the whole list.
		WaveSessionEvent event = new WaveSessionEvent.WaveSessionEventAddressBook(client, opType, transactionId, version, errorCode, addressBookInfoList);
		sendMessageToHandler(Messages.ADDRESS_BOOK_RECEIVED, 0, 0, event);
	}


	/*************************************************************************
	 * Speaker handlers
	 *************************************************************************/


	@Override
	public void onCallMakeSent() {
		// This callback, and the speaker and analytics ones after it, take no client argument.
		// They skip the client check and post directly with a null obj.
		sendMessageToHandler(Messages.PRIVATE_CALL_MAKE_SENT, 0, 0, null);
	}

	@Override
	public void onSpeakerClosed(boolean error) {
		// The error flag is logged but not forwarded, so SPEAKER_CLOSED looks the same whether or
		// not an error occurred.
		WtcLog.info(TAG, "onSpeakerClosed(error=" + error + ")");
		sendMessageToHandler(Messages.SPEAKER_CLOSED, 0, 0, null);
	}

	@Override
	public void onSpeakerOpening() {
		WtcLog.info(TAG, "onSpeakerOpening()");
		// Posts SPEAKER_OPENING with no payload.
		sendMessageToHandler(Messages.SPEAKER_OPENING, 0, 0, null);
	}

	@Override
	public void disableAnalytics() {
		// Posts DISABLE_ANALYTICS with no payload and no log line.
		sendMessageToHandler(Messages.DISABLE_ANALYTICS, 0, 0, null);
	}

	@Override
	public void enableAnalytics() {
		// Posts ENABLE_ANALYTICS with no payload and no log line.
		sendMessageToHandler(Messages.ENABLE_ANALYTICS, 0, 0, null);
	}

}
