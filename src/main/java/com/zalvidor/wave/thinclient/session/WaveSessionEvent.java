package com.zalvidor.wave.thinclient.session;

import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientPhoneCall;
import com.zalvidor.wave.thinclient.WtcClientPhoneLine;
import com.zalvidor.wave.thinclient.WtcConnectionStatistics;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

/**
 *
 * This file defines all of the events that the client receives.
 *
 */
public class WaveSessionEvent {

    /**
     * The client tied to this event.
     */
    public final WtcClient mClient;

    /**
     * The operation type, either request, response, unsolicited or error. You may also query each return value for the
     * event type by using one of the isXXX methods.
     */
    public final int mOpType;

    /**
     * The transaction id for this event.
     */
    public final int mTransactionId;

    /**
     * Create a Wave session event with an identify operation type and transaction id.
     *
     * @param client
     * @param opType
     * @param transactionId
     */
    protected WaveSessionEvent(WtcClient client, int opType, int transactionId) {
        // All three fields are final and set only here, so an event's client, op type and
        // transaction id never change after it is built.
        this.mClient = client;
        this.mOpType = opType;
        this.mTransactionId = transactionId;
    }

    /**
     * Get a boolean indicating if this message is a 'request' (+REQ) message that the client created. Requests are those that
     * the client originated.
     *
     * @return true if a 'request' (+REQ) message
     */
    public boolean isRequest() {
        // The op types are 1 request, 2 response, 3 unsolicited and 4 error. -1 marks an event
        // outside any exchange, such as a disconnect, and matches none of them.
        return (this.mOpType != -1 && this.mOpType == 1);
    }

    /**
     * Get a boolean indicating if this message is a 'response' message. Responses are those
     * that the client receives after originating a request.
     *
     * @return true if a 'response' (+OK, +DATA or +ERROR) message
     */
    public boolean isResponse() {
        return (this.mOpType != -1 && this.mOpType == 2);
    }

    /**
     * Get a boolean indicating if this message is a 'unsolicited' (+NOT) message. Unsolicited
     * messages are those that the client received without originating a request.
     *
     * @return true if an 'unsolicited' (+NOT) message
     */
    public boolean isUnsolicited() {
        return (this.mOpType != -1 && this.mOpType == 3);
    }

    /**
     * Get a boolean indicating if this message is an 'error' (+ERR) message.
     *
     * @return true if an 'error' (+ERROR) message
     */
    public boolean isError() {
        return (this.mOpType != -1 && this.mOpType == 4);
    }

    @Override
    public String toString() {
        // Subclasses build on this simple class name and append their fields in braces, for
        // example WaveSessionEventSessionClose{mErrorCode=...}.
        return getClass().getSimpleName();
    }

    /**
     * Base to ping-related Wave session events.
     */
    public static class WaveSessionEventPing extends WaveSessionEvent {
        /** The ping id for the ping request. */
        public short mPingId;

        /**
         * Create a Wave session event with the identify request operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param pingId
         */
        protected WaveSessionEventPing(WtcClient client, int opType, int transactionId, short pingId) {
            super(client, opType, transactionId);
            // Unlike the other event fields, mPingId is not final and can be reassigned after
            // construction.
            this.mPingId = pingId;
        }
    }

    /**
     * This class represents a WaveSessionEvent that was called as a result of a ping response timeout.
     */
    public static class WaveSessionEventPingRequestRxTimeout extends WaveSessionEvent {
        /** The expired number of milliseconds that lapsed. */
        public final long mTimeoutMs;
        /** The actual number of milliseconds that lapsed. */
        public final long mElapsedMs;
        /** The ping request transaction id which timed out. */
        public final short mLastPingRequestTxId;

        /**
         * Create a Wave session event with the identify ping request timeout.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param timeoutMs
         * @param elapsedMs
         * @param lastPingRequestTxId
         */
        protected WaveSessionEventPingRequestRxTimeout(WtcClient client, int opType, int transactionId, long timeoutMs,
                long elapsedMs, short lastPingRequestTxId) {
            // Both durations are in milliseconds: mTimeoutMs is the limit and mElapsedMs the
            // measured time. The timed-out ping id is kept as a short, separate from this event's
            // int transaction id.
            super(client, opType, transactionId);
            this.mTimeoutMs = timeoutMs;
            this.mElapsedMs = elapsedMs;
            this.mLastPingRequestTxId = lastPingRequestTxId;
        }
    }

