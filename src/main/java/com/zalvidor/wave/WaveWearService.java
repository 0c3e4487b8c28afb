/*
 * Bridges a Wave push-to-talk session on the phone to connected Wear devices. Once onStartCommand
 * attaches mHandler to the session, session events are turned into DataMap payloads and sent by
 * path to every cached node. Watch requests arrive through onMessageReceived and are answered on
 * matching paths. Watch audio arrives over a Wearable Channel, is read on its own thread,
 * converted to PCM samples, encoded and fed to the session microphone. onCreate builds and
 * connects the GoogleApiClient, the first connection pushes the group list, and onDestroy detaches
 * the handler and disconnects.
 */
package com.zalvidor.wave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.session.PushToTalkManager;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;
import com.zalvidor.wave.thinclient.textmessaging.WtcClientTextMessage;
import com.zalvidor.wave.thinclient.util.WtcInt32;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class WaveWearService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

    /**
     * Built in onCreate and used for every node lookup, message send and channel stream;
     * disconnected in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled by the first connected-node lookup and reused for all later sends; it is fetched
     * again only while it is null or empty.
     */
    private List<Node> connectedNodes;
    /**
     * DataMap keys shared with the watch side; both ends must use the same strings for a value to
     * be found.
     */
    public static final String PTTSTATE_KEY = "ptting";
    public static final String SPEAKING_KEY = "speaking";
    public static final String PTT_ON = "on";
    public static final String PTT_ERROR = "error";
    public static final String TXABLE_KEY = "txable";
    public static final String GROUPS_DATA_KEY = "GROUPS";
    public static final String NAME_KEY = "name";
    public static final String ID_KEY = "id";
    public static final String TEXT_KEY = "text";
    public static final String TEXT_SUCCESSFUL_KEY = "textsuccessful";
    public static final String FROM_KEY = "fromname";
    public static final String SELF_KEY = "isself";
    public static final String EPS_KEY = "eps";

    private static final String TAG = WtcLog.TAG(WaveWearService.class);

    /**
     * Message paths; each outgoing DataMap is sent under one of these, and incoming watch requests
     * are matched against them by exact string equality.
     */
    private static final String SHARE_GROUPS_DATA_PATH = "/share_groups";
    private static final String PTT_STATE_PATH = "/ptt_state";
    private static final String UPDATE_EP_PATH = "/update_ep";
    private static final String TEXT_INCOMING_PATH = "/text_incoming";
    private static final String TEXT_OUTGOING_PATH = "/text_outgoing";
    private static final String NOT_CONNECTED_PATH = "/not_connected";

    /**
     * Receives session events once attached in setupApplicationData and turns each handled message
     * type into one message to the watch; other types are ignored.
     */
    private final WtcWeakReferenceHandler<WaveWearService> mHandler = new WtcWeakReferenceHandler<WaveWearService>(this) {

        @Override
        protected void handleMessage(WaveWearService reference, Message msg) {
            switch (msg.what) {
                case Messages.TEXT_MESSAGE_RECEIVED: {
                    WtcClientTextMessage textMessage = (WtcClientTextMessage) msg.obj;
                    // Only unread messages are forwarded to the watch.
                    if (!textMessage.hasBeenRead()) {
                        int groupId = msg.arg1;
                        String text = textMessage.getText();
                        String fromName = textMessage.getDisplayName();
                        // Every link from the session to the sender's endpoint id must be present,
                        // because isSelf compares the local user's identifier with the sender's;
                        // if any link is null the text is dropped.
                        if (getSession() != null && getSession().getDataController() != null && getSession().getDataController().getSelf() != null &&
                                getSession().getDataController().getSelf().getIdentifier() != null && textMessage.getEndpointId() != null) {
                            boolean isSelf = getSession().getDataController().getSelf().getIdentifier().equals(textMessage.getEndpointId());
                            syncTextWithWear(groupId, fromName, text, isSelf);
                        }
                    }
                    break;
                }
                // Both a dropped connection and a sign-out tell the watch it has no session.
                case Messages.CLIENT_DISCONNECTED:
                case Messages.RESPONSE_SIGNOUT:
                    notifyNotConnected();
                    break;
                // The whole group list is resent, so the watch gets fresh TX flags and speakers
                // for every group.
                case Messages.CHANNEL_ACTIVATED:
                case Messages.CHANNEL_DEACTIVATED:
                    sendGroupsDataToWear();
                    break;
                case Messages.CHANNEL_ACTIVITY: {
                    // The event's channel id is used as the group id, the same numbering
                    // sendGroupsDataToWear parses from group identifiers.
                    int groupId = ((WaveSessionEvent.WaveSessionEventChannelActivity) msg.obj).mChannelActivity.channelId;
                    sendSpeakingEndpointUpdate(groupId, getSpeakingEndpoints(groupId));
                    break;
                }
                case Messages.PTT_ERROR:
                    // An error is forwarded when the manager reports an error state, or when arg1
                    // names the external-button input source even if the manager does not.
                    if (getPttManager().isInErrorState() || msg.arg1 == PushToTalkManager.PushToTalkInputSource.ExternalButton.ordinal()) {
                        sendPttUpdate(PTT_ERROR);
                    }
                    break;
                case Messages.SOUND_COMPLETED:
                    // PTT_ON is sent only once the grant tone has finished playing; completion of
                    // any other sound is ignored.
                    if (msg.arg1 == R.raw.ptt_grant) {
                        sendPttUpdate(PTT_ON);
                    }
                    break;
            }
        }
    };

    private void initGoogleApiClient() {
        // addApiIfAvailable lets the client build on devices without the Wearable API instead of
        // failing.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApiIfAvailable(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initGoogleApiClient();
        // The PTT manager is registered on the same client as a message listener before connect is
        // called.
        Wearable.MessageApi.addListener(mGoogleApiClient, getPttManager());
        mGoogleApiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request; with START_NOT_STICKY the system does not recreate the
        // service after it is killed unless a new start arrives.
        super.onStartCommand(intent, flags, startId);
        setupApplicationData();
        return START_NOT_STICKY;
    }

    /**
     * Without a session nothing is attached, and session events do not reach the watch until a
     * later start finds one.
     */
    private void setupApplicationData() {
        if (getSession() != null) {
            getSession().attach(mHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching stops the session from posting to this service's handler after destruction.
        if (getSession() != null) {
            getSession().detach(mHandler);
        }

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        WtcLog.info(TAG, "Android wear: mobile onConnected()");
        // Pushes the group list as soon as the phone side is connected, without waiting for the
        // watch to ask.
        sendGroupsDataToWear();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        WtcLog.info(TAG, "Android wear: mobile onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        WtcLog.info(TAG, "Android wear: mobile onConnectionFailed(" + connectionResult + ")");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        WtcLog.info("WEAR", "message received: path = " + messageEvent.getPath().toString());
        // A group request is answered with the list if the session is connected and with a
        // not-connected notice otherwise.
        if (messageEvent.getPath().equals(SHARE_GROUPS_DATA_PATH)) {
            if (getSession().isConnected()) {
                sendGroupsDataToWear();
            } else {
                notifyNotConnected();
            }
        } else if (messageEvent.getPath().equals(TEXT_OUTGOING_PATH)) {
            // The reply reuses TEXT_OUTGOING_PATH and carries only the boolean under
            // TEXT_SUCCESSFUL_KEY; any other path is ignored here.
            boolean successfulText = sendTextFromWear(messageEvent);
            DataMap textInfo = new DataMap();
            textInfo.putBoolean(TEXT_SUCCESSFUL_KEY, successfulText);
            sendDataMessageToWear(textInfo, TEXT_OUTGOING_PATH);
        }
    }

    @Override
    public void onChannelOpened(Channel channel) {
        WtcLog.info(TAG, "onChannelOpened");
        // The stream arrives asynchronously; only on success is it handed to processAudioStream,
        // which reads it until it ends.
        channel.getInputStream(mGoogleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {
            @Override
            public void onResult(Channel.GetInputStreamResult getInputStreamResult) {
                WtcLog.info(TAG, "inputstream received");
                if (getInputStreamResult.getStatus().isSuccess()) {
                    processAudioStream(getInputStreamResult.getInputStream());
                } else {
                    WtcLog.info(TAG, "inputstream status = " + getInputStreamResult.getStatus().toString());
                }
            }
        });
    }

    // Stream layout: a 4-byte buffer size, then frames of a 4-byte sample count followed by the raw PCM buffer.
    public void processAudioStream(final InputStream input) {
        try {
            byte[] bufferSizeArray = new byte[4];
            // The size header is read on the calling thread before the reader thread starts, and
            // the stream is dropped if it ends early.
            if (!readFully(input, bufferSizeArray, 4)) {
                WtcLog.error(TAG, "buffer size not received");
                return;
            }
            final int bufferSizeByte = ByteBuffer.wrap(bufferSizeArray).getInt();
            // Each sample takes two bytes, so the size must be even; for example 640 gives a
            // 640-byte frame buffer and a 320-sample decode buffer. Negative sizes are rejected.
            if (bufferSizeByte < 0 || bufferSizeByte % 2 != 0) {
                WtcLog.error(TAG, "invalid buffer size = " + bufferSizeByte);
                return;
            }
            // Both arrays are allocated once per stream and reused for every frame.
            final byte[] bufferEncoded = new byte[bufferSizeByte];
            final short[] bufferDecoded = new short[bufferSizeByte / 2];

            // Frames are read on a separate thread so the blocking reads do not hold up the thread
            // that delivered the stream.
            Thread microphoneThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The lock is on this stream's own buffer and is held for the whole read
                        // loop.
                        synchronized (bufferEncoded) {
                            byte[] headerBytes = new byte[4];
                            // The loop ends when the stream ends during a header or a frame; an
                            // IOException ends the thread instead.
                            while (readFully(input, headerBytes, 4)) {
                                int shortsInDecodedBuffer = ByteBuffer.wrap(headerBytes).getInt();

                                // The whole frame is read even when its header will be rejected,
                                // which keeps the next header aligned in the stream.
                                if (!readFully(input, bufferEncoded, bufferSizeByte)) {
                                    break;
                                }

                                convertBytesToShorts(bufferEncoded, bufferSizeByte, bufferDecoded);

                                WtcLog.verbose(TAG, "bufferDecoded.length = " + bufferDecoded.length + ", shortsInDecodedBuffer = " + shortsInDecodedBuffer);

                                // With 320 shorts of room, a count of 320 is encoded, while 321 or
                                // -1 skips the frame after logging.
                                if (shortsInDecodedBuffer > bufferDecoded.length || shortsInDecodedBuffer < 0) {
                                    WtcLog.error(TAG, "bufferDecoded.length = " + bufferDecoded.length + ", shortsInDecodedBuffer = " + shortsInDecodedBuffer);
                                    continue;
                                }

                                // Only the first shortsInDecodedBuffer samples are encoded, and
                                // the encoded output is written into bufferEncoded, which the next
                                // iteration refills with the next raw frame.
                                int lengthEncoded = getSession().getPlatformManager().getMicrophone().encode(bufferDecoded, 0, shortsInDecodedBuffer, bufferEncoded);
                                getSession().getPlatformManager().getMicrophone().onMicrophoneBuffer(bufferEncoded, 0, lengthEncoded);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            microphoneThread.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Converts little-endian 16-bit samples to shorts.
    private int convertBytesToShorts(byte[] bufferEncoded, int length, short[] bufferUnencoded) {
        // Each byte pair yields one short, so the result is length / 2 and length must be even to
        // stay in range; bytes 0x34 then 0x12 give 0x1234.
        int lengthUnencoded = 0;
        for (int i = 0; i < length; ) {
            // Masking keeps the low byte's sign bit out of the upper bits; the high byte stays
            // signed so it sets the sample's sign.
            int lowByte = (bufferEncoded[i++] & 0xff);
            short val = (short) ((bufferEncoded[i++] << 8) | lowByte);
            bufferUnencoded[lengthUnencoded++] = val;
        }
        return lengthUnencoded;
    }

    // Reads exactly length bytes; returns false if the stream ends first.
    private boolean readFully(InputStream input, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            // A read may return fewer bytes than asked, such as 3 then 1 for a 4-byte header, so
            // the offset advances until length is reached; a length of zero returns true without
            // reading.
            int count = input.read(buffer, offset, length - offset);
            if (count == -1) {
                return false;
            }
            offset += count;
        }
        return true;
    }

    @Override
    public void onChannelClosed(Channel channel, int closeCode, int errorCode) {
        WtcLog.info(TAG, "onChannelClosed");
        // Gets the channel's input stream again and closes it when that succeeds; a failure to
        // close is only logged.
        channel.getInputStream(mGoogleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {
            @Override
            public void onResult(Channel.GetInputStreamResult getInputStreamResult) {
                try {
                    WtcLog.info(TAG, "closing inputstream");
                    if (getInputStreamResult.getStatus().isSuccess()) {
                        getInputStreamResult.getInputStream().close();
                    }
                } catch (IOException ex) {
                    WtcLog.error(TAG, ex.toString());
                }
            }
        });
    }

    @Override
    public void onInputClosed(Channel channel, int closeCode, int errorCode) {
        WtcLog.info(TAG, "onInputOpened");
    }

    @Override
    public void onOutputClosed(Channel channel, int closeCode, int errorCode) {
        WtcLog.info(TAG, "onOutputOpened");
    }

    private void notifyNotConnected() {
        // A null payload sends the path alone, and the path itself is the notice.
        sendDataMessageToWear(null, NOT_CONNECTED_PATH);
    }

    private void sendGroupsDataToWear() {
        // Each group is sent with its name, identifier, TX flag and current speakers; identifiers
        // are parsed as integers, so a non-numeric one throws here.
        List<WSDKGroupModel> groups = getSession().getDataController().getGroups();
        ArrayList<DataMap> groupsInfo = new ArrayList<DataMap>();
        for (WSDKGroupModel group : groups) {
            DataMap groupInfo = new DataMap();
            groupInfo.putString(NAME_KEY, group.getGroupName());
            groupInfo.putString(ID_KEY, group.getIdentifier());
            groupInfo.putBoolean(TXABLE_KEY, isTXableGroup(group));
            groupInfo.putString(SPEAKING_KEY, getSpeakingEndpoints(Integer.valueOf(group.getIdentifier())));
            groupsInfo.add(groupInfo);
        }
        DataMap groupsInfoDataMap = new DataMap();
        groupsInfoDataMap.putDataMapArrayList(GROUPS_DATA_KEY, groupsInfo);
        sendDataMessageToWear(groupsInfoDataMap, SHARE_GROUPS_DATA_PATH);
    }

    /**
     * Serializes the map, or sends no payload for null, and delivers it to every cached node; with
     * no cached nodes it first looks them up asynchronously and sends from the callback.
     */
    private void sendDataMessageToWear(DataMap dataMap, final String path) {
        WtcLog.info("WEAR", "message sent: path = " + path);
        final byte[] dataMapByteArray;
        if (dataMap != null) {
            dataMapByteArray = dataMap.toByteArray();
        } else {
            dataMapByteArray = null;
        }
        if (connectedNodes == null || connectedNodes.isEmpty()) {
            // A final copy lets the anonymous callback capture the bytes.
            final byte[] bytes = dataMapByteArray;
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    // The looked-up list is cached, so later sends skip the lookup even if the set
                    // of nodes changes.
                    connectedNodes = getConnectedNodesResult.getNodes();
                    sendMessageToAllConnectedNodes(bytes, path);
                }
            });
        } else {
            sendMessageToAllConnectedNodes(dataMapByteArray, path);
        }
    }

    private void sendPttUpdate(String update) {
        DataMap pttInfo = new DataMap();
        pttInfo.putString(PTTSTATE_KEY, update);
        sendDataMessageToWear(pttInfo, PTT_STATE_PATH);
    }

    private boolean sendTextFromWear(MessageEvent messageEvent) {
        // The watch payload is a serialized DataMap carrying the group id and the text.
        DataMap textMessage = DataMap.fromByteArray(messageEvent.getData());
        String groupId = textMessage.getString(ID_KEY);
        String text = textMessage.getString(TEXT_KEY);
        boolean retval = false;
        try {
            WaveSessionController mSession = getSession();
            if (mSession != null) {
                if (mSession.getClient() != null) {
                    // Success means the client returned a non-null result; no session, no client
                    // or an IllegalStateException all report false.
                    retval = mSession.getClient().sendTextMessage(text, Integer.valueOf(groupId), null) != null;
                }
            }
        } catch (IllegalStateException e) {
            retval = false;
        }
        return retval;
    }

    private void sendMessageToAllConnectedNodes(final byte[] dataMapByteArray, final String path) {
        // Each send is fire-and-forget: results are not checked and a failed node is not retried.
        for (Node node : connectedNodes) {
            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, dataMapByteArray);
        }
    }

    private boolean isTXableGroup(WSDKGroupModel groupModel) {
        String chanId = groupModel.getIdentifier();
        // Any missing step from identifier to channel yields false, so the group is reported as
        // not transmittable.
        if (chanId != null) {
            WtcInt32 chanId32 = new WtcInt32(Integer.valueOf(chanId));
            WtcClient client = getSession().getClient();
            if (client != null) {
                WtcClientChannelManager manager = client.getChannelManager();
                if (manager != null) {
                    WtcClientChannel clientChannel = manager.getChannel(chanId32);
                    if (clientChannel != null) {
                        return clientChannel.getTXable();
                    }
                }
            }
        }
        return false;
    }

    private void sendSpeakingEndpointUpdate(int groupId, String speakingEPs) {
        DataMap speakingEndpointInfo = new DataMap();
        // The group id is sent as a string to match the ID_KEY values in the group list.
        speakingEndpointInfo.putString(ID_KEY, String.valueOf(groupId));
        speakingEndpointInfo.putString(EPS_KEY, speakingEPs);
        sendDataMessageToWear(speakingEndpointInfo, UPDATE_EP_PATH);
    }

    private String getSpeakingEndpoints(int groupId) {
        // Returns the speaking endpoints' display names as one string, as supplied by the data
        // controller for that group.
        return getSession().getDataController().getSpeakingEndpointsDisplayNamesForGroup(groupId);
    }

    private void syncTextWithWear(int groupId, String fromName, String text, boolean isSelf) {
        DataMap textMessageInfo = new DataMap();
        textMessageInfo.putString(ID_KEY, String.valueOf(groupId));
        textMessageInfo.putString(FROM_KEY, fromName);
        textMessageInfo.putString(TEXT_KEY, text);
        // isSelf tells the watch whether the local user sent this text.
        textMessageInfo.putBoolean(SELF_KEY, isSelf);
        sendDataMessageToWear(textMessageInfo, TEXT_INCOMING_PATH);
    }

    private WaveSessionController getSession() {
        // Fetched from the application object on each call rather than stored in the service.
        return ((ApplicationWave) getApplication()).getSession();
    }

    private PushToTalkManager getPttManager() {
        return getSession().getPushToTalkManager();
    }

    private WSDKPreferences getPreferences() {
        return ((ApplicationWave) getApplication()).getPreferences();
    }

}
