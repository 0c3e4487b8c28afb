// Stand-in for com.google.android.gms.wearable.WearableListenerService (Wearable data layer): while created, it
// receives the messages and channel events sent to its node (the phone), on the main looper.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements MessageApi.MessageListener,
        ChannelApi.ChannelListener {

    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.of(this).addService(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.of(this).removeService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onChannelOpened(Channel channel) {
    }

    @Override
    public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    @Override
    public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    @Override
    public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
    }
}
