/*
 * Shows the event history for one group or person and keeps it current while the fragment is
 * visible. onCreateView first takes the session, data controller and preferences from the
 * application. It then resolves the group or person from the arguments and wires a ListView to an
 * adapter backed by a shared event list. onResume attaches the weak handler to the session,
 * resolves again and reloads, and onPause detaches it, so session messages reach the fragment only
 * while it is resumed. The list stays on its newest entry unless the user has scrolled away from
 * the bottom.
 */
package com.zalvidor.wave;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class FragmentFeed extends Fragment {

    private final static String TAG = WtcLog
            .TAG(FragmentFeed.class);

    private AdapterFeed mAdapter;

    protected WaveSessionController mSession;

    private WSDKRenderable mRenderable;

    protected WSDKPreferences mPreferences;

    private WSDKDataController mData;

    /**
     * Also held by the adapter; loadData clears and refills it rather than replacing it, so both
     * keep the same list.
     */
    private CopyOnWriteArrayList<WSDKEventModel> mDataContainer;

    private ListView mListView;

    // for potential system person objects being created (those not in the contacts list will need the following
    // fields stored in the object)
    private String mId, mPhone, mDisplayName, mUsername;
	/**
	 * Argument flag that chooses which id key is read, while mIsGroup reflects the type actually
	 * resolved; the two differ when a group id finds no group.
	 */
	private boolean mType;

    // boolean to get type
    private boolean mIsGroup;

    private final WtcWeakReferenceHandler<FragmentFeed> mHandler = new WtcWeakReferenceHandler<FragmentFeed>(
            this) {
        @Override
        protected void handleMessage(FragmentFeed reference, Message msg) {
            reference.handleMessage(msg);
        }
    };

    private void handleMessage(Message msg) {
        switch (msg.what) {
        case Messages.CHANNEL_ACTIVITY: // new event
        case Messages.EVENT_DATA_CHANGED: // contact data changed
            // A null object means reload unconditionally; an object of any other type is skipped,
            // so the cast below cannot fail.
            if (msg.obj == null || msg.obj instanceof WSDKRenderable) {
                loadData((WSDKRenderable)msg.obj);
            }
            break;
        case Messages.PTT_UPDATE_TIMER: // data changed
            loadData(mRenderable);
            break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setupFragment, which reads the data controller that this call fills in.
        setUpApplication();

        // Set up Fragment per parameters from Activity bundle
        setupFragment(getArguments());

        View view = inflater.inflate(R.layout.feed, container, false);
        mListView = (ListView)view.findViewById(R.id.feed_listview);
        mDataContainer = new CopyOnWriteArrayList<>();
        mAdapter = new AdapterFeed(getActivity(), mData, mDataContainer);
        mListView.setAdapter(mAdapter);

        TextView emptyText=(TextView)view.findViewById(R.id.empty_state);
        // Chooses the wording from the resolved type, so a group id that finds no group shows the
        // person wording.
        emptyText.setText(mIsGroup ? R.string.no_activity_for_this_group_in_your_current_session : R.string.no_activity_for_this_person_in_your_current_session );
        mListView.setEmptyView(emptyText);

        mListView.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 1 is a touch drag, which hides the keyboard; any state change turns off
                // auto-scrolling so new events do not pull the list down while the user reads.
                if(scrollState == 1) Utils.hideSoftInput(getActivity(), view);
                //stop at position
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            }

            @Override
            public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // For example, first 10, visible 5 and total 15 give 15, which means the last row
                // is shown, so auto-scrolling to new events resumes.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == totalItemCount) {
                    // In case the above transcript mode had been set to disabled in onScrollStateChanged
                    //jump to end of list when list is not scrolling
                    lw.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });
        setListViewToScroll();
        //to indicate that fragment would like to add its items to the activities option menu
        this.setHasOptionsMenu(true);
		// Assumes the host is ActivityHome; any other host makes this cast throw.
		Utils.showSubtitle(((ActivityHome) getActivity()).getSupportActionBar(), mPreferences.getDebugEnabled());

        return view;
    }

	// check for proper type
	private void setupFragment(Bundle bundle){
		// Needs a non-null argument bundle; a missing key gives false, so the id is then read as a
		// person id.
		mType = bundle.getBoolean("home group");

		// if its a group rather than an identifier, get the group id
		mId = mType ? bundle.getString("group id") : bundle.getString("home group or person id");
        mUsername = bundle.getString("username");

		// if person object contained in mFeed is not in the contacts list, fill person with following variables
		mPhone = bundle.getString("phone number");
		mDisplayName = bundle.getString("name");

		if (mType) {
            mRenderable = mData.getGroupByIdentifier(mId);
        }
		else {
            mRenderable = mData.getSystemPersonByIdentifier(mId);
        }

        // A person not found by id is looked up by username. Without a username, a local person
        // model is built from the bundle fields instead, and with a username that finds nobody the
        // item stays null.
        if (mRenderable == null && !mType && mUsername != null) {
            mRenderable = mData.getSystemPersonByUsername(mUsername);
        }
        else if (mRenderable == null && !mType && mUsername == null) {
            // create a system person using the passed in data
            mRenderable = new WSDKSystemPersonModel(null, mId, mDisplayName, mPhone, null, mUsername, null, false);
        }
        mIsGroup = mRenderable instanceof WSDKGroupModel;
    }

    private void setUpApplication() {
        ApplicationWave applicationWave = (ApplicationWave)getActivity().getApplication();
        mSession = applicationWave.getSession();
        mData = mSession.getDataController();
        mPreferences = mSession.getPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSession != null) {
            mSession.attach(mHandler);
        }
        // Resolves again on each resume, so the feed uses the group or person as the data
        // controller holds it now.
        setupFragment(getArguments());
        loadData(mRenderable);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSession != null) {
            mSession.detach(mHandler);
        }
    }

    private void loadData(WSDKRenderable renderableOfChangedData) {
        // Reloads only for null or for an item equal to the one shown; a null event list leaves
        // the current rows in place.
        if (renderableOfChangedData == null || renderableOfChangedData.equals(mRenderable)){
            ArrayList<WSDKEventModel> appData = mData.getEvents(mRenderable);
            if (appData != null) {
                mDataContainer.clear();
                mDataContainer.addAll(appData);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    //For snapping scroll to bottom
    public void setListViewToScroll(){
        if (mListView!=null) {
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            // Posted so the selection runs after the list has laid out; with 15 rows it selects
            // index 14.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mListView.getCount() - 1);
                }
            });
        }
    }
}
