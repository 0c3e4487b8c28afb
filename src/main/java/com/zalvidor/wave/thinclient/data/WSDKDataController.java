package com.zalvidor.wave.thinclient.data;

import android.os.Handler;
import android.os.Message;

import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientEndpointDisposition;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.WtcClientPhoneCall;
import com.zalvidor.wave.thinclient.WtcFeatureCapabilities;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKContactModel;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.thinclient.model.WSDKEventModel.EventType;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants.WtcpEndpointFlags;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.session.WaveSessionChannelManager;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;
import com.zalvidor.wave.thinclient.textmessaging.WtcClientTextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles all Wave data for the application.
 */
public class WSDKDataController
{

	/** The Constant ID_SELF. */
	public static final String ID_SELF = "1";

	/** The log tag. */
	private static final String TAG = WtcLog.TAG(WSDKDataController.class);

	/** The session controller. */
	protected WaveSessionController mSession;

	/** The Handler. */
	protected WtcWeakReferenceHandler<WSDKDataController> mHandler;

	/** The People map. */
	protected HashMap<String, WSDKPersonModel> mPeopleMap;

	/** The Contact map. */
	protected HashMap<String, WSDKContactModel> mContactMap;

	/** The Group map. */
	protected HashMap<String, WSDKGroupModel> mGroupMap;

	/** The Event list. */
	protected CopyOnWriteArrayList<WSDKEventModel> mEventList;

	/** The System person map. */
	protected HashMap<String, WSDKSystemPersonModel> mSystemPersonMap;

	private final int DOESNT_MATCH = -1;

	// Sequence used to assign uid to WSDKRenderableItems;
	protected Integer uniqueSequence = 1;

	// Map username to ReferenceHint for sending private calls
	private HashMap<String, String> usernameToReferenceHint = new HashMap<String, String>();
	// Map to Handle Request Pair
	private HashMap<String, Boolean> usernameToReferenceHintRequest = new HashMap<String, Boolean>();

	/** The name of the last removed channel. */
	private String mLastRemovedChannelName;

	/** Used to reset data when a user signs out. */
	boolean doesHaveInitialConnect;

	/** The m speaking endpoints. */
	protected Set<String> mSpeakingEndpoints;

	/** The m deactivate talkgroups requested by settings. */
	protected Set<String> mDeactivateTalkgroupsRequestedBySettings;

	/** The m activate talkgroups requested by settings. */
	protected Set<String> mActivateTalkgroupsRequestedBySettings;

	/** Map used to store unread messages from offline system people*/
	protected Map<String, List<WSDKEventModel>> mUnreadSystemPersonEventMap;

	private Handler mSpeakingEndpointNotificatinoHandler = new Handler();
	/**
	 * Ticker that sends message 447 once now and then every 1000 ms. It keeps re-posting itself
	 * until some caller removes it with removeCallbacks: the clear methods, or a speaker-list
	 * update that leaves mSpeakingEndpoints empty.
	 */
	private Runnable mSpeakingEndpointNotificationRunnable = new Runnable()
	{
		@Override
		public void run() {

			// Drops any copy still queued before re-posting, so repeated post() calls from new
			// speakers never leave more than one instance in the queue.
			mSpeakingEndpointNotificatinoHandler.removeCallbacks(mSpeakingEndpointNotificationRunnable);
			mSession.sendMessage(Messages.PTT_UPDATE_TIMER, 0, 0, null);
			mSpeakingEndpointNotificatinoHandler.postDelayed(this, 1000);	
		}
	};

	/*
	 * Key is the channel info unique ID as a string<br />
	 * Value is an {@link ArrayList} of endpoint IDs as a string which are speaking right now
	 */
	private HashMap<String, ArrayList<String>> groupToChannelActivitySpeakingList = new HashMap<String, ArrayList<String>>();

	
	// True if current version of SPC supports location updates
	boolean hasLocationUpdatesOnSPC;
	
	/**
	 * The Constructor.
	 *
	 * @param sessionController the sessionController
	 */
	public WSDKDataController(WaveSessionController sessionController)
	{	
		mSession = sessionController;

		mHandler = new WtcWeakReferenceHandler<WSDKDataController>(this)
		{
			@Override
			protected void handleMessage(WSDKDataController reference, Message msg)
			{
				reference.handleMessage(msg);
			}
		};
		mSession.attach(mHandler);
		mPeopleMap = new HashMap<String, WSDKPersonModel>();
		mContactMap = new HashMap<String, WSDKContactModel>();
		mGroupMap = new HashMap<String, WSDKGroupModel>();
		mEventList = new CopyOnWriteArrayList<WSDKEventModel>();
		mSystemPersonMap = new HashMap<String, WSDKSystemPersonModel>();
		mSpeakingEndpoints = new HashSet<String>();
		mDeactivateTalkgroupsRequestedBySettings = new HashSet<String>();
		mActivateTalkgroupsRequestedBySettings = new HashSet<String>();
		mUnreadSystemPersonEventMap = new HashMap<String, List<WSDKEventModel>>();		
	}

	/**
	 * Handle message.
	 *
	 * @param msg                    the msg
	 */
	private void handleMessage(Message msg)
	{
		switch (msg.what)
		{	
		case Messages.CHANNELS_AND_ENDPOINTS_READY: // connected
			// Recorded on each connect from the server version the client reports.
			hasLocationUpdatesOnSPC = WtcFeatureCapabilities.hasLocationUpdatesOnSPC( mSession.getClient().getServerVersion());
			clientDidConnect();
			break;

		case Messages.DEVICE_CONNECTION_STATE_CHANGE:
			// With any arg1 other than 99, message 300 is handled exactly like 101.
			if( msg.arg1 == 99 ) {
				clientDidDisconnect();
				adjustRequiredDataOnDisconnect();
			}
			// falls through
		case Messages.CLIENT_DISCONNECTED:
			clientDidDisconnect();
			adjustRequiredDataOnDisconnect();		
			break;
		case Messages.CHANNEL_PROPERTIES: // channel properties
			onChannelPropertiesGet((WaveSessionEvent.WaveSessionEventChannelProperties) msg.obj);
			break;
		case Messages.CHANNEL_ACTIVATED: // channel activated
			onChannelActivated((WaveSessionEvent.WaveSessionEventChannelActivated) msg.obj);
			break; 
		case Messages.CHANNEL_DEACTIVATED: // channel deactivated
			onChannelDeactivated((WaveSessionEvent.WaveSessionEventChannelDeactivated) msg.obj);
			break;
		case Messages.PRIVATE_CALL_CONNECTED: // private call connected
			this.processCallConnected((WaveSessionEvent.WaveSessionEventPhoneCallConnected) msg.obj);
			break;
		case Messages.PRIVATE_CALL_HANGUP: // private call hangup
			this.processCallHangup((WaveSessionEvent.WaveSessionEventPhoneCallHangup) msg.obj);
			break;
		case Messages.ADDRESS_BOOK_RECEIVED: // address book loaded
			reloadContactData(); 
			break;
		case Messages.TEXT_MESSAGE_RECEIVED: // text message
			convertTextMessageToEvent((WtcClientTextMessage) msg.obj, msg.arg1);
			break;
		case Messages.RESPONSE_SIGNOUT: // signed out
			clientDidSignOut();
			break;
		case Messages.LOCATION_SHUTOFF: // location shutoff
			processLocationShutoff();
			break;
		default:
			break;
		}
	}	

	/**
	 * Clears the location data of self.
	 */
	private void processLocationShutoff() {
		// Clears the location of the self system person and of each of its people.
		WSDKSystemPersonModel self = getSelfSystemPerson();
		if( self != null) {
			for( WSDKPersonModel person : self.getPeople())
				if( person != null) {
					if( person.getLocation() != null) {
						person.setLocation(null);
					}
				}
			if( self.getLocation() != null) {
				self.setLocation(null);
			}
		}
	}

	/**
	 * On channel properties get.
	 *
	 * @param channelProperties the channel properties
	 */
	private void onChannelPropertiesGet( WaveSessionEvent.WaveSessionEventChannelProperties channelProperties) {
		// A null name is ignored. The new name is copied into the group of every stored event,
		// because events hold their own group objects. Message 907 is sent only when the name
		// actually changed, ignoring case.
		String groupID = channelProperties.mChannel.getIdUnique();
		String groupName =  channelProperties.mChannel.getName();
		if(groupName == null)
		{
			return;
		} 
		synchronized (mGroupMap)
		{
			WSDKGroupModel groupModel = mGroupMap.get(groupID);
			if(groupModel != null)
			{
				if(groupModel.getGroupName() != null && !groupModel.getGroupName().equalsIgnoreCase(groupName))
				{	
					groupModel.setGroupName(groupName);
					for(WSDKEventModel event : mEventList)
					{
						if(event.getGroup() != null && event.getGroup().getIdentifier().equalsIgnoreCase(groupID))
							event.getGroup().setGroupName(groupName);
					}
					mSession.sendEmptyMessage(Messages.GROUP_DATA_CHANGED);
				}
			}

			// The group id must be a decimal integer string, or parseInt throws.
			mSession.getChannelManager().updateChannelNameInAllChannelsInfosSorted(Integer.parseInt(groupID), groupName);
		}
	}

	/**
	 * On channel activated.
	 *
	 * @param sessionEventChannelActivated the session event channel activated
	 */
	private void onChannelActivated(WaveSessionEvent.WaveSessionEventChannelActivated sessionEventChannelActivated)
	{
		WtcClientChannel clientChannel = sessionEventChannelActivated.mChannel;
		String channelName = clientChannel.getName();
		String channelID = Integer.toString(clientChannel.getIdSession().value);
		int endpointCount = clientChannel.getEndpointCount();
		WSDKGroupModel groupModel = new WSDKGroupModel(channelName, channelID, null, endpointCount);

		// Activations arriving before the session reports channels and endpoints ready add no
		// history entry, but the group is still stored.
		if(mSession != null && mSession.getChannelsAndEndpointsReady() )
		{
			createActivationEvent(groupModel, EventType.TalkGroupActivated);
		}
		updateGroup(groupModel);
	}