    /**
     * Base to addressbook-related Wave session events.
     */
    public static class WaveSessionEventAddressBook extends WaveSessionEvent {
        /** The version number. */
        public final WtcInt16 mVersion;
        /** The error code. */
        public final WtcpErrorCode mErrorCode;
        /** The address book. */
        public final WtcpAddressBookInfoList mAddressBookInfoList;

        /**
         * Create a Wave session event with the identify request operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param version
         * @param errorCode
         * @param addressBookInfoList
         */
        protected WaveSessionEventAddressBook(WtcClient client, int opType, int transactionId, WtcInt16 version,
                WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList) {
            super(client, opType, transactionId);
            this.mVersion = version;
            this.mErrorCode = errorCode;
            this.mAddressBookInfoList = addressBookInfoList;
        }
    }

    /**
     * Base to phone-call-related Wave session events.
     */
    protected static class WaveSessionEventPhoneCall extends WaveSessionEvent {
        /** The phone call. */
        public final WtcClientPhoneCall mPhoneCall;

        /**
         * Create a Wave session phone call event with the identify request operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         */
        protected WaveSessionEventPhoneCall(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            // This base class is protected, but its public subclasses expose mPhoneCall to callers
            // outside the package.
            super(client, opType, transactionId);
            this.mPhoneCall = phoneCall;
        }

        @Override
        public String toString() {
            // Subclasses that do not override toString print only the class name and the phone
            // call.
            return super.toString() + "{mPhoneCall=" + mPhoneCall + "}";
        }
    }

