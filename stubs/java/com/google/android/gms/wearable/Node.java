// Stand-in for com.google.android.gms.wearable.Node (Wearable data layer): one device, the phone or the watch.
package com.google.android.gms.wearable;

public final class Node {

    private final String mId;

    Node(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "Node{" + mId + "}";
    }
}
