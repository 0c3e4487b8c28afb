package com.zalvidor.wave.thinclient.textmessaging;

import java.util.Date;

/// <summary>
/// A client text message or connection status notification.
/// </summary>
/// <remarks>
/// <para>This class is currently not thread safe.</para>
/// </remarks>
 public class WtcClientTextMessage {
	
	/// <summary>
	/// Message type.
	/// </summary>
	public enum TextMessageType {
	    TextMessageTypeTextMessage,
	    TextMessageTypeConnectionStatus
	}
	
    /// <summary>
    /// The date/time at which the text message was received.
    /// </summary>
    private Date mDate;

    /// <summary>
    /// The text message type.
    /// </summary>
    private WtcClientTextMessage.TextMessageType mType;

    /// <summary>
    /// The name of text message sender.
    /// </summary>
    private String mDisplayName;

    /// <summary>
    /// The actual text of the text message.
    /// </summary>
    private String mText;
    
    /// <summary>
    /// The connection state. Only set if the message type is
    /// TextMessageType.TextMessageTypeConnectionStatus.
    /// </summary>
    private Boolean mIsConnected;

    /// <summary>
    /// Whether the text message belongs to this client.
    /// </summary>
    private Boolean mIsSelf;

    /// <summary>
    /// Gets whether the text message has been read by this client.
    /// </summary>
    private Boolean mHasBeenRead;
    
    /// <summary>
    /// Gets the endpoint ID of the text message sender.
    /// </summary>
    private String mEndpointId;
  
    /**
     * Text-message constructor. The message starts unread, and mIsConnected stays null because
     * only connection-status messages set it.
     */
    public WtcClientTextMessage(Date date, String displayName, String text, Boolean isSelf, String endpointId) {
    	mDate = date;
    	mDisplayName = displayName;
    	mText = text;
    	mIsSelf = isSelf;
    	mHasBeenRead = false;
    	mEndpointId = endpointId;
    	mType = WtcClientTextMessage.TextMessageType.TextMessageTypeTextMessage;
    }
    
    /**
     * Connection-status constructor. Display name, text, isSelf and endpoint ID all stay null, so
     * callers should check getType() before reading them.
     */
    public WtcClientTextMessage(Date date, Boolean isConnected) {
    	mDate = date;
    	mIsConnected = isConnected;
    	mHasBeenRead = false;
    	mType = WtcClientTextMessage.TextMessageType.TextMessageTypeConnectionStatus;
    }
    
    /// <summary>
    /// Method to indicate this client has read this text message.
    /// </summary>
    public void wasRead() {
    	mHasBeenRead = true;
    }
    
    /**
     * Returns a boxed Boolean. After setHasBeenRead(null) it is null, and unboxing that throws
     * NullPointerException.
     */
    public Boolean hasBeenRead() {
    	return mHasBeenRead;
    }
	
	public void setHasBeenRead(Boolean hasBeenRead) {
		mHasBeenRead = hasBeenRead;
	}
	
	public WtcClientTextMessage.TextMessageType getType() {
		return mType;
	}
	
	/**
	 * Changes only the type tag. Fields that belong to the other type are neither filled nor
	 * cleared.
	 */
	public void setType(WtcClientTextMessage.TextMessageType type) {
		mType = type;
	}
  
	public Date getDate() {
		return mDate;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	/**
	 * Null for messages built with the text-message constructor unless setIsConnected was called.
	 */
	public Boolean isConnected() {
		return mIsConnected;
	}
	
	public void setIsConnected(Boolean isConnected) {
		mIsConnected = isConnected;
	}
  
	public Boolean isSelf() {
		return mIsSelf;
	}
	
	public void setIsSelf(Boolean isSelf) {
		mIsSelf = isSelf;
	}
  
	public String getEndpointId() {
		return mEndpointId;
	}
	
	public void setEndpointId(String endpointId) {
		mEndpointId = endpointId;
	}
}
