/*
 * Runs the watch's main screen. It asks connected nodes for group data over the Wearable message
 * API, shows the groups or an information card in the watch container, and sends the user's
 * choices to speech input or a push-to-talk activity. onMessageReceived dispatches incoming
 * messages by path. Outgoing messages go through sendMessageToWear, which fetches the connected
 * node list on first use and sends to each node in it. A speech result waits in textToSend until
 * the confirm fragment reports send or cancel. The API client connects in onResume and disconnects
 * in onPause, and the message listener is added and removed alongside it.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CardFragment;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener,
        WearGroupsFragment.OnFragmentInteractionListener,
        WearFragmentGroupCard.OnFragmentInteractionListener,
		WearFragmentConfirmText.OnFragmentInteractionListener {

	//Key values
	public final static String GROUPS_DATA_KEY = "GROUPS";
	/**
	 * These keys name fields in the DataMaps exchanged with the peer node and the fragments.
	 * NAME_KEY and ID_KEY are also used as intent extra names, and WearActivityPtt reads them back
	 * with the literal strings "name" and "id".
	 */
	public final static String ID_KEY = "id";
	public final static String NAME_KEY = "name";
	public final static String TEXT_KEY = "text";
	public final static String EPS_KEY = "eps";
	public final static String FROM_KEY = "fromname";
	public final static String SELF_KEY = "isself";
    public final static String TXABLE_KEY = "txable";
	public final static String SPEAKING_KEY = "speaking";

    final static String TAG = "WEAR";
    /**
     * The same path can carry both directions. A groups request goes out on SHARE_GROUPS_DATA_PATH
     * and the group list comes back on it. Spoken text goes out on TEXT_OUTGOING_PATH and the
     * success flag returns on it.
     */
    private final static String SHARE_GROUPS_DATA_PATH = "/share_groups";
    private final static String UPDATE_EP_PATH = "/update_ep";
    private final static String TEXT_INCOMING_PATH = "/text_incoming";
    private final static String TEXT_OUTGOING_PATH = "/text_outgoing";
	public final static String TEXT_SUCCESSFUL_KEY = "textsuccessful";

    private final static String NOT_CONNECTED_PATH = "/not_connected";

    private final static String GROUPS_FRAGMENT_KEY = "GROUPS";
	private final static String CONFIRMTEXT_FRAGMENT_KEY = "CONFIRMTEXT";

    /**
     * onActivityResult matches this code to recognise the speech recognizer's result.
     */
    private final static int SPEECH_REQUEST_CODE = 0;

    /**
     * Stays null until the first SHARE_GROUPS_DATA_PATH reply arrives. After that, each reply
     * replaces it.
     */
    private ArrayList<DataMap> groupsInfo;
    private GoogleApiClient mGoogleApiClient;

    private WearGroupsFragment mGroupsFragment;

    /**
     * Filled by the first asynchronous node query. From then on it is reused for every later send.
     */
    private List<Node> connectedNodes;

    /**
     * Holds the speech message built in onActivityResult until the confirm fragment asks for it to
     * be sent.
     */
    DataMap textToSend;
    /**
     * The group picked in showSpeechInput. onActivityResult reads its name and id after
     * recognition returns.
     */
    private DataMap speechGroupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client must exist before requestGroupsData runs. The client is not connected yet at
        // this point, and onConnected sends the same request again once it is.
        initGoogleApiClient();
        requestGroupsData();

        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connecting is asynchronous, so onConnected reports success later and then requests the
        // groups.
        mGoogleApiClient.connect();
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume: the listener is removed while the client is still connected, and then
        // the client is disconnected.
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();

        // Drops any pending speech text so it is not kept across a pause.
        textToSend = null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Android wear: wear onConnected()");
        requestGroupsData();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Android wear: wear onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Android wear: wear onConnectionFailed(" + connectionResult + ")");

    }

	/**
	 * On send, the pending text goes to the nodes on TEXT_OUTGOING_PATH. The confirm fragment
	 * stays up until the reply on that path reaches onTextSent. On cancel, only the confirm
	 * fragment is removed, so the groups list underneath shows again.
	 */
	@Override
	public void onFragmentInteraction(Uri uri) {
		//Callback from WearFragmentConfirmText
		if( uri.equals( WearFragmentConfirmText.URI_SEND_TEXT_INTERACTION ) ) {
			//Sending text to handheld...
			sendMessageToWear( textToSend, TEXT_OUTGOING_PATH );
		} else if( uri.equals( WearFragmentConfirmText.URI_CANCEL_TEXT_INTERACTION ) ) {
			//Cancel sending text to handheld...
			getFragmentManager().beginTransaction().remove( getFragmentManager().findFragmentByTag( CONFIRMTEXT_FRAGMENT_KEY ) ).commit();
		}
	}

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.i(TAG, "message received: path = " + messageEvent.getPath().toString());

        // The new list is stored and passed to any existing groups fragment first. The container
        // is then redrawn only if no confirm fragment is visible, so an update never covers a
        // pending confirmation.
        if (messageEvent.getPath().equals(SHARE_GROUPS_DATA_PATH)) {
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
            ArrayList<DataMap> groupsInfoUpdate = dataMap.getDataMapArrayList(GROUPS_DATA_KEY);

            setGroupsInfo(groupsInfoUpdate);

			if( getFragmentManager().findFragmentByTag( CONFIRMTEXT_FRAGMENT_KEY ) == null ||
					!getFragmentManager().findFragmentByTag( CONFIRMTEXT_FRAGMENT_KEY ).isVisible() ) {
				onGroupsInfoReceived();
			}
        } else if (messageEvent.getPath().equals(TEXT_OUTGOING_PATH)) {
			DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
			// If the reply lacks the key, DataMap.getBoolean yields false, which is shown as a
			// failure.
			boolean textSuccessful = dataMap.getBoolean(TEXT_SUCCESSFUL_KEY);

			onTextSent(textSuccessful);
        } else if (messageEvent.getPath().equals(NOT_CONNECTED_PATH)) {
        	// The card replaces whatever the container holds and clears mGroupsFragment.
        	showCardFragment(R.string.disconnected_title, R.string.disconnected_message);
        } else if (messageEvent.getPath().equals(UPDATE_EP_PATH)) {
            // Speaking updates are used only while the groups fragment is visible.
            onSpeakingEndpointUpdate(messageEvent);
        } else if (messageEvent.getPath().equals(TEXT_INCOMING_PATH)) {
            onTextMessageReceived(messageEvent);

        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled recognition or any other request code is ignored, and nothing is queued.
		if( requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK ) {
			List<String> results = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
			// Takes the first recognition candidate as the text to send.
			String spokenText = results.get( 0 );

			String name = speechGroupInfo.getString( NAME_KEY );
			String id = speechGroupInfo.getString( ID_KEY );

			DataMap textMessage = new DataMap();
			textMessage.putString( NAME_KEY, name );
			textMessage.putString( ID_KEY, id );
			textMessage.putString( TEXT_KEY, spokenText );

			// Copies the chosen group's name and id into the outgoing map, so the receiver can
			// tell which group the text is for.
			textToSend = textMessage;

			// Start a fragment to confirm sending the message...
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			// The fragment is added rather than replaced, so the groups fragment stays underneath.
			// Cancelling then removes only this tagged fragment.
			transaction.add( R.id.watch_container, WearFragmentConfirmText.newInstance( spokenText ), CONFIRMTEXT_FRAGMENT_KEY );

			transaction.commit();
		}
	}

    /**
     * Hides the no-data message once any reply arrives. An empty list shows a card instead. A
     * non-empty list adds the groups fragment only if none is tagged, reusing the existing
     * instance. An already shown fragment was refreshed in setGroupsInfo.
     */
    private void onGroupsInfoReceived(){
        findViewById(R.id.activity_main_nodatamsg).setVisibility(View.GONE);
        if( groupsInfo.isEmpty() ) {
            // No groups so show a card...
            showCardFragment(R.string.no_talkgroups_title, R.string.no_talkgroups_message);

        } else if (getFragmentManager().findFragmentByTag(GROUPS_FRAGMENT_KEY) == null) {

			if( mGroupsFragment == null ) {
				mGroupsFragment = new WearGroupsFragment();
			}

            getFragmentManager().beginTransaction().replace(R.id.watch_container,
                    mGroupsFragment,
                    GROUPS_FRAGMENT_KEY).commit();
		}
    }

    /* CALLBACKS FROM Wear enabled ui fragments */

    public void showSpeechInput( DataMap groupInfo ) {
        // Uses the free-form language model. The group is kept in speechGroupInfo, because the
        // result intent is read only for the recognised text.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(NAME_KEY, groupInfo.getString(NAME_KEY));
        intent.putExtra(ID_KEY, groupInfo.getString(ID_KEY));
        speechGroupInfo = groupInfo;

        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /**
     * WearActivityPtt reads these extras with the keys "name", "id" and "isgroup". When "isgroup"
     * is missing, it defaults to true.
     */
    public void showPtt( DataMap pttInfo, boolean isGroup ) {
        Intent intent = new Intent(this, WearActivityPtt.class);

        intent.putExtra(NAME_KEY, pttInfo.getString(NAME_KEY));
        intent.putExtra(ID_KEY, pttInfo.getString(ID_KEY));
        intent.putExtra("isgroup", isGroup);

        startActivity(intent);

    }

    /* PRIVATE HELPERS */

    private void sendMessageToWear(DataMap dataMap, final String path) {
        // A null map produces a null payload. The groups request uses this, sending only a path.
        final byte[] dataMapByteArray = (dataMap != null) ? dataMap.toByteArray() : null;

        Log.i(TAG, "send message: path = " + path);
        // On the first call, the node query is asynchronous and the send happens in its callback.
        // The final locals captured here carry the payload and path into that callback.
        if (connectedNodes == null) {
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                            connectedNodes = getConnectedNodesResult.getNodes();
                            sendMessageToAllConnectedNodes(dataMapByteArray, path);

                        }
                    }
            );
        } else {
            sendMessageToAllConnectedNodes(dataMapByteArray, path);
        }
    }

    /**
     * Sends one message per cached node. With two nodes connected, the same payload goes out
     * twice.
     */
    private void sendMessageToAllConnectedNodes(byte[] message, String path) {
        for (Node node : connectedNodes) {
            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
            path, message);
        }
    }

    /**
     * Fragments read the list through this getter. It returns null before the first groups reply.
     */
    public ArrayList<DataMap> getGroupsInfo() {
        return groupsInfo;
    }

    private void initGoogleApiClient() {
        // addApiIfAvailable lets the client build even where the Wearable API is not available.
        mGoogleApiClient = new GoogleApiClient.Builder( this )
                .addApiIfAvailable(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void requestGroupsData()  {
        sendMessageToWear(null, SHARE_GROUPS_DATA_PATH);
    }

    private void onSpeakingEndpointUpdate(MessageEvent messageEvent) {

        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

        String id = dataMap.getString(ID_KEY);
        String speaking = dataMap.getString(EPS_KEY);

        // An update that arrives while a card or no fragment is shown is dropped.
        if (mGroupsFragment != null && mGroupsFragment.isVisible()) {
            mGroupsFragment.onEndpointsSpeakingUpdated(id, speaking);
        }
    }

    private void onTextMessageReceived(MessageEvent messageEvent) {

        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

        String id = dataMap.getString(ID_KEY);
        String from = dataMap.getString(FROM_KEY);
        String message = dataMap.getString(TEXT_KEY);
        boolean fromSelf = dataMap.getBoolean(SELF_KEY);

        //TODO what do we do with incoming text messages?

    }

    /* HELPER FUNCTIONS */

    public void onTextSent(boolean sent) {
        Intent intent = new Intent(this, ConfirmationActivity.class);

        if (sent) {
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(R.string.msg_sent));
        } else {
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(R.string.msg_failed));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * The list is replaced as a whole, and an existing groups fragment is told to re-read it
     * through getGroupsInfo.
     */
    private void setGroupsInfo(ArrayList<DataMap> groupsInfoUpdate) {
        groupsInfo = groupsInfoUpdate;

        if (mGroupsFragment != null) {
            mGroupsFragment.onGroupsDataChanged();
        }

    }

    private void showCardFragment(int titleRes, int summaryRes) {
        // Clearing the fragment stops speaking updates from reaching it. It also means the next
        // groups reply creates a fresh fragment, since the replace below removes the tagged one.
        mGroupsFragment = null;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        CardFragment cardFragment = CardFragment.create(getString(titleRes), getString(summaryRes));
        transaction.replace(R.id.watch_container, cardFragment);
        transaction.commit();
    }

}
