/*
 * Hosts the home screen: a ViewPager with a TabLayout over three child list fragments (groups,
 * recents, contacts), plus a mute-all toolbar action that tracks the session's activated channels.
 * onCreateView wires the pager and calls setUpApplication, which attaches a handler to the
 * session. Channel activation and mute messages arrive through that handler; mute changes are
 * written to preferences and then the mute-all icon is refreshed. The options menu adjusts its
 * items to the settings lock, logging and debug flags, and routes choices to settings, debug
 * screens or the channel manager. The handler stays attached until onDestroy detaches it.
 */
package com.zalvidor.wave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.settings.ActivityDebug;
import com.zalvidor.wave.settings.ActivitySettings;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;
import com.zalvidor.wave.thinclient.util.WaveLogCat;
import com.zalvidor.wave.thinclient.util.WtcInt32;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class FragmentHome extends Fragment {

    public static final String EXTRA_NEW_PROFILE_ID = "selected new profile id";
    public static final String EXTRA_NEW_PROFILE_NAME = "selected new profile name";
    public static final int REQUEST_SETTINGS_APP = 0x72;

    /**
     * getPageTitle reads each child's title from its arguments under this key. The children's
     * newInstance methods write the literal "HOME_FRAGMENT_TITLE", so the two must stay equal.
     */
    public static final String FRAGMENT_TITLE = "HOME_FRAGMENT_TITLE";

    private static final String TAG = WtcLog.TAG(FragmentHome.class);

    private View mHomeView;
    private ViewPager mViewPager;
    private HomePageAdapter mPageAdapter;
    /**
     * List index equals pager position and tab order. The analytics names in onPageSelected assume
     * 0 is groups, 1 is recents and 2 is contacts.
     */
    private List<FragmentHomeListParent> mFragments;
    private ActionBar mActionBar;
    public String GROUPS_FRAGMENT_TITLE, RECENT_FRAGMENT_TITLE, CONTACTS_FRAGMENT_TITLE;
    private TabLayout mHomeTabLayout;
    private WaveSessionController mSession;
    private Tracker mTracker;
    private Preferences mPreferences;
    private WSDKDataController mData;
    /**
     * Null until onCreateOptionsMenu runs; updateMuteAllIcon does nothing while it is null.
     */
    private MenuItem muteAllButton;



    /**
     * Forwards each session message to the referenced fragment's handleMessage.
     */
    private final WtcWeakReferenceHandler<FragmentHome> mHandler = new WtcWeakReferenceHandler<FragmentHome>(this)
    {
        @Override
        protected void handleMessage(FragmentHome reference, Message msg)
        {
            reference.handleMessage(msg);
        }
    };

    /**
     * Activation changes only refresh the icon. Mute on/off first persist that channel's state.
     * Any other message code is ignored.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.CHANNEL_ACTIVATED:
            case Messages.CHANNEL_DEACTIVATED:
                updateMuteAllIcon();
                break;
            case Messages.CHANNEL_MUTE_ON: {
                // msg.obj must be the event type that matches the message code, or the cast
                // throws.
                WaveSessionEvent.WaveSessionEventChannelMuteOn sessionEventMuteOn = (WaveSessionEvent.WaveSessionEventChannelMuteOn) msg.obj;
                onMuteChange(sessionEventMuteOn.mChannel.getIdSession());
                break;
            }
            case Messages.CHANNEL_MUTE_OFF: {
                WaveSessionEvent.WaveSessionEventChannelMuteOff sessionEventMuteOff = (WaveSessionEvent.WaveSessionEventChannelMuteOff) msg.obj;
                onMuteChange( sessionEventMuteOff.mChannel.getIdSession());
                break;
            }
        }
    }

    /**
     * Persist first so the saved model reflects the new mute state; the icon is then recomputed
     * from the live channels.
     */
    private void onMuteChange(WtcInt32 idSession) {
        persistChannelMute(idSession);
        updateMuteAllIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity must be an ActionBarActivity, or the cast throws.
        mActionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.show();

        mHomeView = inflater.inflate(R.layout.fragment_home_container, container, false);

        mViewPager = (ViewPager) mHomeView.findViewById(R.id.home_view_pager);

        // Add tab change listener for analytics
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageSelected(int pos) {
                // A position outside 0–2 leaves the name empty, and the empty name is still logged
                // and sent to analytics.
                String screenName = "";
                switch (pos) {
                    case 0:
                        screenName = "Groups";
                        break;
                    case 1:
                        screenName = "Recents";
                        break;
                    case 2:
                        screenName = "Contacts";
                        break;
                }
                WtcLog.info(TAG, "Screen Selected: " + screenName);
                // mSession is set by setUpApplication, which runs in onCreateView before any page
                // can be selected.
                mSession.getAnalytics().sendScreenName(screenName);
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        mHomeTabLayout = (TabLayout) mHomeView.findViewById(R.id.home_tab_layout);
        mHomeTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mHomeTabLayout.setTabMode(TabLayout.MODE_FIXED);

        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        mPageAdapter = new HomePageAdapter(getChildFragmentManager());

        // Order matters. setFragments must fill mFragments before setAdapter, because getCount
        // reads its size. setHasOptionsMenu leads to the menu callbacks, which use mSession and
        // mPreferences set here.
        setUpApplication();
        setFragments();
        setHasOptionsMenu(true);


        mViewPager.setAdapter(mPageAdapter);
        // Builds the tabs from the adapter's page titles, so the adapter must already be set.
        mHomeTabLayout.setupWithViewPager(mViewPager);
        return mHomeView;
    }

    @Override
    public void onDestroy() {
        // mSession is null if onCreateView never ran, so there is nothing to detach.
        if (mSession != null)
            mSession.detach(mHandler);
        super.onDestroy();
    }

    private void setUpApplication() {
        ApplicationWave app = (ApplicationWave) getActivity().getApplication();

        mTracker = app.getDefaultTracker();
        mSession = app.getSession();
        // Registers for session messages; onDestroy detaches this same handler.
        mSession.attach( mHandler);
        mData = mSession.getDataController();
        // The session's preferences object must be a Preferences, or the cast throws.
        mPreferences = (Preferences) mSession.getPreferences();

        loadDefaultChannelMapPreferences(); // set default channel map preferences
    }

    /**
     * Runs every time the view is created: self button off, world button on, and the saved camera
     * location cleared.
     */
    private void loadDefaultChannelMapPreferences() {
        mPreferences.setChannelSelfButtonChecked(false);
        mPreferences.setChannelWorldButtonChecked(true);
        mPreferences.setLastChannelMapCameraLocation(null);
    }

    private void setFragments() {
        // Retrieve and save the titles for our main fragments
        GROUPS_FRAGMENT_TITLE = getResources().getString(R.string.home_groups_tab_title);
        RECENT_FRAGMENT_TITLE = getResources().getString(R.string.recents_title);
        CONTACTS_FRAGMENT_TITLE = getResources().getString(R.string.home_contacts_tab_name);

        // A fresh set of child fragments is built on every onCreateView. The index given to each
        // matches its position in the list.
        mFragments = new ArrayList<FragmentHomeListParent>();
        mFragments.add(FragmentHomeGroups.newInstance(0, GROUPS_FRAGMENT_TITLE));
        mFragments.add(FragmentHomeRecent.newInstance(1, RECENT_FRAGMENT_TITLE));
        mFragments.add(FragmentHomeContacts.newInstance(2, CONTACTS_FRAGMENT_TITLE));
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the session is missing or disconnected, the title, icon, notification and
        // push-to-talk updates are all skipped.
        if (mSession == null || !mSession.isConnected()) {
            return;
        }

        mActionBar.setTitle(getActivity().getString(R.string.app_full_name));

        updateMuteAllIcon();


        // Clear the unread text notification.
        ((ActivityHome)getActivity()).removeUnreadTextNotification();

        // Reset push-to-talk state unless a private call is in progress.
        if (!mSession.getPushToTalkManager().isInPrivateCallState())
            mSession.getPushToTalkManager().reset();
    }


    /**
     * Counts activated channels whose isMuted is true. A null enumeration counts as 0.
     */
    private int howManyChannelsAreMuted() {
        int mutedCount = 0;

        Enumeration<WtcClientChannel> activeChannels = mSession.getActivatedChannels();

        if (activeChannels != null) {

            while (activeChannels.hasMoreElements()) {
                WtcClientChannel channel = activeChannels.nextElement();
                if (channel.isMuted())
                    mutedCount++;
            }
        }
        return mutedCount;
    }

    /**
     * Counts every activated channel. nextElement is still called to advance the enumeration even
     * though the value is unused.
     */
    private int howManyChannelsAreActive() {
        int channelCount = 0;
        Enumeration<WtcClientChannel> activeChannels = mSession.getActivatedChannels();

        if (activeChannels != null) {
            while (activeChannels.hasMoreElements()) {
                WtcClientChannel channel = activeChannels.nextElement();
                channelCount++;
            }
        }
        return channelCount;
    }

    /**
     * Does nothing if there is no client or no channel manager.
     */
    private void requestMuteChangeOnActiveChannels(Boolean desiredMuteState) {
        WtcClientChannelManager clientChannelManager = null;
        if (mSession.getClient() != null) {
            clientChannelManager = mSession.getClient().getChannelManager();
            if (clientChannelManager != null) {
                clientChannelManager.muteAllActiveChannels(desiredMuteState);
            }
        }
    }

    /**
     * Shows the muted speaker only when areAllChannelsMuted is true; otherwise it shows the plain
     * speaker.
     */
    private void updateMuteAllIcon() {
        if (muteAllButton != null) {
            muteAllButton.setIcon(areAllChannelsMuted() ? R.drawable.ic_speaker_mute : R.drawable.ic_speaker);
        }
    }


    /**
     * With no active channels this returns false, so mute-all then requests mute on. Example: 3
     * active and 2 muted gives false; 3 active and 3 muted gives true. Each call enumerates the
     * session's channels again.
     */
    private boolean areAllChannelsMuted() {
        return ( (howManyChannelsAreActive()) != 0 &&
                (howManyChannelsAreMuted() == howManyChannelsAreActive()) ) ;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
       
        inflater.inflate(R.menu.menu_home, menu);

        muteAllButton = menu.findItem(R.id.action_mute_all);
        updateMuteAllIcon();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuSignout = menu.findItem(R.id.menu_sign_out);



        if (menuSignout != null) {
            String signoutText;

            // Uses the user's display name in the sign-out title when both the self record and its
            // name exist; otherwise it uses the generic title.
            if (mSession.getDataController().getSelf() == null) {
                    signoutText = getString(R.string.menu_sign_out_row_title);
            } else if (mSession.getDataController().getSelf().getDisplayName() != null) {
                signoutText = getString(R.string.settings_menu_sign_out, mSession.getDataController().getSelf().getDisplayName());
            } else {
                    signoutText = getString(R.string.menu_sign_out_row_title);
            }
            menuSignout.setTitle(signoutText);
            // The lock check sits inside the sign-out block, so it runs only when the menu
            // contains the sign-out item.
            if (mPreferences.getSettingsLocked()) {
                // Hide settings items while settings are locked.
                menu.removeItem(R.id.menu_app_settings);
                menu.removeItem(R.id.settings_about_menu);
            }
        }

        MenuItem debugLog = menu.findItem(R.id.menu_debug_log);
        if (debugLog != null) {
            // The log items follow whether logging is enabled. The disable item follows the debug
            // preference, so it is hidden after debug is turned off.
            debugLog.setVisible(WtcLog.isEnabled());
        }

        MenuItem debugLogClear = menu.findItem(R.id.menu_debug_clear);
        if (debugLogClear != null) {
            debugLogClear.setVisible(WtcLog.isEnabled());
        }

        MenuItem debugDisable = menu.findItem(R.id.menu_debug_disable);
        if (debugDisable != null) {
            debugDisable.setVisible(mPreferences.getDebugEnabled());
        }

        //Show Send Feedback menu option to everyone
        MenuItem sendFeedback = menu.findItem(R.id.menu_send_feedback);
        if (sendFeedback != null) {
        	sendFeedback.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the items handled here. Mute-all and unknown items return the
        // superclass result.
        int id = item.getItemId();
        if (id == R.id.menu_app_settings) {
            Intent intent = new Intent(getActivity(), ActivitySettings.class);
            // This extra selects which settings fragment the activity shows. App settings start
            // through ActivityHome.startActivitySettings, while About uses startActivity directly.
            intent.putExtra("settings_fragment_key", "fragment_settings_application");
            ((ActivityHome) getActivity()).startActivitySettings(intent);
        } else if (id == R.id.settings_about_menu) {
            Intent intent = new Intent(getActivity(), ActivitySettings.class);
            intent.putExtra("settings_fragment_key", "fragment_settings_about");
            startActivity(intent);
        } else if (id == R.id.menu_debug_disable) {
            // After this, the debug preference is false, so the next menu preparation hides this
            // item.
            mPreferences.setDebugEnabled(false);
            ((ActivityHome) getActivity()).invalidateTitle();
        } else if (id == R.id.menu_debug_log) {
            Intent intent = new Intent(getActivity(), ActivityDebug.class);
            startActivity(intent);
        }else if (id == R.id.menu_debug_clear) {
            WaveLogCat.clear();
        } else if (id == R.id.action_mute_all) {
            // Toggles: when every active channel is muted it requests false (unmute); otherwise it
            // requests true.
            requestMuteChangeOnActiveChannels(!areAllChannelsMuted());
            return super.onOptionsItemSelected(item);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Nothing is saved during a private call. Otherwise it loads the saved model for the channel
     * id, creating one from the client channel manager's channel if none is saved. It then
     * refreshes the model from the session channel manager's channel and saves it.
     */
    public void persistChannelMute(WtcInt32 channelId) {
        // while a private call is active, ignore mute state being persisted.
        if (!mSession.getPushToTalkManager().isInPrivateCallState()) {
            WaveChannelModel channelModel = mPreferences.getChannel(channelId.value);
            if (channelModel == null) {
                channelModel = new WaveChannelModel(mSession.getClient().getChannelManager().getChannel(channelId));
            }
            channelModel.update(mSession.getChannelManager().getChannel(channelId.value));
            mSession.getPreferences().saveChannel(channelModel);
        }
    }

    /**
     * Serves the pages, their count and the tab titles from mFragments.
     */
    public class HomePageAdapter extends FragmentPagerAdapter {

        public HomePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragments.get(position).getArguments().getString(FRAGMENT_TITLE);
        }
    }

    public void moveToViewPagerGroupsTab() {
        // Position 0 is the groups fragment, following the order in setFragments.
        mViewPager.setCurrentItem(0);
    }

}
