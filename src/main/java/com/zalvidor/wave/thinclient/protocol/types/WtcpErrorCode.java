package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

//----------------------------------------------------------------------------------------
/// @addtogroup WtcpTypes
/// @{
//----------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------
/// @brief
/// Checked daughter of the WTCP error code constants.
///
/// 
///
//----------------------------------------------------------------------------------------
public class WtcpErrorCode implements IWtcpReceivable 
{
    //------------------------------------------------------------------------------------
	///
	/// @brief
	/// The singleton instance representing success.
	///
	///
	//------------------------------------------------------------------------------------
    public final static WtcpErrorCode OK = new WtcpErrorCode(0);

    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// Return a value indicating success the specified error code.
	///
	/// @param[in] _errorCode
	/// The error code
	///
	/// @return
	/// True if and only if the specified error code represents success; i.e.
	/// &lt;i&gt;_errorCode == null || _errorCode.isOK()&lt;/i&gt;.
	///
	//------------------------------------------------------------------------------------
    public static boolean isOk(WtcpErrorCode _errorCode) { return (_errorCode == null) || (_errorCode.isOK()); }

    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// Return a value indicating the specified error code represents an error.
	///
	/// @param[in] _errorCode
	/// The error code
	///
	/// @return
	/// True if and only if the specified error code represents an error; i.e.
	/// &lt;i&gt;_errorCode != null && !_errorCode.isOK()&lt;/i&gt;.
	///
	//------------------------------------------------------------------------------------
    public static boolean isError(WtcpErrorCode _errorCode) { return (_errorCode != null) && (_errorCode.isError()); }
    
    //------------------------------------------------------------------------------------
	///
	/// @brief
	/// The error code identifier; one of the members of {@link WtcpConstants.WtcpErrorCodes}.
	///
	///
	//------------------------------------------------------------------------------------
	private int errorCode;

	//------------------------------------------------------------------------------------
    ///
	/// @brief
	/// The sub-error code identifier; one of the members of {@link WtcpConstants.WtcpErrorCodes}.
	///
	///
	//------------------------------------------------------------------------------------
    private int subErrorCode; 
    
    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// @return
	/// The error code identifier; one of the members of {@link WtcpConstants.WtcpErrorCodes}.
	///
	//------------------------------------------------------------------------------------
    public int getErrorCode() { return this.errorCode; }
    
    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// @return
	/// The sub-error code identifier; one of the members of {@link WtcpConstants.WtcpErrorCodes}.
	///
	//------------------------------------------------------------------------------------
    public int getSubErrorCode() { return this.subErrorCode; }
    
    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// @return
	/// True if and only if this instance represents success; i.e.
	/// {@link #getErrorCode()} == 0.
	///
	//------------------------------------------------------------------------------------
    public boolean isOK() { return (this.errorCode == 0); }
    
    /**
     * Compares the raw main code only. The sub-error code is not consulted.
     */
    public boolean isPttTooLong() { return (this.errorCode == 62); }
    
    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// @return
	/// True if and only if this instance represents an error; i.e.
	/// {@link #getErrorCode()} != 0.
	///
	//------------------------------------------------------------------------------------
    public boolean isError() { return (this.errorCode != 0); }

    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// Constructor.
	///
	/// @param[in] _errorCode
	/// The error code identifier; one of the members of {@link WtcpConstants.WtcpErrorCodes}.
	///
    /// @note
	/// The sub-error code is set to 0x00.
    ///
	//------------------------------------------------------------------------------------
    public WtcpErrorCode(int _errorCode)
    {
        // An instance built here equals a received one only when the received sub-error code is
        // also 0.
        this.errorCode    = _errorCode;
        this.subErrorCode = 0;
    }

    //------------------------------------------------------------------------------------
    ///
	/// @brief
	/// Constructor.
	///
	/// @param[in] _reader
	/// Stream of bytes in network byte order to load.
	///
	//------------------------------------------------------------------------------------
    public WtcpErrorCode(IWtcMemoryStream _reader)
    {
        // Loading happens in the constructor, so the stream must start at the error-code byte.
        this.loadNetworkToHostOrder(_reader);
    }

    //------------------------------------------------------------------------------------
    /// @see IWtcpReceivable#loadNetworkToHostOrder(IWtcMemoryStream)
    //------------------------------------------------------------------------------------
    public void loadNetworkToHostOrder(IWtcMemoryStream _reader)
    {
        // The main code is one byte on the wire. A second byte follows only for code 32, so the
        // length of this field depends on the value read here.
        this.errorCode = _reader.readInt8();

        // Error code 32 carries a sub-error code
        if (this.errorCode == 32)
        {
            this.subErrorCode = _reader.readInt8();
        }
        else
        {
            // Any other code resets the sub-error code, so a reused instance keeps no stale value
            // from an earlier load.
            this.subErrorCode = 0;
        }
    }

    //------------------------------------------------------------------------------------
    /// @see Object#equals(java.lang.Object)
    //------------------------------------------------------------------------------------
    public boolean equals(Object _other)
    {
        // Both codes take part, so two code-32 errors differ when their sub-codes differ. Null and
        // other types give false.
        return (_other != null && _other instanceof WtcpErrorCode)?
               (this.errorCode    == ((WtcpErrorCode) _other).errorCode &&
                this.subErrorCode == ((WtcpErrorCode) _other).subErrorCode):(false);
    }

    //------------------------------------------------------------------------------------
    /// @see Object#hashCode()
    //------------------------------------------------------------------------------------
    public int hashCode()
    {
        return 31 * this.errorCode + this.subErrorCode;
    }

    //------------------------------------------------------------------------------------
    /// @see Object#toString()
    //------------------------------------------------------------------------------------
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();

        sb.append("{errorCode=").append(WtcpConstants.WtcpErrorCodes.toString(this.errorCode));

        // This mirrors the read rule. The sub-error code is shown only for code 32, since it is
        // always 0 otherwise.
        if (this.errorCode == 32)
        {
            sb.append(", subErrorCode=").append(WtcpConstants.WtcpErrorCodes.toString(this.subErrorCode));
        }

        return sb.append('}').toString();
    }
}

//----------------------------------------------------------------------------------------
/// @}
//----------------------------------------------------------------------------------------
