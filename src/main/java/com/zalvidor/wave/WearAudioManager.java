/*
 * Streams microphone audio from the watch to another node. onStart looks up a reachable node with
 * the transcription capability, opens a channel on the audio path, gets its output stream and
 * hands it to the shared WearAudioRecord. Each of these steps runs in a chained asynchronous
 * callback. onStop stops recording and closes the stream and then the channel. The volatile
 * mStarted flag lets late callbacks see a stop and close or skip what they produced. The channel
 * listener methods only log.
 */
package com.zalvidor.wave;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.Channel.GetOutputStreamResult;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

public class WearAudioManager implements ChannelApi.ChannelListener {

    private static final String TAG = "WEAR-WearAudioManager";

    private static final String AUDIO_CHANNEL_PATH = "/audio_channel";
    /**
     * openNodeChannel finds a target only if some reachable node advertises this capability name.
     */
    private static final String VOICE_TRANSCRIPTION_CAPABILITY_NAME = "ptt_audio_transcription";

    private GoogleApiClient mGoogleApiClient;

    private OutputStream openStream;
    private Channel openChannel;

    private WearAudioRecord mAudioRecord;

    /**
     * Written by onStart and onStop, and read inside result callbacks. Being volatile makes a stop
     * visible to them.
     */
    private volatile boolean mStarted;

    public WearAudioManager(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
        // The recorder is a single shared instance, so starting here stops any recording already
        // running in it.
        mAudioRecord = WearAudioRecord.INSTANCE;
    }

    public void destroy() {
        // Does nothing until a channel has been opened.
        if (openChannel != null) {
            closeOpenStream();
            closeNodeChannel();
        }
    }

    @Override
    public void onChannelOpened(Channel channel) {
        Log.v(TAG, "onChannelOpened");
    }

    @Override
    public void onChannelClosed(final Channel channel, int i, int i2) {
        Log.v(TAG, "onChannelClosed");
    }

    @Override
    public void onInputClosed(Channel channel, int i, int i2) {
        Log.v(TAG, "onInputClosed");
    }

    @Override
    public void onOutputClosed(Channel channel, int i, int i2) {
        Log.v(TAG, "onOutputClosed");
    }

    public void onStart() {
        Log.v(TAG, "onStart");
        // The flag is set before the asynchronous open, so each callback can check it.
        mStarted = true;
        openNodeChannel();
    }

    public void onStop() {
        Log.v(TAG, "onStop");
        mStarted = false;
        // Recording is stopped first, so the recording thread stops writing before the stream
        // under it is closed.
        mAudioRecord.stopRecording();
        closeOpenStream();
        closeNodeChannel();

    }

    private void openNodeChannel() {
        Wearable.CapabilityApi.getCapability(
                mGoogleApiClient, VOICE_TRANSCRIPTION_CAPABILITY_NAME,
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>()
                {
                    @Override
                    public void onResult( CapabilityApi.GetCapabilityResult getCapabilityResult )
                    {
                        CapabilityInfo capabilityInfo = getCapabilityResult.getCapability();
                        Iterator<Node> nodes = capabilityInfo.getNodes().iterator();
                        // With no capable node, nothing is opened and no audio is recorded.
                        if (!nodes.hasNext()) {
                            // No reachable node offers the capability
                            Log.e(TAG, "no capable node reachable");
                            return;
                        }
                        // Takes the first node the iterator returns. When several are capable, the
                        // choice depends on the set's order.
                        Node mAndroidPhoneNodeWithApp = nodes.next();

                        Wearable.ChannelApi.openChannel(
                                mGoogleApiClient,
                                mAndroidPhoneNodeWithApp.getId(),
                                AUDIO_CHANNEL_PATH)
                                .setResultCallback(
                                        new ResultCallback<ChannelApi.OpenChannelResult>()
                                        {
                                            @Override
                                            public void onResult( ChannelApi.OpenChannelResult openChannelResult  )
                                            {
                                                Channel channel = openChannelResult.getChannel();
                                                // Covers a stop between the open request and its
                                                // result. The new channel is closed rather than
                                                // stored.
                                                if (!mStarted) {
                                                    // Stopped while the open was pending.
                                                    if (channel != null) {
                                                        channel.close(mGoogleApiClient);
                                                    }
                                                    return;
                                                }
                                                // The listener is attached and the channel stored
                                                // before startStream reads openChannel.
                                                channel.addListener(mGoogleApiClient, getChannelListener());
                                                openChannel = channel;
                                                startStream();
                                            }
                                        });
                    }
                }
        );
    }

    private void closeNodeChannel() {
        // The stream is closed before its channel.
        if (openStream != null) {
            closeOpenStream();
        }
        if (openChannel != null) {
            openChannel.close(mGoogleApiClient);
        }
    }

    private void startStream() {
        ResultCallback<GetOutputStreamResult> getOutputStreamResultResultCallback =
                new ResultCallback<GetOutputStreamResult>() {
                    @Override
                    public void onResult(GetOutputStreamResult getOutputStreamResult) {
                        Log.v(TAG, "status = " + getOutputStreamResult.getStatus().toString());
                        // On failure, or once stopped, no stream is kept and no recording starts.
                        if (getOutputStreamResult.getStatus().isSuccess() && mStarted) {
                            openStream = getOutputStreamResult.getOutputStream();
                            writeToOpenStream();
                        }
                    }
                };
        openChannel.getOutputStream(mGoogleApiClient).setResultCallback(getOutputStreamResultResultCallback);
    }

    private void writeToOpenStream() {
        try {
            // startRecording writes a size header and then records on its own thread. An
            // IOException from the header write is only logged.
            mAudioRecord.startRecording(openStream);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void closeOpenStream() {
        if (openStream != null) {
            try {
                Log.v(TAG, "closing outputstream");
                openStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.toString());
            }
            // Cleared after closing, so a second call is a no-op.
            openStream = null;
        }
    }

    private ChannelApi.ChannelListener getChannelListener() {
        // The same object is both the client-level and the channel-level listener.
        return this;
    }
}
