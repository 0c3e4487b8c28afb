package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcComparatorPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

//----------------------------------------------------------------------------------------
///
/// @brief
/// Metadata for a WTCP endpoint (user, channel group, etc).
///
/// 
///
//----------------------------------------------------------------------------------------
public class WtcpEndpointInfo implements IWtcpReceivable 
{
    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Sorting comparator.
    ///
    ///
    //------------------------------------------------------------------------------------
    public static final WtcComparatorPlatform COMPARATOR = new WtcComparatorPlatform() 
    {
        // Orders endpoints by display name.
        public int compare(Object lhs, Object rhs) 
        {
            // Both display names must be non-null. The order follows String.compareTo, so it is
            // case-sensitive and upper-case sorts before lower-case: "Zed" comes before "amy".
            return ((WtcpEndpointInfo) lhs).mDisplayName.compareTo(((WtcpEndpointInfo) rhs).mDisplayName);
        }
    };

    //----------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Endpoint ID representing self.
    ///
    //----------------------------------------------------------------------------------------
    public static final String ID_SELF = "1";

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Endpoint ID, always in lower-case characters.
    ///
    ///
    //------------------------------------------------------------------------------------
    private String mId;

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Endpoint flags (see {@link WtcpConstants.WtcpEndpointFlags}).
    ///
    ///
    //------------------------------------------------------------------------------------
    private int mFlags;

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Endpoint display name.
    ///
    ///
    //------------------------------------------------------------------------------------
    private String mDisplayName;

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Constructor with all arguments provided. 
    ///
    /// @param[in] _id
    /// Endpoint ID.
    ///
    /// @param[in] _flags
    /// Endpoint flags.
    ///
    /// @param[in] _displayName
    /// Endpoint display name.
    ///
    //------------------------------------------------------------------------------------
    public WtcpEndpointInfo(String _id, int _flags, String _displayName)
    {
        // setId runs first and lower-cases the ID, so "ABC" and "abc" make equal endpoints. A null
        // ID throws here.
        setId(_id);
        setFlags(_flags);
        setDisplayName(_displayName);
    }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Constructor that initializes an instance starting from a stream of bytes encoded in
    /// network byte order.
    /// 
    /// @param[in] _reader
    /// Stream of bytes encoded in network byte order.
    /// 
    //------------------------------------------------------------------------------------
    public WtcpEndpointInfo(IWtcMemoryStream _reader)
    {
        // Loading happens in the constructor, so the stream must hold an endpoint in the layout
        // that loadNetworkToHostOrder reads.
        this.loadNetworkToHostOrder(_reader);
    }

    //------------------------------------------------------------------------------------
    /// @see IWtcpReceivable#loadNetworkToHostOrder(IWtcMemoryStream)
    //------------------------------------------------------------------------------------
    public void loadNetworkToHostOrder(IWtcMemoryStream _reader)
    {
        // The wire order is ID string, then 32-bit flags, then display-name string. Reordering
        // these reads misaligns every later field. Received IDs also go through setId, so they are
        // lower-cased too.
        this.setId              (_reader.readString());
        this.setFlags           (_reader.readInt32 ());
        this.setDisplayName     (_reader.readString());
    }

    //------------------------------------------------------------------------------------
    /// @see Object#equals(java.lang.Object)
    //------------------------------------------------------------------------------------
    public boolean equals(Object _other)
    {
        // Equality uses only the lower-cased ID, so entries with different flags or display names
        // still compare equal. Null and other types give false.
        return (_other != null && _other instanceof WtcpEndpointInfo)?
               (this.getId().equals(((WtcpEndpointInfo) _other).getId())):(false);
    }

    //------------------------------------------------------------------------------------
    /// @see Object#hashCode()
    //------------------------------------------------------------------------------------
    public int hashCode()
    {
        // Consistent with equals: based only on the lower-cased ID.
        return this.getId().hashCode();
    }

    //------------------------------------------------------------------------------------
    /// @see Object#toString()
    //------------------------------------------------------------------------------------
    public String toString()
    {
        // Flags are rendered through WtcpEndpointFlags.toString, not as a raw number. ID and name
        // are quoted so empty strings stay visible.
        return new StringBuffer().append('{')
                                 .append("mId=")
                                 .append(WtcString.quote(this.mId))
                                 .append(", mFlags=")
                                 .append(WtcpConstants.WtcpEndpointFlags.toString(this.mFlags))
                                 .append(", mDisplayName=")
                                 .append(WtcString.quote(this.mDisplayName))
                                 .append('}')
                                 .toString();
    }
    
    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @return
    /// Endpoint ID.
    ///
    //------------------------------------------------------------------------------------
    public String getId() { return this.mId; }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @param[in] _id
    /// Endpoint ID.
    ///
    //------------------------------------------------------------------------------------
    public void setId(String _id) { this.mId = _id.toLowerCase(); }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @return
    /// Endpoint flags.
    ///
    //------------------------------------------------------------------------------------
    public long getFlags() { return this.mFlags; }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @param[in] _flags
    /// Endpoint flags.
    ///
    //------------------------------------------------------------------------------------
    public void setFlags(int _flags) { this.mFlags = _flags; }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @return
    /// Endpoint display name.
    ///
    //------------------------------------------------------------------------------------
    public String getDisplayName() { return this.mDisplayName; }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @param[in] _displayName
    /// Endpoint display name.
    ///
    //------------------------------------------------------------------------------------
    public void setDisplayName(String _displayName) { this.mDisplayName = _displayName; }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @return
    /// True if and only if the endpoint is speaking.
    ///
    //------------------------------------------------------------------------------------
    public boolean isSpeaking() { return WtcpConstants.WtcpEndpointFlags.isSpeaking(this.mFlags); }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @return
    /// True if and only if the endpoint is visible.
    ///
    //------------------------------------------------------------------------------------
    public boolean isVisible() { return WtcpConstants.WtcpEndpointFlags.isVisible(this.mFlags); }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// @return
    /// True if and only if the endpoint is the local user.
    ///
    //------------------------------------------------------------------------------------
    public boolean isSelf() { return WtcpConstants.WtcpEndpointFlags.isSelf(this.mFlags); }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// True if and only if the endpoint is a private/point-to-point call.
    ///
    //------------------------------------------------------------------------------------
    public boolean isPoint2Point() { return WtcpConstants.WtcpEndpointFlags.isPoint2Point(this.mFlags); }

    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// True if and only if the endpoint is gone-away.
    ///
    //------------------------------------------------------------------------------------
    public boolean isGone() { return WtcpConstants.WtcpEndpointFlags.isGone(this.mFlags); }
}
