package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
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
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

/**
 * Listener for Interop Thin Client events
 */
public abstract class WtcClientListener {

//  Socket Events

    /**
     * Notification that the socket connection was disconnected
     * @param client the client
     * @param to The address on the remote side
     * @param exception Any fault exception which caused the disconnect
     * @param statistics Statistics about the underlying connection
     */
    protected abstract void onDisconnected(WtcClient client, WtcInetSocketAddressPlatform to, Exception exception, WtcConnectionStatistics statistics);

//  Proxy Location Events

    /**
     * Notification that the proxy locate process is starting for the specified target uri.
     * @param client the client
     * @param uri the target uri to locate
     */
    protected abstract void onProxyLocating(WtcClient client, WtcUri uri);

    /**
     * Notification that the proxy locate process has completed and returned the specified locations.
     * @param client the client
     * @param locations the proxy locations
     */
    protected abstract void onProxyLocated(WtcClient client, WtcProxyInfo[] locations);

//  Proxy Connection Events

    /**
     * Notification that a new connection to the specified proxy is starting.
     * @param client the client
     * @param localEndPoint the local IP address and port that will be used for the connection
     */
    protected abstract void onProxyConnecting(WtcClient client, WtcInetSocketAddressPlatform localEndPoint);

    /**
     * Notification that a new connection to the specified proxy has been created.
     * @param client the client
     * @param proxy the information about the proxy connected to
     * @param localEndPoint the local IP address and port that have been used for the connection
     */
    protected abstract void onProxyConnected(WtcClient client, WtcProxyInfo proxy, WtcInetSocketAddressPlatform localEndPoint);

    /**
     * Notification that the proxy connection is starting to be secured.
     * @param client the client
     * @param proxyId the proxy profile identifier associated with the connection
     */
    protected abstract void onProxySecuring(WtcClient client, int proxyId);

    /**
     * Notification that the proxy connection has been secured.
     * @param client the client
     * @param proxyId the proxy profile identifier associated with the connection
     */
    protected abstract void onProxySecured(WtcClient client, int proxyId);

//  Session Events

    /**
     * Notification of an open session on the server
     * @param client the client
     * @param transactionId the transaction identifier for the session request
     * @param sessionId the session identifier
     * @param serverName the name of the server
     * @param serverTime local time on the server
     * @param serverVersion version of the server
     */
    protected abstract void onSessionOpen(WtcClient client, int transactionId, int sessionId, String serverName, WtcInt32 serverTime, WtcVersionString serverVersion);

