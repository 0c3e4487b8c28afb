// Stand-in for com.google.android.gms.wearable.MessageApi (Wearable data layer): messages to the other node's
// listeners and WearableListenerService, delivered on the main looper.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public final class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageApi() {
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.add(DataLayer.of(client).messageRegistrations(), client, listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.remove(DataLayer.of(client).messageRegistrations(), client, listener);
    }

    /**
     * The library returns a PendingResult<SendMessageResult> that reports failure for an unknown
     * node; this returns nothing and silently drops such a message.
     */
    public void sendMessage(final GoogleApiClient client, final String nodeId, final String path, final byte[] data) {
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                final Node node = DataLayer.node(nodeId);
                if (node == null) {
                    return;
                }
                final DataLayer layer = DataLayer.of(client);
                final MessageEvent event = new MessageEvent(path, data != null ? data.clone() : null);
                DataLayer.post(new Runnable() {
                    @Override
                    public void run() {
                        for (MessageListener listener : layer.messageListeners(node)) {
                            listener.onMessageReceived(event);
                        }
                    }
                });
            }
        });
    }
}
