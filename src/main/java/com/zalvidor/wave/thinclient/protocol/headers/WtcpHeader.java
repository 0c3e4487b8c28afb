package com.zalvidor.wave.thinclient.protocol.headers;

import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * Fixed 4-byte WTCP header, kept as two unsigned 16-bit words: ushort0 (version, type, sequence)
 * and messageInfo.
 */
public class WtcpHeader extends IWtcpHeader {

	// CLASS CONSTANTS

	/**
	 * The current WTCP version.
	 */
	public static final int CURRENT_VERSION			= 1;
	/**
	 * SIZE + MAX_PAYLOAD_LENGTH = MAX_LENGTH: 4 + 65531 = 65535, the largest unsigned 16-bit
	 * value.
	 */
	public static final int SIZE					= 4;
	public static final int MAX_PAYLOAD_LENGTH		= 65531;
	public static final int MAX_LENGTH				= 65535;

	/**
	 * A 10-bit sequence counts 0..1023, then wraps.
	 */
	public static final int SEQUENCE_NUMBER_BITS	= 10;

	// PRIVATE MEMBERS

	/**
	 * First 16 bits of the WTCP header: version, message type and sequence number.
	 */
	private int ushort0;
	/**
	 * Second 16 bits of the WTCP header; holds the payload length for messages that carry a payload.
	 */
	private int messageInfo;

	// CLASS FUNCTIONS
	public long extendSequenceNumber(ExtendedNumber sequence) {
		// Set sequence.small to the new 10-bit value first; sequence.large must still hold the
		// last extended value.
		int lastNormal			= normalizeSequenceNumber(sequence.large);
		// a large backwards jump means the 10-bit counter wrapped
		if ( sequence.small < lastNormal && lastNormal-sequence.small > getSequenceNumberMaximum()/4) {
			// Only a large backward jump adds a wrap; a small backward step is taken as reordering
			// and leaves wraps unchanged.
			sequence.wraps++;
		}
		// Shift binds tighter than |, so with wraps 2 and small 5 the result is 2 * 1024 + 5 =
		// 2053.
		sequence.large			= sequence.wraps << getSequenceNumberBits() | sequence.small;
		return sequence.large;
	}
	
	/**
	 * Per-stream state for extendSequenceNumber; reset() starts counting from zero again.
	 */
	public static class ExtendedNumber {

		public int small;
		public int wraps;
		public long large;

		public ExtendedNumber() {
			small			= 0;
			wraps			= 0;
			large			= 0;
		}

		public void reset() {
			wraps			= 0;
			small			= 0;
			large			= 0;
		}
	}

	// MEMBER PROPERTIES

