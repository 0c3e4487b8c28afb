/*
 * Runs the push-to-talk screen for one group or contact. It takes the name, id and group flag from
 * the launching intent and shows the name. It then wires a WearPttManager as the touch listener on
 * the PTT image, next to a WearAudioManager, with both sharing one API client. The listeners are
 * registered in onResume. onPause releases PTT, tears down audio, removes the listeners,
 * disconnects and finishes, so leaving the screen ends it.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class WearActivityPtt extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "WEAR-WearActivityPtt";

    private GoogleApiClient mGoogleApiClient;
    private WearAudioManager mAudioManager;
    private WearPttManager mPttManager;

    private String name;
    private String id;
    private boolean isGroup;

    private BoxInsetLayout containerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initGoogleApiClient();

        // The keys match MainActivity.NAME_KEY, ID_KEY and the "isgroup" extra set in showPtt. The
        // group flag defaults to true.
        name = getIntent().getExtras().getString("name");
        id = getIntent().getStringExtra("id");
        isGroup = getIntent().getBooleanExtra("isgroup", true);

        setContentView(R.layout.wear_activity_ptt);

        containerView = (BoxInsetLayout) findViewById(R.id.watch_container);
        ImageView ptt = (ImageView) containerView.findViewById( R.id.wear_activityptt_ptt );
        ImageView pttPulse = (ImageView) containerView.findViewById( R.id.wear_activityptt_pulse );

        // Both managers get the client before it connects in onResume. The PTT manager also
        // receives the two images, this activity, the id and the group flag.
        mAudioManager = new WearAudioManager(mGoogleApiClient);
        mPttManager = new WearPttManager( ptt, pttPulse, mGoogleApiClient, WearActivityPtt.this, id, isGroup );

        ptt.setOnTouchListener(mPttManager);

        // Show whom this PTT view is for
        TextView who = (TextView) containerView.findViewById( R.id.wear_activityptt_who );
        who.setText( name );


    }

    @Override
    protected void onResume() {
        super.onResume();

        mGoogleApiClient.connect();
        // The PTT manager receives messages and the audio manager receives channel events, both on
        // the shared client.
        Wearable.MessageApi.addListener(mGoogleApiClient, mPttManager);
        Wearable.ChannelApi.addListener(mGoogleApiClient, mAudioManager);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // PTT is released and audio torn down before the client disconnects, because closing the
        // channel goes through that client.
        mPttManager.onPttRelease();
        mAudioManager.destroy();

        Wearable.MessageApi.removeListener(mGoogleApiClient, mPttManager);
        Wearable.ChannelApi.removeListener(mGoogleApiClient, mAudioManager);

        mGoogleApiClient.disconnect();

        // Finishing on pause means a later return reopens the screen from MainActivity with fresh
        // extras.
        finish();
    }

    @Override
    public void onConnected( Bundle connectionHint ) {
        Log.v(TAG, "Android wear: wear onConnected()");

    }

    @Override
    public void onConnectionSuspended( int cause ) {
        Log.v(TAG, "Android wear: wear onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(TAG, "Android wear: wear onConnectionFailed(" + connectionResult + ")");
    }

    private void initGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder( this )
                .addApiIfAvailable(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Returns the manager created in onCreate, which is null before onCreate runs.
     */
    public WearAudioManager getAudioManager() {
        return mAudioManager;
    }

}
