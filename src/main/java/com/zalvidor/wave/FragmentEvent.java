/*
 * Drives the conversation screen for either one talk group or one person. It resolves the shown
 * item from the fragment arguments, selects it as the push-to-talk target, and switches among
 * docked PTT, enlarged PTT, text compose and private-call layouts. Session events arrive through a
 * weak-reference handler that is attached in onResume and detached in onDestroy, and handleMessage
 * turns them into layout and button-state changes. Touch listeners on the two PTT buttons start
 * and stop talking through the shared PushToTalkManager, while a self-reposting runnable keeps the
 * pressed image and pulse animation in step with the manager's state. A child fragment in the
 * feed/map container shows either a feed or a map, tracked by mFragment, and the big-PTT choice
 * for groups is saved in the preferences on each layout switch.
 */
package com.zalvidor.wave;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientPhoneCall;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.data.WaveEndpointModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.session.PushToTalkManager;
import com.zalvidor.wave.thinclient.session.PushToTalkManager.PushToTalkInputSource;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentEvent extends Fragment
{

    /**
     * mData, mPreferences and mSession come from the application session in setUpApplication,
     * which onCreateView runs before setupFragment because setupFragment looks up the renderable
     * through mData. mRenderable is a WSDKGroupModel when isGroup is true and a
     * WSDKSystemPersonModel otherwise, and many methods cast it on that basis.
     */
    protected WSDKDataController mData;
    protected WSDKPreferences    mPreferences;
    protected WSDKRenderable     mRenderable;
    protected WaveSessionController mSession;

    /**
     * Read from the "home group" argument in setupFragment; it selects group behaviour (channel
     * selection, texting, mute and members menu) over one-to-one behaviour (private calls,
     * person-gone handling).
     */
    private boolean      isGroup;

    private ImageButton  mBigPttBtn;
    private ImageView    mBigPttBtnPulse;
    /**
     * Backing list handed to AdapterShow in onCreateView; it starts empty.
     */
    private ArrayList    mShowContainer;
    private AdapterShow  mAdapter;
    /**
     * Whether the user may transmit here. People are always transmittable; for groups the value
     * comes from the client channel and stays false until the channel is known, with
     * recheckIfGroupIsTXable retrying every 500 ms.
     */
    private boolean      isTXable;
    /**
     * Hidden while the private-call layout is shown and shown again by setPrivateCallGone.
     */
    private LinearLayout mComposeBar;
    /**
     * Shown only by the listen-only branches of setPttVisible and setBigPttVisible, and hidden
     * again once a recheck finds the group transmittable.
     */
    private TextView     mListenOnlyText;

    /**
     * Compared as text against message arg1 in PERSON_GONE and against the groupID argument in
     * isEventPersonGone, so it must be non-null there.
     */
    private String       mGroupId; /* Holds the group ID */
    /**
     * Current child in the feed/map container; the feed and map buttons, setMapButtonClickability,
     * renderMapButtons and setBigPttVisible all branch on whether it is a FragmentMap.
     */
    public Fragment      mFragment;
    private ActionBar    mActionBar;
    private ActivityHome mActivityHome;
    /**
     * Kept so that a PRIVATE_CALL_CONNECTED event can dismiss a failure dialog that is still on
     * screen.
     */
    private AlertDialog  mAlertDialog;
    private Button       mMapButton;
    private Button       mFeedButton;
    private ImageButton  mPtt;
    private ImageButton  mPttDockButton;
    private ImageButton  mPttUndockButton;
    private ImageButton  mTextMessageToggleButton;
    private ImageView    mPttPulse;
    /**
     * Title used by the action bar and the private-call overlay: the group name, or the person's
     * display name when that is non-null.
     */
    private String       mName;
    private TextView     mTextMaxCount;
    private RelativeLayout mFeedMapContainer;
    private View         mTextMaxAccentBar;
    private LinearLayout mFeedMapLayout;
    private EditText     mTextMessage;
    private TextView     mCancelBtn;
    private TextView     mSendBtn;
    private Tracker      mTracker;

    /**
     * Display template and limits for the length counter: the counter appears once the text is
     * within 20 characters of 500, that is from 480 characters on.
     */
    private static final String TEXT_MSG_MAX_DISPLAY_FORMAT  = "    / 500";
    private static final int    TEXT_MSG_MAX_LENGTH           = 500;
    private static final int    TEXT_MSG_MAX_WARNING_BOUNDARY = 20;
    /**
     * True while the connected private call was offered by the other side; such calls keep the
     * normal layout instead of the timed private-call view.
     */
    private boolean          isInOfferedPrivateCall;
    /**
     * Values for onHangup's failed argument; the PRIVATE_CALL_HANGUP branch passes msg.arg1
     * straight through, so arg1 is expected to hold one of these two.
     */
    private static final int    PRIVATE_CALL_FAILED = 1;
    private static final int    PRIVATE_CALL_NOT_FAILED = 0;
    /**
     * Static, so shared by every instance. updateTextMessageLengthDisplay overwrites its first
     * three characters with the current length, so 485 characters turns it into "485 / 500";
     * lengths from 480 to 999 have three digits, so the " / 500" suffix keeps its place.
     */
    private static       StringBuilder mTextMaxDisplay = new StringBuilder(TEXT_MSG_MAX_DISPLAY_FORMAT);
    private PushToTalkManager mPushToTalkManager;
    /**
     * Set only for outgoing private calls in a person view once they connect; onResume uses it to
     * re-show the private-call overlay, onPause to hide it, and onHangup clears it.
     */
    private boolean privateCallConnected;
    private final static String TAG = WtcLog.TAG(FragmentEvent.class);
    private boolean isGooglePlayPresent;
    /**
     * onHangup also reads it to return to the compose layout instead of a PTT layout.
     */
    private boolean isTexting; /* Boolean to keep track of whether the user pressed the text button */
    private TextView mTimer;
    /**
     * The private call event that has no end date; the call timer measures elapsed time from its
     * start date.
     */
    public WSDKEventModel mPrivateCallEvent;
    private TextView mHangupText;
    private TextView mWho;
    private ImageButton mHangup;
    private View mPrivateCallBackground;

    // Flag to keep track if the group is muted.
    private boolean isMuted = false;
    /**
     * Runs the one-second mute icon retry through mMuteButtonRunnable; onDestroy removes its
     * pending posts.
     */
    private Handler mMuteButtonHandler = new Handler();

    /**
     * True between a PTT press (touch down, or an external-button PTT_SUCCESS) and its release; it
     * keeps the pulse runnable from resetting the pressed image and blocks both options menu
     * actions.
     */
    private boolean isPressed;
    /**
     * Set when PERSON_GONE arrives during a private call, so leaving the screen waits until
     * PRIVATE_CALL_HANGUP.
     */
    private boolean personGoneWhileInPrivateCall;

    //This runnable is used to refresh the mute group button's icon
    private Runnable mMuteButtonRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // invalidateOptionsMenu leads to onPrepareOptionsMenu, which re-reads the mute state
            // and may post this runnable again, giving a one-second poll until the channel is
            // known.
            if(getActivity() != null)
            {
                getActivity().invalidateOptionsMenu();
            }
            else
            {
                //Recheck until the activity is available
                mMuteButtonHandler.postDelayed(mMuteButtonRunnable, 1000);
            }
        }
    };

    /**
     * Posting pulseHandlerRunnable starts a loop that keeps the PTT image and pulse animation in
     * step with the manager; removing its callbacks ends the loop.
     */
    private Handler pulseHandler = new Handler();
    private Runnable pulseHandlerRunnable = new Runnable()
    {
    	@Override
    	public void run() 
    	{
    		
    		// While connecting, the runnable reposts itself with no delay, so it checks again on
    		// the next pass of the main looper without touching the images.
    		if(mPushToTalkManager.isInConnectingState())
    		{
	    			pulseHandler.post(this);
    		}
    		else
    		{
    			// The next check is queued first; the not-talking branches below remove it again,
    			// which ends the loop.
    			pulseHandler.postDelayed(this, 1000);
    		
    			// A visible docked button means the docked layout is active; otherwise the big
    			// button is the one animated.
    			if(mPtt.getVisibility() == View.VISIBLE)
	    		{
	    			// Talking: show the pressed image and restart the small pulse animation on
	    			// each one-second pass.
	    			if(mPushToTalkManager.isInTalkingState())
	    			{
		    			mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
		    			startPulseWithDockedButton(true);
	    			}
	    			else
	    			{
	    				// While the user still holds the button the loop keeps running, so the
	    				// image is not reset before the release arrives.
	    				if(!isPressed)
	    				{
	    					mPtt.setImageResource(AdapterShow.getPttDrawable(true, false));
	 		    			pulseHandler.removeCallbacks(pulseHandlerRunnable);
	    				}
	    	    			
	    			}
	    				
	    		}
	    		else
	    		{
	    			// Same handling for the big button, with its larger pulse animation.
	    			if(mPushToTalkManager.isInTalkingState())
	    			{
	    				mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(true, true));
	 		   			 startPulseWithDockedButton(false);
	    			}
	    			else
	    			{
	    				if(!isPressed)
	    				{
		    				// The check whether or not the PTT button is currently pressed
	 		    			// prevents a bug involving a quick press-release of the PTT buttons in
	 		    			// separate events.
	    					mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(true, false));
	 		    			pulseHandler.removeCallbacks(pulseHandlerRunnable);
	    				}
	    	    			
	    			}
	    				
	    			}
    			}
    		}
    };
    //Weak reference handler that forwards session messages to this fragment
       private final WtcWeakReferenceHandler<FragmentEvent> mHandler = new WtcWeakReferenceHandler<FragmentEvent>(this)
       {
           @Override
           protected void handleMessage(FragmentEvent reference, Message msg)
           {
               // Dispatch first, then patch mRenderable: a person model without a system person id
               // gets the id from the data controller's model for the same identifier, when that
               // model has one.
               reference.handleMessage(msg);
               //Fill in the system person id when the renderable was returned without one
               if(mRenderable instanceof WSDKSystemPersonModel && ((WSDKSystemPersonModel)mRenderable).getSystemPersonId() == null)
               {
                   WSDKSystemPersonModel sp = mData.getSystemPersonByIdentifier(((WSDKSystemPersonModel)mRenderable).getIdentifier());
                   if(sp != null && sp.getSystemPersonId() != null)
                   {
                       ((WSDKSystemPersonModel)mRenderable).setSystemPersonId(sp.getSystemPersonId());
                   }
               }
           }
       };


    /**
     * Called from mHandler for each session message; branches cast msg.obj according to msg.what
     * and cast mRenderable according to isGroup.
     */
    private void handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case Messages.CLIENT_DISCONNECTED: // CLIENT DISCONNECTED
      case Messages.DEVICE_CONNECTION_STATE_CHANGE: // DEVICE_CONNECTION_STATE_CHANGE
        String msgType = "";
        // Both disconnect events share one path; msgType only labels the log line.
        if (msg.what == Messages.CLIENT_DISCONNECTED)
        {
          msgType = "CLIENT DISCONNECTED";
        }
        else
        {
          msgType = "DEVICE_CONNECTION_STATE_CHANGE";
        }

        WtcLog.debug(TAG, "       handleMessage - " + msgType);

        // A lost connection closes any one-to-one call view; onHangup with isSelfHangup true also
        // asks the manager's call to hang up.
        if (!isGroup)
        {
          onHangup(true, PRIVATE_CALL_NOT_FAILED);
        }
        break;

      // onResume re-runs setupFragment and re-attaches the handler, so the renderable, title and
      // PTT target are read again once channel and endpoint lists are ready.
      case Messages.CHANNELS_AND_ENDPOINTS_READY:
        // Refresh the view
        onResume();
        break;

      // Refreshes the mute icon and has the HOME fragment persist the channel's mute state, keyed
      // by the channel's session id.
      case Messages.CHANNEL_MUTE_ON: // CHANNEL_MUTE_ON
        WtcLog.debug(TAG, "       handleMessage - CHANNEL_MUTE_ON");
        getActivity().invalidateOptionsMenu();
        FragmentHome fragmentHome = (FragmentHome) getFragmentManager().findFragmentByTag("HOME");
        {
          WaveSessionEvent.WaveSessionEventChannelMuteOn sessionEvent = (WaveSessionEvent.WaveSessionEventChannelMuteOn) msg.obj;
          fragmentHome.persistChannelMute(sessionEvent.mChannel.getIdSession());
        }
        break;

      // Same as CHANNEL_MUTE_ON, for the unmuted state.
      case Messages.CHANNEL_MUTE_OFF: // CHANNEL_MUTE_OFF
        WtcLog.debug(TAG, "       handleMessage - CHANNEL_MUTE_OFF");
        getActivity().invalidateOptionsMenu();
        fragmentHome = (FragmentHome) getFragmentManager().findFragmentByTag("HOME");
        {
          WaveSessionEvent.WaveSessionEventChannelMuteOff sessionEvent = (WaveSessionEvent.WaveSessionEventChannelMuteOff) msg.obj;
          fragmentHome.persistChannelMute(sessionEvent.mChannel.getIdSession());
        }
        break;

      // When the shown group's channel is deactivated, a dialog is shown and the screen is left.
      // The channel's unique id is compared as text with the group identifier, and nothing happens
      // while an EVENT_MEMBER fragment exists.
      case Messages.CHANNEL_DEACTIVATED: // CHANNEL_DEACTIVATED
        WtcLog.debug(TAG, "       handleMessage - CHANNEL_DEACTIVATED");
      {
          WaveSessionEvent.WaveSessionEventChannelDeactivated sessionEvent = (WaveSessionEvent.WaveSessionEventChannelDeactivated) msg.obj;
          if (isGroup && !isMemberFragmentOnBackStack()
                  && String.valueOf(sessionEvent.mChannel.getIdUnique()).equals(((WSDKGroupModel)mRenderable).getIdentifier()))
          {
              ((ActivityHome) getActivity()).showTGDeactivatedDialog(mName);
              this.getActivity().onBackPressed();
          }
      }
        break;

      case Messages.PRIVATE_CALL_CONNECTED: // PRIVATE_CALL_CONNECTED
      {
          WtcLog.debug(TAG, "       handleMessage - PRIVATE_CALL_CONNECTED");
          // Re-enables PTT in case texting mode had disabled it.
          mPushToTalkManager.disablePTTForTexting(false);
          if (mAlertDialog != null)
          {
              mAlertDialog.dismiss();
          }

          // Only outgoing calls enter the timed private-call layout; offered calls keep the normal
          // view.
          WaveSessionEvent.WaveSessionEventPhoneCallConnected event = (WaveSessionEvent.WaveSessionEventPhoneCallConnected) msg.obj;
          /*
           * Incoming (offered) private calls do not show the
           * private call view.
           */
          isInOfferedPrivateCall = !event.mPhoneCall.getIsOutgoingCall();

          // This should only apply for private call connections in contact notes, not groups or offered calls in contact notes
          if (!isGroup && !isInOfferedPrivateCall)
          {
            privateCallConnected = true;
            // Cleared until the next PTT_UPDATE_TIMER tick fills in the duration.
            mTimer.setText("");
            /*
             * The duration is measured from the private call event
             * that has no end date yet
             */
            mPrivateCallEvent = mSession.getDataController().getNullEndDatePrivateCallEvent();
          }
      }
        break;

      // An outgoing call to the shown person is being set up: switch to the private-call layout
      // and tell the activity the client started it.
      case Messages.PRIVATE_CALL_PROCEEDING: // PRIVATE_CALL_PROCEEDING
        WtcLog.debug(TAG, "       handleMessage - PRIVATE_CALL_PROCEEDING");
        if (!isGroup)
        {
          setPrivateCallVisible();
          ((ActivityHome) getActivity()).privateCallInitiatedByClient(true);
        }
        break;

      case Messages.PRIVATE_CALL_HANGUP: // PRIVATE_CALL_HANGUP
        WtcLog.debug(TAG, "       handleMessage - PRIVATE_CALL_HANGUP");
        // The PTT layout is restored first; for person views onHangup then rebuilds the layout and
        // shows the failure dialog when arg1 is PRIVATE_CALL_FAILED or the manager is still
        // connecting.
        isInOfferedPrivateCall = false;

        showPTT();

        if (!isGroup)
        {
          onHangup(false, msg.arg1);

          // A PERSON_GONE that was deferred during the call is handled now: leave the screen and
          // report the person by display name.
          if (personGoneWhileInPrivateCall)
          {
            personGoneWhileInPrivateCall = false;
          if (mActivityHome != null)
          {
            mActivityHome.onBackPressed();
            mActivityHome.onPersonGone(new WSDKPersonModel(null,
                ((WSDKSystemPersonModel) mRenderable).getDisplayName(), null, null, null, null, false));
          }
          }
        }
        break;

      // Updates the title when the group still has both a name and an identifier; otherwise
      // setupFragment looks the group up again from the arguments.
      case Messages.GROUP_DATA_CHANGED: // GROUP_DATA_CHANGED
        WtcLog.debug(TAG, "       handleMessage - GROUP_DATA_CHANGED");
        if (isGroup && !isMemberFragmentOnBackStack())
        {
          if ((((WSDKGroupModel) mRenderable).getGroupName() != null) && (((WSDKGroupModel) mRenderable).getIdentifier() != null))
          {
            if (((WSDKGroupModel) mRenderable).getGroupName() != null)
            {
              mName = ((WSDKGroupModel) mRenderable).getGroupName();
              mActionBar.setTitle(mName);
            }
          }
          else
          {
            setupFragment(getArguments());
          }
        }
      break;
      // Timer tick: elapsed time for a connected call, a connecting label while the call is still
      // being set up, and no change otherwise.
      case Messages.PTT_UPDATE_TIMER:
          // Refresh the private call timer
          if (mPushToTalkManager.getIsInConnectedPrivateCall())
          {
              mTimer.setText(getDurationStringForPCOverlay());
          }
          else if (mPushToTalkManager.isInPrivateCallState())
          {
              mTimer.setText(getConnectingStringForPCOverlay());
          }
          break;

      case Messages.PTT_ERROR: // PTT_ERROR
        WtcLog.debug(TAG, "       handleMessage - PTT_ERROR");

        //Outside an error state and for non-external input (or after a bluetooth disconnect),
        //reset the buttons instead of showing the error state
        if ((!mPushToTalkManager.isInErrorState() && (msg.arg1 != PushToTalkInputSource.ExternalButton.ordinal())) ||
                mSession.getBluetoothWasDisconnected())
        {
          // Only person views reset here: looping sounds and vibration stop and both buttons
          // return to the idle image, while group views get no image change on this path.
          if (mRenderable instanceof WSDKSystemPersonModel)
          {
            WtcLog.info("PTT_ERROR", "isPressed=false && ExternalPress=false");

            mSession.getPlatformManager().stopAllLoopingSoundAndVibration();
            setPttButtonsToDefaultState();
          }
        }
        else
        {
          // Error state or external-button source: show the error image, stop the pulse loop, turn
          // the microphone off and play the error sound.
          setPttButtonsToErrorState();
        }
        // Buttons are locked on every PTT_ERROR; a later PTT_RELEASE unlocks them.
        disableAllButtons();
        break;

      case Messages.PTT_SUCCESS: // PTT_SUCCESS
        WtcLog.debug(TAG, "       handleMessage - PTT_SUCCESS");

        // Only external-button presses are mirrored here, since touch presses already update the
        // UI in their listeners; valueOf("ExternalButton") resolves the same constant as
        // PushToTalkInputSource.ExternalButton.
        if (msg.arg1 == PushToTalkInputSource.valueOf("ExternalButton").ordinal())
        {
          WtcLog.debug(TAG, "SUCCESS - disableAllButtons() - set PTT button pressed");
          disableAllButtons();
          mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
          mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(true, true));
          pulseHandler.post(pulseHandlerRunnable);
          isPressed = true;
        }
        break;

      // Any release, from touch or external button, unlocks the buttons, shows the idle images and
      // clears isPressed.
      case Messages.PTT_RELEASE: // PTT_RELEASE
          WtcLog.debug(TAG, "       handleMessage - PTT_RELEASE");
          WtcLog.debug(TAG, "RELEASE - enableAllButtons()");
          enableAllButtons();
          setPttButtonsToDefaultState();
          isPressed = false;
        break;

    // Applies only when the departed person matches the shown person by username, ignoring case,
    // and arg1 as decimal text equals mGroupId, e.g. arg1 7 with mGroupId "7". During a private
    // call the exit waits for PRIVATE_CALL_HANGUP; otherwise the screen is left at once.
    case Messages.PERSON_GONE: // PERSON_GONE
      WtcLog.debug(TAG, "       handleMessage - PERSON_GONE");
      if (!isGroup)
      {
      WSDKPersonModel disconnectedSystemPerson = (WSDKPersonModel) msg.obj;
      WSDKSystemPersonModel renderableSystemPerson = (WSDKSystemPersonModel) mRenderable;

      if (
        disconnectedSystemPerson != null && renderableSystemPerson != null &&
        renderableSystemPerson.getUsername() != null && disconnectedSystemPerson.getUsername() != null &&
        renderableSystemPerson.getUsername().equalsIgnoreCase(disconnectedSystemPerson.getUsername()) &&
        Integer.toString(msg.arg1).equalsIgnoreCase(mGroupId)
      )
      {
        if (mPushToTalkManager.isInPrivateCallState())
        {
          personGoneWhileInPrivateCall = true;
        }
        else
        {
          if (mActivityHome != null)
          {
            mActivityHome.onBackPressed();
            mActivityHome.onPersonGone(new WSDKPersonModel(null,
                ((WSDKSystemPersonModel) mRenderable).getDisplayName(), null, null, null, null, false));
          }
        }
      }
      }
      break;
    }
  }

    /**
     * True when the activity's fragment manager holds a fragment tagged EVENT_MEMBER; group
     * handling in this class is skipped in that case. The cast expects that tag to name an
     * instance of this class.
     */
    private boolean isMemberFragmentOnBackStack()
    {
        FragmentEvent eventFragment = (FragmentEvent) getActivity().getSupportFragmentManager().findFragmentByTag("EVENT_MEMBER");
        if( eventFragment != null )
            return true;
        else
            return false;

    }

	/**
	 * Shows the error image on both PTT buttons, stops the pulse loop, turns the microphone off
	 * and plays the error sound with vibration.
	 */
	private void setPttButtonsToErrorState()
	{
		WtcLog.info(TAG, "setPttButtonsToErrorState");
		mPtt.setImageResource(R.drawable.ic_ptt_error);
		mBigPttBtn.setImageResource(R.drawable.ic_ptt_error);
		pulseHandler.removeCallbacks(pulseHandlerRunnable);
	    mPushToTalkManager.turnOffMicrophone();
	    mSession.getPlatformManager().soundPlayPttErrorAndVibrate();
	}
	
	/**
	 * Puts both PTT buttons back to the idle transmittable image and stops the pulse loop; callers
	 * clear isPressed themselves.
	 */
	private void setPttButtonsToDefaultState()
	{
		WtcLog.info(TAG, "setPttButtonsToDefaultState");
		mPtt.setImageResource(AdapterShow.getPttDrawable(true, false));
		mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(true, false));
		pulseHandler.removeCallbacks(pulseHandlerRunnable);
	}
	
    /**
     * Order matters: setUpApplication provides mData for setupFragment, setupFragment sets
     * mRenderable for isTXable, and the create*View calls bind the views before the layout methods
     * below touch them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        isGooglePlayPresent = ((ActivityHome) getActivity()).isGooglePlayPresent();
        setUpApplication();
        setupFragment(getArguments());
        View view = inflater.inflate(R.layout.event, container, false);

        mListenOnlyText = (TextView) view.findViewById(R.id.textview_eventfragment_listenonly_text);
        mListenOnlyText.setVisibility(View.GONE);
        
        mComposeBar = (LinearLayout) view
            .findViewById(R.id.linearlayout_eventfragment_compose_bar);

        // Only a false value is recomputed; for a group whose channel is still unknown this also
        // schedules a retry.
        if (!isTXable)
        {
            isTXable = isTXable();
        }

        createTextMessageView(view);

        createDockedPttView(view);

        createUndockedPttView(view);

        createPrivateCallView(view);

        createFeedMapView(view);

        mShowContainer = new ArrayList();

        mAdapter = new AdapterShow(getActivity(), mShowContainer);

        if (!isTXable)
        {
            setTextableGone();
        }

        setHasOptionsMenu(true);
        // Initial layout: the big button for a transmittable group whose saved preference asks for
        // it. A listen-only group gets the small layout but the preference is written back to
        // true, because setPttVisible stores false for groups.
        if (mPreferences.getBigPTT()
            && isGroup && isTXable )
        {
            setBigPttVisible();
            setPttGone();
            setFeedGone();
            setTextMessageGone();
        }
        else if (mPreferences.getBigPTT() && isGroup && !isTXable )
        {
          setViewForSmallPTT();
            mPreferences.setBigPTT(true);
        }
        else
        {
            setViewForSmallPTT();
        }

        // The private-call overlay starts hidden; onResume shows it again while
        // privateCallConnected is true.
        setPrivateCallGone();

      // A "feed or map" argument of true opens the map instead of the feed.
      if (getArguments() != null)
      {
        boolean mapPinClick = getArguments().getBoolean("feed or map", false);
        if (mapPinClick)
        {
          showMap();
        }
      }
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Arguments are re-read on every resume, so the renderable, title and PTT target follow
        // data changes.
        setupFragment(getArguments());
        if (isGroup && !isMemberFragmentOnBackStack())
        {
          String chanId = ((WSDKGroupModel) mRenderable).getIdentifier();
          if (chanId == null)
          {
            // The channel were are trying to show may have been removed, back out of the view.
            getActivity().onBackPressed();
          }
          }

        // Session messages are delivered from here on; onDestroy and detachHandler detach the
        // handler.
        if (mSession != null)
        {
          mSession.attach(mHandler);
        }

        // A connected outgoing call keeps its overlay, which hides the action bar; otherwise the
        // title is refreshed and the action bar is shown when the session is connected.
        if (privateCallConnected)
        {
          mTimer.setText("");
          setPrivateCallVisible();
        }
        else
        {
          mActionBar.setTitle(mName);
          showActionbar();
        }

      // Normally set by setUpApplication; this covers a still-null field.
      if (mActivityHome == null)
        {
          mActivityHome = (ActivityHome) getActivity();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The overlay is hidden while paused and shown again by onResume while
        // privateCallConnected stays true.
        if(privateCallConnected )
        {
            setPrivateCallGone();
        }
    }

    @Override
    public void onStop()
    {

        // Leaving the screen always ends transmission: the current source is released when
        // talking, otherwise the touch-screen source, so no push-to-talk stays open.
        if (mPushToTalkManager.isInTalkingState())
        {
            mPushToTalkManager.doPushToTalk(mPushToTalkManager.getCurrentPushToTalkSource(), false);
        }
        else
        {
            mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false);
        }

        setPttButtonsToDefaultState();
        isPressed = false;

        // The counter is refreshed and the keyboard hidden so neither carries over into the
        // stopped state.
        updateTextMessageLengthDisplay();
        Utils.hideSoftInput(getActivity(), mTextMessage);

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Releases PTT from the current source, detaches from the session and drops queued
        // messages and delayed runnables on mHandler, including pending TXable rechecks.
        if (mPushToTalkManager != null)
        {
            mPushToTalkManager.doPushToTalk(mPushToTalkManager.getCurrentPushToTalkSource(), false);
        }

      if (mSession != null)
        {
          mSession.detach(mHandler);
        }
        mHandler.removeCallbacksAndMessages(null);
        mMuteButtonHandler.removeCallbacks(mMuteButtonRunnable);

        if ((mPushToTalkManager != null) && mPushToTalkManager.getIsInPrivateCall())
        {
          // Hang up a private call that is still in progress.
          onHangup(true, PRIVATE_CALL_NOT_FAILED);
        }

        super.onDestroy();

        // The group's events are marked as viewed once the screen is gone.
        if (mData != null && mRenderable instanceof WSDKGroupModel)
        {
            mData.setEventsAsViewedForGroup(((WSDKGroupModel) mRenderable).getIdentifier());
        }
    }

    /**
     * Shows the mute toggle only for a group whose client channel is known, with an icon for its
     * muted state. In every other group case the item is hidden and mMuteButtonRunnable
     * re-invalidates the menu after one second, which brings the code back here; person views hide
     * it without retrying.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuMuteToggle = menu.findItem(R.id.event_options_menu_feed_mute);
        if (menuMuteToggle != null)
        {
            if (isGroup)
            {
                String chan = ((WSDKGroupModel) mRenderable).getIdentifier();
                if (chan != null)
                {
                    if (mSession.getClient() != null && mSession.getClient().getChannelManager() != null)
                    {
                    WtcClientChannelManager clientChannelManager = mSession.getClient().getChannelManager();
                    // The group identifier is parsed as an int channel id; Integer.valueOf throws
                    // NumberFormatException for a non-numeric identifier.
                    WtcInt32 channId = new WtcInt32(Integer.valueOf(chan));
                    if (channId != null)
                    {
                        WtcClientChannel clientChannel = clientChannelManager.getChannel(channId);
                        if (clientChannel != null)
                        {
                            // Cached for onOptionsItemSelected, which asks for the opposite state.
                            isMuted = clientChannel.isMuted();
                            if (isMuted)
                            {
                                menuMuteToggle.setIcon(R.drawable.ic_speaker_mute);
                            }
                            else
                            {
                                menuMuteToggle.setIcon(R.drawable.ic_speaker);
                            }
                        }
                        else
                        {
                            menuMuteToggle.setVisible(false);
                            //Recheck later whether the channel exists so the button can be rendered
                            mMuteButtonHandler.postDelayed(mMuteButtonRunnable, 1000);
                        }
                    }
                    else
                    {
                        menuMuteToggle.setVisible(false);
                        mMuteButtonHandler.postDelayed(mMuteButtonRunnable, 1000);
                    }
                    }
                    else
                    {
                        menuMuteToggle.setVisible(false);
                        mMuteButtonHandler.postDelayed(mMuteButtonRunnable, 1000);
                    }
                }
                else
                {
                    menuMuteToggle.setVisible(false);
                    mMuteButtonHandler.postDelayed(mMuteButtonRunnable, 1000);
                }
            }
            else
            {
                // Make invisible on 1-1 conversations.
                menuMuteToggle.setVisible(false);
            }
        }

        // The members item is shown only for groups.
        MenuItem menuShow = menu.findItem(R.id.event_options_menu_feed_show_members);
        if (menuShow != null)
        {
            menuShow.setVisible(isGroup);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Menu actions are ignored while a PTT button is held. The mute item is visible only for
        // groups, so the cast to WSDKGroupModel holds there.
        if (itemId == R.id.event_options_menu_feed_mute && !isPressed)
        {
            String chan = ((WSDKGroupModel) mRenderable).getIdentifier();
            int channelId = Integer.valueOf(chan);
            ((ActivityHome) getActivity()).muteChannel(channelId, !isMuted);
            return true;
        }
        else if (itemId == R.id.event_options_menu_feed_show_members && !isPressed)
        {
            // The members screen gets the group identifier and replaces this fragment in the home
            // container with a back-stack entry; the endpoint manager is told that channels and
            // endpoints are ready, and the map child is swapped for the feed before leaving.
            Bundle bundle = new Bundle();
            bundle.putString("home group or person id", ((WSDKGroupModel) mRenderable).getIdentifier());
            if (mSession != null && mSession.getClient() != null && mSession.getClient().getEndpointManager() != null)
            {
                mSession.getClient().getEndpointManager().onChannelsAndEndpointsReady();
            }

            Fragment fragment = new FragmentGroupMembers();
            fragment.setArguments(bundle);

            replaceMapFragmentWithFeed();

            addFragment(fragment, "MEMBERS");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the child container to a new FragmentFeed carrying this fragment's arguments and
     * records it in mFragment; the feed and map button states are left to the callers.
     */
    public void replaceMapFragmentWithFeed()
    {
        mFragment = new FragmentFeed();
        mFragment.setArguments(getArguments());
        replaceFragment(mFragment, "FEED");
        WtcLog.info(TAG, "mFragment=FEED");

    }

    /**
     * Opens the map child after sending an analytics event: the map button becomes the inactive,
     * highlighted one and the feed button becomes clickable, mirroring the feed button's handler.
     */
    private void showMap()
    {
      mSession.getAnalytics().sendMap();
        mMapButton.setClickable(false);
        mFeedButton.setClickable(true);
        mMapButton.setTextColor(getResources().getColor(R.color.event_button_primary_color));
        mFeedButton.setTextColor(getResources().getColor(R.color.event_button_secondary_color));
        mFragment = new FragmentMap();
        mFragment.setArguments(getArguments());
        replaceFragment(mFragment, "MAP");
    }

  /**
   * Binds the compose widgets. Send uses the group identifier as the channel id, which fits
   * because the text toggle is visible only for groups.
   */
  private void createTextMessageView(View view)
  {
    mCancelBtn = (TextView) view.findViewById(R.id.button_eventfragment_cancel_btn);
    mCancelBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        //Leaves texting mode and shows the PTT button again
        isTexting = false;
        showPTT();
      }
    });

    mSendBtn = (TextView) view.findViewById(R.id.button_eventfragment_send_btn);
    mSendBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        //Gets the text from the EditText and sends it as a text messages
        if (mTextMessage.getText().length() > 0)
        {
          // Empty text is never sent; the field is cleared only when the client returns a sent
          // message.
          sendTextMessageWithContent(mTextMessage.getText().toString(), ((WSDKGroupModel) mRenderable).getIdentifier());
        }
      }
    });

    mTextMessage = (EditText) view.findViewById(R.id.edittext_eventfragment_text_message);
    mTextMessage.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        //Updates the label that shows the length of the text message near the limit
        updateTextMessageLengthDisplay(s);
      }
    });

    mTextMaxAccentBar = view.findViewById(R.id.view_eventfragment_compose_text_message_max_accent_bar);
    mTextMaxCount = (TextView) view.findViewById(R.id.textview_eventfragment_compose_text_message_max_count);


  }

  /**
   * Binds the private-call overlay: hangup ends the call as a self hangup, mWho shows mName as set
   * by setupFragment, and the timer starts at "00:00"; the PTT overlay child starts invisible.
   */
  private void createPrivateCallView(View view)
  {
    mPrivateCallBackground = view.findViewById(R.id.eventfragment_privatecall_bg);
    mPrivateCallBackground.findViewById(R.id.eventfragment_privatecall_ptt_overlay).setVisibility(View.INVISIBLE);

    mHangupText = (TextView) view.findViewById(R.id.eventfragment_privatecall_hangup_text);

    mHangup = (ImageButton) view.findViewById(R.id.eventfragment_privatecall_hangup);
    mHangup.setImageResource(R.drawable.hangup);
    mHangup.setBackground(null);
    mHangup.setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        onHangup(true, PRIVATE_CALL_NOT_FAILED);
      }
    });


    mWho = (TextView) view.findViewById(R.id.eventfragment_privatecall_who);
    mWho.setText(mName);

    mTimer = (TextView) view.findViewById(R.id.eventfragment_privatecall_call_timer);
    mTimer.setText("00:00");
  }

  /**
   * Binds the big PTT button and its dock button. Docking switches to the small layout with the
   * idle image, and setPttVisible stores the small choice for groups.
   */
  private void createUndockedPttView(View view)
  {
    mPttDockButton = (ImageButton) view.findViewById(R.id.button_eventfragment_dock_big_ptt);
    mPttDockButton.setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        setPttVisible();
        setFeedVisible();
        setBigPttGone();
        setTextMessageGone();
        mPtt.setImageResource(AdapterShow.getPttDrawable(true, false));
      }
    });

    mBigPttBtn = (ImageButton) view.findViewById(R.id.imagebutton_eventfragment_big_ptt_btn);

    mBigPttBtnPulse = (ImageView) view.findViewById(R.id.imageview_eventfragment_big_ptt_btn_pulse);


    // A listen-only target gets the non-transmittable image and no touch listener, so touches on
    // the big button do nothing.
    if (isTXable)
    {
      mBigPttBtn.setOnTouchListener(new OnTouchListener()
      {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          // KeyEvent.ACTION_DOWN and ACTION_UP have the same values as MotionEvent.ACTION_DOWN and
          // ACTION_UP, so these comparisons test the touch action.
          if (event.getAction() == KeyEvent.ACTION_DOWN)
          {
            // Press order: report the press to the manager, lock the other buttons, show the
            // pressed image, start the pulse loop, mark the press, then start talking from the
            // touch-screen source.
            mPushToTalkManager.buttonPress(true);
            WtcLog.debug(TAG, "ACTION_DOWN");
            disableAllButtons();

            // Set button to pressed drawable on MotionEvent.ACTION_DOWN
            mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(true, true));
            pulseHandler.post(pulseHandlerRunnable);
            isPressed = true;
            mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, true);
          }
          else if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
          {
            // Release or cancel: stop talking, end the pulse loop and unlock the buttons; the idle
            // image is set by the PTT_RELEASE branch of handleMessage.
            mPushToTalkManager.buttonPress(false);
            WtcLog.debug(TAG, "ACTION_UP");
            isPressed = false;
            mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false);

            pulseHandler.removeCallbacks(pulseHandlerRunnable);
            enableAllButtons();

          }
          // Consuming every event keeps the button from also handling clicks or long presses.
          return true;
        }
      });

    }
    else
    {
      mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(false, false));
    }
  }

  /**
   * Binds the docked PTT button, the text toggle and the undock button; the text toggle stays
   * hidden unless the activity enables text messaging and this is a group.
   */
  private void createDockedPttView(View view)
  {
    mTextMessageToggleButton = (ImageButton) view.findViewById(R.id.button_eventfragment_text_toggle);
    mTextMessageToggleButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        //Change the PTT button to a Text messaging Button
        isTexting = true;
        showTextMessaging();
      }
    });

      if( !((ActivityHome) getActivity()).isTextMessagingEnabled() || !isGroup)
      {
          mTextMessageToggleButton.setVisibility(View.INVISIBLE);
      }



    mPtt = (ImageButton) view.findViewById(R.id.button_eventfragment_ptt_button);

    mPttPulse = (ImageView) view.findViewById(R.id.button_eventfragment_ptt_button_pulse);

    mPttUndockButton = (ImageButton) view.findViewById(R.id.button_eventfragment_expand_big_ptt);
    mPttUndockButton.setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // Undocking is refused while the cancel button is shown, that is in texting mode; the
        // preference is stored only for groups.
        if (mCancelBtn != null && mCancelBtn.getVisibility() == View.GONE)
        {
          setBigPttVisible();
          setPttGone();
          setFeedGone();
          setTextMessageGone();
          if (isGroup)
            mPreferences.setBigPTT(true);
        }
      }
    });


    mPtt.setOnTouchListener(new OnTouchListener()
    {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Read before handling, so a press while connecting updates the UI but does not start a
        // second push-to-talk.
        boolean isTrying = mPushToTalkManager.isInConnectingState();

        // With no channel or endpoint selected, the touch only re-runs setupFragment to select one
        // and the press itself is dropped.
        if (mPushToTalkManager.getSelectedChannel() == null && mPushToTalkManager.getSelectedEndpoint() == null)
        {
          setupFragment(getArguments());
        }
        else
        {
          if (event.getAction() == KeyEvent.ACTION_DOWN)
          {
            WtcLog.debug(TAG, "ACTION_DOWN - disableAllButtons()");
            mPushToTalkManager.buttonPress(true);
            disableAllButtons();
            // Set button to pressed drawable on MotionEvent.ACTION_DOWN
            mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
            pulseHandler.post(pulseHandlerRunnable);
            isPressed = true;
            mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));

            if (!isTrying)
            {
              mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, true);
            }
            // The map child's own buttons are locked while talking and unlocked on release.
            setMapButtonClickability(false);

          }
          else if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
          {

            WtcLog.debug(TAG, "ACTION_UP - disableAllButtons()");

            mPushToTalkManager.buttonPress(false);
            enableAllButtons();
            isPressed = false;
            mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false);

            pulseHandler.removeCallbacks(pulseHandlerRunnable);

            setMapButtonClickability(true);
          }
        }
        return true;
      }
    });
  }

  /**
   * Sets up the feed/map switcher starting on the feed, so the feed button starts unclickable and
   * highlighted. The switcher row is hidden without Google Play services or on the device models
   * that isSonim5or6 matches.
   */
  private void createFeedMapView(View view)
  {
    mFeedMapContainer = (RelativeLayout) view.findViewById(R.id.relativelayout_eventfragment_feed_map_container);

    replaceMapFragmentWithFeed();

    mFeedMapLayout = (LinearLayout) view.findViewById(R.id.linearlayout_eventfragment_feedmap_layout);
    mFeedButton = (Button) view.findViewById(R.id.button_eventfragment_feedbutton);
    mFeedButton.setClickable(false);
    mFeedButton.setTextColor(getResources().getColor(R.color.event_button_primary_color));

    mFeedButton.setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // Acts only while the map is showing, restoring the button states that showMap changed.
        if (mFragment instanceof FragmentMap)
        {
          mFeedButton.setClickable(false);
          mMapButton.setClickable(true);

          mFeedButton.setTextColor(getResources().getColor(R.color.event_button_primary_color));
          mMapButton.setTextColor(getResources().getColor(R.color.event_button_secondary_color));

          replaceMapFragmentWithFeed();
        }
      }
    });

    mMapButton = (Button) view.findViewById(R.id.button_eventfragment_mapbutton);
    mMapButton.setClickable(true);
    mMapButton.setTextColor(getResources().getColor(R.color.event_button_secondary_color));
    mMapButton.setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        if (!(mFragment instanceof FragmentMap))
        {
          showMap();
        }
      }
    });

    if (!isGooglePlayPresent || isSonim5or6())
    {
      mFeedMapLayout.setVisibility(View.GONE);
    }

  }

    /**
     * Undoes setPrivateCallVisible: shows the action bar and compose bar, returns the docked
     * button to its normal size, hides the overlay and resets the timer text to "00:00".
     */
    private void setPrivateCallGone()
    {
        mActionBar.show();
        mComposeBar.setVisibility(View.VISIBLE);
        setPTTButtonSize((int)getResources().getDimension(R.dimen.event_button_docked_size));

        /* hide the private call overlay */
        mPrivateCallBackground.setVisibility(View.GONE);
        mHangup.setVisibility(View.GONE);
        mHangupText.setVisibility(View.GONE);
        mWho.setVisibility(View.GONE);
        mTimer.setText("00:00");
        mTimer.setVisibility(View.GONE);
        renderMapButtons();
    }

    private void setPttGone()
    {
        mPtt.setVisibility(View.GONE);
        mPttPulse.setVisibility(View.GONE);
        mPttUndockButton.setVisibility(View.GONE);
        mTextMessageToggleButton.setVisibility(View.GONE);
    }

    /**
     * Hides the big PTT group; renderMapButtons lets a map child show its own buttons again.
     */
    private void setBigPttGone()
    {
        mBigPttBtn.setVisibility(View.GONE);
        mBigPttBtnPulse.setVisibility(View.GONE);
        mPttDockButton.setVisibility(View.GONE);
        renderMapButtons();
    }

    /**
     * Hides the compose widgets and re-enables PTT that texting mode had disabled.
     */
    private void setTextMessageGone()
    {
        mCancelBtn.setVisibility(View.GONE);
        mSendBtn.setVisibility(View.GONE);
        mTextMessage.setVisibility(View.GONE);
        mTextMaxAccentBar.setVisibility(View.GONE);
        mTextMaxCount.setVisibility(View.GONE);
        mPushToTalkManager.disablePTTForTexting(false);
    }

    private void setFeedGone()
    {
        mFeedMapContainer.setVisibility(View.GONE);
        mFeedMapLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the controls used only when transmitting: dock, undock and text toggle.
     */
    private void setTextableGone()
    {
        mPttDockButton.setVisibility(View.GONE);
        mPttUndockButton.setVisibility(View.GONE);
        mTextMessageToggleButton.setVisibility(View.GONE);
    }

    /**
     * Locks navigation while a PTT press is active; hangup is disabled too, except when
     * Build.MANUFACTURER matches the one string checked here. enableAllButtons reverses each step.
     */
    private void disableAllButtons()
    {
        mMapButton.setClickable(false);
        mFeedButton.setClickable(false);
        mTextMessageToggleButton.setClickable(false);
        mPttDockButton.setClickable(false);
        mPttUndockButton.setClickable(false);
        
        // The hangup button stays enabled on Samsung devices.
        if(!Build.MANUFACTURER.equalsIgnoreCase("samsung") )
          mHangup.setEnabled(false);
    }

    private void enableAllButtons()
    {
        mMapButton.setClickable(true);
        mFeedButton.setClickable(true);
        mTextMessageToggleButton.setClickable(true);
        mPttDockButton.setClickable(true);
        mPttUndockButton.setClickable(true);

        // The hangup button is left untouched on Samsung devices.
        if(!Build.MANUFACTURER.equalsIgnoreCase("samsung") )
            mHangup.setEnabled(true);
    }

    /**
     * Shows the docked layout for a transmittable target, with undock and text toggle only for
     * groups; a listen-only target gets the feed plus the listen-only label instead. Groups store
     * the small choice in the preferences.
     */
    private void setPttVisible()
    {
        showActionbar();
        if (isTXable)
        {
            if (isGroup)
            {
                mTextMessageToggleButton.setVisibility(View.VISIBLE);
                mPttUndockButton.setVisibility(View.VISIBLE);
            }
            else {
                mTextMessageToggleButton.setVisibility(View.GONE);
                mPttUndockButton.setVisibility(View.GONE);
            }
            mPtt.setVisibility(View.VISIBLE);
            mPttPulse.setVisibility(View.VISIBLE);
            
        }
        else {
            setTextableGone();
            setPttGone();
            setBigPttGone();
            setTextMessageGone();
            setFeedVisible();
            mListenOnlyText.setVisibility(View.VISIBLE);
        }

        if (isGroup)
        {
            mPreferences.setBigPTT(false);
        }
        renderMapButtons();
    }

    /**
     * Shows the big button for a transmittable target or falls back to the listen-only layout,
     * stores the big choice for groups, and hides the map child's buttons.
     */
    private void setBigPttVisible()
    {

        showActionbar();
        if (isTXable)
        {
            mBigPttBtn.setVisibility(View.VISIBLE);
            mBigPttBtnPulse.setVisibility(View.VISIBLE);
            mPttDockButton.setVisibility(View.VISIBLE);
        }
        else {
            setBigPttGone();
            setPttGone();
            setTextMessageGone();
            setFeedVisible();
            mListenOnlyText.setVisibility(View.VISIBLE);
        }
        if (isGroup)
        {
            mPreferences.setBigPTT(true);
        }
        if (mFragment != null && mFragment instanceof FragmentMap)
        {
            ((FragmentMap)mFragment).hideMapButtons();
        }
    }

    /**
     * Switches to the private-call layout: the action bar is hidden without animation, everything
     * but the docked PTT is hidden, the PTT is enlarged to the private-call size and the overlay
     * with name, timer and hangup is shown.
     */
    private void setPrivateCallVisible()
    {
      mSession.getAnalytics().sendPrivateCall();
        mActionBar.setShowHideAnimationEnabled(false);
        mActionBar.hide();

        /* hide the compose bar and keep only the PTT button */
        mComposeBar.setVisibility(View.GONE);
        setFeedGone();
        setPttGone();
        setBigPttGone();
        setTextMessageGone();
        // setPttGone above also hid the PTT, so the button and pulse are shown again here without
        // the undock or text toggle.
        mPtt.setVisibility(View.VISIBLE);
        mPttPulse.setVisibility(View.VISIBLE);

        setPTTButtonSize((int)getResources().getDimension(R.dimen.event_private_call_button_size));

        /* show the private call overlay */
        mPrivateCallBackground.setVisibility(View.VISIBLE);
        mWho.setVisibility(View.VISIBLE);
        mTimer.setVisibility(View.VISIBLE);
        mHangup.setVisibility(View.VISIBLE);
        mHangupText.setVisibility(View.VISIBLE);
        renderMapButtons();
    }

    /**
     * updateTextMessageLengthDisplay only shows the counter for a visible field, so it runs after
     * the field is shown.
     */
    private void setTextMessageVisible()
    {
        showActionbar();
        mCancelBtn.setVisibility(View.VISIBLE);
        mSendBtn.setVisibility(View.VISIBLE);
        mTextMessage.setVisibility(View.VISIBLE);
        updateTextMessageLengthDisplay();
    }

    /**
     * The switcher row is shown only under the same conditions that createFeedMapView keeps it.
     */
    private void setFeedVisible()
    {
      mSession.getAnalytics().sendFeedVisible();
        showActionbar();
        mFeedMapContainer.setVisibility(View.VISIBLE);
        if (isGooglePlayPresent && !isSonim5or6())
        {
            mFeedMapLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Small-button layout; through setPttVisible it also stores the small choice for groups.
     */
    private void setViewForSmallPTT()
    {
        setPttVisible();
        setBigPttGone();
        setFeedVisible();
        setTextMessageGone();
    }

    /**
     * The pulse image is sized together with the button so the two stay the same size.
     */
    private void setPTTButtonSize(int size)
    {
        LayoutParams pttParams = mPtt.getLayoutParams();
        pttParams.width = size;
        pttParams.height = size;

        mPtt.setLayoutParams(pttParams);

        LayoutParams pulseParams = mPttPulse.getLayoutParams();
        pulseParams.width = size;
        pulseParams.height = size;
        mPttPulse.setLayoutParams(pulseParams);

        mPtt.requestLayout();
        mPttPulse.requestLayout();
    }

    /**
     * The action bar is shown only while the session is connected; otherwise it is left as it is.
     */
    private void showActionbar()
    {
        if (mSession != null && mSession.isConnected())
        {
            mActionBar.show();
        }

    }

  /**
   * Loads a fresh animation on each call; the pulse loop calls this about once a second while
   * talking.
   */
  private void startPulseWithDockedButton(boolean isDockedButton)
  {
    if (isDockedButton)
    {
      Animation smallPulse = AnimationUtils.loadAnimation(getActivity(), R.anim.small_pulse);
      mPttPulse.startAnimation(smallPulse);
    }
    else
    {
      Animation bigPulse = AnimationUtils.loadAnimation(getActivity(), R.anim.big_pulse);
      mBigPttBtnPulse.startAnimation(bigPulse);
    }
  }

    /**
     * Ends the private-call view and rebuilds the layout with the same preference rules as
     * onCreateView, plus the compose layout when texting in a group. A self hangup also hangs up
     * the manager's call. A remote hangup that failed or is still connecting shows the failure
     * dialog, which calls back with isSelfHangup true, so the failure branch cannot run twice.
     */
    public void onHangup(boolean isSelfHangup, int failed)
    {

        /*
         * set Private call indicator to false, Hide the private call
         * button and the call timer
         */
        WtcLog.debug(TAG, "onHangup(" + isSelfHangup + ")");
        
        privateCallConnected = false;
        ((ActivityHome) getActivity()).privateCallInitiatedByClient(false);
        setPrivateCallGone();
        if (mPreferences.getBigPTT()
                && isGroup && isTXable )
        {
            setBigPttVisible();
            setPttGone();
            setFeedGone();
            setTextMessageGone();
        }
        else if( isTexting && isGroup )
        {
            setPttGone();
            setBigPttGone();
            setFeedVisible();
            setTextMessageVisible();
        }
        else if (mPreferences.getBigPTT() && isGroup && !isTXable )
        {
          setViewForSmallPTT();
            mPreferences.setBigPTT(true);
        }
        else
        {
          setViewForSmallPTT();
    	}
        pulseHandler.removeCallbacks(pulseHandlerRunnable);
        // Only a local hangup tells the manager's call to hang up; a remote hangup skips this
        // step.
        if (isSelfHangup)
        {
        	WtcClientPhoneCall privateCall = mPushToTalkManager.getPrivateCall();
        	if (privateCall != null)
        	{
        		privateCall.hangup();
        	}
            // The endpoint selection is kept for person views and cleared for any other
            // renderable.
            if (!(mRenderable instanceof WSDKSystemPersonModel))
            {
                mPushToTalkManager.setEndpoint(null);
            }
        }

        if (!isSelfHangup && (failed == PRIVATE_CALL_FAILED || mPushToTalkManager.isInConnectingState()))
        {
            // The call ended before it connected
            onPrivateCallFailed();
        }

		// If the button is still held in a person view, the pressed image is shown again on both
		// buttons.
		if (isPressed && !isGroup)
		{
			mPtt.setImageResource(AdapterShow.getPttDrawable(true, true));
			mBigPttBtn.setImageResource(AdapterShow.getPttDrawable(true, true));
	      }
  }
    /**
     * Plays the error sound, shows a dismissible failure dialog kept in mAlertDialog, reports
     * analytics, then re-runs onHangup as a self hangup so the manager's call is hung up.
     */
    private void onPrivateCallFailed()
    {
        mSession.getPlatformManager().soundPlayPttErrorAndVibrate();
        mAlertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.private_call_failed_title)
            .setMessage(R.string.login_error_try_again)
            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // dismiss alert
                    dialog.dismiss();
                }
            })
            .create();

        mAlertDialog.show();

      mSession.getAnalytics().sendPrivateCallFailed();
        onHangup(true, PRIVATE_CALL_FAILED);
    }

    /**
     * Persons are always transmittable. For a group the client channel's TXable flag is returned
     * when the channel can be found; if the identifier, client, manager or channel is missing, a
     * recheck is scheduled and false is returned.
     */
    public boolean isTXable()
    {
        if (mRenderable instanceof WSDKSystemPersonModel )
        {
            return true;
        }
        else
        {
            boolean isNull = false;
            String chanId = ((WSDKGroupModel) mRenderable).getIdentifier();
            if(chanId != null){
                WtcInt32 chanId32 = new WtcInt32(Integer.valueOf(chanId));
                WtcClient client = mSession.getClient();
                if(client != null){
                    WtcClientChannelManager manager = client.getChannelManager();
                    if(manager != null){
                        WtcClientChannel client_chan = manager.getChannel(chanId32);
                        if(client_chan != null ){
                            return client_chan.getTXable();
                        }
                        else{
                            isNull = true;
                        }
                    }
                    else{
                        isNull = true;
                    }
                }
                else{
                    isNull = true;
                }
            }
            else{
                isNull = true;
            }
            if( isNull){
                recheckIfGroupIsTXable();
            }
        }
        return false;
    }


	/**
     * Makes a delayed run after 500ms to check TXable if group
     */
    private void recheckIfGroupIsTXable()
    {
        // Runs 500 ms later on mHandler, so onDestroy's removeCallbacksAndMessages cancels it. It
        // recomputes isTXable, which schedules another recheck while the channel is still unknown,
        // giving a 500 ms poll.
        WtcLog.info(TAG, "recheckIfGroupIsTXable()");
        mHandler.postDelayed(new Runnable()
        {
        @Override
        public void run()
        {
            isTXable = isTXable();

            // Same layout rules as onCreateView; the isGroup test is not repeated because this
            // path is scheduled only for groups.
            if (mPreferences.getBigPTT() && isTXable )
            {
            setBigPttVisible();
            setPttGone();
            setFeedGone();
            setTextMessageGone();
          }
        else if (mPreferences.getBigPTT() && !isTXable )
          {
            setViewForSmallPTT();
            mPreferences.setBigPTT(true);
        }
        else
        {
            setViewForSmallPTT();
          }

            // The listen-only label is hidden once the group turns out to be transmittable.
            if (isTXable)
            {
              mListenOnlyText.setVisibility(View.GONE);
            }
        }
      }, 500);
    }


    /**
     * Selects the shown person as PTT target: an online endpoint with a phone number is used
     * directly, otherwise an offline endpoint built from the contact. The endpoint goes to both
     * preferences and manager and the channel is cleared; false is returned for a non-person, a
     * missing endpoint manager, or any exception, which is printed.
     */
    private boolean setPTTPerson()
    {
    	try
    	{
	        if (mRenderable instanceof WSDKSystemPersonModel)
	        {
	        	WtcClientEndpoint endpoint = null;
	        	if(mSession.getEndpointManager() != null)
	        	{
	        		endpoint = mSession.getEndpointManager().getEndpointByEndpointId(((WSDKPersonModel) mRenderable).getIdentifier());
	        		if (endpoint != null  && endpoint.getPhoneNumber() != null)
	        		{
	        			WaveEndpointModel endpointModel = new WaveEndpointModel(endpoint);
	        			mPreferences.setSelectedEndpoint(endpointModel);
	        			mPushToTalkManager.setChannel(null);
	        			mPushToTalkManager.setEndpoint(endpointModel);
	        			return true;
	        		}
	        		else
	        		{
	                //No usable online endpoint, so build an offline one from the contact

	                endpoint = getClientEndpointFromOfflineContact();
	                WaveEndpointModel endpointModel = new WaveEndpointModel(endpoint);
	        			mPreferences.setSelectedEndpoint(endpointModel);
	        			mPushToTalkManager.setChannel(null);
	        			mPushToTalkManager.setEndpoint(endpointModel);
	        			return true;
	        		}
	        	}
	        }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return false;
    }

    
    /**
     * Builds an endpoint for a contact with no usable online endpoint: the info carries mName, and
     * the property map sets CallAlias to the contact's phone number and N to its display name.
     */
    private WtcClientEndpoint getClientEndpointFromOfflineContact()
    {
        WtcClientEndpoint offlineEndpoint = new WtcClientEndpoint(new WtcpEndpointInfo("", 0, mName));

        Map<String, String> endpointMap = new HashMap<>();
        endpointMap.put("CallAlias", ((WSDKSystemPersonModel)mRenderable).getPhoneNumber());
        endpointMap.put("N", ((WSDKSystemPersonModel)mRenderable).getDisplayName());
        offlineEndpoint.updateProperties(endpointMap);

        return offlineEndpoint;
    }
    
    
        /**
         * Selects the shown group's channel as PTT target, clearing any endpoint in both
         * preferences and manager. Returns false without changes while an EVENT_MEMBER fragment
         * exists or when the identifier, client, channel manager or channel is missing.
         */
        private boolean setPTTGroup()
        {
        	
        	if(!isMemberFragmentOnBackStack())
        	{
        	        if (mRenderable instanceof WSDKGroupModel)
        	        {
        	            if(((WSDKGroupModel) mRenderable).getIdentifier() != null)
        	            {
        		            	String chanId = ((WSDKGroupModel) mRenderable).getIdentifier();
        		            	if(chanId != null)
        	            	{
        			            WtcInt32 chanId32 = new WtcInt32(Integer.valueOf(chanId));
        			            WtcClient client = mSession.getClient();
        			            if (client != null)
        			            {
        			                WtcClientChannelManager manager = client.getChannelManager();
        			                if (manager != null)
        			                {
        			                    WtcClientChannel client_chan = manager.getChannel(chanId32);
        			                    if (client_chan != null)
        			                    {
        			                    	WaveChannelModel channelModel = new WaveChannelModel(client_chan);
                			                mPreferences.setSelectedEndpoint(null);
                			                mPreferences.setSelectedChannel(channelModel);
                			                mPushToTalkManager.setEndpoint(null);
                			                mPushToTalkManager.setChannel(channelModel);
                					        return true;
        			                    }
        			                }
        			            }
        	            	}
        	            }
        	        }
        	}
        	return false;
        }
  /**
   * Send a text message
   *
   * @param textContent
   */
  private Boolean sendTextMessageWithContent(String textContent, String channelIdString)
  {
    // Returns false only on IllegalStateException; a send that returns null leaves the text in the
    // field and still returns true. The channel id is parsed from channelIdString.
    Boolean retval = true;
    try
    {
      if ((mSession != null) && (mSession.getClient() != null)
          && (mSession.getClient().sendTextMessage(textContent, Integer.valueOf(channelIdString), null) != null))
      {
        mTextMessage.setText("");
        updateTextMessageLengthDisplay();
      }
    }
    catch (IllegalStateException e)
    {
      retval = false;
    }
    return retval;
  }


  /**
   * Reads the group flag, identifier, phone number, group id and name arguments, resolves
   * mRenderable, names the screen and selects the PTT target. It expects a non-null bundle and is
   * re-run from onResume, GROUP_DATA_CHANGED and the docked PTT touch.
   */
  private void setupFragment(Bundle bundle)
    {
        /*
         * These variables get the renderable, which is either a
         * person or group
         */
        isGroup = bundle.getBoolean("home group");

        String identifier = bundle.getString("home group or person id");

        String phoneNumber = bundle.getString("phone number");

        // get the group ID for online contacts/endpoints
        mGroupId = bundle.getString("group id");
        
    	// Groups are looked up by the group id argument; persons by the identifier, with a
    	// fallback by name and phone number below for offline contacts.
    	mRenderable = ((isGroup) ? mData.getGroupByIdentifier(mGroupId) : mData.getSystemPersonByIdentifier(identifier));

    	// check phone number for offline private call registration
    	if (!isGroup && mRenderable == null)
    	{
    		mRenderable = mData.getSystemPersonByPhoneNumber(bundle.getString("name"), phoneNumber); 
    	}

        // Group naming and channel selection are skipped while an EVENT_MEMBER fragment exists; a
        // person is handled only when a model was found.
        if (isGroup && !isMemberFragmentOnBackStack())
        {
          mName = ((WSDKGroupModel) mRenderable).getGroupName();
    	setPTTGroup();
        }
        else if (mRenderable != null && mRenderable instanceof WSDKSystemPersonModel)
        {
          // A person without a display name keeps the previous mName.
          if ((((WSDKSystemPersonModel) mRenderable).getDisplayName() != null))
          {
            mName = ((WSDKSystemPersonModel) mRenderable).getDisplayName();
          }
    	setPTTPerson();
        }

        // Invalidating the menu makes onPrepareOptionsMenu redo the mute and members items for the
        // new renderable.
        getActivity().invalidateOptionsMenu();

        mActionBar = ((ActivityHome) getActivity()).getSupportActionBar();
        if (mActionBar != null)
        {
          mActionBar.setShowHideAnimationEnabled(false);
          mActionBar.setDisplayHomeAsUpEnabled(true);
          mActionBar.setTitle(mName);
        }

    }

    /**
     * Enters texting mode: the keyboard's send action sends the message, the PTT rows give way to
     * feed and compose bar, the keyboard is shown, and PTT is disabled in the manager while
     * texting.
     */
    private void showTextMessaging()
    {
        mTextMessage.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    if (mTextMessage.getText().length() > 0)
                    {
                        sendTextMessageWithContent(mTextMessage.getText().toString(), ((WSDKGroupModel) mRenderable).getIdentifier());
                    }
                }
                // Only the send action is consumed; other editor actions keep their default
                // handling.
                return (actionId == EditorInfo.IME_ACTION_SEND);
            }
        });
        setPttGone();
        setBigPttGone();
        setFeedVisible();
        setTextMessageVisible();
        Utils.showSoftInput(getActivity(), mTextMessage);
        mPushToTalkManager.disablePTTForTexting(true);
    }

	/**
	 * Leaves texting mode: hides the keyboard, shows the small PTT layout with the feed and
	 * re-enables PTT.
	 */
	private void showPTT() 
	{
		Utils.hideSoftInput(getActivity(), mTextMessage);
		setPttVisible();
		setBigPttGone();
		setTextMessageGone();
		setFeedVisible();
		mPushToTalkManager.disablePTTForTexting(false);
	}
	
    /**
     * Caches the tracker, the session and its PTT manager, data controller and preferences, plus
     * the host activity; onCreateView runs it before anything reads these fields.
     */
    private void setUpApplication()
    {
        ApplicationWave app = (ApplicationWave) getActivity().getApplication();
        mTracker = app.getDefaultTracker();
        mSession = app.getSession();
        mPushToTalkManager = mSession.getPushToTalkManager();
        mData = mSession.getDataController();
        mPreferences = mSession.getPreferences();
        mActivityHome = (ActivityHome) getActivity();
    }

  /**
   * Replaces the activity's home container and pushes the transaction on the back stack under the
   * tag, so Back returns to this screen.
   */
  private void addFragment(Fragment fragment, String tag)
  {
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    fragmentTransaction.replace(R.id.home_container_view, fragment, tag);

    fragmentTransaction.addToBackStack(tag);

    fragmentTransaction.commit();
  }

  /**
   * Uses the child fragment manager, so the feed or map lives in this fragment's container and
   * gets no back-stack entry.
   */
  private void replaceFragment(Fragment fragment, String tag)
  {
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

    fragmentTransaction.replace(R.id.relativelayout_eventfragment_feed_map_container, fragment, tag);

    fragmentTransaction.commit();
  }

  private void updateTextMessageLengthDisplay()
  {
    updateTextMessageLengthDisplay(mTextMessage.getText());
  }

  /**
   * Shows the counter once the text is within 20 characters of the 500 limit and the field is
   * visible: 490 characters gives diff 10 and the label "490 / 500" in the hint colour, and at
   * exactly 500 the label and bar turn red. Otherwise a visible counter is hidden.
   */
  private void updateTextMessageLengthDisplay(Editable textMessage)
  {
    int textMessageLength = textMessage.length();
    int diff = TEXT_MSG_MAX_LENGTH - textMessageLength;

    if ((diff <= TEXT_MSG_MAX_WARNING_BOUNDARY) && (mTextMessage.getVisibility() == View.VISIBLE))
    {
      mTextMaxDisplay.replace(0, 3, Integer.toString(textMessageLength));
      mTextMaxCount.setText(mTextMaxDisplay);

      mTextMaxCount.setVisibility(View.VISIBLE);
      mTextMaxAccentBar.setVisibility(View.VISIBLE);

      if (diff == 0)
      {
        mTextMaxCount.setTextColor(Color.RED);
        mTextMaxAccentBar.setBackgroundColor(Color.RED);
      }
      else
      {
        mTextMaxCount.setTextColor(getResources().getColor(R.color.moto_event_SIP_text_message_hint));
        mTextMaxAccentBar.setBackgroundColor(getResources().getColor(R.color.moto_event_SIP_text_message_hint));
      }
    }
    else if (mTextMaxAccentBar.getVisibility() == View.VISIBLE)
    {
      mTextMaxAccentBar.setVisibility(View.GONE);
      mTextMaxCount.setVisibility(View.GONE);
    }

  }
    
  /**
   * Elapsed time since the private call event's start, formatted by Utils; a start 65000 ms ago
   * passes 65000 to the formatter. Without an event or start date it returns "00:00" and fetches
   * the open event for the next tick.
   */
  private String getDurationStringForPCOverlay()
  {
    String s = "00:00";
    if (mPrivateCallEvent != null && mPrivateCallEvent.getStartDate() != null)
    {
      Long eventDuration = System.currentTimeMillis() - mPrivateCallEvent.getStartDate().getTime();
      s = Utils.convertMSToDurationForPrivateCalls(eventDuration);
    }
    else
    {
      mPrivateCallEvent = mSession.getDataController().getNullEndDatePrivateCallEvent();
    }

    return s;
  }

  private String getConnectingStringForPCOverlay()
  {
    return getResources().getString(R.string.login_overlay_connecting_label);
  }

  /**
   * Ends the current private call as a self hangup; it does nothing for groups or when the manager
   * is not in a private-call state.
   */
  public void hangupPrivateCall()
  {
    if (!isGroup && mPushToTalkManager.isInPrivateCallState())
    {
      onHangup(true, PRIVATE_CALL_NOT_FAILED);
    }
  }

  /**
   * True when groupID equals mGroupId, ignoring case, and the endpoint's person is either missing
   * or has no username; mGroupId must be non-null here.
   */
  public boolean isEventPersonGone(String endpointID, String groupID)
  {
    WSDKPersonModel personModel = mSession.getDataController().getPersonByIdentifier(endpointID);
    /*
    	* Case 1: The person was recently deleted and thus, the person model no longer exists in the model.
    	* Case 2: The person associated with the endpoint ID has been taken offline and may now become a lobby endpoint
    	* this should only be valid when the GROUP id match
    	*/
    return (personModel == null && mGroupId.equalsIgnoreCase(groupID))
        || (personModel != null && mGroupId.equalsIgnoreCase(groupID) && personModel.getUsername() == null);
  }

  /**
   * Stops session messages reaching this fragment without waiting for onDestroy.
   */
  public void detachHandler()
  {
      if (mSession != null)
      {
          mSession.detach(mHandler);
      }
  }

  // Disable/Enable the mapButton in FragmentMap.java when PTT button is pressed/released.
  private void setMapButtonClickability(boolean isClickable)
  {
    // Only a map child has these buttons; a feed child is skipped.
    if ((mFragment != null) && (mFragment instanceof FragmentMap))
    {
      ((FragmentMap) mFragment).setMapButtonClickability(isClickable);
    }
  }

  private void renderMapButtons()
  {
    // Lets a map child redraw its buttons after a layout change.
    if ((mFragment != null) && (mFragment instanceof FragmentMap))
    {
      ((FragmentMap) mFragment).renderMapButtons();
    }
  }

  private boolean isSonim5or6()
    {
        // Matches one manufacturer string and either of two model strings; on those devices the
        // feed/map switcher stays hidden.
        return (Build.MANUFACTURER.equals("Sonimtech") && (Build.MODEL.equals("XP6700") || Build.MODEL.equals("XP5700")));
    }


}
