/*
 * Decodes the body of an endpoint-properties message: an endpoint ID string followed by a
 * key-value list, read in that order from a network-order stream. The constructor hands the stream
 * to loadNetworkToHostOrder, which fills both public fields, and toString renders them for logging
 * using the list's own string form.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

//----------------------------------------------------------------------------------------
/// @brief
/// Represents the body of EndpointProperties messages.
///
/// 
///
//----------------------------------------------------------------------------------------
public class WtcpEndpointProperties implements IWtcpReceivable 
{
    //------------------------------------------------------------------------------------
	///
	/// @brief
	/// Endpoint ID.
	///
	///
	//------------------------------------------------------------------------------------
	public String endpointId;

	//------------------------------------------------------------------------------------
    ///
	/// @brief
	/// Key-value collection.
	///
	///
	//------------------------------------------------------------------------------------
	public WtcpKeyValueList properties; 
	
    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// Constructor.
	///
	/// @param[in] _reader
	/// Stream of bytes in network byte order to load.
	///
	//------------------------------------------------------------------------------------
    public WtcpEndpointProperties(IWtcMemoryStream _reader)
    {
        // Construction is all decoding, so the stream must be positioned at the start of the
        // message body when this runs.
        this.loadNetworkToHostOrder(_reader);
    }

    //------------------------------------------------------------------------------------
    /// @see IWtcpReceivable#loadNetworkToHostOrder(IWtcMemoryStream)
    //------------------------------------------------------------------------------------
    public void loadNetworkToHostOrder(IWtcMemoryStream _reader)
    {
        // The ID comes first on the wire; reading the list before it would misparse both fields.
        this.endpointId = _reader.readString       ();
        // A new list is built on every load, so reloading replaces the old properties instead of
        // merging into them.
        this.properties = new WtcpKeyValueList (_reader);
    }

    //------------------------------------------------------------------------------------
    /// @see Object#toString()
    //------------------------------------------------------------------------------------
    public String toString()
    {
        // The properties are appended through the list's toString, so one pair shows as {"k":"v"}
        // inside these braces, and StringBuffer prints a null list as null.
        return new StringBuffer().append('{')
        		                 .append("endpointId=")
        		                 .append(WtcString.quote(this.endpointId))
        		                 .append(", properties=")
                                 .append(this.properties)
                                 .append('}')
                                 .toString();
    }
}
