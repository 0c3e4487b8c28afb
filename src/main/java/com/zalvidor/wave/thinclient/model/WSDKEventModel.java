/*
 * Describes one timeline entry (a call, text, connect or disconnect, talk-group change, image or
 * video) with its group or person, start and end times, and content. The type drives behavior: the
 * predicate methods group the types in pairs, and for the two private-call types the caller and
 * callee display names come from the system person and the local user's name. Those names are
 * computed at construction with no local name, and again each time setSystemPerson supplies one.
 * The duration is taken from the start and end dates and keeps counting against the clock while no
 * end is set.
 */
package com.zalvidor.wave.thinclient.model;

import android.content.Context;

import java.util.Date;

public class WSDKEventModel extends WSDKRenderable {
    public enum EventType {
        SelfGroupCall,
        GroupCall,
        SelfPrivateCall,
        PrivateCall,
        SelfText,
        Text,
        Connect,
        Disconnect,
        TalkGroupActivated,
        TalkGroupDeactivated,
        Image,
        Video
    }

    private String uid; //uuid for event data
    private Integer sessionID;
    private WSDKGroupModel group; //group
    private WSDKSystemPersonModel systemPerson; //person
    private Date startDate;
    private Date endDate;
    private EventType type;
    private String content;
    private String contentUri;
    private boolean muted;

    //whether this event has been viewed
    private boolean hasBeenViewed;
    
    //whether the event belongs to the local user
    private boolean mIsSelf = false;
    
    //display names for calls
    private String callerDisplayName;
    private String calleeDisplayName;

    private Context mContext;

    /**
     * Full constructor; for private calls it derives the display names at once, but with a null
     * local name, so the local side stays null until setSystemPerson supplies one.
     */
    public WSDKEventModel(Context context, String uid, Integer sessionID, WSDKGroupModel group, WSDKSystemPersonModel systemPerson, Date startDate, Date endDate, EventType eventType, String content, String contentUri, boolean isSelf) {
        this.mContext = context;
        this.uid = uid;
        this.sessionID = sessionID;
        this.group = group;
        this.systemPerson = systemPerson;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = eventType;
        this.content = content;
        this.contentUri = contentUri;
        mIsSelf = isSelf;
        
        if (isPrivateCall())
        	updatePrivateCallDisplayNames(null);
    }

    /**
     * Sets only the type and content, so the context, dates, group and person stay null, isSelf
     * stays false, and no display names are derived even for a private-call type.
     */
    public WSDKEventModel(EventType eventType, String content) {
        this.type = eventType;
        this.content = content;
    }

    /**
     * Delegates with only the start date set, so getDuration counts against the clock until an end
     * date is set.
     */
    public WSDKEventModel(Context context, EventType eventType, Date startDate, boolean isSelf) {
        this(context, null, null, null, null, startDate, null, eventType, null, null, isSelf);
    }
    
    /**
     * For SelfPrivateCall the local user is the caller and the system person the callee; for
     * PrivateCall it is the reverse. The person's name is written only when a person is present,
     * so a missing person leaves the earlier value. The local side is always overwritten, even
     * with null, and other types are left untouched.
     */
    private void updatePrivateCallDisplayNames(String selfDisplayName)
    {
    	if (type == EventType.SelfPrivateCall) {
	    	callerDisplayName = selfDisplayName;
	    	if (systemPerson != null)
	    		calleeDisplayName = systemPerson.getDisplayName();
    	} else if (type == EventType.PrivateCall) {
	    	if (systemPerson != null)
	    		callerDisplayName = systemPerson.getDisplayName();
	    	calleeDisplayName = selfDisplayName;
    	}
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getSessionID() {
        return sessionID;
    }

    public void setSessionID(Integer sessionID) {
        this.sessionID = sessionID;
    }

    public WSDKGroupModel getGroup() {
        return group;
    }

    public void setGroup(WSDKGroupModel group) {
        this.group = group;
    }

    public WSDKSystemPersonModel getSystemPerson() {
        return systemPerson;
    }

    /**
     * Setting the person derives the private-call names again with the given local name; setType
     * does not, so set the type before calling this.
     */
    public void setSystemPerson(WSDKSystemPersonModel systemPerson, String selfDisplayName) {
        this.systemPerson = systemPerson;
        
        if (isPrivateCall())
        	updatePrivateCallDisplayNames(selfDisplayName);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns milliseconds: 0 without a start; now minus start while no end is set; otherwise end
     * minus start, e.g. start 1000 and end 4500 give 3500.
     */
    public long getDuration() {
        long duration;
	    if(startDate == null)
	    {
	    	duration = 0;
	    }
	    else if(endDate == null)
	    {
	    	duration = System.currentTimeMillis() - startDate.getTime();
	    }
	    else
	    {
	    	duration = endDate.getTime() - startDate.getTime();
	    }
        return duration;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String text) {
        this.content = text;
    }

    public String getContentUri() {
        return contentUri;
    }

    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }
    
    /**
     * Backed by a primitive, so this is never null and defaults to false; setMuted unboxes its
     * argument, so it needs a non-null value.
     */
    public Boolean isMuted() {
        return muted;
    }
    
    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    /**
     * Viewed is a one-way flag: setHasBeenViewed sets it and nothing here clears it.
     */
    public Boolean hasBeenViewed() {
		return hasBeenViewed;
	}

	public void setHasBeenViewed() {
		this.hasBeenViewed = true;
	}

	public boolean isIsSelf() {
        return mIsSelf;
    }
    
    public void setIsSelf(boolean isSelf) {
        mIsSelf = isSelf;
    }

    /**
     * Each predicate pairs a type with its Self counterpart; Image, Video and a null type match
     * none of them.
     */
    public boolean isConnectOrDisconnect() {
        return type == EventType.Connect || type == EventType.Disconnect;
    }
    
    public boolean isTalkGroupActivatedOrDeactivated() {
        return type == EventType.TalkGroupActivated || type == EventType.TalkGroupDeactivated;
    }
 
    public boolean isPrivateCall() {
        return type == EventType.SelfPrivateCall || type == EventType.PrivateCall;
    }
    
    public boolean isGroupCall() {
        return type == EventType.SelfGroupCall || type == EventType.GroupCall;
    }
    
    public boolean isTextMessage() {
        return type == EventType.SelfText || type == EventType.Text;
    }
    
    /**
     * Stays null unless the event is a private call and that side has been resolved.
     */
    public String getCallerDisplayName() { return callerDisplayName; }

    public String getCalleeDisplayName() { return calleeDisplayName; }
}
