package com.zalvidor.wave;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionChannelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent events tab. A click opens the event screen for a private call, or for a group call or
 * text message in an activated channel.
 */
public class FragmentHomeRecent extends FragmentHomeListParent implements AdapterView.OnItemClickListener {
    private static final String TAG = WtcLog.TAG(FragmentHomeRecent.class);

    private WaveSessionChannelManager mChannelManager;
    private ArrayList<WSDKEventModel> mDataContainer;

	public static FragmentHomeRecent newInstance(int page, String title) {

		FragmentHomeRecent fragment = new FragmentHomeRecent();
		Bundle args = new Bundle();
		args.putInt("someInt", page);
		args.putString("HOME_FRAGMENT_TITLE", title);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Fetched on first click, once mSession has been set in onCreateView.
        if(null == mChannelManager){
            mChannelManager = mSession.getChannelManager();
        }
        
        // The position indexes the backing list directly, which holds while the adapter shows
        // exactly this list.
        WSDKEventModel event = mDataContainer.get(position);
        String identifier = null;

        // Private call
        if (event.isPrivateCall()) {
            WSDKSystemPersonModel personFromDB = mSession.getDataController().getSystemPersonByIdentifier(event.getSystemPerson().getIdentifier());
            if (personFromDB != null) {
                identifier = personFromDB.getIdentifier();
            }
            else {
                if(mSession.getEndpointManager() != null) {
                    // First check if the endpoint manager has an endpoint created, for when the identifier doesnt exist in the db
                    WtcClientEndpoint endpointFromAlias = mSession.getEndpointManager().getEndpointByCallAlias(event.getSystemPerson().getPhoneNumber());
    
                    if(endpointFromAlias != null) {
                        // Writes the channel id onto the event's own person, so the model in the
                        // list keeps it.
                        event.getSystemPerson().setIdentifier(endpointFromAlias.getChannelId());
                        identifier = endpointFromAlias.getChannelId();
                    }
                }

                if (identifier == null) {
                    // If neither above ways worked, do a desperate search for the contact on the phone. This should really only happen when there is no identifier on the event
                    WSDKSystemPersonModel contact = mSession.getDataController().getSystemPersonDataFromContacts(event.getSystemPerson().getPhoneNumber(), event.getSystemPerson().getSystemPersonId());
                    if (contact == null) {
                        // There's no phone contact, and we can't dial them. Lets see if perhaps their contact exists in the system.
                        contact = mSession.getDataController().getSystemPersonByPhoneNumber(event.getSystemPerson().getDisplayName(), event.getSystemPerson().getPhoneNumber());
                    }
                    if (contact != null && contact.getUsername() != null) { // Username is filled w/ data when contact is on the server. It will be empty on the phones contact list
                        // This swaps in the found person and takes its identifier. Private calls
                        // still launch below even with a null identifier.
                        identifier = contact.getIdentifier();
                        event.setSystemPerson(contact, mData.getSelfSystemPerson().getDisplayName());  
                    }
                }
            }
        }
        else if (event.isGroupCall() || event.isTextMessage()) {
            if(mChannelManager != null) {
                // The group identifier must be a decimal integer string, or parseInt throws
                // NumberFormatException.
                WtcClientChannel channel = mChannelManager.getChannel(Integer.parseInt(event.getGroup().getIdentifier()));
                if (channel != null && channel.isActivated()) { // We need to make sure the channel is activated. Users should only be able to transition into fragment event from channels that they are activated in
                    identifier = event.getGroup().getIdentifier();
                    WSDKGroupModel groupFromDB = mData.getGroupByIdentifier(event.getGroup().getIdentifier());
                    if (groupFromDB != null && groupFromDB.getIdentifier() == null) { // can happen when group identifier isn't populated
                        return;
                    }
                }
            }
        }

        // Connect and disconnect events never open anything. Group calls and text messages need a
        // resolved identifier.
        if (!event.isConnectOrDisconnect()) {            
            if (event.isGroupCall() || event.isTextMessage()) {
                if ( null != identifier ) {
                   launchFragmentEvent(event, identifier);
                }
            }
            else if (event.isPrivateCall()) {
                launchFragmentEvent(event, identifier);
            }
        }
    }

    /**
     * The system person must be non-null, since name, username and phone are always read from it.
     * A group id goes under EXTRA_GROUP_ID, otherwise the id goes under EXTRA_ID.
     */
    private void launchFragmentEvent(WSDKEventModel event, String identifier) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_NAME, event.getSystemPerson().getDisplayName());
        bundle.putBoolean(EXTRA_TYPE, (event.getGroup() == null) ? false : true);
        bundle.putString(EXTRA_USERNAME, event.getSystemPerson().getUsername());
        if (event.getGroup() != null) {
            bundle.putString(EXTRA_GROUP_ID, identifier);
        }
        else {
            bundle.putString(EXTRA_ID, identifier);
        }
        bundle.putString(EXTRA_PHONE, event.getSystemPerson().getPhoneNumber());

        Fragment fragmentEvent = new FragmentEvent();
        fragmentEvent.setArguments(bundle);

        // A separate back stack tag is used for member and group events.
        if (event.isPrivateCall()) {
            WtcLog.info(TAG, "OnItemClick:FragmentEventTransition:\nDisplay Name: " + event.getSystemPerson().getDisplayName() +
                    "\nIdentifier: " + event.getSystemPerson().getIdentifier() +
                    "\nPhone Number: " + event.getSystemPerson().getPhoneNumber()
                    );

            launchFragment(fragmentEvent, "EVENT_MEMBER");
        }
        else {
            WtcLog.info(TAG, "OnItemClick:FragmentEventTransition:\nGroup Name: " + event.getGroup().getGroupName() +
                    "\nIdentifier: " + event.getGroup().getIdentifier()
                    );

            launchFragment(fragmentEvent, "EVENT_GROUP");
        }
    }

    @Override
    protected List getRenderableDataFromController() {
        return mData.getRecentEvents();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser){
            setListViewPositionToTop();
        }
    }

    private void setListViewPositionToTop() {
        if(null != mListView){
            mListView.setSelection(0);
            mListView.requestFocus();
        }
    }

    @Override
    protected ArrayList getRenderablesList() {
        // Created lazily so the adapter and initializeDataList share one instance.
        if(null==mDataContainer){
            mDataContainer = new ArrayList();
        }
        
        return mDataContainer;
    }
}
