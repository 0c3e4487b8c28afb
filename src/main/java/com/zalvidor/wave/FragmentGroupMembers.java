/*
 * Shows the members of one group in a list and keeps it current while the screen is visible.
 * onCreateView gets the session, data controller and preferences from the application, finds the
 * group from the "home group or person id" argument, and binds an adapter to a backing list that
 * loadData refills from the group's actionable people. Between onResume and onPause the fragment
 * attaches a weak-reference handler to the session, so that people, group, location and connection
 * messages reload the list, and it runs a repeating redraw timed to when members' fresh locations
 * go stale. Tapping a member other than the signed-in user opens an event fragment for that
 * person.
 */
package com.zalvidor.wave;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;
import com.zalvidor.wave.thinclient.util.WtcInt32;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates a ListView which lists the members of a Wave group.
 */
public class FragmentGroupMembers extends Fragment {

    public static final String FRAGMENT_TAG = "MEMBERS";
    private static final String TAG = WtcLog.TAG(FragmentGroupMembers.class);
    /**
     * Backing list shared with the adapter by reference; loadData clears and refills this same
     * instance, and item clicks index into it by position, so it must stay in adapter order.
     */
    private ArrayList<WSDKSystemPersonModel> mDataContainer;
    private ListView mListView;
    private AdapterGroupMembers mAdapter;
    private WSDKGroupModel mGroup;
    protected WaveSessionController mSession;
    protected WSDKDataController mData;
    private WSDKPreferences mPreferences;
    private Tracker mTracker;
    private ActionBar mActionBar;
    private TextView mMemberCountText;

    /**
     * Receives session messages through mHandler, which is attached only between onResume and
     * onPause. All six data and connection messages fall through to a full reload rather than an
     * incremental update.
     */
    private void handleMessage(Message m) {
        switch (m.what) {

            case Messages.CLIENT_DISCONNECTED:
            case Messages.ENDPOINT_PROPERTIES_UPDATED:
            case Messages.DEVICE_CONNECTION_STATE_CHANGE:
            case Messages.GROUP_DATA_CHANGED:
            case Messages.PEOPLE_DATA_CHANGED:
            case Messages.DATA_CONTROLLER_LOCATION_CHANGED:
                loadData();
                break;

            case Messages.CHANNEL_DEACTIVATED:
                WtcLog.debug(TAG, "       handleMessage - CHANNEL_DEACTIVATED");
                WaveSessionEvent.WaveSessionEventChannelDeactivated sessionEvent =
                        (WaveSessionEvent.WaveSessionEventChannelDeactivated) m.obj;
                // The channel id is turned into a string because the group identifier is a string;
                // if the deactivated channel is the group on screen, the fragment leaves through a
                // back press.
                if (String.valueOf(sessionEvent.mChannel.getIdUnique()).equals(mGroup.getIdentifier())) {
                    getActivity().onBackPressed();
                }
                break;

            default:
                break;
        }
    }

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setUpApplication must run first, because setupFragment looks the group up through mData,
        // which setUpApplication assigns.
        setUpApplication();
        setupFragment(getArguments());

        final View view = inflater.inflate(R.layout.activity_group_member_list, container, false);
        mMemberCountText = (TextView) view.findViewById(R.id.displayMemberNum);
        mListView = (ListView)view.findViewById(R.id.listview);
        mDataContainer = new ArrayList<>();
        // The adapter gets the group id now; loadData passes a corrected id later through
        // setGroupId if this one was missing.
        mAdapter = new AdapterGroupMembers(this.getActivity(), mDataContainer, mSession, this, mGroup.getIdentifier());
        mListView.setAdapter(mAdapter);
        setListener();
        setHasOptionsMenu(true);

