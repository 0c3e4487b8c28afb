// Stand-in for com.google.android.gms.wearable.NodeApi (Wearable data layer): the connected node is the other
// device of the pair.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class NodeApi {

    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(final GoogleApiClient client) {
        final PendingResult<GetConnectedNodesResult> result = new PendingResult<GetConnectedNodesResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                List<Node> nodes = new ArrayList<Node>();
                // Always lists the peer, whereas the library gives an empty list while no device
                // is connected.
                nodes.add(DataLayer.peerNode(client));
                result.setResult(new GetConnectedNodesResult(nodes));
            }
        });
        return result;
    }
}
