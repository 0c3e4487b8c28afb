// Stand-in for com.google.android.gms.wearable.Channel (Wearable data layer): one end of a two-way byte channel
// between the nodes, made of two ChannelPipes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Channel, this one has no getNodeId, getPath, removeListener, sendFile or
 * receiveFile.
 */
public final class Channel {

    public static final class GetInputStreamResult implements Result {
        private final InputStream mInputStream;

        GetInputStreamResult(InputStream inputStream) {
            mInputStream = inputStream;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }
    }

    public static final class GetOutputStreamResult implements Result {
        private final OutputStream mOutputStream;

        GetOutputStreamResult(OutputStream outputStream) {
            mOutputStream = outputStream;
        }

        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }
    }

    private final DataLayer mLayer;
    private final Node mNode;
    private final ChannelPipe mIn;
    private final ChannelPipe mOut;
    private final List<DataLayer.Registration<ChannelApi.ChannelListener>> mListeners =
            new ArrayList<DataLayer.Registration<ChannelApi.ChannelListener>>();
    private Channel mOther;
    private boolean mClosed;

    private Channel(DataLayer layer, Node node, ChannelPipe in, ChannelPipe out) {
        mLayer = layer;
        mNode = node;
        mIn = in;
        mOut = out;
    }

    /** Both ends of a new channel: [0] on node from, [1] on node to. */
    static Channel[] open(DataLayer layer, Node from, Node to) {
        ChannelPipe there = new ChannelPipe();
        ChannelPipe back = new ChannelPipe();
        Channel near = new Channel(layer, from, back, there);
        Channel far = new Channel(layer, to, there, back);
        near.mOther = far;
        far.mOther = near;
        return new Channel[] {near, far};
    }

    void opened() {
        for (ChannelApi.ChannelListener listener : mLayer.channelListeners(mNode)) {
            listener.onChannelOpened(this);
        }
    }

    public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
        final PendingResult<GetInputStreamResult> result = new PendingResult<GetInputStreamResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                result.setResult(new GetInputStreamResult(mIn.input));
            }
        });
        return result;
    }

    public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
        final PendingResult<GetOutputStreamResult> result = new PendingResult<GetOutputStreamResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                result.setResult(new GetOutputStreamResult(mOut.output));
            }
        });
        return result;
    }

    /**
     * The library's addListener returns a PendingResult<Status>; this one returns nothing and adds
     * the listener at once rather than through the client's queue.
     */
    public void addListener(GoogleApiClient client, ChannelApi.ChannelListener listener) {
        DataLayer.add(mListeners, client, listener);
    }

    // Both ends close: what was written can still be read, then the readers see the end of the stream.
    public void close(GoogleApiClient client) {
        // The library's close returns a PendingResult<Status> and has a form that takes an
        // application error code; here the caller gets no result, and every close reports an
        // appSpecificErrorCode of 0.
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                synchronized (mLayer) {
                    if (mClosed) {
                        return;
                    }
                    mClosed = true;
                    mOther.mClosed = true;
                }
                mOut.closeWriter();
                mOther.mOut.closeWriter();
                DataLayer.post(new Runnable() {
                    @Override
                    public void run() {
                        closed(ChannelApi.ChannelListener.CLOSE_REASON_LOCAL_CLOSE);
                        mOther.closed(ChannelApi.ChannelListener.CLOSE_REASON_REMOTE_CLOSE);
                    }
                });
            }
        });
    }

    private void closed(int reason) {
        List<ChannelApi.ChannelListener> listeners = DataLayer.on(mListeners, mNode);
        listeners.addAll(mLayer.channelListeners(mNode));
        for (ChannelApi.ChannelListener listener : listeners) {
            listener.onChannelClosed(this, reason, 0);
        }
    }
}