	/**
	 * On channel deactivated.
	 *
	 * @param sessionEventChannelDeactivated the session event channel deactivated
	 */
	private void onChannelDeactivated(WaveSessionEvent.WaveSessionEventChannelDeactivated sessionEventChannelDeactivated)
	{
		WtcClientChannel clientChannel = sessionEventChannelDeactivated.mChannel;
		String channelID = Integer.toString(clientChannel.getIdSession().value);
		WtcpEndpointInfoList endpointInfoList = clientChannel.getEndpointsTalking();
		List<WtcpEndpointInfo> list = Collections.list(endpointInfoList.elements());
		WSDKGroupModel groupModel;
		synchronized (mGroupMap)
		{
			groupModel	= mGroupMap.get( channelID );
		}
		if( groupModel != null)
		{
			if(mSession != null && mSession.getChannelsAndEndpointsReady())
			{
				createActivationEvent(groupModel, EventType.TalkGroupDeactivated);
			}
			synchronized (mPeopleMap)
			{
				// Closes the open group call event of each endpoint still talking in the channel.
				// Such an endpoint must be in mPeopleMap.
				for (WtcpEndpointInfo info : list)
				{
					if (mSpeakingEndpoints.contains(info.getId()))
					{
						mSpeakingEndpoints.remove(info.getId());
						getNullEndDateGroupCallEvent(Integer.parseInt(channelID), mPeopleMap.get(info.getId()).getDisplayName()).setEndDate(new Date());
					}
				}
			}
			synchronized (mGroupMap)
			{
				mGroupMap.remove(channelID);
				mSession.sendMessage(Messages.GROUP_DATA_CHANGED, 0, 0, null);
			}
			// Kept for getLastRemovedChannelName, which turns null into "".
			mLastRemovedChannelName = groupModel.getGroupName();
		}
	}

	/**
	 * Adjust required data on disconnect.
	 */
	private void adjustRequiredDataOnDisconnect()
	{
		// Ends every open private or group call at the moment of disconnect. Other events are
		// kept.
		synchronized (mEventList)
		{
			WtcLog.info(TAG, "Finishing all events");
			clearDisconnectData();
			for (WSDKEventModel event : mEventList)
			{
				if( event != null)
					if (event.getEndDate() == null && (event.isPrivateCall() || event.isGroupCall()))
					{
						event.setEndDate(new Date());
					}
			}
		}
		mSession.sendMessage(Messages.EVENT_DATA_CHANGED, 0, 0, null);	
	}
	
	/**
	 * Gets the next sequence value.
	 *
	 * @return the next sequence value
	 */
	private String getNextSequenceValue() {
		// Increments before use, so the first uid handed out is "2".
		uniqueSequence++;

		return uniqueSequence.toString();
	}

	/**
	 * Reloads the contacts from the address book. Only entries of type 2 or with a phone number are kept.
	 */
	protected void reloadContactData() {
		Enumeration<WtcpAddressBookInfo> addressBook = mSession.getAddressBookInfoList();

		if ( addressBook != null ) {
			// The old contacts are cleared only when an address book is available. A null
			// enumeration leaves them as they were.
			mContactMap.clear();

			while (addressBook.hasMoreElements()) {
				WtcpAddressBookInfo entry = addressBook.nextElement();

				// Keeps entries of type "2" and any entry that has a phone number.
				if (entry.itemType.equals( "2" ) || entry.itemPhoneNumber != null ) {
					updateContact(new WSDKContactModel(entry.itemDisplayName, entry.itemUserName, entry.itemType, entry.itemPhoneNumber, null));
				}
			}

			mSession.sendMessage( Messages.DATA_CONTROLLER_CONTACTS_UPDATED, 0, 0, null);
		}
	} 

