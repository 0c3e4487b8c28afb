/*
 * A string-to-string hash map that also reads and writes itself in the WTCP key-value wire format:
 * a 16-bit count of strings, then alternating key and value strings. Reading treats half that
 * count as the number of pairs and puts each pair into the map; writing emits twice the map size,
 * then each key followed by its value. Since the class is a HashMap, pair order on the wire
 * follows the map's iteration order, and the reader does not depend on it. toString gives a
 * JSON-like view for logging.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//----------------------------------------------------------------------------------------
/// @addtogroup WtcpTypes
/// @{
//----------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------
/// @brief
/// Represents a WTCP key-value collection.
///
/// 
///
//----------------------------------------------------------------------------------------
@SuppressWarnings("serial")
public class WtcpKeyValueList extends HashMap<String, String> implements IWtcpReceivable, IWtcpSendable  
{
    //------------------------------------------------------------------------------------
	///
	/// @brief
	/// Constructor
	///
	//------------------------------------------------------------------------------------
	public WtcpKeyValueList() 
	{
		
	}
	
    //------------------------------------------------------------------------------------
    ///
    /// @brief
    /// Constructor.
    ///
    /// @param[in] _other
    /// Other map.
    ///
    //------------------------------------------------------------------------------------
    public WtcpKeyValueList(Map<String, String> _other)
    {
    	// Copies the entries of the given map; no wire data is involved.
    	super(_other);
    }

    //------------------------------------------------------------------------------------
	///
	/// @brief
	/// Constructor.
	///
	/// @param[in] _reader
	/// Stream of bytes in network byte order from which to load the instance.
	///
	//------------------------------------------------------------------------------------
    public WtcpKeyValueList(IWtcMemoryStream _reader)
    {
        // Starts from an empty map and fills it from the stream.
        this.loadNetworkToHostOrder(_reader);
    }

    //------------------------------------------------------------------------------------
    /// @see IWtcpReceivable#loadNetworkToHostOrder(IWtcMemoryStream)
    //------------------------------------------------------------------------------------
    public void loadNetworkToHostOrder(IWtcMemoryStream _reader)
    {
        // The wire count is the number of strings, keys and values together, not the number of
        // pairs.
        final short listCount = _reader.readInt16();
        // Integer division drops an odd trailing string: a count of 5 gives 2 pairs and the fifth
        // string is left unread. A negative count gives a negative pair count, so the loop reads
        // nothing.
        final int   dictCount = (listCount / 2);

        for (int i = 0; i < dictCount; ++i)
        {
        	// Key then value for each pair, the same order the writer uses.
        	String key = _reader.readString();
        	String value = _reader.readString();
        	
        	// The map is not cleared first, so loading into a non-empty list merges, and a
        	// repeated key keeps the last value read.
        	this.put(key, value);
        }
    }

    //------------------------------------------------------------------------------------
    /// @see IWtcpSendable#dumpHostToNetworkOrder(IWtcMemoryStream)
    //------------------------------------------------------------------------------------
    public void dumpHostToNetworkOrder(IWtcMemoryStream _writer)
    {
        // Writes the string count, size times two; e.g. 3 entries give 6. The cast keeps only the
        // low 16 bits, so the count is exact only up to 16383 entries.
        _writer.writeInt16((short) (this.size() * 2));
        
        Set<String> keys = this.keySet();
        
        // Each key is written directly followed by its value, the pairing the reader expects;
        // iteration order is whatever the HashMap yields.
        for (String key : keys) {
        	
            _writer.writeString(key);
            _writer.writeString(this.get(key));
        }
    }

    //------------------------------------------------------------------------------------
    /// @see Object#toString()
    //------------------------------------------------------------------------------------
    public String toString()
    {
    	// Entries print as "key":"value" joined by commas with no spaces, e.g. {"a":"1","b":"2"};
    	// an empty map prints {}.
    	Iterator<String> iterator = this.keySet().iterator();     	
    	StringBuffer result = new StringBuffer();
    	
    	result.append('{');
    	
    	while (iterator.hasNext()) {
    		
    		String key = iterator.next();
    		String value = this.get(key);
    		
    		result.append('\"').append(key).append('\"').append(':').append('\"').append(value).append('\"');
    		
    		// A comma is written only when another key follows, so none ends up after the last
    		// entry.
    		if (iterator.hasNext()) {
    			
    			result.append(',');
    		}
    	}

    	result.append('}');
    	
        return result.toString();
    }
}

//----------------------------------------------------------------------------------------
/// @}
//----------------------------------------------------------------------------------------
