/*
 * Runs the signed-in home screen. It shows the home fragment and listens for session messages
 * through a handler that forwards each message to handleMessage. From there it opens the
 * connecting, private-call, settings and sign-in screens. Two flags, homeActivityIsPaused and
 * connectingActivityIsStarted, decide whether a message may open a screen. The handler stays
 * attached to the session except while the connecting screen is open: startActivityConnecting and
 * onRestart detach it, and onActivityResult attaches it again. Every sign-out path clears the
 * login preferences, asks the session to sign out, stops the background services, finishes this
 * activity and starts ActivityMain, optionally with a reason flag.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.hockeyapp.HockeyAppRegistrant;
import com.zalvidor.wave.settings.ActivitySettings;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.WtcFakeDisconnectException;
import com.zalvidor.wave.thinclient.WtcFeatureCapabilities;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WaveEndpointModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.session.PTTButton.PTTButtonReceiverFactory;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;
import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.util.Utils;

import java.util.Locale;

public class ActivityHome extends ActionBarActivity {

    /**
     * Set to false at the start of onResume and to true in onPause. While it is true, session
     * messages that would open a screen or play a sound are ignored.
     */
    boolean homeActivityIsPaused;
    /**
     * True from the moment ActivityConnecting is launched until its REQUEST_CONNECTING result
     * arrives. It stops a second connecting screen from being launched, and it stops onResume from
     * reattaching the handler meanwhile.
     */
    boolean connectingActivityIsStarted;
    private RelativeLayout mHomeActivityView;
    /**
     * The last connected private-call event. It is kept even while paused so that onResume can
     * still open the call screen, and it is cleared on hangup or on loss of connection.
     */
    private WaveSessionEvent.WaveSessionEventPhoneCallConnected mSessionEventPhoneCallConnected;
    /**
     * The one dialog this activity tracks. It is dismissed before another tracked dialog replaces
     * it and before the connecting or private-call screen opens.
     */
    private AlertDialog mAlertDialog;
    private Preferences mPreferences;
    private boolean mGooglePlayPresent;
    private boolean mTextMessagingEnabled;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_CONNECTING = 111;
    public static final int REQUEST_SETTINGS = 112;
    public static final int REQUEST_HOME = 113;
    public static final int REQUEST_PRIVATE_CALL = 114;
    public static final int REQUEST_FEEDBACK = 115;
    private static final String TAG = WtcLog.TAG(ActivityHome.class);
    private boolean privateCallInitiatedByClient;
    protected WaveSessionController mSession;

    /**
     * Intent extra that this class always sets to true when it launches ActivityConnecting.
     */
    public static final String RECONNECT_EXTRA = "reconnect";

    /**
     * This is the object attached to and detached from the session. Each message it receives is
     * passed to the activity's own handleMessage.
     */
    private final WtcWeakReferenceHandler<ActivityHome> mHandler = new WtcWeakReferenceHandler<ActivityHome>(this) {
        @Override
        protected void handleMessage(final ActivityHome activity, final Message msg) {
            activity.handleMessage(msg);
        }
    };

    /**
     * Dispatches session messages by what. Cases that open a screen check homeActivityIsPaused
     * first, so nothing is launched over a backgrounded activity.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.PRIVATE_CALL_CONNECTED: {
                mSessionEventPhoneCallConnected = (WaveSessionEvent.WaveSessionEventPhoneCallConnected) msg.obj;
                // Only incoming calls open the private-call screen from here; for outgoing calls
                // the event is stored and nothing else happens.
                if (!homeActivityIsPaused && !mSessionEventPhoneCallConnected.mPhoneCall.getIsOutgoingCall()) {

                    onPhoneCallConnected();
                }
                break;
            }

            case Messages.PRIVATE_CALL_HANGUP: {
                mSessionEventPhoneCallConnected = null;
                break;
            }

            // Both messages clear the stored call and show the connecting screen.
            // startActivityConnecting checks the two flags again, so repeated messages launch it
            // only once.
            case Messages.CLIENT_DISCONNECTED:
            case Messages.DEVICE_CONNECTION_STATE_CHANGE: {

                // Connection lost: show the connecting screen
                mSessionEventPhoneCallConnected = null;
                if (!homeActivityIsPaused) {
                    WtcLog.info(TAG, "Handle message: DEVICE_CONNETION_STATE_CHANGE || CLIENT_DISCONNECTE: startActivityConnecting()");
                    startActivityConnecting();
                }
                break;
            }

            case Messages.DOZE_ENABLED: {
                // Reuses the connecting-result path with result code 19, as if ActivityConnecting
                // had returned it. This signs out and passes a "19" flag to ActivityMain.
                onActivityResult(REQUEST_CONNECTING, 19, null);
                break;
            }

            case Messages.RESPONSE_SIGNOUT:
            {
                if (!homeActivityIsPaused) {
                    onSignout();
                }
                break;
            }
            case Messages.PRIVATE_CALL_OFFER: {
                if(!homeActivityIsPaused) {
                    mSession.getPlatformManager().soundPlayPrivateCallConnectedAndVibrate();
                }
                break;
            }
            case Messages.RESPONSE_DISCONNECT: {

                // Only arg1 values 6 and 16 lead to a sign-out, through the same path as those
                // connecting result codes. Every other value is ignored.
                if (msg.arg1 == 6) {
                    onActivityResult(REQUEST_CONNECTING, 6, null);
                } else if (msg.arg1 == 16) {
                    onActivityResult(REQUEST_CONNECTING, 16, null);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns true when the selected endpoint's username or phone number equals the person's,
     * ignoring case. For example, endpoint username "Ana" and person username "ana" match. With no
     * selected endpoint the result is false.
     */
    protected boolean isPersonInThisPrivateCall(final WSDKPersonModel person) {
        WaveEndpointModel endpoint = mSession.getPushToTalkManager().getSelectedEndpoint();
        return (endpoint != null && endpoint.getUsername() != null && endpoint.getUsername().equalsIgnoreCase(person.getUsername())) ||
                (endpoint != null && endpoint.getPhoneNumber() != null && endpoint.getPhoneNumber().equalsIgnoreCase(person.getPhoneNumber()));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Removes the window's own background drawable; the content view set just above fills the
        // screen.
        getWindow().setBackgroundDrawable(null);
        if (mSession == null) {
            // A new instance has no session yet. This must run before the next line, because it is
            // what assigns mPreferences.
            setUpApplication();
        }
        // In the auto-login backgrounded start state, the task is sent behind other apps right
        // after creation, but the rest of setup still runs.
        if (mPreferences.getStartState() == Preferences.START_STATE_AUTOLOGIN_BACKGROUNDED) {
            moveTaskToBack(true);
        }
        mHomeActivityView = (RelativeLayout) findViewById(R.id.home_container_view);
        // The home fragment replaces the container under tag "HOME" and is not added to the back
        // stack. So a back-stack count of zero means the home fragment is showing, and
        // moveToViewPagerGroupsTab finds it by this tag.
        launchFragment(new FragmentHome(), "HOME", false);
        setActionBarColor();
        setNotificationBarColor(this);
        mGooglePlayPresent = Utils.ifDeviceHasGooglePlayServices(this);
        // isTextMessagingEnabled also assigns the field itself, so this assignment simply repeats
        // the value it returns.
        mTextMessagingEnabled = isTextMessagingEnabled();

        // Attached here and again in onResume unless the connecting screen is open. A handler
        // detached by startActivityConnecting is reattached in onActivityResult.
        mSession.attach(mHandler);

        // Started on every create and stopped in both sign-out paths.
        startService(new Intent(getBaseContext(), WaveTextNotificationService.class));
        //Start reading the hardware PTT button if supported
        PTTButtonReceiverFactory.registerHardPTTReceiver(this, mSession);

        // The power-save service exists only on API 23 and above. The sign-out paths stop it under
        // the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             startService(new Intent(getBaseContext(), WaveEnforcePowerSaveDisabledService.class));
        }
    }

    @Override
    protected void onResume() {
        WtcLog.info(TAG, "+ ActivityHome.onResume()");
        // Must be cleared before the startActivityConnecting call below, which does nothing while
        // the flag is true.
        homeActivityIsPaused = false;
        super.onResume();
        if (mSession != null) {
            // If during the activity stopped and send out start connection, and the middleware return the connected message, the home activity will not show the connecting page
            if(mSession.isConnecting() || mSession.isDisconnected()) {
                startActivityConnecting();
            }

            // Skipped while the connecting screen is open, because startActivityConnecting has
            // just detached the handler. onActivityResult attaches it again.
            if (!connectingActivityIsStarted) {
                mSession.attach(mHandler);
            }
        }

        initializeHockeyAppRegistrantAndRegisterIfReleaseBuild();
        invalidateTitle();
        invalidateOptionsMenu();
        // Opens the call screen either for an event stored while paused or for a private call the
        // push-to-talk manager reports as already in progress.
        if ((mSessionEventPhoneCallConnected != null) || mSession.getPushToTalkManager().isInPrivateCallState()) {
            onPhoneCallConnected();
        }

        if(mPreferences != null)
            mPreferences.setAppIsBackgrounded(false);

        // Each return to the home screen clears the unread-text notification.
        removeUnreadTextNotification();
        Handler handler = new Handler();
        final ActivityHome home = this;
        // Hiding the keyboard is posted with a 100 ms delay rather than run inline in onResume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideSoftInput(home, mHomeActivityView);
            }
        }, 100);
        WtcLog.info(TAG, "- ActivityHome.onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        homeActivityIsPaused = true;

        if(mPreferences != null)
            mPreferences.setAppIsBackgrounded(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If during the activity stopping, the session lost connection, will connect again.
        if(homeActivityIsPaused && !connectingActivityIsStarted && mSession.isConnecting()) {
            connectingActivityIsStarted = true;
            Intent intent = new Intent(this, ActivityConnecting.class);
            intent.putExtra(RECONNECT_EXTRA, true);
            startActivityForResult(intent, REQUEST_CONNECTING);
            mSession.detach(mHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if (mSession != null) {
            // mSession can be null only if setUpApplication never ran.
            mSession.detach(mHandler);
        }

        // Also unregistered in handleSignout.
        PTTButtonReceiverFactory.unregisterHardPTTReceiver(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Replaced by an empty Intent so the cases below can add flags without null checks. After
        // this line data is never null.
        if ( data == null) {
            data = new Intent();
        }
        // Attaches the handler for every result, which undoes the detach done when the connecting
        // screen was launched.
        mSession.attach(mHandler);

        switch (requestCode) {
            case REQUEST_CONNECTING: {
                // Clearing the flag lets a later disconnect launch the connecting screen again.
                connectingActivityIsStarted = false;
                switch (resultCode) {
                    // Each flagged code adds a boolean extra keyed by its decimal string; for
                    // example, result 6 becomes "6"=true. onSignout then copies that extra to
                    // ActivityMain.
                    case 1: {
                        data.putExtra(Integer.toString(1), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 5:
                    // Codes 5 and 7 add no flag, so ActivityMain gets a reason only if data
                    // already carried one.
                    case 7: {
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 6: {
                        data.putExtra(Integer.toString(6), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 9: {
                        data.putExtra(Integer.toString(9), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 15: {
                        data.putExtra(Integer.toString(15), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 16: {
                        data.putExtra(Integer.toString(16), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 17: {
                        data.putExtra(Integer.toString(17), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    case 19: {
                        data.putExtra(Integer.toString(19), true);
                        setPreferencesAndSignout(data);
                        break;
                    }

                    // Any other result code, including a plain back press, leaves the user on the
                    // home screen.
                    default: {
                        break;
                    }
                }
                break;
            }
            case REQUEST_SETTINGS: {
                switch (resultCode) {
                    case ActivitySettings.RESULT_PROFILE_CHANGE:
                        switchToSelectedProfileFromAccountSettings(data);
                        break;
                    case ActivitySettings.RESULT_SCREEN_ORIENTATION_CHANGE:
                         // If the result has no orientation extra, portrait is used.
                         final int screenOrientationType =
                                 data.getIntExtra("orientation_value", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        ((ApplicationWave) getApplication()).setOrientationForTablets(this, screenOrientationType);
                        break;
                    default:
                        break;
                }
                break;
            }
            case REQUEST_PRIVATE_CALL: {
                switch (resultCode) {
                    case 10: {
                        // onActivityResult runs before onResume, so the paused flag is still true
                        // here. Forcing it to false lets startActivityConnecting launch.
                        homeActivityIsPaused = false;
                        startActivityConnecting();
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                    case 11: {
                        // The call screen reported a person; if the event fragment says that
                        // person has left, a gone dialog is shown. The person model built for it
                        // carries only the name.
                        FragmentEvent fragment = (FragmentEvent) getSupportFragmentManager().findFragmentByTag("EVENT_MEMBER");
                        if ((fragment != null) && (data != null)) {
                            String personAvailabilityId = data.getStringExtra("home group or person id");
                            String folderId = data.getStringExtra("group id");
                            String name = data.getStringExtra("name");
                            if (fragment.isEventPersonGone(personAvailabilityId, folderId)) {
                                onPersonGone(new WSDKPersonModel(null, name, null, null, null,
                                        null, false));
                            }
                        }
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                    default: {
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                }
                break;
            }
            // The result of the email chooser is ignored.
            case REQUEST_FEEDBACK:
                break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int itemId = item.getItemId();
        // The up button does nothing while the user is talking.
        if (itemId == android.R.id.home && !mSession.getPushToTalkManager().isInTalkingState()) {
            FragmentManager fm = getSupportFragmentManager();
            // Pops only while connected. It then restores the root title and hides the up arrow,
            // because after one pop the home fragment is assumed to be showing.
            if ((fm.getBackStackEntryCount() > 0) && mSession.isConnected()) {
                removeMapFragmentIfNeeded(fm);
                fm.popBackStack();
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.app_full_name));
                Utils.hideSoftInput(this, mHomeActivityView);
            }
        } else if (itemId == R.id.menu_sign_out) {
            handleSignout();
        } else if (itemId == R.id.menu_send_feedback) {
            Intent i = new Intent(Intent.ACTION_SEND);
            String emailAddress = "feedback@support.example";
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
            // Diagnostic body giving the app version and build, proxy version, OS release, device
            // maker and model, and display language, followed by a blank line for the user's text.
            String emailBody = "App Version: " + WaveUtils.getSimpleVersionName(this) + "  Build: " + WaveUtils.getVersionCode(this)
                                    + "\nProxy Version: " + mSession.getProxyVersionText()
                                    + "\nOS: " + Build.VERSION.RELEASE
                                    + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                                    + "\nLanguage: " + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + "\n\n";
            i.putExtra(Intent.EXTRA_TEXT, emailBody);
            i.setType("message/rfc822");
            startActivityForResult(Intent.createChooser(i, "Select Email Client :"), REQUEST_FEEDBACK);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * User-started sign-out. It differs from setPreferencesAndSignout in also resetting Bluetooth,
     * possibly clearing the saved password and unregistering the hardware PTT receiver. onSignout
     * finishes and starts ActivityMain before requestSignout is sent.
     */
    private void handleSignout(){
        WtcLog.info(TAG, "handleSignout()");
        mPreferences.setLogOutCompleted(true);
        mPreferences.setValidLogin(false);
        mSession.handleBtPreference();
        mSession.stopAllWaveBluetoothRelatedFunction();
        // The password is kept when settings are locked or "remember me" is set; otherwise it is
        // replaced with an empty string.
        if (mPreferences.getSettingsLocked() || mPreferences.getRememberMe()) {
          // keep the saved password
        } else {
            mPreferences.setPassword("");
        }
        // Called without data, so ActivityMain starts with no reason flag.
        onSignout();
        mSession.requestSignout();

        stopService(new Intent(getBaseContext(), WaveTextNotificationService.class));
        //Stop reading the hardware PTT button
        PTTButtonReceiverFactory.unregisterHardPTTReceiver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopService(new Intent(getBaseContext(), WaveEnforcePowerSaveDisabledService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // An invisible home container ends the activity with no exit animation.
        if (mHomeActivityView.getVisibility() == View.INVISIBLE) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // With fragments on the back stack, back does nothing unless the session is connected.
            if (fm.getBackStackEntryCount() > 0) {
                if (mSession.isConnected()) {
                    removeMapFragmentIfNeeded(fm);
                    FragmentEvent fragment = (FragmentEvent) fm.findFragmentByTag("EVENT_GROUP");
                    // In the group event screen with a call this client started, back hangs up the
                    // call instead of popping.
                    if (fragment != null && privateCallInitiatedByClient) {
                        fragment.hangupPrivateCall();
                    } else {
                        fm.popBackStack();
                    }
                }
            } else {
                // At the root, back keeps the activity alive behind other apps and records that
                // the app is backgrounded.
                mPreferences.setAppIsBackgrounded(true);
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Sign-out for results forwarded from connecting and disconnect events. data goes to onSignout
     * so that its reason flag reaches ActivityMain.
     */
    private void setPreferencesAndSignout(Intent data){
        mPreferences.setLogOutCompleted(true);
        mPreferences.setValidLogin(false);
        onSignout(data);
        mSession.requestSignout();
        stopService(new Intent(getBaseContext(), WaveTextNotificationService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopService(new Intent(getBaseContext(), WaveEnforcePowerSaveDisabledService.class));
        }
    }

    /**
     * Plays the hangup sound only when the group event fragment exists and a private call is
     * connected. It then always releases the PTT button and shows a dialog that is not stored in
     * mAlertDialog.
     */
    public void showTGDeactivatedDialog(String username) {
        FragmentEvent fragEvnt = (FragmentEvent) getSupportFragmentManager().findFragmentByTag("EVENT_GROUP");
        if (fragEvnt != null) {
            if (mSession.getPushToTalkManager().getIsInConnectedPrivateCall()) {
                mSession.getPlatformManager().soundPlayCallHangupAndVibrate();
            }
        }
        mSession.getPushToTalkManager().buttonPress(false);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.group_deactivated_message, username))
                .setPositiveButton(R.string.close, null)
                .create()
                .show();
    }

    /**
     * Read by onPhoneCallConnected, which opens no call screen while it is true, and by
     * onBackPressed, which hangs up instead of popping.
     */
    public void privateCallInitiatedByClient(boolean privateCallInitiated) {
        this.privateCallInitiatedByClient = privateCallInitiated;
    }


    ////////////////////////////////////////////
    //       Helper Methods Follow!!!         //
    ////////////////////////////////////////////
    private void onSignout() {
        onSignout(null);
    }

    /**
     * Returns result 5 to any caller, finishes without animation, then starts ActivityMain.
     */
    private void onSignout(Intent data) {
        setResult(5);
        finish();
        overridePendingTransition(0, 0);

        // No result data: plain sign out
        if (data == null){
            startActivity(new Intent(this, ActivityMain.class));
        }

        // Pass the sign out reason on to ActivityMain
        else {
            Bundle bundle = data.getExtras();
            Intent intent = new Intent(this, ActivityMain.class);
            // Only the first flag found in this fixed order is copied. For example, a bundle with
            // both "16" and "9" set passes only "16".
            if(bundle != null) {
                if (bundle.getBoolean(Integer.toString(1))) {
                    intent.putExtra(Integer.toString(1), true);
                }

                else if (bundle.getBoolean(Integer.toString(6))) {
                    intent.putExtra(Integer.toString(6), true);
                }

                else if (bundle.getBoolean(Integer.toString(15))) {
                    intent.putExtra(Integer.toString(15), true);
                }

                else if (bundle.getBoolean(Integer.toString(16))) {
                    intent.putExtra(Integer.toString(16), true);
                }

                else if (bundle.getBoolean(Integer.toString(17))) {
                    intent.putExtra(Integer.toString(17), true);
                }

                // Force Sign in
                else if(bundle.getBoolean("FORCE_SIGNIN")){
                    intent.putExtra("FORCE_SIGNIN", true);
                }

                else if (bundle.getBoolean(Integer.toString(9))) {
                    intent.putExtra(Integer.toString(9), true);
                }

                else if (bundle.getBoolean(Integer.toString(19))) {
                    intent.putExtra(Integer.toString(19), true);
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Opens the private-call screen for a call this client did not start, resolving a display name
     * first.
     */
    private void onPhoneCallConnected() {
        String name = "";
        if (!privateCallInitiatedByClient) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            WSDKSystemPersonModel systemPersonModel = null;
            Intent i = new Intent(this, ActivityPrivateCall.class);
            if (mSessionEventPhoneCallConnected != null) {
                String remoteNumber = mSessionEventPhoneCallConnected.mPhoneCall.getRemoteNumber();
                String remoteName = mSessionEventPhoneCallConnected.mPhoneCall.getRemoteName();
                // The name is looked up first in the device contacts by remote number, and then
                // among system persons by remote name and number.
                systemPersonModel = mSession.getDataController().getSystemPersonDataFromContacts(remoteNumber, null);
                if (systemPersonModel == null) {
                    systemPersonModel = mSession.getDataController().getSystemPersonByPhoneNumber(mSessionEventPhoneCallConnected.mPhoneCall.getRemoteName(),
                            mSessionEventPhoneCallConnected.mPhoneCall.getRemoteNumber());
                    if (systemPersonModel != null && systemPersonModel.getDisplayName() != null) {
                        name = systemPersonModel.getDisplayName();
                    }
                } else {
                    if (systemPersonModel.getDisplayName() != null) {
                        name = systemPersonModel.getDisplayName();
                    }
                }

                // Names starting with "EP#" are endpoint ids, not display names
                if (systemPersonModel == null && !remoteName.regionMatches(true, 0, "EP#", 0, 3)) {
                    name = remoteName;
                } else if (systemPersonModel == null) {
                    name = "";
                }
            }

            FragmentEvent fragment = (FragmentEvent) getSupportFragmentManager().findFragmentByTag("EVENT_MEMBER");
            if (fragment != null) {
                // The member event fragment stops getting handler messages before the call screen
                // takes over.
                fragment.detachHandler();
            }
            i.putExtra("name", name);
            startActivityForResult(i, REQUEST_PRIVATE_CALL);
        }
    }

    /**
     * Guarded by both flags so that it launches at most once and never while paused. The handler
     * is detached after the launch and reattached in onActivityResult.
     */
    private void startActivityConnecting() {
        WtcLog.info(TAG, "startActivityConnecting(): !homeActivityIsPaused=" + (!homeActivityIsPaused)
                            + " !connectingActivityIsStarted=" + (!connectingActivityIsStarted));
        if (!homeActivityIsPaused && !connectingActivityIsStarted) {
            connectingActivityIsStarted = true;
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            Intent intent = new Intent(this, ActivityConnecting.class);
            intent.putExtra(RECONNECT_EXTRA, true);
            WtcLog.info(TAG, "startActivityForResult(ActivityConnecting.class, REQUEST_CONNECTING)");
            startActivityForResult(intent, REQUEST_CONNECTING);
            mSession.detach(mHandler);
        }
    }

    /**
     * Callback for ActivitySettings.
     * @param data contains new profile info: name and id
     */
    private void switchToSelectedProfileFromAccountSettings(Intent data) {
        // Acts only when settings returned a profile id that differs from the current one, or when
        // no profile is current. The sign-in bundle is built from the last connect info plus the
        // new profile and FORCE_SIGNIN.
        WtcpProfileInfo selectedProfile = null;
        String selectedProfileName = data.getStringExtra("selected new profile name");
        String selectedProfileId = data.getStringExtra("selected new profile id");

        if (selectedProfileId != null) {
            selectedProfile = new WtcpProfileInfo(selectedProfileId, selectedProfileName);
        }
        String currentlyConnectedProfile = mSession.getPreferences().getSelectedProfileId();
        if((selectedProfile != null) && ((currentlyConnectedProfile == null)
                || !currentlyConnectedProfile.equals(selectedProfile.id))) {
            final Bundle signInBundle = mSession.getLastStartConnectInfo().toBundle();
            signInBundle.putString("PROFILE_ID", selectedProfile.id);
            signInBundle.putString("PROFILE_NAME", selectedProfile.name);
            signInBundle.putBoolean("FORCE_SIGNIN", true);
            warnUserBeforeSwitchingProfiles(signInBundle);
        }
    }

    /**
     * Asks the user to confirm the profile change before signing in to the
     * selected profile.
     */
    private void warnUserBeforeSwitchingProfiles(final Bundle signInBundle) {
        // Cannot be dismissed by tapping outside; cancel simply closes it. It is stored in
        // mAlertDialog so that later screens dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogBG));
        builder.setTitle(R.string.settings_alert_profile_change_title)
                .setCancelable(false)
                .setPositiveButton(R.string.settings_alert_profile_change_proceed_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        attemptSignInForProfileChange(signInBundle);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void attemptSignInForProfileChange(Bundle extras) {
        // Does nothing once a log-out has completed. Otherwise it clears cached maps, records the
        // new profile in both the connect info and the preferences, and marks the login valid.
        if (!mPreferences.getLogOutCompleted()) {
            mSession.getDataController().clearMaps();
            String selectedProfileName = extras.getString("PROFILE_NAME");
            String selectedProfileId = extras.getString("PROFILE_ID");
            mSession.getLastStartConnectInfo().setSelectedProfile(new WtcpProfileInfo(
                    selectedProfileId, selectedProfileName));
            mPreferences.setSelectedProfile(extras.getString("PROFILE_ID"));
            mPreferences.setLogOutCompleted(false);
            mPreferences.setValidLogin(true);
            // Post a fake disconnect so the session reconnects with the new profile.
            WaveSessionEvent.WaveSessionEventDisconnected sessionEvent = new WaveSessionEvent.WaveSessionEventDisconnected(
                    mSession.getClient(), null, new WtcFakeDisconnectException(),
                    null);
            // Sent to the session as message 101, with a disconnected event wrapping
            // WtcFakeDisconnectException.
            mSession.sendMessage(
                    101, 0, 0,
                    sessionEvent);
            // Show the groups tab of the home view pager
            moveToViewPagerGroupsTab();
        }
    }

    private void moveToViewPagerGroupsTab() {
        // Does nothing if the home fragment is not present.
        final FragmentHome home = (FragmentHome) getSupportFragmentManager()
                .findFragmentByTag("HOME");
        if (home != null) {
            home.moveToViewPagerGroupsTab();
        }
    }

    public boolean isGooglePlayPresent(){
        return mGooglePlayPresent;
    }

    public boolean isTextMessagingEnabled() {
        // Recomputed on every call. It is true only when a client exists and its server version
        // supports text messaging, so it is false before the client is created.
        mTextMessagingEnabled  =  mSession.getClient() != null &&
                WtcFeatureCapabilities.supportsTextMessaging(mSession.getClient().getServerVersion());

        return mTextMessagingEnabled;
    }

    /**
     * Takes the shared session and its preferences from the application, and sets the start state
     * and sign-in flags before any other setup reads them.
     */
    private void setUpApplication() {
        ApplicationWave application = (ApplicationWave) getApplication();
        mSession = application.getSession();
        mPreferences = (Preferences) mSession.getPreferences();
        mPreferences.setStartState(Preferences.START_STATE_AWAITING_LOGIN);
        mPreferences.setRememberPassword(true);
        mPreferences.setHasSignedInSuccessfully(true);
        mPreferences.setCollapseServerAddress(true);
        application.setOrientationForTablets(this, mPreferences.getScreenOrientation());
    }



    public void invalidateTitle() {
        // Shows the subtitle according to the debug preference.
        Utils.showSubtitle(getSupportActionBar(), mPreferences.getDebugEnabled());
    }

    private void initializeHockeyAppRegistrantAndRegisterIfReleaseBuild() {
        HockeyAppRegistrant hockeyAppRegistrant = new HockeyAppRegistrant(mPreferences, getApplicationContext());
        hockeyAppRegistrant.registerHockeyAppIfReleaseBuild();
    }

    /**
     * Replaces whatever the home container holds; addToBackstack lets back return to the previous
     * fragment.
     */
    private void launchFragment(Fragment fragment, String tag, boolean addToBackstack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.home_container_view, fragment, tag);
        if (addToBackstack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    /**
     * Runs before a back-stack pop. When no members fragment is present but the map is, the group
     * event fragment swaps the map back for the feed.
     */
    private void removeMapFragmentIfNeeded(FragmentManager fragmentManager) {
        FragmentGroupMembers membersFragment = (FragmentGroupMembers) fragmentManager.findFragmentByTag("MEMBERS");
        if (membersFragment == null) {
            FragmentMap mapFrag = (FragmentMap) fragmentManager.findFragmentByTag("MAP");
            if (mapFrag != null) {
                FragmentEvent fragment = (FragmentEvent) fragmentManager.findFragmentByTag("EVENT_GROUP");
                fragment.replaceMapFragmentWithFeed();
            }
        }
    }

    /**
     * Dismisses any tracked dialog, stops looping sounds, shows a "user disconnected" dialog and
     * releases the PTT button. An IllegalStateException thrown by any step is swallowed, so the
     * steps after it are skipped.
     */
    public void onPersonGone(final WSDKPersonModel person) {
        if (person != null) {
            try {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                mSession.getPlatformManager().setPreventSoundPlayPttErrorLooping(false);
                mSession.getPlatformManager().stopAllLoopingSoundAndVibration();

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogBG));
                String disconnectMessage = getResources().getString(R.string.members_user_disconnected,
                        person.getDisplayName());
                builder.setTitle(disconnectMessage)
                        .setPositiveButton(R.string.OK, null);
                mAlertDialog = builder.create();
                mAlertDialog.show();

                mSession.getPushToTalkManager().buttonPress(false);
            }catch(IllegalStateException e){
                // do nothing
            }
        }
    }

    private void setActionBarColor() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.moto_actionbar_bg)));
        actionBar.setElevation(0);
    }

    /**
     * Static so other activities can reuse it. Below API 21 it does nothing.
     */
    public static void setNotificationBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.moto_status_bar_bg));
        }
    }

    /**
     * Returns true when the channel manager returned a non-null request object, which shows only
     * that a request was made, not that the mute took effect. It is false when there is no client
     * or no channel manager.
     */
    public boolean muteChannel(final int channelId, final boolean doMute) {
        boolean requestSuccessSent = false;
        WtcClient client = mSession.getClient();
        if (client != null) {
            final WtcClientChannelManager channelManager = client.getChannelManager();
            if (channelManager != null) {
                requestSuccessSent = (channelManager.mute(channelId, doMute) != null);
            }
        }
        return requestSuccessSent;
    }

    public void startActivitySettings(Intent intent) {
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /**
     * Clears the selection both in the push-to-talk manager and in the stored preferences, so it
     * is not restored later.
     */
    public void setSelectedChannelAndEndpointNull(){
        mSession.getPushToTalkManager().setChannel(null);
        mSession.getPushToTalkManager().setEndpoint(null);
        mPreferences.setSelectedEndpoint(null);
        mPreferences.setSelectedChannel(null);
    }

    public void removeUnreadTextNotification(){
        // Cancels the notification by the service's fixed id.
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(WaveTextNotificationService.NOTIFICATION_ID); // Cancel the unread text notification and remove the icon in the status bar.
    }
}
