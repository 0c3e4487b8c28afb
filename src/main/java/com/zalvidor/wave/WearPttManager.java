/*
 * Drives one push-to-talk button on the watch for a group or private call. A touch sends a press
 * or release message over the Wearable MessageApi to the connected nodes. Replies on the same path
 * move the button into the talking or error state. isPressed, isTrying and isError hold the state,
 * and isInConnectingState and isInTalkingState combine them. A Handler runnable polls these two
 * checks to switch the button image and run the pulse animation. Other paths close the activity
 * when the phone reports no connection, or when a new group list lacks this group.
 */
package com.zalvidor.wave;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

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

public class WearPttManager implements MessageApi.MessageListener, View.OnTouchListener {
	
	//constants
	public final static String PTT_ERROR = "error";
	public final static String PTT_ON = "on";
	public final static String ISGROUP_KEY = "isgroup";
	public final static String PTTSTATE_KEY = "ptting";
	public final static String PTTPRESS_KEY = "pttpressed";
	public final static String NOT_CONNECTED_PATH = "/not_connected";
	public static final String PTT_STATE_PATH = "/ptt_state";
	public static final String PRIVATECALL_STATE_PATH = "/pc_state";
	public static final String SHARE_GROUPS_DATA_PATH = "/share_groups";
	private static final String TAG = "WEAR-WearPttManager";
	
	//wiring
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Null until the first send. The first lookup result is cached and reused for every later
	 * send.
	 */
	protected List<Node> connectedNodes;
	private WearActivityPtt activity;
	
	//ptt button
	private ImageView ptt;
	private ImageView pttPulse;

	//activty data
	private boolean isPressed = false;
	/**
	 * True from a press until any ptt-state reply arrives, which is the connecting phase.
	 */
	private boolean isTrying = false;
	/**
	 * Set by an error reply and cleared only on release.
	 */
	private boolean isError = false;
	private String id;
	private boolean isGroup;
	
	private Handler pulseHandler = new Handler();
	/**
	 * onPttSuccess posts this runnable. While connecting, it reposts itself with no delay.
	 * Otherwise it runs every 1000 ms: it restarts the pulse while talking, or it stops itself
	 * once the button is released.
	 */
	private Runnable pulseHandlerRunnable = new Runnable() {
		@Override
		public void run() {
			if(isInConnectingState()) {
				//keep checking
				pulseHandler.post(this);
			}
			else {
				//check again in a second
				pulseHandler.postDelayed(this, 1000);
				// The pulse animation is restarted on each tick, so it repeats about every 1000 ms
				// while talking.
				if(isInTalkingState()) {
					//pulse behine ptt when talking
					ptt.setImageResource(getPttDrawable(true));
					startPulse();
				}
				else if(!isPressed) {
					//turn off pulse if ptt released
					ptt.setImageResource(WearPttManager.getPttDrawable(false));
		    		// This cancels the run just queued by postDelayed above, which ends the loop.
		    		pulseHandler.removeCallbacks(pulseHandlerRunnable);
				}
			}
		}
	};
	
//### PUBLIC METHODS ###//
	
	public WearPttManager(ImageView ptt, ImageView pttPulse, GoogleApiClient mGoogleApiClient, WearActivityPtt activity, String id, boolean isGroup) {
		this.ptt = ptt;
		this.pttPulse = pttPulse;
		this.mGoogleApiClient = mGoogleApiClient;
		this.activity = activity;
		this.id = id;
		this.isGroup = isGroup;
	}
	
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    	Log.v(TAG, "message received: path = " + messageEvent.getPath());
    	//a ptt state update has been sent from the host
        if (messageEvent.getPath().equals(PTT_STATE_PATH)) {
            String pttState = DataMap.fromByteArray(messageEvent.getData()).getString(PTTSTATE_KEY);
            // isTrying is cleared even after a release, but a PTT_ON or error reply only acts
            // while the button is still held, so a late reply starts no audio.
            isTrying = false;
            
            //if the user is still pressing ptt
            if(isPressed) {
            	
            	//started talking to new group or private call
            	if(pttState.equals(PTT_ON)) {
            		onPttSuccess();
            	}
            	//an error occurred in connecting
            	else if(pttState.equals(PTT_ERROR)) {
            		onPttError();
            	}
            }
        }
        else if (messageEvent.getPath().equals(NOT_CONNECTED_PATH)) {
        	// The host reported no connection, so the screen closes.
        	activity.finish();
        }
        else if (messageEvent.getPath().equals(SHARE_GROUPS_DATA_PATH)) {
        	// The phone sends the full group list under the "GROUPS" key.
        	ArrayList<DataMap> groupsInfo = DataMap.fromByteArray(messageEvent.getData()).getDataMapArrayList("GROUPS");
        	boolean newGroupsContainsCurrentGroup = false;
        	for(DataMap map: groupsInfo) {
        		if(map.getString("id").equals(id))
        			newGroupsContainsCurrentGroup = true;
        	}
        	
        	// Only group screens close. For example, with isGroup true and id "7" missing from the
        	// new list, the activity finishes. Private calls ignore this message.
        	if(isGroup && !newGroupsContainsCurrentGroup)
        		activity.finish();
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A repeated ACTION_DOWN while pressed would resend the start message. ACTION_UP or ACTION_CANCEL
		// releases, and returning true keeps the touch stream coming.
		if(event.getAction() == MotionEvent.ACTION_DOWN && !isPressed) {
			onPttPress();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			onPttRelease();
		}
		return true;
	}
	
