/*
 * Base fragment for the home tab lists that keeps a ListView adapter in step with the session's
 * data. onCreateView picks an adapter by the concrete subclass and builds it with the subclass's
 * backing list. onResume attaches a weak-reference handler to the session and onPause detaches it,
 * so session messages arrive only while the fragment is resumed. Those messages reach
 * handleMessage, which either refills the list or just redraws it. Subclasses supply the backing
 * list and fresh data, and initializeDataList copies the fresh data into that list in place.
 */
package com.zalvidor.wave;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentHomeListParent extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = WtcLog.TAG(FragmentHomeListParent.class);
    
    protected WaveSessionController mSession;
    protected WSDKDataController mData;
	protected ListView mListView;
	protected ArrayAdapter mAdapter;
	
	protected Preferences mPreferences;
	
	public static final String SETTINGS_FRAGMENT_KEY = "settings_fragment_key";
	public static final String FRAGMENT_SETTINGS_APPLICATION = "fragment_settings_application";
	public static final String FRAGMENT_SETTINGS_ABOUT = "fragment_settings_about";
	public static final String FRAGMENT_SETTINGS_ACCOUNT = "fragment_settings_account";
	
	/**
	 * Bundle keys for arguments passed to the event fragment; subclasses fill them when launching
	 * it.
	 */
	public static final String EXTRA_GROUP_ID = "group id";
    public static final String EXTRA_TEMP_NAME = "home temp name";
    public static final String EXTRA_TEMP_TYPE = "home temp type";
    public static final String EXTRA_LOCATION = "location extra";
    public static final String EXTRA_LANDING_MAP = "feed or map";
    public static final String EXTRA_BARGED = "barged";
    public static final String EXTRA_ID = "home group or person id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TYPE = "home group";
	/**
	 * Matches the false stored under EXTRA_TYPE for person events; group events store true.
	 */
	public static final boolean EXTRA_TYPE_SYSTEM_PERSON = false;
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PHONE = "phone number";

    /**
     * Holds the fragment only weakly and forwards each message to handleMessage on the fragment.
     */
    private final WtcWeakReferenceHandler<FragmentHomeListParent> mHandler = new WtcWeakReferenceHandler<FragmentHomeListParent>(this) {

        @Override
        protected void handleMessage(FragmentHomeListParent reference, Message msg) {
            reference.handleMessage(msg);
        }
        
    };
    
    /**
     * Disconnect and channels-ready messages refill the list whether or not the session is
     * connected. Data-change and mute messages go through loadData, so they refill only while
     * connected and, for recents, only at the top. PTT timer ticks redraw only the recents list.
     */
    protected void handleMessage(Message msg) {
        switch(msg.what) {
        case Messages.CLIENT_DISCONNECTED:
        case Messages.CHANNELS_AND_ENDPOINTS_READY:
            if (mAdapter != null) {
                initializeDataList();
                mAdapter.notifyDataSetChanged();
            }
            break;
        case Messages.CHANNEL_MUTE_ON:
        case Messages.CHANNEL_MUTE_OFF:
        case Messages.EVENT_DATA_CHANGED:
        case Messages.GROUP_DATA_CHANGED:
        case Messages.PEOPLE_DATA_CHANGED:
            loadData();
            break;
        case Messages.CHANNEL_ACTIVITY:
            mAdapter.notifyDataSetChanged();
            break;
        case Messages.PTT_UPDATE_TIMER:
            if (mAdapter instanceof AdapterRecents) {
                mAdapter.notifyDataSetChanged();
            }
            break;
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);
        
        mListView = (ListView)view.findViewById(R.id.home_listview);
        // Fast scroll is enabled for the contacts list only.
        mListView.setFastScrollEnabled((this instanceof FragmentHomeContacts) ? true : false);

        // The session fields must be set before the adapters below are built, since each adapter
        // is given mSession.
        setUpApplication();
        
        if (this instanceof FragmentHomeRecent) {
            mAdapter = new AdapterRecents(getActivity(), getRenderablesList(), mSession, (FragmentHomeRecent)this);
            // Reloads only when the scroll state changes while row 0 is visible, so the recents
            // list is not reordered under a user who has scrolled down.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mListView.getFirstVisiblePosition() == 0) {
                        loadData();
                    }
                }    
            });
        }
        else if (this instanceof FragmentHomeContacts) {
            mAdapter = new AdapterContacts(getActivity(), getRenderablesList(), mSession, (FragmentHomeContacts)this);
            TextView emptyView = (TextView) view.findViewById(R.id.empty_home_state);
            emptyView.setText(R.string.contacts_empty_state);
            mListView.setEmptyView(emptyView);
        }
        else if (this instanceof FragmentHomeGroups) {
            mAdapter = new AdapterGroups(getActivity(), getRenderablesList(), mSession, (FragmentHomeGroups)this);
            TextView emptyView = (TextView) view.findViewById(R.id.empty_home_state);
            emptyView.setText(R.string.groups_empty_state);
            mListView.setEmptyView(emptyView);
        }
        // When disconnected, the list starts empty until a CHANNELS_AND_ENDPOINTS_READY message or
        // loadData fills it.
        if(mSession.isConnected()) {
            initializeDataList();
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        
        setUpApplication();
        
        return view;
    }
    
    private void setUpApplication() {
        ApplicationWave app = (ApplicationWave) getActivity().getApplication();
        mSession = app.getSession();
        mData = mSession.getDataController();
        mPreferences = (Preferences) mSession.getPreferences();
    }

    public void onResume() {
        super.onResume();

        if (!mSession.getPushToTalkManager().isInPrivateCallState()) {
            // Set the selected channel to empty so that we don't depend on it's state
            ((ActivityHome) getActivity()).setSelectedChannelAndEndpointNull();
        }
        
        if (null != mSession) {
            mSession.attach(mHandler);
        }
        // Catches changes made while the handler was detached during pause.
        loadData();
    }

    public void onPause() {
        super.onPause();
        if (null != mSession) {
            mSession.detach(mHandler);
        }
    }
    
    /**
     * Swaps the fragment into the home container and records a back-stack entry under the same
     * tag. commitAllowingStateLoss lets it commit after state is saved, at the cost that the
     * change may be lost on restore.
     */
    protected void launchFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_container_view, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Reloads the list data when connected. The recents list is only reloaded
     * while its first visible position is the top.
     */
    public void loadData() {
        // Lists other than recents keep true, so they reload whenever connected. Recents scrolled
        // so that row 5 is first visible gives false and skips the reload.
        boolean isRecentsAtTop = true;
        
        if (this instanceof FragmentHomeRecent){
            isRecentsAtTop = (mListView.getFirstVisiblePosition() == 0);
        }
                
        if (isRecentsAtTop && mSession.isConnected() && null!=mAdapter) {
            initializeDataList();
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void initializeDataList() {
        // Clears and refills the same list object rather than replacing it, because the adapter
        // was built with that instance. An empty result leaves the list empty, which shows the
        // empty-state text for contacts and groups.
        getRenderablesList().clear();
        getRenderablesList().addAll(getRenderableDataFromController());
    }
    
    protected abstract List getRenderableDataFromController();
    
    protected abstract ArrayList getRenderablesList();
}