	public void updateGroupData()
	{
		Enumeration<WtcClientChannel> activeChannels = mSession.getActivatedChannels();
		// Adds groups for activated channels that are not yet mapped, and renames mapped ones
		// whose name differs ignoring case. Channels with a null name are skipped.
		if ( activeChannels != null) {
			while(activeChannels.hasMoreElements()) {
				WtcClientChannel channel = activeChannels.nextElement();
				if ( channel != null) {		
					WSDKGroupModel groupModel = mGroupMap.get( channel.getIdUnique());
					if ( groupModel != null) {
						if ( channel.getName() != null){
							String groupName = groupModel.getGroupName();
							if ( groupName != null && !groupName.equalsIgnoreCase(channel.getName())){
								WSDKGroupModel modelToUpdated = new WSDKGroupModel(channel.getName(), channel.getIdUnique(), null, channel.getEndpointCount());
								updateGroup(modelToUpdated);
							}
						}
					}else {
						if (channel.getName() != null) {
							WSDKGroupModel modelToUpdated = new WSDKGroupModel(channel.getName(), channel.getIdUnique(), null, channel.getEndpointCount());
							updateGroup(modelToUpdated);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the activation event.
	 *
	 * @param groupModel the group model
	 * @param eventType the event type
	 */
	private void createActivationEvent(WSDKGroupModel groupModel, EventType eventType)
	{
		WSDKEventModel event = new WSDKEventModel(mSession.getContext(), null, null, groupModel, null, new Date(), new Date(), eventType, null, null, false);

		synchronized (mEventList)
		{
			mEventList.add(event);
		}
	}

	protected ArrayList<WSDKSystemPersonModel> getActionableSystemPeople() {
		ArrayList<WSDKSystemPersonModel> systemPeople = new ArrayList<WSDKSystemPersonModel>();
	
		synchronized (mSystemPersonMap) {
			if ( mSystemPersonMap.size() > 0) {
				for (String key : mSystemPersonMap.keySet()) {
					WSDKSystemPersonModel systemPerson = mSystemPersonMap.get(key);
					
					// Each system person appears at most once. It qualifies if it has a valid
					// display name and at least one non-self person flagged visible.
					for ( WSDKPersonModel person : systemPerson.getPeople()) {
						boolean isSelf = person.isSelf(); 
						boolean isVisible = false;
						if (person.getStatus() != null && WtcpConstants.WtcpEndpointFlags.isVisible( person.getStatus().longValue())) isVisible = true;
						if (isSelf == false && systemPerson.hasValidDisplayname() && isVisible) {
							systemPeople.add(systemPerson);
							break;
						}

					}			
				}
			}
		}

		return systemPeople;
	}


	/**
	 * Update event.
	 *
	 * @param event the event
	 * @param renderableGroupOrSystemPerson the renderable group or system person
	 */
	public void updateEvent(WSDKEventModel event, WSDKRenderable renderableGroupOrSystemPerson)
	{
		event.setUid(getNextSequenceValue());

		synchronized (mEventList)
		{
			mEventList.add(event);
		}
		mSession.sendMessage(Messages.EVENT_DATA_CHANGED, 0, 0, renderableGroupOrSystemPerson);
	}

	/**
	 * Gets the recent events.
	 *
	 * @return the recent events
	 */
	public ArrayList<WSDKEventModel> getRecentEvents()
	{
		ArrayList<WSDKEventModel> recentEvents = new ArrayList<WSDKEventModel>();
		synchronized (mEventList)
		{
			if (mEventList.size() > 0)
			{
				// Newest first, with Disconnect markers left out.
				for (int i = mEventList.size() - 1; i >= 0; i--)
				{
					WSDKEventModel eventModel = mEventList.get(i);
					if ( eventModel.getType() != EventType.Disconnect)
					{
						recentEvents.add(mEventList.get(i));
					}
				}
			}
		}
		return recentEvents;
	}

	/**
	 * Gets the last removed channel name.
	 *
	 * @return the last removed channel name
	 */
	public String getLastRemovedChannelName() {
		return mLastRemovedChannelName == null ? "" : mLastRemovedChannelName;
	}

	// **** UPDATE CODE ***** //

	/**
	 * Method to update the value of the passed in Contact.
	 *
	 * @param contact the contact
	 */
	public void updateContact(WSDKContactModel contact)
	{
		// Contacts are keyed by lower-cased username, so lookups ignore case. Null fields in the
		// incoming contact never overwrite stored values.
		WSDKContactModel updatedContact = getContactByUsername(contact.getUserName());

		if (updatedContact == null) {
			mContactMap.put(contact.getUserName().toLowerCase(), contact);
		} else {
			if (contact.getDisplayName() != null)	{					
				updatedContact.setDisplayName(contact.getDisplayName());
			}
			if (contact.getUserName() != null) {
				updatedContact.setUserName(contact.getUserName());
			}
			if (contact.getPhoneNumber() != null) {
				updatedContact.setPhoneNumber(contact.getPhoneNumber());
			}
			if (contact.getType() != null) {
				updatedContact.setType(contact.getType());
			}
			if (contact.getLatestStatus() != null) {
				updatedContact.setLatestStatus(contact.getLatestStatus());
			}
			mContactMap.put( updatedContact.getUserName().toLowerCase(), updatedContact);
		}			
	}

	/**
	 * Updates a WSDKPersonModel in the mPeopleMap
	 * If found, this method updates corresponding models.
	 * If not found, the person is added.
	 * 
	 * @param person the person
	 */
	public void updatePerson(WSDKPersonModel person)
	{
		synchronized (mPeopleMap) {
			// Merges only non-null fields into the stored person. A new location also sends
			// message 915 with that person.
			WSDKPersonModel updatedPerson = mPeopleMap.get( person.getIdentifier());

			if( updatedPerson != null && updatedPerson.getIdentifier() != null) {
				if (person.getDisplayName() != null) updatedPerson.setDisplayName( person.getDisplayName());
				if (person.getPhoneNumber() != null) updatedPerson.setPhoneNumber( person.getPhoneNumber());
				if (person.getUsername() != null) updatedPerson.setUsername( person.getUsername());
				if (person.getStatus() != null) updatedPerson.setStatus( person.getStatus());
				if(person.getLocation() != null) { 
					updatedPerson.setLocation(person.getLocation());
					mSession.sendMessage(Messages.DATA_CONTROLLER_LOCATION_CHANGED, 0, 0, updatedPerson);
				}
				if (person.getDisposition() != null) updatedPerson.setDisposition( person.getDisposition());				
				if (person.getSystemPersonId() != null) updatedPerson.setSystemPersonId( person.getSystemPersonId());
				if (updatedPerson.getIdentifier() != null) mPeopleMap.put( updatedPerson.getIdentifier(), updatedPerson);
			}
			else {
				mPeopleMap.put( person.getIdentifier(), person);			
			}
		}
	}

	public String getReferenceHintForUsername(String username) {
		return ( username == null || !usernameToReferenceHint.containsKey(username)) ? null :  usernameToReferenceHint.get( username.toLowerCase());
	}

	
	/**
	 * Method to update the value of the passed in System Person. If not found, a new System Person is added.
	 *
	 * @param person the person
	 */
	public void updateSystemPerson(WSDKPersonModel person)
	{	
		// A person belongs to at most one system person. If no system person holds an equal
		// person, a new one is created and keyed by the person's identifier. Otherwise the found
		// one takes the non-null fields.
		synchronized (mSystemPersonMap)
		{
			WSDKSystemPersonModel updatedSystemPerson = new WSDKSystemPersonModel();
			boolean containsPerson = false;

			for (String key : mSystemPersonMap.keySet()) {
				updatedSystemPerson = mSystemPersonMap.get(key);
				for (WSDKPersonModel innerPerson : updatedSystemPerson.getPeople()) {
					if (innerPerson.equals(person))
					{
						containsPerson = true; 
						break;
					}
				}
				if (containsPerson) {
					break;
				}
			}

			if (!containsPerson)
			{
				updatedSystemPerson = new WSDKSystemPersonModel( person);
				updatedSystemPerson.addPerson(person);
				mSystemPersonMap.put(person.getIdentifier(), updatedSystemPerson);
			}
			else {
				if (person.getDisplayName() != null) updatedSystemPerson.setDisplayName(person.getDisplayName());	
				if (person.getPhoneNumber() != null) updatedSystemPerson.setPhoneNumber( person.getPhoneNumber());
				if (person.getUsername() != null) updatedSystemPerson.setUsername(person.getUsername());
				if (person.getStatus() != null) updatedSystemPerson.setStatus(person.getStatus());
				if (updatedSystemPerson.getIdentifier() != null) mSystemPersonMap.put(updatedSystemPerson.getIdentifier(), updatedSystemPerson);
			}

			// Once the system person id is known, every other system person with a matching id is
			// folded into this one. Removal goes through the iterator, because removing through
			// the map while iterating it would fail.
			if (person.getSystemPersonId() != null) {
				updatedSystemPerson.setSystemPersonId(person.getSystemPersonId());
				Iterator<Entry<String, WSDKSystemPersonModel>> it = mSystemPersonMap	.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, WSDKSystemPersonModel> pair = it.next();
					WSDKSystemPersonModel matchingSystemPerson = (WSDKSystemPersonModel) pair.getValue();

					if (!updatedSystemPerson.equals(matchingSystemPerson)) {
						if (updatedSystemPerson.hasMatchingSystemPersonId(matchingSystemPerson.getSystemPersonId())) {
							mergeSystemPeople(updatedSystemPerson,matchingSystemPerson);
							it.remove();
						}
					}
				}								
			}
			if(person.getLocation() != null) {
				updatedSystemPerson.setLocation(person.getLocation());
				mSession.sendMessage(Messages.DATA_CONTROLLER_LOCATION_CHANGED, 0, 0, updatedSystemPerson);
			}
		}
		// Sent after the map lock is released, on every call, whether anything changed or not.
		mSession.sendMessage( Messages.PEOPLE_DATA_CHANGED, 0, 0, null);
	}


	/**
	 * Method to call for merging two system people
	 * 
	 * @param absorbingSystemPerson - System Person to absorb info.
	 * @param systemPerson - System Person to remove and absorb information from
	 */
	private void mergeSystemPeople(WSDKSystemPersonModel absorbingSystemPerson, WSDKSystemPersonModel systemPerson) {
		
		//Merge Data
		if ( absorbingSystemPerson.getDisplayName() == null && systemPerson.getDisplayName() != null) absorbingSystemPerson.setDisplayName(systemPerson.getDisplayName());
		if ( absorbingSystemPerson.getPhoneNumber() == null && systemPerson.getPhoneNumber() != null) absorbingSystemPerson.setPhoneNumber(systemPerson.getPhoneNumber());
		if ( absorbingSystemPerson.getUsername() == null && systemPerson.getUsername() != null) absorbingSystemPerson.setUsername(systemPerson.getUsername());
			
		for (WSDKPersonModel innerPerson : systemPerson.getPeople()) {					
			// Merge all People into new Person
			absorbingSystemPerson.addPerson(innerPerson);
		}
		// Replace the absorbed System Person in the groups
		synchronized (mGroupMap) {
			for (String key : mGroupMap.keySet()) {
				WSDKGroupModel group = mGroupMap.get(key);
				if (group.contains(systemPerson)) {
					group.addSystemPerson(absorbingSystemPerson);
					group.removeSystemPerson(systemPerson);
				}
			}
		}
		// Keeps the cached self reference pointing at a system person that still exists in the
		// map.
		if(systemPerson.equals(mSelfSystemPerson)) mSelfSystemPerson=absorbingSystemPerson;
		// The absorbed model is left with no people, so containsPersonByIdentifier no longer
		// matches it from any stale reference.
		systemPerson.clearPeople();
	}

	/**
	 * Updates a WSDKGroupModel in the mGroupMap.
	 * If the WSDKGroupModel to be updated is found the method updates associated collections.
	 * If not found, the group is added.
	 * 
	 * @param group the name of the group
	 */
	public void updateGroup(WSDKGroupModel group)	{

		synchronized (mGroupMap) {

			// Only the name is merged into an existing group, and message 907 is sent on every
			// call.
			WSDKGroupModel updatedGroup = mGroupMap.get( group.getIdentifier());

			if( updatedGroup != null && updatedGroup.getIdentifier() != null) {
				if ( group.getGroupName() != null) updatedGroup.setGroupName( group.getGroupName());
				mGroupMap.put( updatedGroup.getIdentifier(), updatedGroup);
			}
			else {				
				mGroupMap.put( group.getIdentifier(), group);			
			}
		}
		mSession.sendMessage( Messages.GROUP_DATA_CHANGED, 0, 0, null);
	}

	// **** CLEAR DATA **** //

	/**
	 * Reset Complete Data, except for saved Events and Contacts.
	 */
	public void clearDisconnectData()
	{
		// Events and contacts survive a disconnect. People, system people, groups, hints and
		// speakers do not, and the ticker is stopped.
		WtcLog.info(TAG, "All Data Cleared, except Events and Contacts");
		

		synchronized (mPeopleMap)
		{
			mPeopleMap.clear();	
		}

		synchronized(mSystemPersonMap){
			mSystemPersonMap.clear();
		}

		synchronized (mGroupMap)
		{
			mGroupMap.clear();
		}
		synchronized(usernameToReferenceHint) {
			usernameToReferenceHint.clear();
		}
		synchronized(usernameToReferenceHintRequest) {
			usernameToReferenceHintRequest.clear();
		}
		mGroupMap.clear();
		mSpeakingEndpoints.clear();
		mSpeakingEndpointNotificatinoHandler.removeCallbacks(mSpeakingEndpointNotificationRunnable);
	}	

	/**
	 * Reset Complete Data, including Events and Contacts.
	 */
	public void clearMaps()
	{
		WtcLog.info(TAG, "All Data Cleared");
		mEventList.clear();

		synchronized (mPeopleMap)
		{
			mPeopleMap.clear();	
		}

		synchronized(mSystemPersonMap) {
			mSystemPersonMap.clear();
		}

		synchronized (mGroupMap)
		{
			mGroupMap.clear();
		}
		synchronized(usernameToReferenceHint) {
			usernameToReferenceHint.clear();
		}
		synchronized(usernameToReferenceHintRequest) {
			usernameToReferenceHintRequest.clear();
		}
		mContactMap.clear();
		mSpeakingEndpoints.clear();
		mSpeakingEndpointNotificatinoHandler.removeCallbacks(mSpeakingEndpointNotificationRunnable);
	}

	// Notifications //

	public void clientDidSignOut()
	{
		// Resetting the flag makes the next connect be handled as the first one, with Connect
		// inserted at index 0.
		doesHaveInitialConnect = false;
		clearMaps();
	}

	/**
	 * Client did disconnect.
	 */
	public void clientDidDisconnect()
	{		
		synchronized (mEventList)
		{
			if (doesHaveInitialConnect == true)
			{
				int i;
				// Stops at the newest Disconnect event. i ends at 0 only when none exists at
				// indexes 1 and up, and only then is a new one added, so repeated disconnects add
				// one marker. With an empty list, i starts at -1 and nothing is added.
				for ( i=mEventList.size()-1; i > 0 ;  i--)
				{
					WSDKEventModel eventModel = mEventList.get(i);

					if ( eventModel.getType() == EventType.Disconnect){
						break;
					}
				}
				if ( i == 0)
				{
					WSDKEventModel event = new WSDKEventModel(mSession.getContext(), EventType.Disconnect,  new Date(), true);
					mEventList.add(event);
				}
			}
		}
	}

	/**
	 * Client did connect.
	 */
	public void clientDidConnect()
	{

		// The first connect of a session puts a Connect event at index 0. On a reconnect, the
		// newest Disconnect event is turned into a Connect event that spans the outage, and any
		// older Disconnect events are dropped. Example: [Connect, Text, Disconnect(start 10:00)]
		// and a reconnect at 10:05 give [Connect, Text, Connect(10:00 to 10:05)].
		boolean beenPlaced = false;
		WSDKEventModel connect = new WSDKEventModel( mSession.getContext(), EventType.Connect, new Date(), true);

		if (doesHaveInitialConnect == true)
		{	
			synchronized (mEventList)
			{
				// Walks from the end down to index 1, so removing at i never shifts an index not
				// yet visited. Index 0 is never examined.
				for ( int i=mEventList.size()-1; i > 0 ;  i--)
				{
					WSDKEventModel event = mEventList.get(i);
					if ( event != null)
						if ( event.getType() == EventType.Disconnect && beenPlaced == false){
							// The end date has to be set from the new start date before that start
							// date is overwritten with the disconnect time.
							connect.setEndDate( connect.getStartDate() );
							connect.setStartDate( event.getStartDate());
							mEventList.remove(i);
							mEventList.add(i,connect);
							beenPlaced = true;
						}
						else if ( event != null && event.getType() == EventType.Disconnect && beenPlaced)
							mEventList.remove(i);
				}
			}
			if ( beenPlaced == false)
			{
				synchronized(mEventList){
					mEventList.add(0, connect);
				}
			}
		}else
		{
			synchronized (mEventList)
			{
				mEventList.add( 0, connect);
			}
			doesHaveInitialConnect = true;
		}
		mSession.sendMessage(Messages.EVENT_DATA_CHANGED, 0, 0, null);
	}

	// ***** GETTERS ***** //

	/**
	 * Gets the self system person.  It may be out of date the second it starts
	 * @return the self system person
	 */
	public WSDKSystemPersonModel getSelfSystemPerson() {
		// Refreshed on every call, so the cached field reflects the latest lookup.
		mSelfSystemPerson = this.getSystemPersonByIdentifier(ID_SELF);
		return mSelfSystemPerson;
	}

	private WSDKSystemPersonModel mSelfSystemPerson;

	/**
	 * Gets the system person by identifier.
	 *
	 * @param identifier the identifier
	 * @return the system person by identifier
	 */
	public WSDKSystemPersonModel getSystemPersonByIdentifier(String identifier ) {
		// The direct key lookup is used only when that system person has a system person id.
		// Otherwise every system person is searched for one holding the identifier. Returns null
		// when nothing matches.
		WSDKSystemPersonModel systemPerson = mSystemPersonMap.get(identifier);
		if ( systemPerson == null || systemPerson.getSystemPersonId() == null) {
			synchronized (mSystemPersonMap) {
				for (String key : mSystemPersonMap.keySet()) {
					systemPerson = mSystemPersonMap.get(key); 
					if (systemPerson.containsPersonByIdentifier(identifier))
							return systemPerson;
				}
				return null;
			}
		}
		return systemPerson;
	}

	public List<WSDKSystemPersonModel> getSystemPeopleByUsername(String username) {

		List<WSDKSystemPersonModel> retSysPeople = new ArrayList<WSDKSystemPersonModel>();

		synchronized (mSystemPersonMap) {
			for (String key : mSystemPersonMap.keySet()) {
				WSDKSystemPersonModel systemPersonModel = mSystemPersonMap.get(key);
				// Case-insensitive match that may return several system people, and an empty list
				// when none match.
				if(systemPersonModel.getUsername() != null && systemPersonModel.getUsername().equalsIgnoreCase(username))
					retSysPeople.add(systemPersonModel);
			}
		}

		return retSysPeople;
	}

	/**
	 * Gets the system person by username.
	 *
	 * @param username the username
	 * @return the system person by username
	 */
	public WSDKSystemPersonModel getSystemPersonByUsername(String username) {

		WSDKSystemPersonModel retVal = null;

		synchronized (mContactMap) {
			WSDKContactModel contactModel = mContactMap.get( username.toLowerCase());

			if ( contactModel != null)
			{
				// Builds a fresh model from the contact map and does not look up mSystemPersonMap.
				// username must not be null.
				retVal = new WSDKSystemPersonModel( null, null, contactModel.getDisplayName(), contactModel.getPhoneNumber(), contactModel.getLatestStatus(), contactModel.getUserName(), null, false);
			}
		}
		return retVal;
	}
	/**
	 * Gets the system person by phone number.
	 *
	 * @param displayName the dsiplay name
	 * @param phoneNumber the phone number
	 * @return the system person by phone number
	 */
	public WSDKSystemPersonModel getSystemPersonByPhoneNumber(String displayName, String phoneNumber) {

		synchronized (mSystemPersonMap){
			for (String key : mSystemPersonMap.keySet()) {
				WSDKSystemPersonModel retSysPerson = mSystemPersonMap.get(key);				
				// Returns a copy when the phone number matches. When nothing matches it builds a
				// new placeholder, so it never returns null.
				if (retSysPerson.getPhoneNumber() != null && retSysPerson.getPhoneNumber().equalsIgnoreCase(phoneNumber)) 
					return retSysPerson.getCopyOfThis();
			}				
		}
		return new WSDKSystemPersonModel( null, null, displayName, phoneNumber, null,  null, null, false);
	}

	/**
	 * Gets the system person by SPCID.
	 *
	 * @param SPCID the SPCID
	 * @return the system person by SPCID
	 */
	public WSDKSystemPersonModel getSystemPersonBySPCID(String SPCID) {

		synchronized (mSystemPersonMap){
			for (String key : mSystemPersonMap.keySet()) {
				WSDKSystemPersonModel model = mSystemPersonMap.get(key);				
				// Case-insensitive match on the system person id. Returns null when none matches.
				if (model.getSystemPersonId() != null && model.getSystemPersonId().equalsIgnoreCase(SPCID))
					return model;
			}				
		}

		return null;
	}

	/**
	 * Gets the system person data from contacts.
	 *
	 * @param phoneNumber the phone number
	 * @param SPCID the SPCID
	 * @return the system person data from contacts
	 */
	public WSDKSystemPersonModel getSystemPersonDataFromContacts(String phoneNumber, String SPCID) {

		WSDKContactModel contactModel = null;

		synchronized (mContactMap) {
			for (String key : mContactMap.keySet()) {
				WSDKContactModel contact = mContactMap.get(key);

				// The first contact matching by system person id or by phone number wins. The
				// contact's SPCID flag decides which constructor slot receives its latest
				// identifier.
				if (contact.getLatestIdentifier() != null && SPCID != null && contact.getLatestIdentifier()
						.equalsIgnoreCase(SPCID)) {
					contactModel = contact;
					break;
				}
				else if (contact.getPhoneNumber() != null	&& phoneNumber != null && contact.getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
					contactModel = contact;
					break;
				}
			}
		}
		return (contactModel != null)?(contactModel.getSPCIDFlag())
				? new WSDKSystemPersonModel(contactModel.getLatestIdentifier(), null, contactModel.getDisplayName(), contactModel.getPhoneNumber(), contactModel.getLatestStatus(), contactModel.getUserName(), null, false)
				: new WSDKSystemPersonModel(null, contactModel.getLatestIdentifier(), contactModel.getDisplayName(), contactModel.getPhoneNumber(), contactModel.getLatestStatus(), contactModel.getUserName(), null, false) : null;
	}

	/**
	 * Gets the self person.
	 *
	 * @return the self person
	 */
	public WSDKPersonModel getSelf()
	{
		return getPersonByIdentifier( ID_SELF);
	}

	/**
	 * Gets the person by identifier.
	 *
	 * @param identifier the identifier
	 * @return the person by identifier
	 */
	public WSDKPersonModel getPersonByIdentifier(String identifier)
	{
		synchronized (mPeopleMap) {
			return mPeopleMap.get(identifier);
		}
	}

	/**
	 * Gets the group by identifier.
	 *
	 * @param identifier the identifier
	 * @return the group by identifier
	 */
	public WSDKGroupModel getGroupByIdentifier(String identifier)
	{
		// Never returns null. A missing id yields a group whose identifier is null.
		WSDKGroupModel group  = mGroupMap.get(identifier);

		if ( group == null)
		{
			group = new WSDKGroupModel( null,  null,  null, 0);
		}

		return group;
	}

	/**
	 * Gets the contact by username.
	 *
	 * @param username the username
	 * @return the contact by username
	 */
	protected WSDKContactModel getContactByUsername(String username) {
		return mContactMap.get( username.toLowerCase());
	}

	/**
	 * Gets the events.
	 *
	 * @param renderable the renderable
	 * @return the events
	 */
	public ArrayList<WSDKEventModel> getEvents(WSDKRenderable renderable) {

		if (renderable != null)
		{
			if (renderable instanceof WSDKGroupModel){			
				return getEvents(( WSDKGroupModel) renderable);
			}        		
			if (renderable instanceof WSDKSystemPersonModel){				        
				return getEvents(( WSDKSystemPersonModel) renderable);
			}
		}
		return null;
	}
	// Get Events for Group
	/**
	 * Gets the events.
	 *
	 * @param groupModel the group model
	 * @return the events
	 */
	private ArrayList<WSDKEventModel> getEvents( WSDKGroupModel groupModel)
	{
		ArrayList<WSDKEventModel> events = new ArrayList<WSDKEventModel>();
		String groupModelId = groupModel.getIdentifier();

		synchronized (mEventList)
		{
			if ( groupModelId != null)
			{
				for (WSDKEventModel event : mEventList)
				{
					WSDKGroupModel group = event.getGroup();

					// Connect events belong to every group's history, alongside events whose group
					// id matches case-insensitively.
					if (event.getType() == EventType.Connect)
					{
						events.add(event);
					}

					if (group != null)
					{
						String groupId = group.getIdentifier();
						if (groupId != null && groupId.equalsIgnoreCase(groupModelId))
						{
							events.add(event);
						}
					}
				}
			}
		}
		return events;
	}

	/**
	 * Gets the events.
	 *
	 * @param systemPerson the system person
	 * @return the events
	 */
	// Get Events for System Person
	private ArrayList<WSDKEventModel> getEvents( WSDKSystemPersonModel systemPerson)
	{
		ArrayList<WSDKEventModel> events = new ArrayList<WSDKEventModel>();
		String systemPersonUserName = systemPerson.getUsername();
		String systemPersonPhoneNumber = systemPerson.getPhoneNumber();

		synchronized (mEventList) {

			// Username is preferred over phone number. When both are null the result is empty.
			if ( systemPersonUserName != null) {
				for (WSDKEventModel event : mEventList) {	

					if (event.isPrivateCall()) {
						String eventSystemPersonUserName = event.getSystemPerson().getUsername();
						if (eventSystemPersonUserName != null && eventSystemPersonUserName.equalsIgnoreCase(systemPersonUserName)) {
							events.add(event);
						}
					}
					else if (event.getType() == EventType.Connect) {
						events.add(event);
					}
				}
			}
			else if (systemPersonPhoneNumber != null) {
				for (WSDKEventModel event : mEventList) {

					if (event.isPrivateCall()) {
						if (event.getSystemPerson() != null && event.getSystemPerson().getPhoneNumber() != null
								&& event.getSystemPerson().getPhoneNumber().equalsIgnoreCase(systemPersonPhoneNumber)) {
							events.add(event);
						}}
					else if (event.getType() == EventType.Connect){
						events.add(event);
					}
				}
			}	
		}
		return events;
	}

	// Get All Events
	/**
	 * Gets the events.
	 *
	 * @return the events
	 */
	public List<WSDKEventModel> getEvents()
	{
		// Returns the backing list itself. Changes made through it change the controller's
		// history.
		return mEventList;
	}	

	/**
	 * Gets the active groups.
	 *
	 * @return the active groups
	 */

	public ArrayList<WSDKGroupModel> getGroups()
	{
		ArrayList<WSDKGroupModel> groups = new ArrayList<WSDKGroupModel>();
		WaveSessionChannelManager sessionChannelManager = mSession.getChannelManager();

		synchronized (mGroupMap)
		{
			for (String key : mGroupMap.keySet())
			{
				WSDKGroupModel group = mGroupMap.get(key);
				if(sessionChannelManager != null)
				{
					// Only groups whose channel is currently activated are returned. Group
					// identifiers must parse as integers. Returns an empty list when there is no
					// channel manager.
					WtcClientChannel channel = (WtcClientChannel) sessionChannelManager.getChannel(Integer.valueOf(group.getIdentifier())); 
					if(channel != null && channel.isActivated())
					{
						groups.add(group);
					}
				}
			}
		}

		if ( groups.size() > 1)
		{		
			sortGroupByGroupName( groups);
		}

		return groups;
	}

	/**
	 * Gets the people.
	 *
	 * @return the people
	 */
	public ArrayList<WSDKPersonModel> getPeople()
	{
		ArrayList<WSDKPersonModel> people = new ArrayList<WSDKPersonModel>();

		synchronized (mPeopleMap) {

			for (String key : mPeopleMap.keySet()) {
				WSDKPersonModel person = mPeopleMap.get(key);
				people.add(person);
			}
		}

		if (people.size() > 1) {
			sortPeopleByDisplayName(people);
		}	

		return people;
	}

	/**
	 * Gets the contacts.
	 *
	 * @return the contacts
	 */
	public ArrayList<WSDKContactModel> getContacts()
	{
		ArrayList<WSDKContactModel> contacts = new ArrayList<WSDKContactModel>();

		synchronized (mContactMap) {
			for( String key : mContactMap.keySet()) {
				WSDKContactModel contact = mContactMap.get(key);		
				contacts.add(contact);
			}
		}

		if ( contacts.size() > 1)
		{
			sortContactsByDisplayName(contacts);
		}		

		return contacts;

	}
	/**
	 * Gets the events for a specific group.
	 *
	 * @param groupId the group id
	 * @return All events for a specific group
	 */
	private List<WSDKEventModel> getEventsForGroup(String groupId)	{
		WSDKGroupModel groupModel = new WSDKGroupModel(null, groupId, null, 0);		
		return getEvents(groupModel);
	}

	/**
	 * Sets all events associated with group to viewed
	 * @param groupId
	 */
	public void setEventsAsViewedForGroup(String groupId) {

		List<WSDKEventModel> events = getEventsForGroup(groupId);

		for (WSDKEventModel eventModel : events) {
			// Only text message events carry a viewed state to set.
			if (eventModel.isTextMessage()) {
				eventModel.setHasBeenViewed();
			}
		}
	}

	public int getUnviewedEventsForGroup(String groupId) {
		List<WSDKEventModel> events = getEventsForGroup(groupId);
		int count = 0;
		for (WSDKEventModel eventModel : events) {
			// Only text messages count as unviewed.
			if (eventModel.hasBeenViewed() == false && eventModel.isTextMessage()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Creates a person for a given enpoint identifier(This is used in cases where we cannot find a person in our map). 
	 * currently this is only responsible for creating a badly formed model
	 *               
	 * @param identifier the identifier
	 * @return Created person - always unparsed
	 */
	protected WSDKPersonModel createPersonByIdentifier(String identifier ) {
		return new WSDKPersonModel(null, null, identifier, null, null, null, false);        	
	}

	/**
	 * Convert text message to event.
	 *
	 * @param textMessage the text message
	 * @param channelId the channel id
	 */
	public void convertTextMessageToEvent(WtcClientTextMessage textMessage, Integer channelId) {
		WSDKPersonModel personModel = getPersonByIdentifier(textMessage.getEndpointId());

		if(personModel == null) {
			if( mSession.getEndpointManager() != null) {
				WtcClientEndpoint clientEndpoint = mSession.getEndpointManager().getEndpointByEndpointId(textMessage.getEndpointId());

				if( clientEndpoint != null) {

					personModel = new WSDKPersonModel(clientEndpoint.getPropertyEpSpcId(), clientEndpoint.getDisplayName(), clientEndpoint.getChannelId(), clientEndpoint.getPhoneNumber(), clientEndpoint.getFlags(), clientEndpoint.getUserName(), false);
				} 
			}

			// Fallback person carrying only the endpoint id, used when neither the map nor the
			// endpoint manager knows the sender.
			if( personModel == null) {
				personModel = createPersonByIdentifier(textMessage.getEndpointId());
			}
		}

		// getGroupByIdentifier never returns null, so the event is always reported against the
		// group.
		WSDKGroupModel groupModel = getGroupByIdentifier(channelId.toString());
		WSDKSystemPersonModel renderableGroupOrSystemPerson = getSystemPersonByIdentifier(textMessage.getEndpointId());

		if( renderableGroupOrSystemPerson == null || renderableGroupOrSystemPerson.getIdentifier() == null) {
			WtcClientEndpoint clientEndpoint = mSession.getEndpointManager().getEndpointByEndpointId(textMessage.getEndpointId());
			if( clientEndpoint != null) {
				renderableGroupOrSystemPerson = new WSDKSystemPersonModel(clientEndpoint);
			}
		}

		EventType type;

		if (textMessage.isSelf()) {
			type = EventType.SelfText;
		}
		else  {
			type = EventType.Text;
		}

		WSDKEventModel eventModel = new WSDKEventModel(mSession.getContext(), null, null, groupModel, (WSDKSystemPersonModel) renderableGroupOrSystemPerson, new Date(), new Date(), type, textMessage.getText(), null, textMessage.isSelf());

		updateEvent(eventModel, (groupModel != null) ? groupModel : (WSDKSystemPersonModel) renderableGroupOrSystemPerson);
	}

	/**
	 * Updates speaking list from channel activity
	 * 
	 * @param channelActivity
	 */
	public void onChannelActivity(WtcpChannelActivity channelActivity)
	{
		saveSpeakingEndpoint(channelActivity);
		updateChannelEndpoints(channelActivity);
	}

	/**
	 * Save speaking endpoint.
	 *
	 * @param channelActivity the channel activity
	 */
	private void saveSpeakingEndpoint(WtcpChannelActivity channelActivity)
	{
		WtcpEndpointInfoList endpointInfoList = channelActivity.activityEndpoints;
		List<WtcpEndpointInfo> list = Collections.list(endpointInfoList.elements());
		WSDKGroupModel groupModel = mGroupMap.get(Integer.toString(channelActivity.channelId));
		WaveSessionChannelManager channelManager = mSession.getChannelManager();

		if((groupModel == null) && (channelManager != null))
		{
			// Requires the channel manager to know this channel, because getChannel's result is
			// used without a null check.
			updateGroup(new WSDKGroupModel(channelManager.getChannel(channelActivity.channelId).getName(), Integer.toString(channelActivity.channelId), null, channelActivity.endpointCount));	
		}
		else if(groupModel != null)
		{
			groupModel.setMemberCount(channelActivity.endpointCount);
		}

		for (WtcpEndpointInfo info : list)
		{
			WSDKPersonModel person = getPersonByIdentifier(info.getId());
			WSDKSystemPersonModel systemPerson = getSystemPersonByIdentifier(info.getId());
			// Endpoints not flagged visible are ignored in both branches. A visible endpoint that
			// stops speaking ends its open group call event.
			if (!WtcpEndpointFlags.isSpeaking(info.getFlags()) && WtcpEndpointFlags.isVisible(info.getFlags()))
			{
				if (person != null && systemPerson != null)
				{
					person.setIsSpeaking(false);
					systemPerson.setIsSpeaking(false);	

				}
				if (mSpeakingEndpoints.size() > 0)
				{
					removeFromSpeakingList(channelActivity, info);
				}
			}

			if (WtcpEndpointFlags.isSpeaking(info.getFlags()) && WtcpEndpointFlags.isVisible(info.getFlags()))
			{
				if (person != null && systemPerson != null)
				{
					person.setIsSpeaking(true);
					systemPerson.setIsSpeaking(true);

					// The receive intro plays only for another speaker, while the local user is
					// not connecting, talking or in a private call, and only when the channel is
					// not muted.
					if((mSession.getPreferences() != null) && !person.isSelf() && (channelManager != null) &&
							(mSession.getPushToTalkManager() != null) && (mSession.getPlatformManager() != null) &&
							(!mSession.getPushToTalkManager().isInConnectingState()) && !mSession.getPushToTalkManager().isInTalkingState() &&
							!mSession.getPushToTalkManager().getIsInConnectedPrivateCall())
					{								
						WtcClientChannel channel = channelManager.getChannel(channelActivity.channelId);

						if((channel != null) && !channel.isMuted())
						{
							mSession.getPlatformManager().soundPlayGroupPttRxIntro();
						}
					}
				}
				updateSpeakingList(channelActivity, info);
			}
		}
	}

	/**
	 * Gets the channel activity I ds for group.
	 *
	 * @param groupID the group id
	 * @return the channel activity I ds for group
	 */
	public ArrayList<String> getChannelActivityIDsForGroup(String groupID)
	{
		return groupToChannelActivitySpeakingList.get(groupID);
	}

	/**
	 * Update speaking list.
	 *
	 * @param channelActivity the channel activity
	 * @param endpointInfo the endpoint info
	 */
	protected void updateSpeakingList(WtcpChannelActivity channelActivity, WtcpEndpointInfo endpointInfo)
	{
		// Records the start of a group call. The event is created with a null end date, and
		// removeFromSpeakingList later finds it by channel and display name and closes it.
		mSpeakingEndpoints.add(endpointInfo.getId());

		ArrayList<String> groupToChannelActivitySpeakingListArrayList = groupToChannelActivitySpeakingList.get(Integer.toString(channelActivity.channelId));

		if(groupToChannelActivitySpeakingListArrayList != null)
		{
			// The per-channel list is an ArrayList, so one endpoint added twice is listed twice.
			// remove() drops only one copy.
			groupToChannelActivitySpeakingListArrayList.add(endpointInfo.getId());
			groupToChannelActivitySpeakingList.put(Integer.toString(channelActivity.channelId), groupToChannelActivitySpeakingListArrayList);
		}
		else
		{
			ArrayList<String> newSpeakingList = new ArrayList<String>();
			newSpeakingList.add(endpointInfo.getId());
			groupToChannelActivitySpeakingList.put(Integer.toString(channelActivity.channelId), newSpeakingList);
		}

		WtcLog.info(TAG, "UpdateSpeakingList: AddToSpeakingList:  EndpointID: " + endpointInfo.getId());


		mSpeakingEndpointNotificatinoHandler.post(mSpeakingEndpointNotificationRunnable);

		WSDKSystemPersonModel selectedSystemPerson = getSystemPersonByIdentifier(endpointInfo.getId());
		WSDKSystemPersonModel selectedSystemPersonCopy;

		if( selectedSystemPerson != null)
			selectedSystemPersonCopy = selectedSystemPerson.getCopyOfThis();
		else {
			WtcClientEndpoint clientEndpoint = mSession.getEndpointManager().getEndpointByEndpointId(endpointInfo.getId());
			selectedSystemPersonCopy = new WSDKSystemPersonModel(clientEndpoint);
		}

		WSDKGroupModel group = getGroupByIdentifier(Integer.toString(channelActivity.channelId));

		// getGroupByIdentifier returns a blank group with a null identifier instead of null, and
		// that blank group is detected here.
		if (group.getIdentifier() == null)
		{
			WtcClientChannel channel = mSession.getChannelManager().getChannel(channelActivity.channelId);
			group = new WSDKGroupModel(channel.getName(), channel.getIdUnique(), null, channelActivity.endpointCount);			
		}

		// Endpoint id ID_SELF marks the local user's own transmissions.
		boolean isSelfEvent = (endpointInfo.getId().equalsIgnoreCase(ID_SELF)) ? true : false;
		EventType type = (isSelfEvent) ? EventType.SelfGroupCall : EventType.GroupCall;  

		WSDKEventModel event = new WSDKEventModel(mSession.getContext(), null, null, group, selectedSystemPersonCopy, new Date(), null, type, null, null, isSelfEvent);
		updateEvent(event, group);
	}

	/**
	 * Removes endpoint information from speaking list.
	 *
	 * @param channelActivity the channel activity
	 * @param endpointInfo the endpoint info
	 */
	protected void removeFromSpeakingList(WtcpChannelActivity channelActivity,  WtcpEndpointInfo endpointInfo )
	{
		if(mEventList.size() > 0)
		{
			// Matching is by display name within the channel, so two speakers with the same name
			// in one channel share a match.
			WSDKEventModel eventModel = getNullEndDateGroupCallEvent(channelActivity.channelId, endpointInfo.getDisplayName());

			if(eventModel != null)
			{
				mSpeakingEndpoints.remove(endpointInfo.getId());

				ArrayList<String> groupToChannelActivitySpeakingListArrayList = groupToChannelActivitySpeakingList.get(Integer.toString(channelActivity.channelId));

				if(groupToChannelActivitySpeakingListArrayList != null)
				{
					groupToChannelActivitySpeakingListArrayList.remove(endpointInfo.getId());	
					groupToChannelActivitySpeakingList.put(Integer.toString(channelActivity.channelId), groupToChannelActivitySpeakingListArrayList);
				}

				WtcLog.info(TAG, "RemoveFromSpeakingList:  EndpointID: " + endpointInfo.getId());
				eventModel.setEndDate(new Date());

				if( eventModel.isIsSelf()) mSession.getAnalytics().sendGroupCallPTTDuration( eventModel.getEndDate().getTime() - eventModel.getStartDate().getTime());
			}
		}

		// The ticker stops once nobody is speaking, and message 447 is still sent one final time.
		if(mSpeakingEndpoints.size() == 0)
		{
			mSpeakingEndpointNotificatinoHandler.removeCallbacks(mSpeakingEndpointNotificationRunnable);
		}
		mSession.sendMessage(Messages.PTT_UPDATE_TIMER, 0, 0, null);
	}

	/**
	 * Process call offer.
	 *
	 * @param callOffer the call offer
	 */
	public void processCallOffer( WtcpCallOffer callOffer) {

		//Not Implemented
	}

	/**
	 * Process call progress.
	 *
	 * @param callProgress the call progress
	 */
	public void processCallProgress( WtcpCallProgress callProgress) {

		//Not Implemented
	}

	/**
	 * Process call answered.
	 *
	 * @param callAnswer the call answer
	 */
	public void processCallAnswered( WtcpCallAnswer callAnswer ) {

		// Not Implemented
	}

	/**
	 * Process call make.
	 *
	 * @param callInfo the call info
	 */
	public void processCallMake(WtcpCallInfo callInfo)
	{	
		WaveEndpointModel selectedEndpoint = mSession.getPushToTalkManager().getSelectedEndpoint();

		if(selectedEndpoint != null)
		{
			mSpeakingEndpoints.add(selectedEndpoint.getId());
			mSpeakingEndpointNotificatinoHandler.post(mSpeakingEndpointNotificationRunnable);

			WtcLog.info(TAG, "ProcessCallMake: AddToSpeakingList:  EndpointID: " + selectedEndpoint);
		}
	}

	/**
	 * Adds to active speaker list
	 * 
	 * @param callConnected
	 */
	public void processCallConnected(WaveSessionEvent.WaveSessionEventPhoneCallConnected callConnected)
	{	
		// The call id, not an endpoint id, is stored as the speaker, so processCallHangup can find
		// it by call id.
		mSpeakingEndpoints.add(Integer.toString(callConnected.mPhoneCall.getCallId()));
		mSpeakingEndpointNotificatinoHandler.post(mSpeakingEndpointNotificationRunnable);

		WtcLog.info(TAG, "ProcessCallOffer: AddToSpeakingList:  EndpointID: " + callConnected.mPhoneCall.getCallId());
		String remoteNumber = callConnected.mPhoneCall.getRemoteNumber();	
		// getSystemPersonByPhoneNumber never returns null, so systemPersonModel is non-null from
		// here on.
		WSDKSystemPersonModel systemPersonModel = getSystemPersonDataFromContacts(remoteNumber, null);	
		if (systemPersonModel == null) {
			systemPersonModel = getSystemPersonByPhoneNumber(callConnected.mPhoneCall.getRemoteName(), callConnected.mPhoneCall.getRemoteNumber());			
		}

		WSDKEventModel eventModel;

		if (callConnected.mPhoneCall.getIsOutgoingCall()) {
			eventModel = new WSDKEventModel( mSession.getContext(), EventType.SelfPrivateCall, new Date(), true );
		} else {			
			eventModel = new WSDKEventModel( mSession.getContext(), EventType.PrivateCall, new Date(), false  );        	
		}		

		// Requires a self system person to exist. getSelfSystemPerson returns null when none is
		// mapped.
		eventModel.setSystemPerson( systemPersonModel, getSelfSystemPerson().getDisplayName());
		updateEvent( eventModel, systemPersonModel);        
	}

	/**
	 * Process call hangup.
	 *
	 * @param callHangup the call hangup
	 */
	private void processCallHangup(WaveSessionEvent.WaveSessionEventPhoneCallHangup callHangup)
	{
		WtcClientPhoneCall privateCall = callHangup.mPhoneCall;
		boolean privateCallInitiatedByClient = true;
		WSDKEventModel eventModel;

		// mSpeakingEndpoints holds both endpoint ids and private call ids as strings. A call id
		// found here means the call was registered by processCallConnected.
		for (String callIdOrEndpointId : mSpeakingEndpoints)
		{
			if (callIdOrEndpointId.equalsIgnoreCase(Integer.toString(privateCall.getCallId())))
			{
				privateCallInitiatedByClient = false;
				// Removing from the HashSet while iterating is only allowed because the loop
				// breaks right after.
				mSpeakingEndpoints.remove( callIdOrEndpointId);
				WtcLog.info(TAG, "ProcessCallHangup: RemoveFromSpeakingList:   EndpointID: " + callIdOrEndpointId) ;
				eventModel = getNullEndDatePrivateCallEvent();

				if (eventModel != null)
				{
					// An open event with no start date is deleted rather than closed.
					if (eventModel.getStartDate() == null)
					{
						synchronized (mEventList) {
							mEventList.remove(eventModel);
						}
					}
					else
					{
						eventModel.setEndDate(new Date());
						if(eventModel.isIsSelf())
						{
							// The duration is in milliseconds, end minus start. For example, a
							// start of 10:00:00.000 and an end of 10:00:04.500 report 4500.
							mSession.getAnalytics().sendPrivateCallDuration(eventModel.getEndDate().getTime() - eventModel.getStartDate().getTime());
						}
					}
				}
				break;
			}
		}
		if (privateCallInitiatedByClient)
		{	
			eventModel = getNullEndDatePrivateCallEvent();

			for (String callIdOrEndpointId : mSpeakingEndpoints)
			{

				if (eventModel != null && eventModel.getSystemPerson() != null && eventModel.getSystemPerson().getDisplayName() != null && eventModel.getSystemPerson().getDisplayName().equalsIgnoreCase(privateCall.getRemoteName()))
				{
					mSpeakingEndpoints.remove(eventModel.getSystemPerson().getIdentifier());

					WtcLog.info(TAG, "ProcessCallHangup: RemoveFromSpeakingList:  EndpointID: " + callIdOrEndpointId);
					if (eventModel.getStartDate() == null)
					{
						synchronized (mEventList) {
							mEventList.remove(eventModel);
						}
					}
					else
					{
						eventModel.setEndDate(new Date());
					}
					break;
				}
			}
		}
		if(mSpeakingEndpoints.size() == 0)
		{
			mSpeakingEndpointNotificatinoHandler.removeCallbacks(mSpeakingEndpointNotificationRunnable);
		}
	}

	/**
	 * Gets the null end date private call event.
	 *
	 * @return the null end date private call event
	 */
	public WSDKEventModel getNullEndDatePrivateCallEvent()
	{
		synchronized (mEventList) {
			for (WSDKEventModel eventModel : mEventList)
			{
				// Returns the first open private call in list order, which is the oldest one.
				if (eventModel != null && eventModel.getType() !=  null && eventModel.getEndDate() == null )
				{
					if ( eventModel.isPrivateCall()) {
						return eventModel;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the null end date group call event.
	 *
	 * @param channelID the channel id
	 * @param displayName the display name
	 * @return the null end date group call event
	 */
	public WSDKEventModel getNullEndDateGroupCallEvent(int channelID, String displayName)
	{
		WSDKSystemPersonModel systemPersonModel;

		synchronized (mEventList) {

			for (WSDKEventModel eventModel : mEventList)
			{
				// Only group calls whose system person display name and channel both match. The
				// group identifier must parse as an int.
				if (eventModel != null && eventModel.getType() !=  null && eventModel.getEndDate() == null )
				{
					if (eventModel.isGroupCall()) {
						systemPersonModel = eventModel.getSystemPerson();
						String systemPersonDisplayName = systemPersonModel.getDisplayName();

						if ( systemPersonDisplayName != null && systemPersonDisplayName.equalsIgnoreCase(displayName))
						{
							if (Integer.parseInt(eventModel.getGroup().getIdentifier()) == channelID)
							{
								return eventModel;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the speaking endpoints.
	 *
	 * @return the speaking endpoints
	 */
	public CopyOnWriteArrayList<String> getSpeakingEndpoints()
	{
		synchronized (mSpeakingEndpoints)
		{
			CopyOnWriteArrayList<String> retVal = null;

			// Returns null, not an empty list, when nobody is speaking. Otherwise it returns a
			// snapshot copy.
			if (mSpeakingEndpoints.size() == 0)
			{
				retVal = null;
			}
			else
			{
				retVal = new CopyOnWriteArrayList<String>();
				for (String callIdOrEndpointId : mSpeakingEndpoints)
				{
					retVal.add(callIdOrEndpointId);
				}
			}
			return retVal;
		}
	}

	/**
	 * Gets the speaking endpoints display names for group.
	 *
	 * @param channelID the channel id
	 * @return the speaking endpoints display names for group
	 */
	//Add Display name to a list
	public String getSpeakingEndpointsDisplayNamesForGroup(int channelID)
	{
		synchronized (mSpeakingEndpoints)
		{
			String retVal;
			// Joins the names of visible endpoints in this channel that are speaking and have an
			// open group call event, for example "A, B". Returns null when none qualify.
			if (mSpeakingEndpoints.size() == 0)
			{
				retVal = null;
			}
			else
			{
				CopyOnWriteArrayList<String> retList = new CopyOnWriteArrayList<String>();

				if(mSession.getChannelManager() == null || mSession.getChannelManager().getChannel(channelID) == null)
				{
					return null;
				}
				WtcpEndpointInfoList endpointInfoList = mSession.getChannelManager().getChannel(channelID).getEndpointsVisible();
				List<WtcpEndpointInfo> list = Collections.list(endpointInfoList.elements());

				for (WtcpEndpointInfo info : list)
				{

					if(info != null && info.getId() != null)
						if (mSpeakingEndpoints.contains(info.getId()))
						{
							WSDKEventModel eventModel = getNullEndDateGroupCallEvent(channelID, info.getDisplayName());
							if (eventModel != null && eventModel.isGroupCall()) {
								retList.add(info.getDisplayName());
							}
						}
				}
				retVal = "";
				for (int i=0; i<retList.size(); i++)
				{
					if (i == 0)
					{
						retVal = retList.get(i);
					}
					else
					{
						retVal += ", " + retList.get(i);
					}
				}

				if (retVal.length() <= 0) {
					retVal = null;
				}
			}
			return retVal;
		}
	}

	// ***** UPDATES ***** //

	/**
	 * Update endpoint properties.
	 *
	 * @param endpointProperties the endpoint properties
	 */
	public void updateEndpointProperties(WtcpEndpointProperties endpointProperties)
	{
		assert (endpointProperties != null); {		
			
			WtcClientEndpointLocation endpointLocation = null;
			String spcId 		= endpointProperties.properties.get("%EP_SPC_ID");
			String disposition 	= endpointProperties.properties.get( "D");
			String username 	= endpointProperties.properties.get( "UN");
			String displayname 	= endpointProperties.properties.get( "N");
			String endpointId 	= endpointProperties.endpointId;
			String callAlias 	= endpointProperties.properties.get( "CallAlias");
			String speaking 	= endpointProperties.properties.get( "speaking");
			String location 	= endpointProperties.properties.get( "LOC");

			WSDKPersonModel person;
			
			// Endpoint is gone: remove it from all maps and groups
			if (disposition != null && disposition.equalsIgnoreCase(WtcClientEndpointDisposition.Gone.toString()))
			{
				removePersonFromMapsAndGroups(endpointId, null);
			}
			else
			{
				// An empty location string and a 0/0 position both count as a request to clear the
				// location. updatePerson and updateSystemPerson copy only non-null locations, so
				// the clearing is done separately after they run.
				boolean removeLocation = false;
				if( location != null) {
					endpointLocation = new WtcClientEndpointLocation(null, location); 
					if( endpointLocation.toString().length() == 0) {
						removeLocation = true;
						endpointLocation = null;					
					}
					else {
						if( endpointLocation.getLatitude() == 0.0 && endpointLocation.getLongitude() == 0.0) {
							WtcLog.info(TAG,  "newloc : new endpointLocation is 0/0, discarded" );
							removeLocation = true;
							endpointLocation = null;					
						}
					}
				}
				WSDKSystemPersonModel systemPerson = getSystemPersonBySPCID(endpointId);
				// When the endpoint id is already known as a system person id, values this message
				// leaves out are filled from that system person.
				if( systemPerson != null) {
					person = new WSDKPersonModel(endpointId, displayname != null? displayname : systemPerson.getDisplayName(), systemPerson.getIdentifier(), callAlias != null ? callAlias : systemPerson.getPhoneNumber(), systemPerson.getStatus(),  username != null ? username : systemPerson.getUsername(), disposition != null ? disposition : systemPerson.getDisposition(), endpointLocation, false);
				} else {
					person = new WSDKPersonModel(spcId, displayname, endpointId, callAlias, null, username, disposition, endpointLocation, false);
				}
				if (speaking != null) {
					person.setIsSpeaking(Boolean.parseBoolean( speaking));
				}

				if( person == null)
				{
					throw new NullPointerException();
				}

				// The people map is updated before the system person, because updateSystemPerson
				// matches on the person it is given and merges by system person id.
				updatePerson(person);
				updateSystemPerson(person);
				if( removeLocation) {
					WSDKPersonModel personModel = getPersonByIdentifier( person.getIdentifier());
					WSDKSystemPersonModel systemPersonModel = getSystemPersonByIdentifier( person.getIdentifier());
					if( personModel != null) personModel.setLocation(null);
					if( systemPersonModel != null) systemPersonModel.setLocation(null);
					mSession.sendMessage( Messages.DATA_CONTROLLER_LOCATION_CHANGED, 0, 0, systemPersonModel);
				}
				
				// The call alias is passed on as the phone number used to find and link the
				// contact.
				if (callAlias != null) {
					updateContact(username, callAlias, endpointId, spcId, person.getStatus());
				}
			}
			mSession.sendMessage(Messages.ENDPOINT_PROPERTIES_UPDATED, 0, 0, null);
		}		
	}

	/**
	 * Links the matching contact to the endpoint and updates its status.
	 *
	 * @param username the username
	 * @param phoneNumber the phone number
	 * @param endpointId the endpoint id
	 * @param systemPersonId the system person id
	 * @param status the status
	 */
	protected void updateContact(String username, String phoneNumber, String endpointId, String systemPersonId, Long status)
	{
		WSDKSystemPersonModel systemPerson;
		WSDKContactModel contact;
		boolean isSPCID = false;

		// When a system person id is known, it replaces the endpoint id as the contact's link and
		// marks the link as an SPC id. A contact already flagged this way keeps its endpoint id.
		if (systemPersonId == null)
		{
			systemPerson = getSystemPersonByIdentifier(endpointId);

			if ((systemPerson != null) && (systemPerson.getSystemPersonId() != null))
			{
				endpointId = systemPerson.getSystemPersonId();
				isSPCID = true;
			}
		}
		else
		{
			systemPerson = getSystemPersonBySPCID(systemPersonId);

			if (systemPerson != null)
			{
				endpointId = systemPerson.getSystemPersonId();
				isSPCID = true;
			}
		}

		if ((username == null) && (systemPerson != null) && (systemPerson.getUsername() != null))
		{
			username = systemPerson.getUsername();
		}
		else if ((username == null) && (systemPerson == null) && (endpointId != null))
		{
			WSDKPersonModel personModel = mPeopleMap.get(endpointId);

			if (personModel != null)
			{
				username = personModel.getUsername();
			}
		}

		synchronized (mContactMap)
		{
			contact = new WSDKContactModel(null, null, null, null, null);

			if (username == null)
			{
				WSDKContactModel matchedContact = null;
				for (String key : mContactMap.keySet())
				{
					contact = mContactMap.get(key);
					if ((contact.getPhoneNumber() != null) && contact.getPhoneNumber().equalsIgnoreCase(phoneNumber))
					{
						if (!contact.getSPCIDFlag())
						{
							contact.setEndpointId(endpointId);
						}
						matchedContact = contact;
						break;
					}
				}
				contact = matchedContact;
			}
			else
			{
				contact = getContactByUsername(username);

				if (contact != null)
				{
					contact = getContactByUsername(username);

					if (!contact.getSPCIDFlag())
					{
						contact.setEndpointId(endpointId);
					}
				}
			}

			if (contact != null)
			{
				if ((systemPerson != null) && (systemPerson.getStatus() != null))
				{
					contact.setLatestStatus(systemPerson.getStatus());
				}
			}

			// The flag is only set on contacts that have a phone number.
			if (isSPCID && (contact != null) && (contact.getPhoneNumber() != null))
			{
				contact.setSPCIDFlag();
			}
		}
	}

	/**
	 * Update endpoint properties.
	 *
	 * @param endpointInfo the endpoint info
	 */
	public void updateEndpointProperties(WtcpEndpointInfo endpointInfo)
	{			
		if(endpointInfo != null)
		{
			WSDKPersonModel person = new WSDKPersonModel( null, endpointInfo.getDisplayName(), endpointInfo.getId(), null, endpointInfo.getFlags(), null, endpointInfo.isSpeaking());

			updatePerson(person);
			updateSystemPerson(person);
		}
	}

	/** 
	 * Updates Channels with Endpoints
	 */
	private void updateChannelEndpoints(WtcpChannelActivity channelActivity)
	{
		WtcpEndpointInfoList endpointInfoList;
		List<WtcpEndpointInfo> list;

		if (channelActivity != null)
		{
			endpointInfoList = channelActivity.activityEndpoints;
			list = Collections.list(endpointInfoList.elements());
			for (WtcpEndpointInfo info : list)
			{
				// Gone endpoints other than self are removed. Message 916 carries the channel id
				// in arg1 and the removed person. All other endpoints are refreshed and added to
				// the group.
				if (WtcpEndpointFlags.isGone(info.getFlags()) && !(info.getId().equalsIgnoreCase(ID_SELF)))
				{
					WSDKPersonModel personToBeRemoved = getPersonByIdentifier(info.getId());
					removePersonFromMapsAndGroups(info.getId(), channelActivity.channelId);
					if (personToBeRemoved != null)
					{
						mSession.sendMessage(Messages.PERSON_GONE, channelActivity.channelId, 0, personToBeRemoved);
					}
				}
				else
				{
					updateEndpointProperties(info);
					updatePersonForGroup(channelActivity, info);
				}
			}
		}
	}

	/**
	 * Update person for group.
	 *
	 * @param channelActivity the channel activity
	 * @param endpointInfo the endpoint info
	 */
	protected void updatePersonForGroup(WtcpChannelActivity channelActivity, WtcpEndpointInfo endpointInfo)
	{
		WSDKPersonModel person =  new WSDKPersonModel( null, endpointInfo.getDisplayName(), endpointInfo.getId(), null, endpointInfo.getFlags(), null, endpointInfo.isSpeaking());

		updatePerson(person);
		updateSystemPerson(person);
		WSDKSystemPersonModel systemPersonForIdentifier = getSystemPersonByIdentifier(endpointInfo.getId());
		if( mSession != null && mSession.getChannelManager() != null) {
			WtcClientChannel channel = mSession.getChannelManager().getChannel(channelActivity.channelId);
			WSDKGroupModel group = mGroupMap.get(Integer.toString(channelActivity.channelId));

			// A missing group is created from the channel manager's channel, which must exist
			// here.
			if(group == null)
			{
				updateGroup(new WSDKGroupModel(channel.getName(), Integer.toString(channelActivity.channelId), null, channelActivity.endpointCount));
				group = mGroupMap.get(Integer.toString(channelActivity.channelId));
			}
			else if (group.getGroupName() == null)
			{
				group.setGroupName(channel.getName());
			}
			List<WSDKSystemPersonModel> peopleList = group.getSystemPeople();
			if (peopleList != null) {
				// A system person is added to a group only once.
				if (!peopleList.contains(systemPersonForIdentifier)) {
					group.addSystemPerson(systemPersonForIdentifier);
				}
			}
		}
	}

	/**
	 * Removes the system person by identifier.
	 *
	 * @param endpointId the endpoint id
	 */
	// Removed a Person entry from the system.
	private void removeSystemPersonByIdentifier(String endpointId)
	{
		// Removes the endpoint from its system person. A system person left with no people leaves
		// the map. One still holding people, but keyed by the removed id, is re-keyed under the
		// first remaining person with a non-empty identifier.
		boolean isRemoved;
		synchronized (mSystemPersonMap) {

			// getSystemPersonByIdentifier locks the same map again. The lock is reentrant, so this
			// does not block.
			WSDKSystemPersonModel systemPersonByIdentifier = getSystemPersonByIdentifier(endpointId);

			if( systemPersonByIdentifier != null) {
				isRemoved  = systemPersonByIdentifier.removePersonByIdentifier( endpointId);			

				if  ( isRemoved && systemPersonByIdentifier.getPeople().size() == 0){				
					mSystemPersonMap.remove(systemPersonByIdentifier.getIdentifier());
				} else if (isRemoved && (systemPersonByIdentifier.getPeople().size() > 0) && systemPersonByIdentifier.getIdentifier().equalsIgnoreCase(endpointId)) {

					for (WSDKPersonModel innerPerson : systemPersonByIdentifier.getPeople()) {

						if (innerPerson != null) {
							if (innerPerson.getIdentifier() != null && innerPerson.getIdentifier().length() > 0) {
								systemPersonByIdentifier.setIdentifier(innerPerson.getIdentifier());
								mSystemPersonMap.remove(endpointId);
								mSystemPersonMap.put(systemPersonByIdentifier.getIdentifier(), systemPersonByIdentifier);
								break;
							}
						}
					}
				}
			}
		}		
	}


	/**
	 * Removes the person by identifier.
	 *
	 * @param endpointId the endpoint id
	 */
	protected void removePersonByIdentifier(String endpointId)
	{
		synchronized (mPeopleMap) {

			if (endpointId != null)
			{
				mPeopleMap.remove(endpointId);
			}
		}
	}

	/**
	 * Remove Person from Maps.
	 *
	 * @param endpointId the endpoint id
	 * @param channelID the channel id
	 */
	protected void removePersonFromMapsAndGroups(String endpointId, Integer channelID)  {

		// Self is only logged here. It is still removed like any other endpoint.
		if ( endpointId != null && endpointId.equalsIgnoreCase(WSDKDataController.ID_SELF)) {
			WtcLog.info(TAG, "Attempting to remove Self from Maps and Groups" );
		}

		// must run before the system person is removed
		resetContactData(endpointId);

		//Remove Person from Group Maps
		if (channelID != null)  //  We know the channel ID. Lets only look there.
		{
			removePersonFromGroups(endpointId, channelID);
		}

		removeSystemPersonByIdentifier(endpointId);
		removePersonByIdentifier(endpointId);

		mSession.sendMessage( Messages.PEOPLE_DATA_CHANGED, 0, 0, null);
	}

	/**
	 * Removes the person from groups.
	 *
	 * @param endpointId the endpoint id
	 * @param channelID the channel id
	 */
	private void removePersonFromGroups(String endpointId, int channelID) {
		synchronized (mGroupMap) {
			if ( endpointId != null) {

				for (String key : mGroupMap.keySet()) {			

					WSDKGroupModel currentGroup = mGroupMap.get(key);

					if ( currentGroup != null && currentGroup.getIdentifier() != null) {

						if ( currentGroup.getIdentifier().equalsIgnoreCase( Integer.toString(channelID))) {

							for ( WSDKSystemPersonModel systemPersonModel : currentGroup.getSystemPeople()) {							
								if ( systemPersonModel != null && systemPersonModel.containsPersonByIdentifier( endpointId)) {
									currentGroup.removeSystemPerson(systemPersonModel);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	protected void resetContactData(String endpointId) {
		WtcLog.info(TAG, "Resetting Contact Data for endpointID: " + endpointId);

		WSDKSystemPersonModel systemPerson;
		boolean isValid = false;
		systemPerson = getSystemPersonByIdentifier(endpointId);

		if (systemPerson != null && systemPerson.getSystemPersonId() != null) {
			isValid = true;
		}

		synchronized (mContactMap) {
			for (String key : mContactMap.keySet()) {
				WSDKContactModel contact = mContactMap.get(key);

				// Matches on the system person id when one is known, and otherwise on the endpoint
				// id. Only the first matching contact is reset.
				if (contact.getLatestIdentifier() != null && ((isValid && contact.getLatestIdentifier().equalsIgnoreCase(systemPerson.getSystemPersonId())) || contact.getLatestIdentifier().equalsIgnoreCase(endpointId))) {
					contact.resetIdentifierData();
					break;
				}
			}
		}
	}


	// **** SORT **** //

	/**
	 * Compares two names ignoring case; a null name sorts before any other, and two nulls are equal.
	 */
	private static int compareNamesNullFirst(String name1, String name2) {
		return (name1 != null && name2 != null) ? name1.compareToIgnoreCase(name2) : (name1 == null ? (name2 == null ? 0 : -1) : 1);
	}

	/**
	 * Sort people by display name.
	 *
	 * @param people the people
	 */
	private void sortPeopleByDisplayName(ArrayList<WSDKPersonModel> people) {
		Collections.sort(people, new Comparator<WSDKPersonModel>() {
			@Override
			public int compare(WSDKPersonModel p1, WSDKPersonModel p2) {
				return compareNamesNullFirst(p1.getDisplayName(), p2.getDisplayName()); }
		});
	}

	/**
	 * Sort contacts by display name.
	 *
	 * @param contacts the contacts
	 */
	private void sortContactsByDisplayName(ArrayList<WSDKContactModel> contacts) {  	
		Collections.sort(contacts, new Comparator<WSDKContactModel>() {
			@Override
			public int compare(WSDKContactModel c1, WSDKContactModel c2) {
				return compareNamesNullFirst(c1.getDisplayName(), c2.getDisplayName());
			}
		});
	}

	/**
	 * Sort group by group name.
	 *
	 * @param groups the groups
	 */
	private void sortGroupByGroupName(ArrayList<WSDKGroupModel> groups) {		
		Collections.sort(groups, new Comparator<WSDKGroupModel>() {
			@Override
			public int compare(WSDKGroupModel g1, WSDKGroupModel g2) {
				return compareNamesNullFirst(g1.getGroupName(), g2.getGroupName()); 
			}
		});
	}

	/**
	 * Adds the talkgroup to the list of talkgroups whose deactivation was requested by Settings.
	 *
	 * @param displayName the display name
	 */
	public void addDeactivateTalkgroupRequestedBySettings(String displayName)
	{		
		// Null names are ignored.
		if(displayName != null)
		{
			mDeactivateTalkgroupsRequestedBySettings.add(displayName);
		}
	}

	/**
	 * Checks if is talkgroup deactivate requested by settings.
	 *
	 * @param displayName the display name
	 * @return true, if is talkgroup deactivate requested by settings
	 */
	public boolean isTalkgroupDeactivateRequestedBySettings(String displayName)
	{		
		return isTalkgroupActivateDeactivateRequestedBySettings(mDeactivateTalkgroupsRequestedBySettings, displayName);
	}	

	/**
	 * Adds the talkgroup to the list of talkgroups whose activation was requested by Settings.
	 *
	 * @param displayName the display name
	 */
	public void addActivatedTalkgroupRequestedBySettings(String displayName)
	{	
		if(displayName != null)
		{
			mActivateTalkgroupsRequestedBySettings.add(displayName);
		}
	}

	/**
	 * Checks if is talkgroup activate requested by settings.
	 *
	 * @param displayName the display name
	 * @return true, if is talkgroup activate requested by settings
	 */
	public boolean isTalkgroupActivateRequestedBySettings(String displayName)
	{
		return isTalkgroupActivateDeactivateRequestedBySettings(mActivateTalkgroupsRequestedBySettings, displayName);
	}	

	/**
	 * Checks if the talkgroup was requested by Settings and, if so, removes it from the data set.
	 *
	 * @param dataSet the data set
	 * @param displayName the display name
	 * @return true, if is talkgroup activate deactivate requested by settings
	 */
	@SuppressWarnings("unchecked")
	private boolean isTalkgroupActivateDeactivateRequestedBySettings(Set dataSet, String displayName)
	{
		boolean result = false;

		if(displayName != null)
		{
			// The check consumes the request. The first call returns true and removes the name,
			// and later calls return false until it is added again.
			if(dataSet.contains(displayName))
			{
				dataSet.remove(displayName);
				result = true;
			}
		}	

		return result;
	}
}
