// Stand-in for com.google.android.gms.wearable.CapabilityApi (Wearable data layer): the other node has a
// capability when the app lists it in its string-array resource android_wear_capabilities.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CapabilityApi {

    public static final int FILTER_REACHABLE = 1;

    public static final class GetCapabilityResult implements Result {
        private final CapabilityInfo mCapability;

        GetCapabilityResult(CapabilityInfo capability) {
            mCapability = capability;
        }

        public CapabilityInfo getCapability() {
            return mCapability;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }
    }

    CapabilityApi() {
    }

    // The paired node is always reachable, so nodeFilter selects nothing more.
    public PendingResult<GetCapabilityResult> getCapability(final GoogleApiClient client, final String capability,
            int nodeFilter) {
        final PendingResult<GetCapabilityResult> result = new PendingResult<GetCapabilityResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                Set<Node> nodes = new LinkedHashSet<Node>();
                if (advertises(client.getContext(), capability)) {
                    nodes.add(DataLayer.peerNode(client));
                }
                result.setResult(new GetCapabilityResult(new CapabilityInfo(nodes)));
            }
        });
        return result;
    }

    // Both nodes run this same app, so its own resources tell what the other node advertises.
    private static boolean advertises(Context context, String capability) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        return id != 0 && Arrays.asList(resources.getStringArray(id)).contains(capability);
    }
}
