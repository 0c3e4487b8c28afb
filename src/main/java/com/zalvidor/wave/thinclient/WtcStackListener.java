/*
 * Declares the callbacks through which the stack reports events to application code. They cover
 * replies and notifications for sessions, credentials, channels, calls, endpoints, phone lines,
 * the address book and text messages, plus connection progress through proxy locating, connecting,
 * securing and disconnecting. A concrete subclass must implement every method. Most callbacks are
 * protected, so they can be reached from this package and from subclasses, and most receive the
 * WtcStack along with the header of the message they come from. Several names are overloaded, each
 * pairing a form that takes a WtcpErrorCode with a form that carries the payload.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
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
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

public abstract class WtcStackListener
{
	/**
	 * Holds no state; the constructor only calls Object's constructor.
	 */
	public WtcStackListener()
	{
		super();
	}
	
	protected abstract void onCallProgress(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpCallProgress callProgress);
	
	protected abstract void onCallHangup(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpCallHangup callHangup);
	
	protected abstract void onCallAnswer(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpCallAnswer callAnswer);
	
	protected abstract void onCallOffer(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpCallOffer callOffer);
	
	/**
	 * onChannelMute, onChannelPushToTalk and onChannelSetActive share one shape: results come back
	 * keyed by channel id in a WtcpChannelIdErrorDictionary rather than as a single code.
	 */
	protected abstract void onChannelMute(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpChannelIdErrorDictionary channelIdErrors);
	
	protected abstract void onChannelPushToTalk(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpChannelIdErrorDictionary channelIdErrors);
	
	protected abstract void onChannelSetActive(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpChannelIdErrorDictionary channelIdErrors);
	
	/**
	 * count arrives as a WtcInt16 wrapper, unlike the primitive counts elsewhere, and comes
	 * together with both an error code and a list.
	 */
	protected abstract void onAddressBook(
			WtcStack stack,
			WtcpControlHeader header,
			WtcInt16 count,
			WtcpErrorCode errorCode,
			WtcpAddressBookInfoList addressBookInfoList);
	
	protected abstract void onEndpointPropertiesSet(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	protected abstract void onEndpointPropertiesGet(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	/**
	 * Overloaded on the third parameter with the WtcpErrorCode form above, so a subclass must
	 * implement both, and passing a literal null at a call site would not compile because the call
	 * is ambiguous.
	 */
	protected abstract void onEndpointPropertiesGet(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpEndpointProperties properties);
	
	/**
	 * Paged result: totalCount, startIndex and count describe the slice held in endpointInfoList;
	 * the error-code overload below also receives totalCount.
	 */
	protected abstract void onEndpointLookup(
			WtcStack stack,
			WtcpControlHeader header,
			int totalCount,
			short startIndex,
			short count,
			WtcpEndpointInfoList endpointInfoList);
	
	protected abstract void onEndpointLookup(
			WtcStack stack,
			WtcpControlHeader header,
			int totalCount,
			WtcpErrorCode errorCode);
	
	protected abstract void onPing(
			WtcStack stack,
			WtcpControlHeader header,
			short pingId);
	
	protected abstract void onPhoneLineStatus(
			WtcStack stack,
			WtcpControlHeader header,
			String number,
			WtcpErrorCode errorCode);
	
	protected abstract void onPhoneLinesSetActive(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	/**
	 * reserved2 is passed through as a raw byte.
	 */
	protected abstract void onSetCredentials(
			WtcStack stack,
			WtcpControlHeader header,
			String id,
			byte reserved2,
			WtcpProfileInfoList profiles,
			WtcpChannelInfoList channels,
			WtcpStringList phoneLines);
	
	protected abstract void onSetCredentials(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode,
			WtcpProfileInfoList profiles);
	
	protected abstract void onSessionOpen(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	/**
	 * Payload overload of onSessionOpen; maxSize comes as a WtcInt32 wrapper and version as a
	 * WtcVersionString.
	 */
	protected abstract void onSessionOpen(
			WtcStack stack,
			WtcpControlHeader header,
			String sessionId,
			WtcInt32 maxSize,
			WtcVersionString version);
	
	protected abstract void onSessionClose(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	protected abstract void onSessionResume(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode,
			String sessionId);
	
	/**
	 * Takes no header; it gets the proxy address, an Exception and the WtcConnectionStatistics
	 * instead.
	 */
	protected abstract void onDisconnected(
			WtcStack stack,
			WtcInetSocketAddressPlatform proxy,
			Exception e,
			WtcConnectionStatistics connectionStatistics);
	
	protected abstract void onProxyConnecting(
			WtcStack stack,
			WtcInetSocketAddressPlatform address);
	
	protected abstract void onProxyConnected(
			WtcStack stack,
			WtcProxyInfo wpi,
			WtcInetSocketAddressPlatform address);
	
	/**
	 * Securing and secured identify the proxy by an int index, while the connecting and connected
	 * callbacks take its socket address.
	 */
	protected abstract void onProxySecuring(
			WtcStack stack,
			int proxyIndex);
	
	protected abstract void onProxySecured(WtcStack stack, int proxyIndex);
	
	protected abstract void onProxyLocating(
			WtcStack stack,
			WtcUri locator);
	
	protected abstract void onProxyLocated(
			WtcStack stack,
			WtcProxyInfo[] proxies);
	
	/**
	 * The only callback that takes a WtcpMediaHeader; every other callback with a header uses
	 * WtcpControlHeader.
	 */
	protected abstract void onMessageReceivedMedia(
			WtcStack stack,
			WtcpMediaHeader header,
			int receivedBytesMax);
	
	/**
	 * Public and parameterless, so it carries neither the stack nor a header; enableAnalytics and
	 * disableAnalytics are the other public methods and likewise take no arguments.
	 */
	public abstract void onCallMakeSent();
	
	protected abstract void onCallPushToTalkOff(
			WtcStack stack,
			WtcpControlHeader header,
			WtcInt32 callId,
			WtcpErrorCode errorCode);
	
	protected abstract void onCallPushToTalkOn(
			WtcStack stack,
			WtcpControlHeader header,
			WtcInt32 callId,
			WtcpErrorCode errorCode);
	
	protected abstract void onCallMake(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpCallInfo callInfo);
	
	protected abstract void onCallDtmf(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	/**
	 * onCallDtmf has three overloads: header only, header with an error code, and header with a
	 * WtcpCallDtmf.
	 */
	protected abstract void onCallDtmf(
			WtcStack stack,
			WtcpControlHeader header);
	
	protected abstract void onCallDtmf(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpCallDtmf callDtmf);
	
	public abstract void enableAnalytics();
	
	public abstract void disableAnalytics();
	
	protected abstract void onChannelPropertiesGet(
			WtcStack stack,
			WtcpControlHeader header,
			int channelCount,
			WtcpErrorCode errorCode);
	
	protected abstract void onChannelPropertiesGet(
			WtcStack stack,
			WtcpControlHeader header,
			int channelCount,
			WtcpKeyValueList properties);
	
	protected abstract void onChannelActivity(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	protected abstract void onChannelActivity(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpChannelActivity channelActivity);
	
	protected abstract void onChannelPropertiesSet(
			WtcStack stack,
			WtcpControlHeader header,
			int channelCount,
			WtcpErrorCode errorCode);
	
	protected abstract void onEndpointPropertyFilterSet(
			WtcStack stack,
			WtcpControlHeader header,
			WtcpErrorCode errorCode);
	
	/**
	 * The only callback that returns a value: the implementation hands a short back to the stack,
	 * which supplies the maximum and actual milliseconds and the ping transaction id.
	 */
	protected abstract short onPingRequestRxTimeout(
			WtcStack stack,
			long millisecondsMaximum,
			long millisecondsActual,
			short pingTransactionId);
	
	/**
	 * Takes no header; the text message arrives already split into separate fields.
	 */
	protected abstract void onTextMessageReceived(
			WtcStack stack,
			String messageId,
			String sender,
			int messageType,
			String tag,
			String content,
			int priority);
	
	/**
	 * success comes as a boolean and code as an int here, instead of as a WtcpErrorCode.
	 */
	protected abstract void onConfigChange(
			WtcStack stack,
			WtcpControlHeader header,
			boolean success,
			int messageType,
			int code,
			String reason,
			WtcpStringList parameters);
}