    /**
     * Notification of a failed request to open a session on the server
     * @param client the client
     * @param transactionId the transaction identifier for the session request
     * @param sessionId the session identifier
     * @param errorCode Error result code from server
     */
    protected abstract void onSessionOpenError(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of a resume session request
     * Called on the client in response to a server request to resume the session
     * @param client the client
     * @param transactionId the transaction identifier for the session resume request
     * @param sessionId the session identifier
     * @param errorCode the error code from the server
     * @param serverName The name of the server
     */
    protected abstract void onSessionResume(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode, String serverName);

    /**
     * Notification of a close session request
     * @param client the client
     * @param transactionId the transaction identifier for the session close request
     * @param sessionId the session identifier
     * @param errorCode Error result code from server
     */
    protected abstract void onSessionClose(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of a ping from the server to the client
     * @param client the client
     * @param transactionId the transaction identifier for the ping request
     * @param sessionId the session identifier
     * @param sequence Current sequence decided by client
     */
    protected abstract void onPing(WtcClient client, int transactionId, int sessionId, short sequence);

    /**
     * Notification that the time since the last received heartbeat has exceeded the timeout.
     * You can use this callback to take action like forcibly closing the connection.
     * @param client the client
     * @param lastSend Time stamp of last request
     * @param now Current time
     * @param sequence Current sequence decided to client
     * @return Return short value as new sequence decided by client to reset last ping response time.
     */
    protected abstract short onPingRequestRxTimeout(WtcClient client, long lastSend, long now, short sequence);

    /**
     * Notification error set credentials request
     * @param client the client
     * @param transactionId the transaction identifier for the set credentials request
     * @param sessionId the session identifier
     * @param errorCode Error result code from server
     * @param profiles List of profiles from the server
     */
    protected abstract void onSetCredentialsError(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode, WtcpProfileInfoList profiles);

    /**
     * Notification set credentials response
     * @param client the client
     * @param transactionId the transaction identifier for the set credentials request
     * @param sessionId the session identifier
     * @param password password credential
     * @param providerId type of Credentials provider
     * @param profileList List of profiles from the server
     * @param channelList List of channels from the server
     * @param credentialsList List of credentials from the server
     */
    protected abstract void onSetCredentials(WtcClient client, int transactionId, int sessionId, String password, byte providerId, WtcpProfileInfoList profileList, WtcpChannelInfoList channelList, WtcpStringList credentialsList);

//  Address Book Events

    /**
     * Notification of an Address Book status
     * @param client the client
     * @param transactionId the transaction identifier for the address book request
     * @param sessionId the session identifier
     * @param adressbookId address book id
     * @param status address book status
     * @param addressbookInfo address book info from the server
     */
    protected abstract void onAddressBook(WtcClient client, int transactionId, int sessionId, WtcInt16 adressbookId, WtcpErrorCode status, WtcpAddressBookInfoList addressbookInfo);

//  Endpoint Events

    /**
     * Notification of an endpoint lookup response
     * @param client the client
     * @param transactionId the transaction identifier for the session request
     * @param sessionId the session identifier
     * @param serialId serial id for the request
     * @param count client requested max endpoints to look up
     * @param index endpoint index to start the value from client requested state
     * @param endpointInfo endpoint info from the server
     */
    protected abstract void onEndpointLookup(WtcClient client, int transactionId, int sessionId, int serialId, short count, short index, WtcpEndpointInfoList endpointInfo);

    /**
     * Notification of a failed lookup response
     * @param client the client
     * @param transactionId the transaction identifier for the lookup request
     * @param sessionId the session identifier
     * @param serialId serial id which set from client
     * @param errorCode Error result code from server
     */
    protected abstract void onEndpointLookupError(WtcClient client, int transactionId, int sessionId, int serialId, WtcpErrorCode errorCode);

    /**
     * Notification of an endpoint properties get response
     * @param client the client
     * @param transactionId the transaction identifier for the session request
     * @param sessionId the session identifier
     * @param properties endpoint properties from the server
     */
    protected abstract void onEndpointPropertiesGet(WtcClient client, int transactionId, int sessionId, WtcpEndpointProperties properties);

    /**
     * Notification of a failed get properties response
     * @param client the client
     * @param transactionId the transaction identifier for the get properties request
     * @param sessionId the session identifier
     * @param errorCode Error result code from server
     */
    protected abstract void onEndpointPropertiesGetError(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of an endpoint properties set response
     * @param client the client
     * @param transactionId the transaction identifier for the set properties request
     * @param sessionId the session identifier
     * @param errorCode result code from server
     */
    protected abstract void onEndpointPropertiesSet(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of an endpoint lookup properties update
     * @param client the client
     * @param transactionId the transaction identifier for the session request
     * @param sessionId the session identifier
     * @param endpoint endpoint from client
     * @param properties endpoint properties from the server
     */
    protected abstract boolean onEndpointPropertiesUpdate(WtcClient client, int transactionId, int sessionId, WtcClientEndpoint endpoint, WtcpEndpointProperties properties);

    /**
     * Notification of an endpoint property filter set response
     * @param client the client
     * @param transactionId the transaction identifier for the property filter set request
     * @param sessionId the session identifier
     * @param errorCode result code from server
     */
    protected abstract void onEndpointPropertyFilterSet(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

//  Call Events

    /**
     * Notification of a call offer from the server
     * @param client the client
     * @param transactionId the transaction identifier for the call offer
     * @param sessionId the session identifier
     * @param callOffer callOffer from the server
     */
    protected abstract void onCallOffer(WtcClient client, int transactionId, int sessionId, WtcpCallOffer callOffer);

    /**
     * Notification of a call offer to a listener
     * @param client the client
     * @param transactionId the transaction identifier for the call offer
     * @param sessionId the session identifier
     * @param callOffer callOffer from the server
     */
    protected abstract boolean onCallOffer(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall callOffer);

    /**
     * Notification of a call make to a listener
     * @param client the client
     * @param transactionId the transaction identifier for the call make
     * @param sessionId the session identifier
     * @param phoneCall phone call instance
     */
    protected abstract boolean onCallMake(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall);

    /**
     * Notification of call make error
     * @param client the client
     * @param transactionId the transaction identifier for the call make request
     * @param sessionId the session identifier
     * @param callType type of call
     * @param phoneLine phone line instance
     * @param source encoded data containing the name of the source party
     * @param destination encoded data containing the name of the destination party
     * @param errorCode Error code from server
     */
    protected abstract boolean onCallMakeError(WtcClient client, int transactionId, int sessionId, byte callType, WtcClientPhoneLine phoneLine, String source, String destination, WtcpErrorCode errorCode);

    /**
     * Notification of a Call Progress on transit
     * @param client the client
     * @param transactionId the transaction identifier for the call progress
     * @param sessionId the session identifier
     * @param callProgress call Progress from the server
     */
    protected abstract void onCallProgress(WtcClient client, int transactionId, int sessionId, WtcpCallProgress callProgress);

    /**
     * Notification of a Call proceeding to a listener
     * @param client the client
     * @param transactionId the transaction identifier for the call proceeding
     * @param sessionId the session identifier
     * @param phoneCall phone call instance
     */
    protected abstract boolean onCallProceeding(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall);

    /**
     * Notification of a ringing state of the call
     * @param client the client
     * @param transactionId the transaction identifier for the call request
     * @param sessionId the session identifier
     * @param phoneCall phone call instance
     */
    protected abstract boolean onCallRinging(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall);

    /**
     * Notification of an Answered state of the call
     * @param client the client
     * @param transactionId the transaction identifier for the call answered
     * @param sessionId the session identifier
     * @param callAnswer call answer from the server
     */
    protected abstract void onCallAnswer(WtcClient client, int transactionId, int sessionId, WtcpCallAnswer callAnswer);

    /**
     * Notification of an Answered state of the call
     * @param client the client
     * @param transactionId the transaction identifier for the call answering
     * @param sessionId the session identifier
     * @param phoneCall phone call instance from the server
     */
    protected abstract boolean onCallAnswered(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall);

    /**
     * Notification of an error during the answered state of the call
     * @param client the client
     * @param transactionId the transaction identifier for the call answering
     * @param sessionId the session identifier
     * @param phoneCall phone call instance from the server
     * @param errorCode error code for the answer failure state
     */
    protected abstract boolean onCallAnswerError(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode);

    /**
     * Notification of a call make response from the server
     * @param client the client
     * @param transactionId the transaction identifier for the call make
     * @param sessionId the session identifier
     * @param callInfo call info data from the server
     */
    protected abstract void onCallMake(WtcClient client, int transactionId, int sessionId, WtcpCallInfo callInfo);

    /**
     * Notification of a Call_Connected state of the call
     * @param client the client
     * @param transactionId the transaction identifier for the call connected
     * @param sessionId the session identifier
     * @param phoneCall wrapped phone call instance from the server
     */
    protected abstract boolean onCallConnected(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall);

    /**
     * Notification of a hang up of the call
     * @param client the client
     * @param transactionId the transaction identifier for the Call
     * @param sessionId the session identifier
     * @param phoneCall wrapped phone call instance
     */
    protected abstract boolean onCallHangup(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall);

    /**
     * Notification that a call make request has been sent.
     */
    public abstract void onCallMakeSent();

    /**
     * Notification of a hang up of the call
     * @param client the client
     * @param transactionId the transaction identifier for the call hang up
     * @param sessionId the session identifier
     * @param callHangup hang up data from the server
     */
    protected abstract void onCallHangup(WtcClient client, int transactionId, int sessionId, WtcpCallHangup callHangup);

    /**
     * Notification of a  WTC_CALL_DTMF message
     * @param client the client
     * @param transactionId the transaction identifier for the dtmf
     * @param sessionId the session identifier
     * @param errorCode result code if the Dtmf failed due to an error
     */
    protected abstract void onCallDtmf(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of a  WTC_CALL_DTMF message
     * @param client the client
     * @param transactionId the transaction identifier for the dtmf
     * @param sessionId the session identifier
     * @param callDtmf call dtmf object send back incoming
     */
    protected abstract void onCallDtmf(WtcClient client, int transactionId, int sessionId, WtcpCallDtmf callDtmf);

    /**
     * Notification of a  onCallDtmf status code
     * @param client the client
     * @param transactionId the transaction identifier for the dtmf
     * @param sessionId the session identifier
     * @param phoneCall phone call instance sending dtmf data
     * @param dtmfString dtmf data string
     * @param lastWtcErrorCode last error code
     */
    protected abstract boolean onCallDtmf(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall, String dtmfString, WtcpErrorCode lastWtcErrorCode);

    /**
     * Notification of a onCallDtmf complete status
     * @param client the client
     * @param transactionId the transaction identifier for the dtmf
     * @param sessionId the session identifier
     * @param phoneCall phone call instance dtmf state
     * @param dtmfString dtmfString result
     */
    protected abstract boolean onCallDtmf(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall, String dtmfString);

    /**
     * Notification of a Call PushToTalkOn State
     * @param client the client
     * @param transactionId the transaction identifier for the ptt on
     * @param sessionId the session identifier
     * @param phoneCall phone call instance ptt on state
     * @param errorCode error code if it fails
     */
    protected abstract boolean onCallPushToTalkOn(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode);

    /**
     * Notification of a Call PushToTalkOn State
     * @param client the client
     * @param transactionId the transaction identifier for the ptt on
     * @param sessionId the session identifier
     * @param callId unique number for the call
     * @param errorCode error code if it fails
     */
    protected abstract boolean onCallPushToTalkOn(WtcClient client, int transactionId, int sessionId, WtcInt32 callId, WtcpErrorCode errorCode);

    /**
     * Notification of a Call PushToTalkOff state
     * @param client the client
     * @param transactionId the transaction identifier for the ptt off
     * @param sessionId the session identifier
     * @param phoneCall phone call instance ptt off state
     * @param errorCode error code if it fails
     */
    protected abstract boolean onCallPushToTalkOff(WtcClient client, int transactionId, int sessionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode);

    /**
     * Notification of a Call PushToTalkOff state
     * @param client the client
     * @param transactionId the transaction identifier for the ptt off
     * @param sessionId the session identifier
     * @param callId unique number for the call
     * @param errorCode error code if it fails
     */
    protected abstract boolean onCallPushToTalkOff(WtcClient client, int transactionId, int sessionId, WtcInt32 callId, WtcpErrorCode errorCode);

//  Channel Events

    /**
     * Notification of a channel activity
     * @param client the client
     * @param transactionId the transaction identifier for the channel activity
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param messageSent message sent state
     * @param gps endpoint info list
     */
    protected abstract void onChannelActivity(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, int messageSent, WtcpEndpointInfoList gps);

    /**
     * Notification of a channel activity on a listener
     * @param client the client
     * @param transactionId the transaction identifier for the channel activity
     * @param sessionId the session identifier
     * @param phoneLine channel instance
     * @param channelActivity channel activity instance
     */
    protected abstract boolean onChannelActivity(WtcClient client, int transactionId, int sessionId, WtcClientChannel phoneLine, WtcpChannelActivity channelActivity);

    /**
     * Notification of a failed channel activity response
     * @param client the client
     * @param transactionId the transaction identifier for the channel activity
     * @param sessionId the session identifier
     * @param errorCode Error result code from server
     */
    protected abstract void onChannelActivityError(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of a channel details
     * @param client the client
     * @param transactionId the transaction identifier for the channel get properties
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param properties channel properties
     */
    protected abstract void onChannelPropertiesGet(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, WtcpKeyValueList properties);

    /**
     * Notification of a failed get properties response
     * @param client the client
     * @param transactionId the transaction identifier for the get properties request
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param errorCode Error result code from server
     */
    protected abstract void onChannelPropertiesGetError(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, WtcpErrorCode errorCode);

    /**
     * Notification of a channel set properties response
     * @param client the client
     * @param transactionId the transaction identifier for the channel set properties
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param errorCode result code from server
     */
    protected abstract void onChannelPropertiesSet(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, WtcpErrorCode errorCode);

    /**
     * Notification of a channel active status
     * @param client the client
     * @param transactionId the transaction identifier for the channel activation
     * @param sessionId the session identifier
     * @param channelId channel id
     */
    protected abstract void onChannelActivated(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId);

    /**
     * Notification of a channel inactive status
     * @param client the client
     * @param transactionId the transaction identifier for the channel deactivation
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param errorCode error code if fails
     * @param isLastToLeave last person
     */
    protected abstract void onChannelDeactivated(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, WtcpErrorCode errorCode, boolean isLastToLeave);

    /**
     * Notification of a channel talk starting state
     * @param client the client
     * @param transactionId the transaction identifier for the channel talk
     * @param sessionId the session identifier
     * @param channelId channel id
     */
    protected abstract void onChannelTalkStarted(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId);

    /**
     * Notification of a channel talk stopping state
     * @param client the client
     * @param transactionId the transaction identifier for the channel talk
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param errorCode error code if it fails
     */
    protected abstract void onChannelTalkStopped(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, WtcpErrorCode errorCode);

    /**
     * Notification of a channel mute state
     * @param client the client
     * @param transactionId the transaction identifier for the channel mute
     * @param sessionId the session identifier
     * @param channelId channel id
     */
    protected abstract void onChannelMuteOn(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId);

    /**
     * Notification of a channel unmute state
     * @param client the client
     * @param transactionId the transaction identifier for the channel unmute
     * @param sessionId the session identifier
     * @param channelId channel id
     * @param errorCode error code if fails
     */
    protected abstract void onChannelMuteOff(WtcClient client, int transactionId, int sessionId, WtcClientChannel channelId, WtcpErrorCode errorCode);

//  Configuration Events

    /**
     * Notification of a configuration response from the server
     * @param client the client
     * @param transactionId the transaction identifier for the configuration request
     * @param sessionId the session identifier
     * @param configActive requested config type
     * @param configType requested config type specific values
     * @param sequenceNo updated config sequence no
     * @param timeoutName push message timeout duration name
     * @param pushEnabled push message supported status
     */
    protected abstract void onConfigChange(WtcClient client, int transactionId, int sessionId, boolean configActive, int configType, int sequenceNo, String timeoutName, WtcpStringList pushEnabled);

//  Phone Line Events

    /**
     * Notification of a listener to activate the phone line
     * @param client the client
     * @param transactionId the transaction identifier for the phone line
     * @param sessionId the session identifier
     * @param phoneLine phone line instance
     * @param errorCode error code if it fails
     */
    protected abstract boolean onPhoneLineActivating(WtcClient client, int transactionId, int sessionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode);

    /**
     * Notification of a listener to a deactivate phone line
     * @param client the client
     * @param transactionId the transaction identifier for the phone line
     * @param sessionId the session identifier
     * @param phoneLine phone line instance
     * @param errorCode error code if it fails
     */
    protected abstract boolean onPhoneLineDeactivated(WtcClient client, int transactionId, int sessionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode);

    /**
     * Notification of a listener to an activated phone line
     * @param client the client
     * @param transactionId the transaction identifier for the phone line
     * @param sessionId the session identifier
     * @param phoneLine phone line instance
     */
    protected abstract boolean onPhoneLineActivated(WtcClient client, int transactionId, int sessionId, WtcClientPhoneLine phoneLine);

    /**
     * Notification of setting the phone line active
     * @param client the client
     * @param transactionId the transaction identifier for the phone line
     * @param sessionId the session identifier
     * @param errorCode error code if it fails
     */
    protected abstract void onPhoneLineSetActive(WtcClient client, int transactionId, int sessionId, WtcpErrorCode errorCode);

    /**
     * Notification of a phone line status
     * @param client the client
     * @param transactionId the transaction identifier for the phone line
     * @param sessionId the session identifier
     * @param callId number of a call
     * @param errorCode error code if fails
     */
    protected abstract void onPhoneLineStatus(WtcClient client, int transactionId, int sessionId, String callId, WtcpErrorCode errorCode);

//  Multicast Events

    /**
     * Notification of a multicast media message
     * @param client the client
     * @param mediaHeader the media header
     * @param pushValue push type
     */
    protected abstract void onMessageReceivedMedia(WtcClient client, WtcpMediaHeader mediaHeader, int pushValue);

//  Text Message Events

    /**
     * Notification of a text message push event.
     * @param client the client
     * @param fromNumber number of sender
     * @param fromName name of the sender
     * @param messageid messageid of sender
     * @param channel channel name to send
     * @param plainText Plain text message content
     * @param contentType message type
     */
    protected abstract void onTextMessageReceived(WtcClient client, String fromNumber, String fromName, int messageid, String channel, String plainText, int contentType);

    /**
     * Enable analytic collection.
     */
    public abstract void enableAnalytics();
    /**
     * Disable analytic collection.
     */
    public abstract void disableAnalytics();
}
