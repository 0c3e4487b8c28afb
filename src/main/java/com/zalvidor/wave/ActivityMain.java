/*
 * Runs the app's sign-in flow in two steps. A welcome step lets the user pick an OnCloud or
 * enterprise account type, then a username/password/server form mirrors its values into a
 * WaveConnectInfo and saves them through Preferences. attemptSignin opens the connecting activity
 * for a result and asks the shared WaveSessionController to sign in. Outcomes return either as
 * session messages routed through mHandler into handleMessage, or as result codes in
 * onActivityResult, and both funnel into onSignin, which updates login flags, shows an error
 * dialog or opens the home activity. The session handler is attached in onResume and detached in
 * onPause, and hidden debug and settings-lock modes are toggled by typing key words into the
 * password field and tapping the logo.
 */
package com.zalvidor.wave;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.hockeyapp.HockeyAppRegistrant;
import com.zalvidor.wave.thinclient.WtcLocator;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKResponseModel;
import com.zalvidor.wave.thinclient.model.WSDKResponseModelSignin;
import com.zalvidor.wave.thinclient.session.WaveConnectInfo;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

import java.net.URI;
import java.util.List;

/**
 * Activity which displays a login screen to the user.
 */
public class ActivityMain extends  AppCompatActivity  {
    /**
     * Log tag; it is also used as the key of a boolean extra when the connecting activity is
     * started.
     */
    public static final String TAG = WtcLog.TAG(ActivityMain.class);
    /**
     * Typing this word in the password field and tapping the logo turns on debug mode.
     */
    private static final String DEBUG_KEY = "debug";
    /**
     * Password-field word that locks settings when the logo is tapped; the unlock dialog expects
     * the same word to unlock them.
     */
    public static final String SETTINGS_LOCKED_KEY = "LockM3";
    private static final String HELP_INTENT_EXTRA = "path";
    private static final String LOGIN_URL = "Login.html";
    /**
     * The activity itself, kept as a Context for animations and intents started from inside
     * listeners.
     */
    private final Context mContext = this;
    private static final String DOZE_ERROR = "19 doze enabled";

    private EditText mUsernameView;
    private EditText mPasswordView;
    private EditText mServerView;
    private Button mSignInButton;
    private CheckBox mRememberMe;
    /**
     * Counts logo taps while settings are locked; the fifth tap opens the unlock dialog and sets
     * it back to zero.
     */
    private int mUnlockCounter = 0;
    /**
     * Themed wrapper used to build most alert dialogs so they take the AlertDialogBG style.
     */
    private ContextThemeWrapper ctw;
    /**
     * Last dialog shown; the failure and doze dialogs check it so a new one is not opened while
     * this one is still showing.
     */
    private AlertDialog mAlertDialog;
    private static final String CREDENTIAL_ERROR = "1 invalid credentials";
    private static final String SERVER_ERROR = "2 bad server address";
    private static final String NO_PROFILE = "6 no profiles";
    private static final String REMOTE_DISCONNET = "15 remotely disconnected";
    private static final String NO_TALKGROUP_OR_PHONENUMBER = "16 no talk group or phone number";
    private static final String FAIL_LOCATOR = "17 fail finding locator";
    private RelativeLayout mWelcomeContainerView;
    private View mActivityMainFormView;
    TextView mSubtitleTextView;
    TextView mInformativeText;
    RadioGroup mUserTypeRadioGroup;
    Button mNextWelcomeButton;
    View mChangeUserTypeContainer;
    /**
     * Container of the server field, hidden or shown as a whole by the account-type and debug
     * logic.
     */
    View layoutServerView;

    protected Preferences mPreferences;
    protected WaveConnectInfo mConnectInfo;
    protected WaveSessionController mSession;


    /**
     * Set in onPause and cleared in onResume; while it is set, startActivityHome only accepts a
     * connected session.
     */
    private boolean isPaused = false;
    /**
     * Keeps startActivityConnecting from launching a second connecting screen; cleared when that
     * screen returns a result.
     */
    private boolean isConnecting = false;
    /**
     * Current watcher on the three fields, kept so it can be removed before a new one is attached.
     */
    private TextWatcher mTextViewWatcher;

    /**
     * Positions in the array returned by WaveConnectInfo.validate(); as the checks below read it,
     * a slot holds its marker string ("SERVER", "USERNAME", "PASSWORD") when that field failed.
     */
    private static final int USERNAME_VALIDATION_INDEX = 1;
    private static final int PASSWORD_VALIDATION_INDEX = 2;
    private static final int SERVER_VALIDATION_INDEX = 0;

