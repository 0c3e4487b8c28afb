/*
 * Runs WaveDataConnectionManager under Robolectric against the shadowed ConnectivityManager and
 * records each connected or disconnected callback in order. setUp starts the manager on the app
 * context and drains the main looper. Each test then changes the shadow's active network or the
 * phone state and delivers the matching broadcast through broadcast(), which also drains the
 * looper so the receiver has run before the assertions. The tests check which state the manager
 * reports and which transitions reach the callbacks.
 */
package com.zalvidor.wave.thinclient.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaveDataConnectionManagerTest {

    /**
     * Callback names in arrival order, so a test can compare the whole sequence as one string.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private final WaveDataConnectionListener.WaveDataConnectionCallbacks mCallbacks =
            new WaveDataConnectionListener.WaveDataConnectionCallbacks() {
                @Override
                public void onDataConnected(WaveDataConnectionListener.WaveDataConnectionInfo info) {
                    mCalls.add("connected");
                }

                @Override
                public void onDataDisconnected(WaveDataConnectionListener.WaveDataConnectionInfo info) {
                    mCalls.add("disconnected");
                }
            };

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetwork;
    private WaveDataConnectionManager mManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so a test can restore the network after setting the active network to null.
        mNetwork = mConnectivityManager.getActiveNetworkInfo();
        mManager = new WaveDataConnectionManager(mContext);
        mManager.start(mCallbacks);
        // Lets whatever start() posted to the main looper run before any test looks at the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
        // sendBroadcast only queues the intent, so the receivers run when the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkLossAndReturnAreReportedButNotTheStartState() {
        assertEquals(WaveDataConnectionManager.ConnectionState.OK, mManager.getConnectionState());
        // The state found at start is OK but reaches no callback.
        assertEquals(0, mCalls.size());

        // A null active network, announced by CONNECTIVITY_ACTION, is what the manager sees as the
        // loss.
        shadowOf(mConnectivityManager).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(WaveDataConnectionManager.ConnectionState.NetworkDisconnected, mManager.getConnectionState());

        shadowOf(mConnectivityManager).setActiveNetworkInfo(mNetwork);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the saved network produces the second callback, so only the two changes appear
        // and never the start state.
        assertEquals("[disconnected, connected]", mCalls.toString());
    }

    @Test
    public void phoneCallDisconnectsAndIsReportedAsPhoneOffHook() {
        // An off-hook phone state alone, with the network untouched, moves the manager to
        // PhoneOffHook and reports one disconnect.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(WaveDataConnectionManager.ConnectionState.PhoneOffHook, mManager.getConnectionState());
        assertEquals("[disconnected]", mCalls.toString());
    }

    @Test
    public void hardStopEndsTheWatchButSoftStopDoesNot() {
        // After stop(false) the receiver still runs, so the network loss below is still reported.
        mManager.stop(false);
        shadowOf(mConnectivityManager).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[disconnected]", mCalls.toString());

        // After stop(true) the network's return reports nothing, and the list keeps only the
        // earlier disconnect.
        mManager.stop(true);
        shadowOf(mConnectivityManager).setActiveNetworkInfo(mNetwork);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[disconnected]", mCalls.toString());
    }
}
