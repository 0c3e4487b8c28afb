// Stand-in for com.google.android.gms.wearable.ChannelApi (Wearable data layer): opens a Channel to the other
// node, whose listeners and WearableListenerService hear of it once the opener has its result.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class ChannelApi {

    public interface ChannelListener {
        int CLOSE_REASON_REMOTE_CLOSE = 2;
        int CLOSE_REASON_LOCAL_CLOSE = 3;

        void onChannelOpened(Channel channel);

        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);

        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }

    public static final class OpenChannelResult implements Result {
        private final Status mStatus;
        private final Channel mChannel;

        OpenChannelResult(Status status, Channel channel) {
            mStatus = status;
            mChannel = channel;
        }

        public Channel getChannel() {
            return mChannel;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    // Status code of a call to a node that is not connected.
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    ChannelApi() {
    }

    public void addListener(GoogleApiClient client, ChannelListener listener) {
        DataLayer.add(DataLayer.of(client).channelRegistrations(), client, listener);
    }

    public void removeListener(GoogleApiClient client, ChannelListener listener) {
        DataLayer.remove(DataLayer.of(client).channelRegistrations(), client, listener);
    }

    public PendingResult<OpenChannelResult> openChannel(final GoogleApiClient client, final String nodeId,
            final String path) {
        final PendingResult<OpenChannelResult> result = new PendingResult<OpenChannelResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                Node node = DataLayer.node(nodeId);
                if (node == null) {
                    result.setResult(new OpenChannelResult(new Status(TARGET_NODE_NOT_CONNECTED), null));
                    return;
                }
                final Channel[] ends = Channel.open(DataLayer.of(client), DataLayer.localNode(client), node);
                // The other side hears of it only after the opener's callback, which writes first: the
                // other side may read on the main looper, which both sides share here.
                result.setResult(new OpenChannelResult(Status.RESULT_SUCCESS, ends[0]), new Runnable() {
                    @Override
                    public void run() {
                        ends[1].opened();
                    }
                });
            }
        });
        return result;
    }
}