	@Override
	public int getOffset() {
		return 0;
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public int getSequenceNumberBits() {
		return SEQUENCE_NUMBER_BITS;
	}

	/**
	 * The version stored in the top 3 bits of the header.
	 * @return the current version number decoded from the header.
	 */
	public int getVersion() {
		// The top 3 bits hold version - 1, so only versions 1..8 fit; a stored 0 reads as version
		// 1.
		int mask10 = (ushort0 & 0xE000) >> 13;
		return (byte)(mask10+1);
	}

	public void setVersion(int version) {
		int mask16    = 0xE000;
		int mask10    = 0xE000;
		// Subtraction binds before the shift. Out-of-range values lose their high bits: version 9
		// stores 0 and reads back as 1.
		ushort0       = (ushort0 & ~mask16) | ((version-1 << 13) & mask10);
	}

	/**
	 * Retrieve the message type of this WTCP message, encoded as a 3-bit number.
	 * @return the message type stored in the header.
	 */
	public byte getMessageType() {
		// Bits 10..12 give a type of 0..7.
		int mask10    = 0x1C00;
		int temp      = (ushort0 & mask10) >> 10;
		return (byte)temp;
	}

	/**
	 * Set the message type of this WTCP message, encoded as a 3-bit number.
	 * @param messageType the message type to encode in the header.
	 */
	public void setMessageType(int messageType) {
		int mask10    = 0x1C00;
		// Bits above 3 are dropped by the mask, so type 9 is stored as 1.
		ushort0       = (ushort0 & ~mask10) | ((messageType << 10) & mask10);
	}

	/**
	 * Retrieve the sequence number of this WTCP message, encoded as a 10-bit number (0..1023)
	 * @return the sequence number stored in the header, counting from 0 to 1023 before wrapping
	 */
	public int getSequenceNumber() {
		int mask16    = 0x03FF;
		int shift10   = 0;
		return (ushort0 & mask16) >> shift10;
	}

	/**
	 * Set the sequence number of this WTCP message, encoded as a 10-bit number (0..1023) in the header
	 * @param sequence the wrapping, unsigned 10-bit number to set the sequence number in the header to
	 */
	public void setSequenceNumber(int sequence) {
		int mask16    = 0x03FF;
		int mask10    = 0x03FF;
		int shift10   = 0;
		// Values wrap modulo 1024: 1025 is stored as 1.
		ushort0       = (ushort0 & ~mask16) | ((sequence << shift10) & mask10);
	}

	/**
	 * Retrieve the payload length, only valid for message types that carry a payload.
	 * @return the payload length (in bytes), or 0 for other message types
	 */
	public int getPayloadLength() {
		// Only types 3, 4 and 5 carry a payload, and WtcpMediaHeader reports 5. For any other type
		// this returns 0 even when messageInfo is set.
		int messageType = getMessageType();
		switch ( messageType ) {
			case 3:
			case 4:
			case 5:
				return messageInfo;
			default:
				return 0;
		}
	}

	/**
	 * Set the payload length, only valid if there is a payload (i.e., WTCP subheaders)
	 * @param length the payload length (in bytes) to encode in the header
	 */
	public void setPayloadLength(int length) {
		// Stored without a check against MAX_PAYLOAD_LENGTH or the message type.
		messageInfo   = length;
	}

	/**
	 * Raw second word, returned whatever the message type.
	 */
	public int getMessageInfo() {
		return messageInfo;
	}

	// CONSTRUCTORS

	/**
	 * Create a new WTCP header.
	 */
	public WtcpHeader() {
		// Default: type 4, sequence 0, info 0, CURRENT_VERSION.
		this(4);
	}

	public WtcpHeader(int messageType) {
		this(messageType, 0, 0);
	}

	public WtcpHeader(int messageType, int sequence, int info) {
		this(CURRENT_VERSION, messageType, sequence, info);
	}

	/**
	 * Each setter clears and writes only its own bits, so the order of these calls does not
	 * matter.
	 */
	public WtcpHeader(int version, int messageType, int sequence, int info) {
		setVersion(version);
		setMessageType(messageType);
		setSequenceNumber(sequence);
		messageInfo = info;
	}

	/**
	 * Create a WTCP header backed by an existing buffer. Useful when wrapping incoming data for parsing.
	 * @param buffer the existing buffer to use for this WTCP header
	 */
	public WtcpHeader(IWtcMemoryStream buffer) {
		// Fields are not set here; they stay 0 until loadNetworkToHostOrder fills them.
		super(buffer);
	}

	// INSTANCE METHODS

	public void copyFrom(WtcpHeader other) {
		ushort0     = other.ushort0;
		messageInfo = other.messageInfo;
	}

	@Override
	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		// The base class writes first, then ushort0, then messageInfo. loadNetworkToHostOrder
		// reads in the same order.
		super.dumpHostToNetworkOrder(stream);
		stream.writeUInt16(ushort0);
		stream.writeUInt16(messageInfo);
	}

	@Override
	public boolean loadNetworkToHostOrder(IWtcMemoryStream stream) {
		// If the base load fails, both fields keep their previous values.
		if ( !super.loadNetworkToHostOrder(stream) ) return false;
		
		ushort0     = stream.readUInt16();
		messageInfo = stream.readUInt16();
		return true;
	}

	@Override
	public void reset() {
		// After reset, getVersion reads 1 and getMessageType reads 0.
		ushort0       = 0;
		messageInfo   = 0;
	}
	
	@Override
	public String toString(char type) {
		// 'd' or 'D' prints the sequence and info in decimal; any other character prints them in
		// hex.
		char ltype = Character.toLowerCase(type);
		
		StringBuffer stringBuffer		= new StringBuffer();

		stringBuffer.append('{');
		stringBuffer.append("v=").append(WtcString.formatNumber(getVersion(),1));
		stringBuffer.append(',');
		stringBuffer.append("t=").append(WtcpConstants.WtcpMessageType.toString(getMessageType(), ltype));
		switch ( ltype ) {
			case 'd':
				stringBuffer.append(',');
				stringBuffer.append("s=").append(WtcString.formatNumber(getSequenceNumber(),4));
				stringBuffer.append(',');
				stringBuffer.append("i=").append(WtcString.formatNumber(getMessageInfo(),5));
				break;
			
			default:
				stringBuffer.append(',');
				stringBuffer.append("s=0x").append(WtcString.toHexString(getSequenceNumber(),2));
				stringBuffer.append(',');
				stringBuffer.append("i=0x").append(WtcString.toHexString(getMessageInfo(),2));
				break;
		}
		stringBuffer.append('}');

		return stringBuffer.toString();
	}
}