    /**
     * This event class represents a phone call offer event along with the reference to the corresponding new call.
     */
    public static class WaveSessionEventPhoneCallOffer extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /**
         * Create a Wave session event with the identify offer operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         */
        public WaveSessionEventPhoneCallOffer(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    /**
     * This event class represents a phone call proceeding event.
     */
    public static class WaveSessionEventPhoneCallProceeding extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /**
         * Create a Wave session event with the identify proceeding operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         */
        public WaveSessionEventPhoneCallProceeding(WtcClient client, int opType, int transactionId,
                WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    /**
     * This event class represents a phone call hangup event.
     */
    public static class WaveSessionEventPhoneCallHangup extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /**
         * Create a Wave session event with the identify hangup operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         */
        public WaveSessionEventPhoneCallHangup(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    /**
     * This event class represents a phone call connected event.
     */
    public static class WaveSessionEventPhoneCallConnected extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /**
         * Create a Wave session event with the identify connected operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         */
        public WaveSessionEventPhoneCallConnected(WtcClient client, int opType, int transactionId,
                WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    /**
     * This event class represents a phone call make event.
     */
    public static class WaveSessionEventPhoneCallMake extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /**
         * Create a Wave session event with the identify phonecall make operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         */
        public WaveSessionEventPhoneCallMake(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    /**
     * This event class represents a phone call make error event. It carries no phone call.
     */
    public static class WaveSessionEventPhoneCallMakeError extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /** The call type. */
        public final byte mCallType;
        /** The local phone line. */
        public final WtcClientPhoneLine mPhoneLine;
        /** The remote number. */
        public final String mRemoteNumber;
        /** The remote name. */
        public final String mRemoteName;
        /** The error code. */
        public final WtcpErrorCode mErrorCode;

        /**
         * Create a Wave session event with the identify phonecall make operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param callType
         * @param phoneLine
         * @param remoteNumber
         * @param remoteName
         * @param errorCode
         */
        public WaveSessionEventPhoneCallMakeError(WtcClient client, int opType, int transactionId, byte callType,
                WtcClientPhoneLine phoneLine, String remoteNumber, String remoteName, WtcpErrorCode errorCode) {
            // No phone call exists for a failed make, so mPhoneCall is always null here and the
            // call details are carried in the fields below. The inherited toString prints
            // mPhoneCall=null.
            super(client, opType, transactionId, null);
            this.mCallType = callType;
            this.mPhoneLine = phoneLine;
            this.mRemoteNumber = remoteNumber;
            this.mRemoteName = remoteName;
            this.mErrorCode = errorCode;
        }
    }

    /**
     * This event class represents a phone call push to talk event.
     */
    public static class WaveSessionEventPhoneCallPushToTalk extends WaveSessionEvent.WaveSessionEventPhoneCall {
        /** The error code. */
        public final WtcpErrorCode mErrorCode;

        /**
         * Create a Wave session event with the identify push to talk operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneCall
         * @param errorCode
         */
        public WaveSessionEventPhoneCallPushToTalk(WtcClient client, int opType, int transactionId,
                WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneCall);
            this.mErrorCode = errorCode;
        }
    }

    /**
     * Base to phone-line-related Wave session events.
     */
    protected static class WaveSessionEventPhoneLine extends WaveSessionEvent {
        /** The phone line. */
        public final WtcClientPhoneLine mPhoneLine;

        /**
         * Create a Wave session phone line event with the identify operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneLine
         */
        protected WaveSessionEventPhoneLine(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine) {
            // As with phone calls, this base is protected and its public subclasses carry
            // mPhoneLine to outside callers.
            super(client, opType, transactionId);
            this.mPhoneLine = phoneLine;
        }

        @Override
        public String toString() {
            return super.toString() + "{mPhoneLine=" + mPhoneLine + "}";
        }
    }

    /**
     * This event class represents a phone line activating event.
     */
    public static class WaveSessionEventPhoneLineActivating extends WaveSessionEvent.WaveSessionEventPhoneLine {
        /** The error code. */
        public final WtcpErrorCode mErrorCode;

        /**
         * Create a Wave session event with the identify activating operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneLine
         * @param errorCode
         */
        public WaveSessionEventPhoneLineActivating(WtcClient client, int opType, int transactionId,
                WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneLine);
            this.mErrorCode = errorCode;
        }

        @Override
        public String toString() {
            return super.toString() + "{mPhoneLine=" + mPhoneLine + ", mErrorCode=" + mErrorCode + "}";
        }
    }

    /**
     * This event class represents a phone line activated event.
     */
    public static class WaveSessionEventPhoneLineActivated extends WaveSessionEvent.WaveSessionEventPhoneLine {
        /**
         * Create a Wave session event with the identify activated operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneLine
         */
        public WaveSessionEventPhoneLineActivated(WtcClient client, int opType, int transactionId,
                WtcClientPhoneLine phoneLine) {
            super(client, opType, transactionId, phoneLine);
        }
    }

    /**
     * This event class represents a phone line deactivated event.
     */
    public static class WaveSessionEventPhoneLineDeactivated extends WaveSessionEvent.WaveSessionEventPhoneLine {
        /** The error code. */
        public final WtcpErrorCode mErrorCode;

        /**
         * Create a Wave session event with the identify deactivated operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param phoneLine
         * @param errorCode
         */
        public WaveSessionEventPhoneLineDeactivated(WtcClient client, int opType, int transactionId,
                WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneLine);
            this.mErrorCode = errorCode;
        }

        @Override
        public String toString() {
            return super.toString() + "{mPhoneLine=" + mPhoneLine + ", mErrorCode=" + mErrorCode + "}";
        }
    }

    /**
     * This event class represents an endpoint lookup result.
     */
    public static class WaveSessionEventEndpointLookup extends WaveSessionEvent {
        /** The endpoints. */
        public final WtcpEndpointInfoList mEndpoints;

        /**
         * Create a Wave session event with the identify endpoint lookup operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param endpoints
         */
        public WaveSessionEventEndpointLookup(WtcClient client, int opType, int transactionId, WtcpEndpointInfoList endpoints) {
            super(client, opType, transactionId);
            this.mEndpoints = endpoints;
        }
    }

    /**
     * This event class represents an endpoint properties update.
     */
    public static class WaveSessionEventEndpointPropertiesUpdated extends WaveSessionEvent {
        /** The endpoint. */
        public final WtcClientEndpoint mEndpoint;
        /** The endpoint's properties. */
        public final WtcpEndpointProperties mEndpointProperties;

        /**
         * Create a Wave session event with the identify endpoint properties operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param endpoint
         * @param endpointProperties
         */
        public WaveSessionEventEndpointPropertiesUpdated(WtcClient client, int opType, int transactionId,
                WtcClientEndpoint endpoint, WtcpEndpointProperties endpointProperties) {
            super(client, opType, transactionId);
            this.mEndpoint = endpoint;
            this.mEndpointProperties = endpointProperties;
        }
    }

    /**
     * Base to channel-related Wave session events.
     */
    public static class WaveSessionChannelEvent extends WaveSessionEvent {
        /** The channel. */
        public final WtcClientChannel mChannel;

        /**
         * Create a Wave session channel event with the identify request operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         */
        public WaveSessionChannelEvent(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            // This is the base for every channel event below; each subclass adds at most one field
            // to the channel.
            super(client, opType, transactionId);
            this.mChannel = channel;
        }
    }

    /**
     * This event class represents a channel activated event.
     */
    public static class WaveSessionEventChannelActivated extends WaveSessionEvent.WaveSessionChannelEvent {
        /**
         * Create a Wave session event with the identify channel activation operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         */
        public WaveSessionEventChannelActivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    /**
     * This event class represents a channel deactivated event.
     */
    public static class WaveSessionEventChannelDeactivated extends WaveSessionEvent.WaveSessionChannelEvent {
        /**
         * Create a Wave session event with the identify channel deactivation operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         */
        public WaveSessionEventChannelDeactivated(WtcClient client, int opType, int transactionId,
                WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    /**
     * This event class represents a channel mute ON event.
     */
    public static class WaveSessionEventChannelMuteOn extends WaveSessionEvent.WaveSessionChannelEvent {
        /**
         * Create a Wave session event with the identity channel mute ON operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         */
        public WaveSessionEventChannelMuteOn(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    /**
     * This event class represents a channel mute OFF event.
     */
    public static class WaveSessionEventChannelMuteOff extends WaveSessionEvent.WaveSessionChannelEvent {
        /**
         * Create a Wave session event with the identity channel mute OFF operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         */
        public WaveSessionEventChannelMuteOff(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    /**
     * This event class represents a channel talk started event.
     */
    public static class WaveSessionEventChannelTalkStarted extends WaveSessionEvent.WaveSessionChannelEvent {
        /**
         * Create a Wave session event with the identify channel talk started operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         */
        public WaveSessionEventChannelTalkStarted(WtcClient client, int opType, int transactionId,
                WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    /**
     * This event class represents a channel talk stopped event.
     */
    public static class WaveSessionEventChannelTalkStopped extends WaveSessionEvent.WaveSessionChannelEvent {
        /** The error code. */
        public final WtcpErrorCode mErrorCode;

        /**
         * Create a Wave session event with the identify channel talk stopped operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         * @param errorCode
         */
        public WaveSessionEventChannelTalkStopped(WtcClient client, int opType, int transactionId, WtcClientChannel channel,
                WtcpErrorCode errorCode) {
            super(client, opType, transactionId, channel);
            this.mErrorCode = errorCode;
        }
    }

    /**
     * This event class represents a channel properties event.
     */
    public static class WaveSessionEventChannelProperties extends WaveSessionEvent.WaveSessionChannelEvent {
        /** The key values. */
        public final WtcpKeyValueList mKeyValues;

        /**
         * Create a Wave session event with the identify channel properties operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         * @param keyValues
         */
        public WaveSessionEventChannelProperties(WtcClient client, int opType, int transactionId, WtcClientChannel channel,
                WtcpKeyValueList keyValues) {
            super(client, opType, transactionId, channel);
            this.mKeyValues = keyValues;
        }
    }

    /**
     * This event class represents a channel activity event.
     */
    public static class WaveSessionEventChannelActivity extends WaveSessionEvent.WaveSessionChannelEvent {
        /** The channel activity. */
        public final WtcpChannelActivity mChannelActivity;

        /**
         * Create a Wave session event with the identify channel activity operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param channel
         * @param channelActivity
         */
        public WaveSessionEventChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel,
                WtcpChannelActivity channelActivity) {
            super(client, opType, transactionId, channel);
            this.mChannelActivity = channelActivity;
        }
    }

    /**
     * This event class represents a configuration change.
     */
    public static class WaveSessionEventConfigChange extends WaveSessionEvent {
        /** Indicates if a reconnection is needed. */
        public final boolean mReconnect;
        /** The type of change. */
        public final int mChangeType;
        /** The channel id. */
        public final int mChannelId;
        /** The profile name. */
        public final String mProfileName;
        /** The phone lines. */
        public final WtcpStringList mPhoneLines;

        /**
         * Create a Wave session event to handle a configuration change.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param reconnect
         * @param changeType
         * @param channelId
         * @param profileName
         * @param phoneLines
         */
        public WaveSessionEventConfigChange(WtcClient client, int opType, int transactionId, boolean reconnect,
                int changeType, int channelId, String profileName, WtcpStringList phoneLines) {
            super(client, opType, transactionId);
            this.mReconnect = reconnect;
            this.mChangeType = changeType;
            this.mChannelId = channelId;
            this.mProfileName = profileName;
            this.mPhoneLines = phoneLines;
        }
    }

    /**
     * This event class represents an error that no channel was selected.
     */
    public static class WaveSessionEventNoChannelSelectedError extends WaveSessionEvent {
        /**
         * Create a Wave session event with the identify error operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         */
        protected WaveSessionEventNoChannelSelectedError(WtcClient client, int opType, int transactionId) {
            // The constructor is protected, so this event can only be built within this package or
            // by a subclass.
            super(client, opType, transactionId);
        }
    }

    /**
     * Base to profile-related Wave session events.
     */
    public static class WaveSessionEventProfileListReceived extends WaveSessionEvent {
        /** The profile index. */
        public final byte mProfileIndex;
        /** The profiles. */
        public final WtcpProfileInfoList mProfilesSorted;

        /**
         * Create a Wave session event with the identify profile operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param profileIndex
         * @param profiles
         */
        public WaveSessionEventProfileListReceived(WtcClient client, int opType, int transactionId, byte profileIndex,
                WtcpProfileInfoList profiles) {
            // profileIndex arrives as an index into the unsorted profiles list, or -1 for no
            // selection, and leaves as an index into mProfilesSorted. For example, profiles [C, A,
            // B] with index 0 become [A, B, C] with index 2.
            super(client, opType, transactionId);

            // Get the selected profile if there is one.
            WtcpProfileInfo selectedProfile = null;
            // Only -1 means no selection; any other value, including other negative values, is
            // passed to elementAt and must be a valid index into profiles.
            if (profileIndex != -1) {
                selectedProfile = (WtcpProfileInfo) profiles.elementAt(profileIndex);
            }

            // Sort the profile list.
            this.mProfilesSorted = new WtcpProfileInfoList(profiles);
            this.mProfilesSorted.sort();

            // If there was a previously selected profile, search for and record it's new index.
            if (selectedProfile != null) {
                // The counter is a byte because mProfileIndex is a byte. The first entry with a
                // matching id wins, so duplicate ids resolve to the earliest sorted position.
                for (byte i = 0; i < this.mProfilesSorted.size(); i++) {
                    WtcpProfileInfo profile = (WtcpProfileInfo) this.mProfilesSorted.elementAt(i);
                    // Entries are matched by id using equals rather than by reference, and every
                    // id compared here must be non-null.
                    if (profile.id.equals(selectedProfile.id)) {
                        profileIndex = i;
                        break;
                    }
                }
            }
            // When no profile was selected this stores -1 unchanged. When no sorted entry matched
            // the id, the incoming unsorted index is kept.
            this.mProfileIndex = profileIndex;
        }
    }

    /**
     * This event class represents a selected profile along with its channels and phone lines.
     */
    public static class WaveSessionEventProfileSelected extends WaveSessionEvent.WaveSessionEventProfileListReceived {
        /** The channels. */
        public final WtcpChannelInfoList mChannels;
        /** The phone lines. */
        public final WtcpStringList mPhoneLines;

        /**
         * Create a Wave session event with the identify profile operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param profileIndex
         * @param profiles
         * @param channels
         * @param phoneLines
         */
        protected WaveSessionEventProfileSelected(WtcClient client, int opType, int transactionId, byte profileIndex,
                WtcpProfileInfoList profiles, WtcpChannelInfoList channels, WtcpStringList phoneLines) {
            // The superclass has already replaced profileIndex with its position in the sorted
            // profile list before the channels and phone lines are stored.
            super(client, opType, transactionId, profileIndex, profiles);
            // mChannels is a new WtcpChannelInfoList built from channels, while mPhoneLines is the
            // same instance the caller passed.
            this.mChannels = new WtcpChannelInfoList(channels);
            this.mPhoneLines = phoneLines;
        }
    }

    /**
     * This event class represents an error that the chosen profile has neither channels nor phone lines.
     */
    public static class WaveSessionEventNoChannelsAndNoPhoneLinesError extends WaveSessionEvent.WaveSessionEventProfileListReceived {
        /**
         * Create a Wave session event for a profile without channels and phone lines.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param profileIndex
         * @param profiles
         */
        protected WaveSessionEventNoChannelsAndNoPhoneLinesError(WtcClient client, int opType, int transactionId,
                byte profileIndex, WtcpProfileInfoList profiles) {
            // This inherits the sorted profile list and the remapped profile index, so both are
            // available alongside this error.
            super(client, opType, transactionId, profileIndex, profiles);
        }
    }

    /**
     * This event class represents a set credentials error.
     */
    public static class WaveSessionEventSetCredentialsError extends WaveSessionEvent {
        /** The error code. */
        public final WtcpErrorCode mErrorCode;
        /** The new profile list. */
        public final WtcpProfileInfoList mProfiles;

        /**
         * Create a Wave session event with the identify authentication operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param errorCode
         * @param profiles
         */
        public WaveSessionEventSetCredentialsError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode,
                WtcpProfileInfoList profiles) {
            // mProfiles is stored as passed and is not sorted, unlike the profile lists in
            // WaveSessionEventProfileListReceived and its subclasses.
            super(client, opType, transactionId);
            this.mErrorCode = errorCode;
            this.mProfiles = profiles;
        }

        @Override
        public String toString() {
            return super.toString() + "{mErrorCode=" + mErrorCode + ", mProfiles=" + mProfiles + "}";
        }
    }

    /**
     * This event class represents a session close.
     */
    public static class WaveSessionEventSessionClose extends WaveSessionEvent {
        /** The error code. */
        public final WtcpErrorCode mErrorCode;

        /**
         * Create a Wave session event with the identify session close operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param errorCode
         */
        public WaveSessionEventSessionClose(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
            super(client, opType, transactionId);
            this.mErrorCode = errorCode;
        }

        @Override
        public String toString() {
            return super.toString() + "{mErrorCode=" + mErrorCode + "}";
        }
    }

    /**
     * This event class represents a session open along with the proxy version.
     */
    public static class WaveSessionEventSessionOpen extends WaveSessionEvent {
        /** The proxy version string. */
        public final WtcVersionString mProxyVersionString;

        /**
         * Create a Wave session event with the identify session open operation type and transaction id.
         *
         * @param client
         * @param opType
         * @param transactionId
         * @param proxyVersionString
         */
        public WaveSessionEventSessionOpen(WtcClient client, int opType, int transactionId,
                WtcVersionString proxyVersionString) {
            super(client, opType, transactionId);
            this.mProxyVersionString = proxyVersionString;
        }

        @Override
        public String toString() {
            return super.toString() + "{mProxyVersionString=" + mProxyVersionString + "}";
        }
    }

    /**
     * Indicate that the connection has been disconnected.
     */
    public static class WaveSessionEventDisconnected extends WaveSessionEvent {
        /** The proxy address. */
        public final WtcInetSocketAddressPlatform mProxyAddress;
        /** The associated exception. */
        public final Exception mException;
        /** The Wave thin client connection statistics. */
        public final WtcConnectionStatistics mStatistics;

        /**
         * @param client
         * @param proxyAddress
         * @param exception
         * @param statistics
         */
        public WaveSessionEventDisconnected(WtcClient client, WtcInetSocketAddressPlatform proxyAddress, Exception exception,
                WtcConnectionStatistics statistics) {
            // A disconnect has no operation type or transaction, so both are -1. isRequest,
            // isResponse, isUnsolicited and isError all return false for this event.
            super(client, -1, -1);
            this.mProxyAddress = proxyAddress;
            this.mException = exception;
            this.mStatistics = statistics;
        }

        @Override
        public String toString() {
            // The address, exception and statistics appear through their own toString output; a
            // null field prints as null.
            return super.toString() + "{mProxyAddress=" + mProxyAddress + ", mException=" + mException + ", mStatistics="
                    + mStatistics + "}";
        }
    }
}