	private void onPttPress() {
		isPressed = true;
		// Pressed and trying, without an error, counts as connecting until the host replies.
		isTrying = true;
		
		//update ptt image
		ptt.setImageResource(getPttDrawable(true));
		
		//send message to host to start talking to group/private call
		DataMap pttInfo = new DataMap();
        pttInfo.putString("id", id);
        pttInfo.putBoolean(PTTPRESS_KEY, true);
        pttInfo.putBoolean(ISGROUP_KEY, isGroup);
        // Sends the id, the pressed flag and isGroup on PTT_STATE_PATH, the same path the host
        // answers on.
        sendMessageToWear(pttInfo, PTT_STATE_PATH);
	}

	private void onPttSuccess() {
		// Audio only starts once the host confirms the talk state.
		getAudioManager().onStart();
		
		//update ptt image
		ptt.setImageResource(getPttDrawable(true));
		
		//start pulse animation when transmitting
		pulseHandler.post(pulseHandlerRunnable);
	}
	
	private void onPttError() {
		isError = true;
		getAudioManager().onStop();
		// Stops the pulse loop. The error image stays until release resets the button.
		pulseHandler.removeCallbacks(pulseHandlerRunnable);
		ptt.setImageResource(R.drawable.ic_ptt_error);
	}
	
	public void onPttRelease() {
		//send message to host to stop talking to group/private call
		DataMap pttInfo = new DataMap();
        pttInfo.putString("id", id);
        pttInfo.putBoolean(PTTPRESS_KEY, false);
        pttInfo.putBoolean(ISGROUP_KEY, isGroup);
        // This is the same message as a press, with the pressed flag false.
        sendMessageToWear(pttInfo, PTT_STATE_PATH);
        
        isError = false;
        getAudioManager().onStop();

		//update ptt image
		isPressed = false;
		isTrying = false;
		ptt.setImageResource(getPttDrawable(false));
		pulseHandler.removeCallbacks(pulseHandlerRunnable);
        
	}
	
//### WIRING ###//
	
	private void sendMessageToWear(DataMap dataMap, String path) {
        byte[] bytes;
        if (dataMap != null) {
           bytes = dataMap.toByteArray();
        }
        else {
        	bytes = null;
        }
        
        Log.v(TAG, "message sent: path = " + path + ", " + dataMap.toString());
        // On the first send, the nodes are looked up asynchronously and the message goes out in
        // the callback. The bytes are copied to a final local for the inner class. Sends made
        // before the callback arrives each start their own lookup.
        if(connectedNodes == null) {
        	final byte[] pendingBytes = bytes;
	        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
	        		new ResultCallback<NodeApi.GetConnectedNodesResult>() {
					@Override
					public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
						connectedNodes = getConnectedNodesResult.getNodes();
						sendMessageToAllConnectedNodes(pendingBytes, path);
					}
	        });
        }
        else {
        	sendMessageToAllConnectedNodes(bytes, path);
        }
	}
    
    private void sendMessageToAllConnectedNodes(byte[] bytes, String path) {
    	  // One sendMessage goes to each cached node, and the results are not checked.
    	  for (Node node : connectedNodes) {
    		  Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, bytes);
    	  }
    }
	
//### UI ###//
    
    public static int getPttDrawable(boolean isPressed) {
    	// It is static so that the runnable and the press and release paths pick images the same
    	// way.
    	return isPressed ? R.drawable.ic_ptt_pressed : R.drawable.ic_ptt_button;
    }
    
    protected boolean isInConnectingState() {
    	// For example, pressed with no reply yet and no error gives connecting. Once a PTT_ON
    	// reply clears isTrying, the state is talking.
    	return isPressed && isTrying && !isError;
    }
    
    protected boolean isInTalkingState() {
    	return isPressed && !isTrying && !isError;
    }
    
    private void startPulse() {
    	Animation pulse = AnimationUtils.loadAnimation(activity, R.anim.pulse);
    	pttPulse.startAnimation(pulse);
    }
    
	private WearAudioManager getAudioManager() {
		// The activity owns the audio manager. Success starts it, and error or release stops it.
		return activity.getAudioManager();
	}

}