        return view;
    }
    /**
     * Redraws the rows without reloading data, then reschedules itself, so it loops until onPause
     * removes it. The delay is recomputed on each pass from the members' current location states.
     */
    private Runnable refreshMapPin = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
            mHandler.postDelayed(refreshMapPin, getNextLocationRefreshTime());
        }
    };
    @Override
    public void  onResume() {
        super.onResume();
        // Push-to-talk state is reset on return to this screen, except while a private call is in
        // progress.
        if(mSession != null && mSession.getPushToTalkManager() != null) {
            if(!mSession.getPushToTalkManager().isInPrivateCallState()) {
                mSession.getPushToTalkManager().reset();
            }
        }

        ActivityHome activityHome = (ActivityHome) getActivity();
        // A group with no identifier cannot be shown, so the fragment backs out.
        if (mGroup!=null && mGroup.getIdentifier() == null && activityHome != null) {
            getActivity().onBackPressed();
        } else if (activityHome != null && mSession != null && mSession.getChannelManager() != null
                && mSession.getChannelManager().getClientChannelManager() != null &&
                mSession.getChannelManager().getClientChannelManager().getChannel(new WtcInt32(
                        Integer.valueOf(mGroup.getIdentifier()))) == null) {
            // The channel is no longer available. Go back to the list.
            activityHome.onBackPressed();
        } else {
            if (activityHome != null) {
                // Reached only when the group's channel still exists, so the activity's selection
                // is cleared before attaching and loading.
                activityHome.setSelectedChannelAndEndpointNull();
            }
            if (mPreferences != null && mSession.getAnalytics() != null) {
                mSession.getAnalytics().sendGroupMembers();
            }
            if (mSession != null) {
                // Attaching before loadData means a change that arrives during the load still
                // triggers another reload.
                mSession.attach(mHandler);
            }
            // The group is looked up again from the arguments, so a group object replaced in the
            // data controller while paused is picked up before the list loads.
            setupFragment(getArguments());

            loadData();
            mHandler.postDelayed(refreshMapPin, getNextLocationRefreshTime());
        }
    }

    /**
     * Holds the fragment through a weak reference so queued messages and the pending refresh
     * runnable do not keep it alive; each message is forwarded to the private handleMessage.
     */
    private final WtcWeakReferenceHandler<FragmentGroupMembers> mHandler = new WtcWeakReferenceHandler<FragmentGroupMembers>(this) {
        @Override
        protected void handleMessage(final FragmentGroupMembers reference, final Message msg) {
            reference.handleMessage(msg);
        }
    };

    @Override
    public void  onPause() {
        super.onPause();
        if (mSession != null) {
            mSession.detach(mHandler);
        }
        // Without removing the runnable, the refresh loop would keep rescheduling itself after the
        // fragment is paused.
        mHandler.removeCallbacks(refreshMapPin);
    }

    /**
     * Creates listener for list of individual group members.
     */
    public void setListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the backing list directly, which only works while the
                // adapter shows mDataContainer in the same order.
                WSDKSystemPersonModel showPerson = mDataContainer.get(position);
                WSDKSystemPersonModel selfSystemPerson = mData.getSelfSystemPerson();
                // The tap is ignored when the signed-in person or their username is unknown, or
                // when the row is that same user (usernames compared ignoring case).
                if (selfSystemPerson == null || selfSystemPerson.getUsername() == null || selfSystemPerson.getUsername().equalsIgnoreCase(showPerson.getUsername())) {
                    WtcLog.info(TAG, "OnItemClick:Not Actionable    SelfPerson: "+selfSystemPerson+"    ShowPerson: "+showPerson);
                    if (selfSystemPerson != null) {
                        WtcLog.info(TAG, "    DisplayName: "+selfSystemPerson.getDisplayName());
                    }
                    if (showPerson != null) {
                        WtcLog.info(TAG, "    Display Name: "+showPerson.getDisplayName()+
                                "    Identifier: "+showPerson.getIdentifier()+"    Phone Number: "+showPerson.getPhoneNumber());
                    }
                    return;
                }

                // Only members with a phone number open the event screen; others do nothing.
                if (showPerson.getPhoneNumber() != null && mGroup.getIdentifier() != null) {
                    Bundle groupMemberBundle = new Bundle();
                    // false marks the target as a person rather than a group; the group id travels
                    // separately under "group id".
                    groupMemberBundle.putBoolean("home group", false);
                    groupMemberBundle.putString("home group or person id", showPerson.getIdentifier());
                    groupMemberBundle.putString("name", showPerson.getDisplayName());
                    groupMemberBundle.putString("username", showPerson.getUsername());
                    groupMemberBundle.putString("phone number", showPerson.getPhoneNumber());
                    groupMemberBundle.putString("group id", mGroup.getIdentifier());
                    groupMemberBundle.putParcelable("location extra", showPerson.getLocation());
                    WtcLog.info(TAG, "OnItemClick:FragmentEventTransition: Display Name: "+showPerson.getDisplayName()+
                            " Identifier: "+showPerson.getIdentifier()+" Phone Number: "+showPerson.getPhoneNumber());
                    Fragment eventMemberFragment = new FragmentEvent();
                    eventMemberFragment.setArguments(groupMemberBundle);

                    launchEventMemberFragment(eventMemberFragment, "EVENT_MEMBER");
                }
            }
        });
    }

    /**
     * Runs on each onCreateView, so the endpoint map preferences return to their defaults each
     * time this view is built.
     */
    private void setUpApplication() {
        final ApplicationWave application = (ApplicationWave) this.getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mSession = application.getSession();
        mPreferences = mSession.getPreferences();
        mData = mSession.getDataController();

        // Reset the endpoint map preferences to their defaults for this view.
        loadDefaultEndpointMapPreferences();
    }

    /**
     * Unchecks the self button, checks the world button and clears the last map camera location.
     */
    private void loadDefaultEndpointMapPreferences() {
        ((Preferences)mPreferences).setEndpointSelfButtonChecked(false);
        ((Preferences)mPreferences).setEndpointWorldButtonChecked(true);
        ((Preferences)mPreferences).setLastEndpointMapCameraLocation(null);
    }

    /**
     * Retrieves the group and sets up the action bar.
     * @param bundle Bundle received from the caller fragment.
     */
    private void setupFragment(Bundle bundle) {

        // Retrieve group.
        String mId = bundle.getString("home group or person id");
        // The group is found by the string identifier from the arguments; the title falls back to
        // an empty string when the group has no name.
        mGroup = mData.getGroupByIdentifier(mId);

        // Sets up the apps look and feel
        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Sets the actionbar title with the Group's name.
        if (mGroup.getGroupName() == null) {
            mActionBar.setTitle("");
        }
        else {
            mActionBar.setTitle(mGroup.getGroupName());
        }
    }

    /**
     * Populates listview with group members.
     */
    private void loadData(){
            // A group without an id or name is looked up again from the arguments, and any id
            // found is passed to the adapter so its rows match the group.
            if(mGroup.getIdentifier() ==null || mGroup.getGroupName() == null){
                setupFragment(getArguments());
                if(mGroup.getIdentifier() != null){
                    mAdapter.setGroupId(mGroup.getIdentifier());
                }
            }
            // The list is cleared before the group's people are read, so if getActionablePeople
            // returns null the list stays empty.
            mDataContainer.clear();
            List<WSDKSystemPersonModel> groupList = mGroup.getActionablePeople();
            // The count shown comes from getMemberCount, not from the list size, and it also picks
            // the plural form (for example, 1 selects the singular). A leading space is added
            // before formatting.
            mMemberCountText.setText(String.format(" "+this.getActivity().getResources(). getQuantityString(R.plurals.members_number_of, mGroup.getMemberCount()), mGroup.getMemberCount()));

            // Add each member of group to group arraylist to be displayed.
            if (mGroup != null && groupList != null){
                mDataContainer.addAll(groupList);
                mAdapter.notifyDataSetChanged();
                // The click listener is set again; it replaces the one set in onCreateView rather
                // than adding a second.
                setListener();
            }
        }

    /**
     * Delay in milliseconds until the next redraw, between 0 and five minutes. Example: with now =
     * 1,000,000 and one Fresh location timed 800,000, next = min(1,300,000, 1,100,000) =
     * 1,100,000, so the result is 100,000. Locations that are not Fresh are ignored.
     */
    private long getNextLocationRefreshTime() {
        final long DIFFERENCE = 5L * 60L * 1000L;
        long now = new Date().getTime();
        long next = now + DIFFERENCE;

        final List<WSDKSystemPersonModel> persons = mGroup.getSystemPeople();
        if (persons != null) {
            for (WSDKSystemPersonModel person : persons) {
                WtcClientEndpointLocation location = person.getLocation();
                if (location != null) {
                    long time = location.getTime();
                    WtcClientEndpointLocation.LocationState state = location.getStateOfLocation();
                    if (state == WtcClientEndpointLocation.LocationState.Fresh) {
                        time += DIFFERENCE;  // Refresh location if already fresh to detect when it gets stale.
                        next = Math.min(next, time);
                    }
                }
            }
        }
        // If a fresh location's time plus five minutes is already past, for example 600,000 +
        // 300,000 = 900,000 against now = 1,000,000, the result falls back to a full five minutes.
        if (next < now) {
            next = now + DIFFERENCE;  // If calculated time is in the past, refresh location later.
        }
        return next - now;
    }

    /**
     * Replaces the current fragment with the {@code newFragment} passed in as a parameter.
     * @param newFragment Fragment to replace current fragment.
     */
    private void launchEventMemberFragment(Fragment newFragment, String fragmentTag) {
        // The event fragment replaces this one in the home container and is put on the back stack,
        // so Back returns to the member list.
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_container_view, newFragment, fragmentTag);
        transaction.addToBackStack(fragmentTag);
        // Commit the transaction to perform the update
        transaction.commit();
    }

    /**
     * Launches a fragment for showing the events list for a WSDKGroupModel or a WSDKSystemPersonModel
     * and starts the mapview when the event is of type WSDKSystemPersonModel.
     * @param selectedObject the selected Wave Group or the Wave System Person
     */
    public void launchEventMemberFragment(WSDKRenderable selectedObject, Location loc)  {
        // Builds the event fragment's arguments from the selected object's identifier and
        // username. "feed or map" is true only for a person with a non-null location.
        if (selectedObject instanceof WSDKGroupModel || selectedObject instanceof WSDKSystemPersonModel) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("home group", false);
            arguments.putString("home group or person id", ((WSDKSystemPersonModel)
                    selectedObject).getIdentifier());
            if ((selectedObject instanceof WSDKSystemPersonModel) && (loc != null)) {
                arguments.putBoolean("feed or map", true);
            } else {
                arguments.putBoolean("feed or map", false);
            }
            arguments.putString("username", ((WSDKSystemPersonModel)
                    selectedObject).getUsername());
            Fragment memberSelected = new FragmentEvent();
            memberSelected.setArguments(arguments);
            launchEventMemberFragment(memberSelected, "EVENT_MEMBER");
        }
    }
}