    /**
     * Handles session messages forwarded by mHandler. Only a failed RESPONSE_SIGNIN is acted on:
     * its alert text is compared with localized error strings and turned into the numeric codes
     * onSignin understands. Texts that match none of them are ignored.
     */
    protected void handleMessage(Message msg) {
        switch(msg.what){
            case Messages.RESPONSE_SIGNIN:
                // map known sign-in failure texts to sign-in result codes
                WSDKResponseModelSignin signinModel = (WSDKResponseModelSignin)msg.obj;
                // A null model carries nothing to map, so the message is dropped.
                if(signinModel != null) {

                    if (signinModel.getCode() == WSDKResponseModel.Code.Fail) {

                        // The alert text must equal the resource text exactly apart from letter
                        // case; any other wording falls through every branch.
                        if (signinModel.getAlertText().equalsIgnoreCase(getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END))){
                            onSignin(4);
                        }

                        else if (signinModel.getAlertText().equalsIgnoreCase(getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION))) {
                            onSignin(3);
                        }

                        else if (signinModel.getAlertText().equalsIgnoreCase(getString(R.string.ERROR_INVALID_USERNAMEORPASSWORD))) {
                                onSignin(1);
                        }

                        else if (signinModel.getAlertText().equalsIgnoreCase(getString(R.string.login_error_no_servers))) {
                            onSignin(20);
                        }

                        else if (signinModel.getAlertText().equalsIgnoreCase(getString(R.string.login_error_no_voicestack_access))) {
                            onSignin(22);
                        }

                        else if (signinModel.getAlertText().equalsIgnoreCase(getString(R.string.login_error_no_voicestack_defined))) {
                            onSignin(23);

                        }
                    }
                }
                break;

        }
    }

    /**
     * Handler given to the session in onResume; it passes each message to the target activity's
     * handleMessage.
     */
    private final WtcWeakReferenceHandler<ActivityMain> mHandler = new
            WtcWeakReferenceHandler<ActivityMain>(this) {
                @Override
                protected void handleMessage(ActivityMain target, Message msg) {
                    target.handleMessage(msg);
                }

            };

    /**
     * Creation order matters. The session and preferences must exist before the layout is chosen
     * from them. The edit texts and welcome views are looked up before the sign-in screen wires
     * its listeners, and server visibility is applied after layoutServerView has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mSession is null on a fresh instance, so the session and preferences are fetched from
        // the application here.
        if(mSession == null) {
            setUpApplication();
        }

        // Locked settings select a different layout.
        setContentView(this.getLayoutId(mPreferences));
        ctw = new ContextThemeWrapper( this, R.style.AlertDialogBG);
        ActivityHome.setNotificationBarColor(this);
        initializeEditTextViews();
        initializeWelcomeScreen();
        initializeSigninScreen(getIntent().getExtras());
        setupServerAddressViewVisibility();
        detectOldWaveAppRunning();
        // Shows any error passed in the launch extras and may start an auto-login.
        checkExtras(getIntent().getExtras());
    }


    /**
     * Re-attaches to the session and jumps straight to the home screen if a session is already up.
     * Otherwise it refreshes the sign-in form and adjusts the server and account-type controls,
     * and for auto-login start states it signs in without user action.
     */
    @Override
    protected void onResume() {
        // The logo listener is installed on every resume; it reads the password field at tap time.
        setWaveIconLogoDebugModeListener();
        // Zero animation resources suppress the transition.
        overridePendingTransition(0, 0);
        super.onResume();

        if(mSession != null) {
            mSession.attach(mHandler);

            // Same condition as in startActivityHome; isPaused still holds the value from the last
            // onPause here, because it is cleared only afterwards.
            if (((mSession.isConnecting() || mSession.isDisconnected()) && mSession.wereChannelsAndEndpointsEverReady())
                    || mSession.isConnected()) {
                startActivityHome();
            } //end of IF
         } //end of IF

         isPaused = false;
         initializeHockeyAppRegistrantAndRegisterIfReleaseBuild();
         // Rebuilds mConnectInfo from preferences and extras, so values saved in onPause come back
         // into the fields.
         initializeSigninScreen(getIntent().getExtras());

        // OnCloud users normally have no server row; debug mode on an unlocked device shows it
        // again.
        if(mPreferences.isOnCloudUser()) {
             if (layoutServerView != null) {
                 layoutServerView.setVisibility(View.GONE);
             }

             if(mPreferences.getDebugEnabled() && !mPreferences.getSettingsLocked()) {
                 showServerAddressViews(true);
             }
        }

        // The link to change account type appears only before the first successful sign-in, and
        // only while settings are unlocked.
        if(!mPreferences.getHasSignedInSuccessfully() && !mPreferences.getSettingsLocked()) {
            mChangeUserTypeContainer.setVisibility(View.VISIBLE);
        } else {
            mChangeUserTypeContainer.setVisibility(View.GONE);
        }

        // Auto-login is driven by the stored start state; attemptSignin still checks doze, the
        // logout flag and that the session is disconnected.
        if(mPreferences.getValidLogin() && mPreferences.getStartState() == Preferences.START_STATE_AUTOLOGIN_BACKGROUNDED || mPreferences.getStartState() == Preferences.START_STATE_AUTOLOGIN_FOREGROUNDED && mSession.isDisconnected() ) {
            attemptSignin(); //this will automatically sign the user in
        }

        mPreferences.resetBluetoothPreferences();

    }

    /**
     * Saves the form before the activity leaves the foreground. Field texts go into mConnectInfo
     * first so persistCredentials writes what the user typed, and the handler is detached so
     * session messages are not delivered while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        setConnectInfo();
        isPaused = true;
        if(mSession != null) {
            mSession.detach(mHandler);
            persistCredentials();
        }
    }

    /**
     * Same save as onPause for when the activity is destroyed; the handler is not detached here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setConnectInfo();
        if(mSession != null) {
            persistCredentials();
        }
    }

    /**
     * Request 113 with result 5 means a logout completed: flags are cleared, the password is wiped
     * unless settings are locked or remember-me is on, and the form is rebuilt. Results from the
     * connecting screen go to onSignin after isConnecting is cleared, so the next attempt can open
     * that screen again. Result 7 is treated as a logout and halts any pending sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 113) {
            if(resultCode == 5) {
                mPreferences.setLogOutCompleted(true);
                mPreferences.setValidLogin(false);
                if(!mPreferences.getSettingsLocked() && !mPreferences.getRememberMe()) {
                    mPreferences.setPassword("");
                }
                initializeSigninScreen(getIntent().getExtras());
            }
        }
        else if(requestCode == ActivityHome.REQUEST_CONNECTING) {
            switch(resultCode) {
                case 7:
                    mPreferences.setLogOutCompleted(true);
                    mPreferences.setValidLogin(false);
                    isConnecting = false;
                    resetConnect(); //make sure any of the sign in in-progress logic is properly halted
                    break;
                case 18:
                    mPreferences.setValidLogin(false);
                    isConnecting = false;
                    resetConnect(); //make sure any of the sign in in-progress logic is properly halted
                    this.onSignin(resultCode);
                    // falls through
                default:
                    // Any other code, including 100 for success, goes straight to onSignin.
                    isConnecting = false;
                    this.onSignin(resultCode);
                    break;
            }
        }
    }


    /**
     * Before the first successful sign-in, Back from the form returns to the welcome step and
     * clears the chosen account type instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        mPreferences.setLogOutCompleted(false);

        if(!mPreferences.getHasSignedInSuccessfully() && mWelcomeContainerView != null && mWelcomeContainerView.getVisibility() != View.VISIBLE) {
            mPreferences.setUserType(WSDKPreferences.USER_TYPE_NONE);
            showWelcomeScreen();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Central dispatcher for sign-in codes from handleMessage and onActivityResult. Each failure
     * code sets the valid-login and logged-out flags and decides whether credentials are saved in
     * full or without the password. It then shows a matching dialog, underlines the offending
     * field in red and asks the session to sign out so the next attempt starts clean. Unknown
     * codes do nothing.
     */
    protected void onSignin(int result) {
        // based on the result code shown a dialog
        // and set the edit text's in error or not

        switch (result) {
            // Success saves credentials and moves to the home screen; startActivityHome still
            // checks the session state before switching.
            case 100: // success!
                this.setCurrentLoginStates(true, false, true);
                mPreferences.setLogOutCompleted(false); //the user has not logged out
                mPreferences.setValidLogin(true); //the user has logged in successfully
                persistCredentials(); //try to persist credentials when the user successfully logs in
                startActivityHome();
                break;
            // A timeout keeps credentials and is not treated as a logout.
            case 18:
                this.setCurrentLoginStates(false, false, true);
                setDialogForSignInFailure(R.string.login_error_connection_timeout);
                break;
            // Credential failures count as a logout, so the password is saved only when
            // remember-me is on.
            case 1: // invalid credentials
            case 21:
                this.setCurrentLoginStates(false, true, false);
                setDialogForSignInFailure(R.string.login_error_bad_username_password);
                mUsernameView.requestFocus();
                this.setEditTextUnderlines(true, true, false);
                mSession.requestSignout();
                break;
            // Codes 2 and 17 share the server-not-found dialog and highlight the server field.
            case 2: // bad server address
            case 17:
                setCurrentLoginStates(false, true, false);
                setDialogForSignInFailure(R.string.login_error_server_not_found);
                mServerView.requestFocus();
                setEditTextUnderlines(false, false, true);
                mSession.requestSignout();
                break;
            // Code 24 offers an upgrade dialog instead of a plain error.
            case 24:
                setCurrentLoginStates(false, true, false);
                setDialogForSignInFailureUpgrade(R.string.login_error_update_app);
                mServerView.requestFocus();
                setEditTextUnderlines(false, false, true);
                mSession.requestSignout();
                break;
            case 6: // no profiles for this user
                setCurrentLoginStates(false, true, false);
                setDialogForSignInFailure(R.string.login_error_no_profile);
                mSession.requestSignout();
                break;
            // No network uses the retry dialog, whose button calls attemptSignin again.
            case 3: // no network
                setCurrentLoginStates(false, false, true);
                setDialogForSignInFailure(R.string.login_error_no_network_title, R.string.login_error_no_network);
                mSession.requestSignout();
                break;
            case 4: // waiting for a phone call to end
                setCurrentLoginStates(false, false, true);
                setDialogForSignInFailure(R.string.login_error_cell);
                mSession.requestSignout();
                break;
            case 14: // server limit reached
                setCurrentLoginStates(false, true, false);
                setDialogForSignInFailure(R.string.login_error_limit_reached);
                mUsernameView.requestFocus();
                mSession.requestSignout();
                break;
            case 16:
                setCurrentLoginStates(false, true, false);
                setDialogForSignInFailure(R.string.login_error_no_talkgroups);
                mSession.requestSignout();
                break;
            // A remote disconnect does not count as a logout, and the password is kept only when
            // remember-me is on.
            case 15:
                setCurrentLoginStates(false, false, false);
                setDialogForSignInFailure(R.string.error_remote_disconnect);
                mSession.requestSignout();
                break;
            // Code 5 shows no dialog; it only resets the session and, if it is still connecting,
            // reopens the connecting screen.
            case 5:
                this.setCurrentLoginStates(false, true, false);
                this.resetConnect();
                break;
            case 9:
            case 20:
                setCurrentLoginStates(false, false, true);
                setDialogForSignInFailure(R.string.login_error_no_servers);
                mSession.requestSignout();
                break;
            case 22:
                setCurrentLoginStates(false,true,false);
                setDialogForSignInFailure(R.string.login_error_no_voicestack_access);
                mUsernameView.requestFocus();
                mSession.requestSignout();
                break;
            case 23:
                setCurrentLoginStates(false,true,false);
                setDialogForSignInFailure(R.string.login_error_no_voicestack_defined);
                mUsernameView.requestFocus();
                mSession.requestSignout();
        }
    }

    /**
     * Writes the two login flags, then either saves all credentials or saves them without the
     * password unless remember-me is on. Example: onSignin(1) calls this with (false, true,
     * false). Valid login is cleared, logout is set, and with remember-me off the stored password
     * becomes empty.
     */
    private void setCurrentLoginStates(boolean validLogin, boolean didLogOut, boolean persistCredentials) {
        mPreferences.setValidLogin(validLogin); //change the login state of the user
        mPreferences.setLogOutCompleted(didLogOut); //change the logout state of the user

        if(persistCredentials) {
            persistCredentials();
        } else {
            doNotPersistCredentials();
        }
    }

    public int getLayoutId(Preferences model) {
        if(model.getSettingsLocked()) {
            return R.layout.activity_main_locked;
        } else {
            return R.layout.activity_main;
        }
    }

    /**
     * Builds the watcher shared by all three fields; every edit re-evaluates the sign-in button
     * color.
     */
    private TextWatcher getTextWatcher() {

        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Prevent server address from collapsing if it is being typed in during editing.
                if (mServerView.isFocused()) {
                    mPreferences.setCollapseServerAddress(false);
                }

                invalidateSignInButton();
            }
        };

    }

    /**
     * Pulls the single session and its preferences from the application object; the rest of the
     * activity reads mSession and mPreferences, so this must run first. Remember-password is
     * forced on each time, and Bluetooth preferences are reset only when no session is active.
     */
    private void setUpApplication() {
        ApplicationWave application = (ApplicationWave)getApplication();
        mSession = application.getSession();
        mPreferences = (Preferences) mSession.getPreferences();
        mPreferences.setRememberPassword(true);
        if (mSession.isDisconnected()) {
            mPreferences.resetBluetoothPreferences();
        }
        application.setOrientationForTablets(this, mPreferences.getScreenOrientation());
    }

    /**
     * Wires the form in a fixed order; invalidateSignInButton runs last because it reads all three
     * fields and the button. With settings locked, the button keeps the color the layout defines.
     */
    private void setupSigninViews(String username,String password,String server, TextWatcher textViewWatcher) {
        setupWAVESplash();
        setUpUserNameView(username, textViewWatcher);
        setUpPasswordView(password, textViewWatcher);
        setUpServerView(server, textViewWatcher);
        setUpRememberMeCheckbox();
        setUpSignInButton();
        if(!mPreferences.getSettingsLocked()) {
            invalidateSignInButton();
        }
    }

    /**
     * In debug mode this shows the debug label, hooks its long-press menu and widens the padding
     * of the logo area. Otherwise it hides the label if the layout has one.
     */
    private void setupWAVESplash() {
        TextView debugText = (TextView)findViewById(R.id.activitymain_debug_text);
        if(mPreferences.getDebugEnabled()) {
            float scale = getResources().getDisplayMetrics().density;
            float dimensionPaddingTopDebug = getResources().getDimension(R.dimen.login_WAVE_padding_top_debug);
            float dimensionPaddingBottomDebug = getResources().getDimension(R.dimen.login_WAVE_padding_bottom_debug);
            // Adding 0.5 before the int cast rounds to the nearest pixel, so 12.6 becomes 13
            // rather than 12.
            int topPaddingInPixels = (int) (dimensionPaddingTopDebug * scale + 0.5f);
            int bottomPaddingInPixels = (int) (dimensionPaddingBottomDebug * scale + 0.5f);
            debugText.setVisibility(View.VISIBLE);
            initDebugDeveloperOptionsMenu();
            RelativeLayout splash = (RelativeLayout)findViewById(R.id.activitymain_splash);
            splash.setPadding(0, topPaddingInPixels, 0, bottomPaddingInPixels);
        } else if(debugText != null) {
            debugText.setVisibility(View.GONE);
        }

    }

    /**
     * The keyboard action on the server field (the sign-in action id, or Enter arriving as
     * IME_NULL) hides the keyboard and calls attemptSignin directly, without the validation the
     * sign-in button runs.
     */
    private void setUpServerView(String server, TextWatcher textViewWatcher) {
        mServerView = (EditText) findViewById(R.id.activitymain_edit_server);
        mServerView.setText(server);
        mServerView.addTextChangedListener(textViewWatcher);
        mServerView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.signin || id == EditorInfo.IME_NULL) {
                    Utils.hideSoftInput(ActivityMain.this,mSignInButton);
                    attemptSignin();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * After a logout on an unlocked device without remember-me, the password is wiped from the
     * field, the preferences and mConnectInfo; mConnectInfo must already exist when this runs.
     */
    private void setUpPasswordView(String password, TextWatcher textViewWatcher) {
        mPasswordView = (EditText) findViewById(R.id.activitymain_edit_password);
        if(mPreferences.getLogOutCompleted() && !mPreferences.getSettingsLocked() && !mPreferences.getRememberMe() ) {
            mPasswordView.setText("");
            mPreferences.setPassword("");
            mConnectInfo.setPassword(mPreferences.getPassword());
        } else {
            mPasswordView.setText(password);
        }
        mPasswordView.addTextChangedListener(textViewWatcher);
    }

    private void setUpUserNameView(String username, TextWatcher textViewWatcher) {
        mUsernameView = (EditText) findViewById(R.id.activitymain_edit_username);
        mUsernameView.setText(username);
        mUsernameView.addTextChangedListener(textViewWatcher);
    }

    /**
     * A tap anywhere on each row container focuses that row's edit text; the server container is
     * also recorded in layoutServerView.
     */
    private void setupLayoutFocus(){

        LinearLayout usernameContainer = (LinearLayout) findViewById(R.id.activitymain_username_container);
        usernameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText edittext = (EditText) findViewById(R.id.activitymain_edit_username);
                edittext.requestFocus();
            }
        });
        LinearLayout passwordContainer = (LinearLayout) findViewById(R.id.activitymain_password_container);
        passwordContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText edittext = (EditText) findViewById(R.id.activitymain_edit_password);
                edittext.requestFocus();
            }
        });
        layoutServerView = findViewById(R.id.activitymain_server_container);
        layoutServerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText edittext = (EditText) findViewById(R.id.activitymain_edit_server);
                edittext.requestFocus();
            }
        });
    }

    /**
     * The button clears the logout flag first, because attemptSignin only proceeds while that flag
     * is false. For OnCloud users an empty server field keeps the existing server value; for
     * enterprise users the trimmed field always replaces it. Failed validation shakes the button
     * instead of signing in.
     */
    private void setUpSignInButton() {
        mSignInButton = (Button) findViewById(R.id.activitymain_button_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreferences.setLogOutCompleted(false); //the user is trying to log in
                mPreferences.setValidLogin(false);
                Utils.hideSoftInput(ActivityMain.this,mSignInButton);

                String serverViewTextValue = mServerView.getText().toString().trim();
                if(mPreferences.isOnCloudUser()) {
                    if(serverViewTextValue.length() > 0 ) {
                        mConnectInfo.setServer(serverViewTextValue);
                    }
                } else {
                    mConnectInfo.setServer(serverViewTextValue);
                }

                if (isConnectInfoValidated()) {
                    attemptSignin();
                } else {
                    Utils.runAnimation(mContext, findViewById(R.id.activitymain_button_sign_in), R.anim.small_shake);
                }
            }
        });
    }

    /**
     * Remember-me is stored at once on each tap.
     */
    private void setUpRememberMeCheckbox() {
        mRememberMe = (CheckBox) findViewById(R.id.activitymain_remember_me);

        mRememberMe.setChecked(mPreferences.getRememberMe());

        mRememberMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreferences.setRememberMe(((CheckBox)v).isChecked());
            }
        });
    }

    /**
     * Runs WaveConnectInfo.validate() and moves focus to the first failing field in the order
     * username, password, server; the server field also gets focus when nothing failed. It then
     * paints error underlines and returns true only when no counted field failed, and a server
     * failure does not count for OnCloud users. Example: an OnCloud user with a blank server but a
     * valid name and password gets {"SERVER", null, null} and passes.
     */
    private boolean isConnectInfoValidated() {
        boolean connectInfoValidated = true;
        String[] key = mConnectInfo.validate();

        boolean usernameVal = false;
        boolean passwordVal = false;
        boolean serverAddressVal = false;

        if (key[USERNAME_VALIDATION_INDEX] != null && key[USERNAME_VALIDATION_INDEX].equals("USERNAME")) {
            mUsernameView.requestFocus();
        } else if (key[PASSWORD_VALIDATION_INDEX] != null && key[PASSWORD_VALIDATION_INDEX].equals("PASSWORD")) {
            mPasswordView.requestFocus();
        } else {
            mServerView.requestFocus();
        }

        if(!mPreferences.isOnCloudUser() && key[SERVER_VALIDATION_INDEX] != null && key[SERVER_VALIDATION_INDEX].equals("SERVER")) {
            serverAddressVal = true;
        }
        if(key[USERNAME_VALIDATION_INDEX] != null && key[USERNAME_VALIDATION_INDEX].equals("USERNAME")) {
            usernameVal = true;
        }
        if(key[PASSWORD_VALIDATION_INDEX] != null && key[PASSWORD_VALIDATION_INDEX].equals("PASSWORD")) {
            passwordVal = true;
        }

        this.setEditTextUnderlines(usernameVal, passwordVal, serverAddressVal);

        if (usernameVal || passwordVal || serverAddressVal) {
            connectInfoValidated = false;
        }

        return connectInfoValidated;
    }

    /**
     * Starts a sign-in with the current mConnectInfo. It is refused when doze should block it,
     * showing the doze dialog instead. It is skipped without notice unless the logout flag is
     * false and the session is disconnected, which keeps a second request from starting during an
     * active one.
     */
    private void attemptSignin() {

        // don't sign in while doze should prevent it
        if (WaveEnforcePowerSaveDisabledService.checkIfDozeAndShouldPreventSignIn((PowerManager) getSystemService(Context.POWER_SERVICE), mSession)) {
            showDozeErrorDialog();
            return;
        } // end of IF

        //make sure the user has logged out or there isn't an authenticating user
        if(!mPreferences.getLogOutCompleted() && mSession.isDisconnected()) {
            boolean isSameUserAndServer = mConnectInfo.isSameUserAndServer(mSession.getLastStartConnectInfo());
            //if the user is not the same as the last user that tried to connect in this session,
            //then we want to make sure that the profile id is blank forcing it to be re-sent
            if(!isSameUserAndServer) {
                // A different user or server forces the profile id to be sent again.
                mConnectInfo.setProfileId("");
            }

            // OnCloud users have no server address to check.
            if(mPreferences.isOnCloudUser()) {
                startActivityConnecting();
                mSession.requestSignin(mConnectInfo);
            } else {
                try {

                    // The address is read from the field, while the sign-in request itself uses
                    // mConnectInfo.
                    String address = this.mServerView.getText().toString();
                    if(!WtcLocator.isServerProtocolString(address)) {
                        address = "http://" + address;
                    }
                    URI serverAddress = new URI(address);
                    if (serverAddress.getHost() != null && serverAddress.getScheme() != null && serverAddress.getPath() != null) {
                        // The connecting screen opens before the request is sent.
                        startActivityConnecting();
                        mSession.requestSignin(mConnectInfo);
                    } else {
                        setDialogForSignInFailure(R.string.login_error_server_not_found);
                    }

                } catch (Exception e) {
                    try { //defend against invalid enterprise server addresses
                        setDialogForSignInFailure(R.string.login_error_server_not_found);
                    } catch(NullPointerException e2) {
                        //ignore
                    }
                } //end of TRY - CATCH
            }
        } //end of IF
    } //end of method attemptSignin


    /**
     * Shows a one-button error dialog for the given message. If the dialog in mAlertDialog is
     * still showing, the new message is dropped rather than stacked, so the user sees the first
     * error of a burst.
     */
    private void setDialogForSignInFailure(int rid) {
        String message = getString(rid);
        if (message != null && (null == mAlertDialog || !mAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(R.string.login_error_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null);

            mAlertDialog = builder.create();
            mAlertDialog.show();
        } //end of IF
    }

    /**
     * Variant for code 24: the positive button sends the user to the store, and the dialog cannot
     * be dismissed with Back or an outside tap.
     */
    private void setDialogForSignInFailureUpgrade(int rid) {
        String message = getString(rid);
        if (message != null && (null == mAlertDialog || !mAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(R.string.login_error_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.login_error_upgrade_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    inviteUserToInstallWave512();
                                }
                            }
                    ).setNegativeButton(R.string.cancel, null).setCancelable(false);

            mAlertDialog = builder.create();
            mAlertDialog.show();
        } //end of IF
    }

    /**
     * Opens the store listing through the market scheme; if no activity handles that, it falls
     * back to the web address of the same listing.
     */
    private void inviteUserToInstallWave512() {
        try {
            final String marketURIScheme = "market://details?id=com.zalvidor.wave512";
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURIScheme));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            final String playStoreURL = "http://play.google.com/store/apps/details?id=com.zalvidor.wave512";
            final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreURL));
            startActivity(playStoreIntent);
        }
    }

    /**
     * Title-and-text variant with a retry button that calls attemptSignin; it follows the same
     * one-dialog-at-a-time rule.
     */
    private void setDialogForSignInFailure(int ridTitle, int ridText) {
        if (null == mAlertDialog || !mAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(ridTitle)
                    .setMessage(ridText)
                    .setPositiveButton(R.string.login_no_network_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    attemptSignin();
                                }
                            }
                    ).setNegativeButton(R.string.cancel, null);
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    private void setDebugEnabled(boolean toggle) {
        mPreferences.setDebugEnabled(toggle);
    }

    private void setSettingsLocked(boolean toggle) {
        mPreferences.setSettingsLocked(toggle);
    }

    /**
     * Copies all three field texts into mConnectInfo untrimmed; it runs before persisting so saved
     * values match the screen.
     */
    private void setConnectInfo() {
        mConnectInfo.setPassword(mPasswordView.getText().toString());
        mConnectInfo.setServer(mServerView.getText().toString());
        mConnectInfo.setUsername(mUsernameView.getText().toString());
    }


    /**
     * Recomputes whether the form is complete and sets the sign-in text to the primary color when
     * it is, the secondary color when not. Only the focused field is copied into mConnectInfo,
     * since the watcher fires for the field being edited.
     */
    private void invalidateSignInButton() {
        //store the information from the focused EditText view so we can check it
        if (mUsernameView.isFocused()) {
            String username = mUsernameView.getText().toString();
            mConnectInfo.setUsername(username);
        } else if (mPasswordView.isFocused()) {
            String password = mPasswordView.getText().toString();
            mConnectInfo.setPassword(password);
        } else if (mServerView.isFocused()) {
            String server = mServerView.getText().toString();
            mConnectInfo.setServer(server.trim());
        }

        String[] keyInvalidField = mConnectInfo.validate();
        boolean isFilled = true;

        for (int i = 0; i < keyInvalidField.length; i++) {

            String keyField = keyInvalidField[i];
            // True when validate reported this slot.
            boolean isFieldEmptyOrNull = (keyField != null);
            boolean isEnterprise = !mPreferences.isOnCloudUser();
            boolean isServerField = (i == SERVER_VALIDATION_INDEX);

            // the server field only counts for enterprise users
            if (isFieldEmptyOrNull) {
                // The server slot counts only against enterprise users. Example: OnCloud with
                // {"SERVER", null, null} stays filled, while enterprise with the same array does
                // not.
                if (isEnterprise || !isServerField) {
                    isFilled = false;
                }
            }
        }

        if (isFilled) {
            mSignInButton.setTextColor(this.getResources().getColor(R.color.moto_login_signin_text_primary));
        } else {
            mSignInButton.setTextColor(this.getResources().getColor(R.color.moto_activitymain_signin_text_secondary));
        }
    }

    /**
     * Logo-tap handler that reads the password field. "debug" turns on debug mode, the lock word
     * locks settings, and while locked every fifth other tap opens a dialog asking for the unlock
     * word. Recognized words are cleared from the field.
     */
    private void setWaveIconLogoDebugModeListener() {
        RelativeLayout splash = (RelativeLayout)findViewById(R.id.activitymain_splash);
        if(splash != null) {
            splash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = mPasswordView.getText().toString();
                    if(DEBUG_KEY.equals(password)) {
                        setDebugEnabled(true);
                        // Runs the splash setup again so the debug label and its menu appear at
                        // once.
                        setupWAVESplash();

                        if(mPreferences.isOnCloudUser() && mPreferences.getDebugEnabled() && !mPreferences.getSettingsLocked()) {
                            showServerAddressViews(true);
                        }
                        mPasswordView.setText("");
                        mUnlockCounter = 0;
                    } else if(SETTINGS_LOCKED_KEY.equals(password)) {
                        setSettingsLocked(true);
                        mPasswordView.setText("");
                        mUnlockCounter = 0;
                    } else if(mPreferences.getSettingsLocked()) {
                        // Example: with settings locked, taps one to four only count; the fifth
                        // makes the counter 5, which is above 4, so the dialog opens and the
                        // counter returns to 0.
                        mUnlockCounter++;
                        if(mUnlockCounter > 4) {
                            final EditText input = new EditText(ActivityMain.this);
                            Drawable d = input.getBackground(); // get current EditText background drawable
                            // Tints the input background so it shows against the dialog.
                            d.setColorFilter(getResources().getColor(R.color.background_material_light), PorterDuff.Mode.SRC_ATOP); // change the drawable color

                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            input.setTextColor(getResources().getColor(R.color.moto_settings_lock_edittext));
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                            input.setHint(R.string.settings_lock_hint);
                            builder.setTitle(R.string.menu_unlock_settings)
                                    .setView(input)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String key = input.getText().toString();
                                            // A wrong word closes the dialog without unlocking.
                                            if(SETTINGS_LOCKED_KEY.equals(key)) {
                                                setSettingsLocked(false);
                                                ActivityMain.this.invalidateOptionsMenu();
                                                Utils.hideSoftInput(ActivityMain.this);
                                                // Field values are saved before recreate, so the
                                                // rebuilt activity on the unlocked layout reads them
                                                // back.
                                                setConnectInfo();
                                                persistCredentials();
                                                mPasswordView.setText("");
                                                //Restart activity
                                                ActivityMain.this.recreate();


                                            }
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Utils.hideSoftInput(ActivityMain.this);
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            Utils.showSoftInput(dialog);
                            dialog.show();
                            mUnlockCounter = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * Goes to the home screen when the session is connected. While not paused, it also goes there
     * when the session is connecting or disconnected after channels and endpoints were ready at
     * some point. This activity finishes before the new one starts, so it is not left behind the
     * home screen.
     */
    private void startActivityHome() {
        if ((!isPaused && (mSession.isConnecting() || mSession.isDisconnected()) && mSession.wereChannelsAndEndpointsEverReady())
                || mSession.isConnected()) {
            mPreferences.setLogOutCompleted(false);
            Intent intent = new Intent(this, ActivityHome.class);
            this.finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        } //end of IF
    }

    /**
     * Opens the connecting screen for a result; isConnecting prevents a second copy until
     * onActivityResult clears it.
     */
    private void startActivityConnecting() {
        if (!isConnecting) {
            isConnecting = true;
            Intent intent = new Intent(this, ActivityConnecting.class);
            intent.putExtra(TAG, true);
            intent.putExtra("reconnect", false);
            startActivityForResult(intent, ActivityHome.REQUEST_CONNECTING);
        }
    }

    /**
     * Writes the whole mConnectInfo, password included, into preferences.
     */
    protected void persistCredentials() {
        mPreferences.setUsername(mConnectInfo.getUsername());
        mPreferences.setPassword(mConnectInfo.getPassword());
        mPreferences.setServer(mConnectInfo.getServer());
    }

    /**
     * Same as persistCredentials, except the stored password is emptied unless remember-me is on;
     * with remember-me on, the password already in preferences is left unchanged.
     */
    protected void doNotPersistCredentials() {
        mPreferences.setUsername(mConnectInfo.getUsername());
        if(!mPreferences.getRememberMe()) {
            mPreferences.setPassword("");
        }
        mPreferences.setServer(mConnectInfo.getServer());
    }

    /**
     * Rebuilds the form from a fresh WaveConnectInfo made from preferences and the launch extras.
     * It is called from onCreate, onResume and after a logout result, so the previous watcher is
     * removed before a new one is attached, keeping each field at one listener. A stored valid
     * login tries the home screen first.
     */
    public void initializeSigninScreen(Bundle extras) {
        mConnectInfo = new WaveConnectInfo(mPreferences, extras); //should set the latest username, password, and server

        String username = mConnectInfo.getUsername();
        String password = mConnectInfo.getPassword();
        String server = mConnectInfo.getServer();


        if(mPreferences.getValidLogin()) {
            startActivityHome();
        }

        Utils.enableDeviceMenuButtonToShowOverflowMenu(this);
        // On the first call no watcher exists yet.
        if (mTextViewWatcher != null) {
            mUsernameView.removeTextChangedListener(mTextViewWatcher);
            mPasswordView.removeTextChangedListener(mTextViewWatcher);
            mServerView.removeTextChangedListener(mTextViewWatcher);
        }
        mTextViewWatcher = getTextWatcher();
        this.setupSigninViews(username, password, server, mTextViewWatcher);

        this.enableTextViewLinks();
        setupLayoutFocus();

    }

    /**
     * Decides whether the server row or the change-server link shows. Enterprise users follow the
     * collapse preference and can expand the row with the link, OnCloud users see the row only in
     * debug mode, and locked settings hide it.
     */
    private void setupServerAddressViewVisibility() {
        if (!mPreferences.getSettingsLocked()) {
            if (!mPreferences.isOnCloudUser()) {
                showServerAddressViews(!mPreferences.getCollapseServerAddress());

                View changeServerAddressContainerView = findViewById(R.id.activitymain_change_server_address_container);

                changeServerAddressContainerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showServerAddressViews(true);
                    }
                });
            } else { // OnCloud

                if(mPreferences.getDebugEnabled()) {
                    showServerAddressViews(true);
                }

            }
        } else { // Settings Locked

            showServerAddressViews(false);
        }
    }

    /**
     * The server row and the change-server link are shown as opposites, except that the link stays
     * hidden while settings are locked; layoutServerView must already have been found.
     */
    private void showServerAddressViews(boolean showServerViews) {
        int serverViewsVisibility = showServerViews ? View.VISIBLE : View.GONE;
        int changeServerVisibility = showServerViews ? View.GONE : View.VISIBLE;


        layoutServerView.setVisibility(serverViewsVisibility);

        View changeServerAddressContainerView = findViewById(R.id.activitymain_change_server_address_container);
        if (changeServerAddressContainerView != null) {
            if(mPreferences.getSettingsLocked()) {
                changeServerAddressContainerView.setVisibility(View.GONE);
            } else {
                changeServerAddressContainerView.setVisibility(changeServerVisibility);
            }

        }
    }

    private void enableTextViewLinks() {
        TextView take_a_tour = (TextView)findViewById(R.id.activitymain_take_a_tour);

        take_a_tour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent tourIntent = new Intent(ActivityMain.this.mContext, ActivityTour.class);
                startActivity(tourIntent);
            }
        });

    }

    /**
     * Initialize a hockeyAppRegistrant, and register it if this is a release
     * build.
     */
    private void initializeHockeyAppRegistrantAndRegisterIfReleaseBuild() {
        HockeyAppRegistrant hockeyAppRegistrant = new HockeyAppRegistrant(mPreferences, this.getApplicationContext());
        hockeyAppRegistrant.registerHockeyAppIfReleaseBuild();
    }

    /**
     * Reopens the connecting screen only if the session still reports connecting after the
     * sign-out request.
     */
    private void setViewsForSignin() {
        if(mSession.isConnecting()) {
            startActivityConnecting();
        }
    }

    private void resetConnect() {
        mSession.requestSignout();
        setViewsForSignin();
    }

    /**
     * A true flag paints that field's divider in the error color and a false one in the normal
     * color, so every call sets all three.
     */
    private void setEditTextUnderlines(boolean username, boolean password, boolean server){
        int incorrectColorId = this.getResources().getColor(R.color.moto_login_text_field_entry_line_error);
        int correctColorId = this.getResources().getColor(R.color.moto_login_text_field_entry_line);

        int underlineColorIdForPassword = password ? incorrectColorId : correctColorId;
        int underlineColorIdForUsername = username ? incorrectColorId : correctColorId;
        int serverUnderlineColorId = server ? incorrectColorId : correctColorId;

        View usernameUnderline = findViewById(R.id.activitymain_username_divider);
        usernameUnderline.setBackgroundColor(underlineColorIdForUsername);

        View passwordUnderline = findViewById(R.id.activitymain_password_divider);
        passwordUnderline.setBackgroundColor(underlineColorIdForPassword);

        View serverUnderline = findViewById(R.id.activitymain_server_divider);
        serverUnderline.setBackgroundColor(serverUnderlineColorId);
    }

    /**
     * When launched from the launcher, scans installed applications for one specific package and,
     * if found, shows a message once; returns whether it was found.
     */
    private boolean detectOldWaveAppRunning(){

        boolean found = false;
        if(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            PackageManager pm = getPackageManager();

            // Flag 0 lists installed applications without extra metadata.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {

                if (packageInfo.packageName.equals("com.twistpair.wavecommunicator")) {
                    new AlertDialog.Builder(this).setMessage(R.string.login_other_wave_app_message)
                            .setPositiveButton(R.string.OK, null).create().show();
                    found = true;
                    break;
                } //end of IF

            } //end of FOR EACH loop
        } //end of IF

        return found;
    }

    /**
     * Reads boolean extras keyed by numeric codes written as strings ("1", "2", "6", "15", "16",
     * "17", "9", "19") and shows the first matching error; 19 shows the doze dialog. Afterwards,
     * whatever the extras held, an auto-login start state triggers a sign-in.
     */
    private void checkExtras(Bundle bundle){
        if(bundle != null) {
            // getBoolean returns false for a missing key, so absent codes fall through to the next
            // check.
            if(bundle.getBoolean(Integer.toString(1))){
                setDialogForSignInFailure(R.string.login_error_bad_username_password);
            }else if(bundle.getBoolean(Integer.toString(2))){
                setDialogForSignInFailure(R.string.login_error_server_not_found);
            }else if(bundle.getBoolean(Integer.toString(6))){
                setDialogForSignInFailure(R.string.login_error_no_profile);
            }else if(bundle.getBoolean(Integer.toString(15))){
                setDialogForSignInFailure(R.string.error_remote_disconnect);
            }else if(bundle.getBoolean(Integer.toString(16))){
                setDialogForSignInFailure(R.string.login_error_no_talkgroups);
            }else if(bundle.getBoolean(Integer.toString(17))){
                setDialogForSignInFailure(R.string.login_error_server_not_found);
            }else if(bundle.getBoolean(Integer.toString(9))){
                setDialogForSignInFailure(R.string.login_error_no_servers);
            }
            else if (bundle.getBoolean(Integer.toString(19))) {
                showDozeErrorDialog();
            } // end of IF
        }

        if(mPreferences.getStartState() == Preferences.START_STATE_AUTOLOGIN_FOREGROUNDED || mPreferences.getStartState() == Preferences.START_STATE_AUTOLOGIN_BACKGROUNDED){
            attemptSignin();
        }

    }

    /**
     * Doze warning dialog; its OK button asks the system to exempt this app from battery
     * optimization, and on a device with no screen for that request nothing happens.
     */
    private void showDozeErrorDialog() {
        String message = getString(R.string.login_error_doze_enabled);
        if (message != null && (null == mAlertDialog || !mAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(R.string.login_error_title).setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        turnOffBatterySaver();
                    } catch (ActivityNotFoundException e) {
                        // no activity on this device handles the battery optimization request
                    }
                }
            }).setNegativeButton(R.string.cancel, null);
            mAlertDialog = builder.create();
            mAlertDialog.show();
        } // end of IF

    }

    /**
     * Looks up the welcome and form views, then shows the welcome step when no account type is
     * stored, or the form with the matching subtitle otherwise. The listeners set here save the
     * chosen type to preferences, show an OnCloud info dialog, and let the user go back to the
     * choice from the form.
     */
    private void initializeWelcomeScreen() {
        mWelcomeContainerView = (RelativeLayout)findViewById(R.id.activiymain_welcome_container);
        mActivityMainFormView = findViewById(R.id.activitymain_form);
        mSubtitleTextView = (TextView)findViewById(R.id.activitymain_subtitle_text);
        mNextWelcomeButton = (Button)findViewById(R.id.activitymain_welcome_button_next);
        mInformativeText = (TextView)findViewById(R.id.activitymain_welcome_oncloud_informative_text);
        mUserTypeRadioGroup = (RadioGroup)findViewById(R.id.activitymain_welcome_user_type_radio_group);
        mChangeUserTypeContainer = findViewById(R.id.activitymain_change_user_type_container);
        layoutServerView = findViewById(R.id.activitymain_server_container);

        // If user type has not been selected yet, show the welcome screen.
        if(mPreferences.getUserType() == WSDKPreferences.USER_TYPE_NONE) {
            showWelcomeScreen();
        } else {

            if(mPreferences.getUserType() == WSDKPreferences.USER_TYPE_ONCLOUD){
                mSubtitleTextView.setText(getString(R.string.login_subtitle_oncloud));
                mChangeUserTypeContainer.setVisibility(View.GONE);
                showSignInScreen();
            }else if(mPreferences.getUserType() == WSDKPreferences.USER_TYPE_ENTERPRISE) {
                mSubtitleTextView.setText(getString(R.string.login_subtitle_enterprise));
                mChangeUserTypeContainer.setVisibility(View.GONE);
                showSignInScreen();
            }
        }


        // Any selection switches the Next button to the primary color; showWelcomeScreen sets it
        // back to secondary.
        mUserTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mNextWelcomeButton.setTextColor(getResources().getColor(R.color.moto_login_signin_text_primary));
            }
        });

        mNextWelcomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = mUserTypeRadioGroup.getCheckedRadioButtonId();
                // RadioGroup reports -1 when nothing is checked.
                switch (checkedId) {
                    case -1:
                        // Below shows a warning for the user to select a cloud or enterpise account
                        Utils.runAnimation(mContext, mNextWelcomeButton, R.anim.small_shake);
                        break;
                    case R.id.activitymain_welcome_enterprise_radio_button:
                        mPreferences.setUserType(WSDKPreferences.USER_TYPE_ENTERPRISE);
                        mSubtitleTextView.setText(getString(R.string.login_subtitle_enterprise));
                        mChangeUserTypeContainer.setVisibility(View.VISIBLE);
                        showSignInScreen();
                        invalidateSignInButton();
                        break;
                    case R.id.activitymain_welcome_oncloud_radio_button:
                        mPreferences.setUserType(WSDKPreferences.USER_TYPE_ONCLOUD);
                        mSubtitleTextView.setText(getString(R.string.login_subtitle_oncloud));
                        mChangeUserTypeContainer.setVisibility(View.VISIBLE);
                        if(mPreferences.getDebugEnabled() && !mPreferences.getSettingsLocked()) {
                            // In debug mode on an unlocked device, OnCloud users also get the
                            // server row.
                            layoutServerView.setVisibility(View.VISIBLE);
                        } else {
                            layoutServerView.setVisibility(View.GONE);
                        }
                        showSignInScreen();
                        invalidateSignInButton();
                        break;
                }
                // Runs for every branch, including no selection, so server visibility follows the
                // stored type.
                setupServerAddressViewVisibility();
            }
        });

        mInformativeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                builder.setMessage(R.string.welcome_oncloud_info_alert_text)
                        .setPositiveButton(R.string.close, null)
                        .setNegativeButton(R.string.welcome_oncloud_info_alert_learn_more_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String LEARNMORE_URL = "http://voice-service.example";
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(LEARNMORE_URL));
                                startActivity(browserIntent);
                            }
                        });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });


        TextView changeUserTypeView = (TextView)findViewById(R.id.activitymain_change_user_type);
        changeUserTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to the welcome step clears the account type, the first-sign-in mark
                // and the server; username and password are kept only in debug mode.
                mPreferences.setUserType(WSDKPreferences.USER_TYPE_NONE);
                mPreferences.setHasSignedInSuccessfully(false);
                mPreferences.setCollapseServerAddress(false);
                Utils.hideKeyboard(ActivityMain.this, ActivityMain.this.getCurrentFocus());
                mConnectInfo.setServer("");
                mServerView.setText("");

                if(!mPreferences.getDebugEnabled()) {
                    mConnectInfo.setUsername("");
                    mConnectInfo.setPassword("");
                    mUsernameView.setText("");
                    mPasswordView.setText("");
                } //don't clear username and password when debug is enabled

                showWelcomeScreen();
            }
        });

    }


    /**
     * Clearing the radio selection means the user must pick a type again before Next goes on.
     */
    private void showWelcomeScreen() {
        mUserTypeRadioGroup.clearCheck();
        mNextWelcomeButton.setTextColor(getResources().getColor(R.color.moto_activitymain_signin_text_secondary));
        mWelcomeContainerView.setVisibility(View.VISIBLE);
        mActivityMainFormView.setVisibility(View.GONE);
    }

    private void showSignInScreen() {
        mWelcomeContainerView.setVisibility(View.GONE);
        mActivityMainFormView.setVisibility(View.VISIBLE);

    }

    /**
     * A long press on the debug label opens a developer menu. It can reset the account type, pick
     * a CloudConnect domain from WSDKPreferences.CLOUDCONNECT, or turn debug off.
     */
    private void initDebugDeveloperOptionsMenu() {

        TextView debugText = (TextView) findViewById(R.id.activitymain_debug_text);

        debugText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {

                // Inflating popup menu
                PopupMenu devOptionsPopupMenu = new PopupMenu(ActivityMain.this, view);
                // Inflating menu from xml resource
                devOptionsPopupMenu.getMenuInflater().inflate(R.menu.activitymain_developer_option_menu, devOptionsPopupMenu.getMenu());

                // The CloudConnect entry is taken by its position, index 1, in the inflated menu;
                // it is relabeled with the current domain and hidden for enterprise users.
                MenuItem cloudConnect = devOptionsPopupMenu.getMenu().getItem(1);
                cloudConnect.setTitle("CloudConnect(" + mPreferences.getCloudConnectDomain() + ")");
                if(mPreferences.getUserType() == WSDKPreferences.USER_TYPE_ENTERPRISE){
                    cloudConnect.setVisible(false);
                }


                // Adding click listener
                devOptionsPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        if (menuItem.getItemId() == R.id.resetUserTypeMenuItem) {
                            mPreferences.setUserType(WSDKPreferences.USER_TYPE_NONE);
                            mPreferences.setHasSignedInSuccessfully(false);
                            mPreferences.setCollapseServerAddress(false);

                            mConnectInfo.setServer("");
                            showWelcomeScreen();
                        } else if (menuItem.getItemId() == R.id.cloudconnectMenuItem) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
                            builder.setTitle("CloudConnect domain");
                            builder.setItems(WSDKPreferences.CLOUDCONNECT, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mServerView != null) {
                                        mServerView.setText("");
                                    }
                                    mConnectInfo.setServer("");
                                    // The server field and the connect info's server are cleared
                                    // before the chosen entry is stored.
                                    mPreferences.setCloudconnect(WSDKPreferences.CLOUDCONNECT[which]);
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } else if (menuItem.getItemId() == R.id.disableDebug) {
                            mPreferences.setDebugEnabled(false);
                            // Recreate rebuilds the layout so the debug label and server row
                            // follow the new setting.
                            ActivityMain.this.recreate();


                        }

                        return true;
                    }
                });

                // Showing the popup menu
                devOptionsPopupMenu.show();

                return true;
            }
        });

        TextView debugTextView = (TextView) findViewById(R.id.activitymain_debug_text);

    }

    /**
     * Requires API 23, where ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS exists; the package: URI
     * names this app, and the doze dialog catches ActivityNotFoundException.
     */
    @TargetApi(23)
    public void turnOffBatterySaver() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Looks up the three edit texts only when they are not yet found, so views already held keep
     * their listeners.
     */
    public void initializeEditTextViews() {
        if (mServerView == null) {
            mServerView = (EditText) findViewById(R.id.activitymain_edit_server);
        }
        if (mUsernameView == null) {
            mUsernameView = (EditText) findViewById(R.id.activitymain_edit_username);
        }
        if (mPasswordView == null) {
            mPasswordView = (EditText) findViewById(R.id.activitymain_edit_password);
        }
    }

}
