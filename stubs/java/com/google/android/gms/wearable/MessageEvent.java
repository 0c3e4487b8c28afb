// Stand-in for com.google.android.gms.wearable.MessageEvent (Wearable data layer): a message as it arrives.
package com.google.android.gms.wearable;

public final class MessageEvent {

    private final String mPath;
    private final byte[] mData;

    MessageEvent(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
