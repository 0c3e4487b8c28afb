/*
 * Packs and unpacks the 16-bit media subheader that sits after the WTCP header. Bit 15 is a
 * not-audio flag, bit 14 marks a 16-bit CRC after the header, and bits 0–13 hold a sequence
 * number. Each setter clears only its own field before ORing in the masked value, so setting one
 * field never disturbs the others.
 */
package com.zalvidor.wave.thinclient.protocol.headers;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

public class WtcpMediaHeader extends IWtcpSubHeader {

	// CLASS CONSTANTS

	public static final int SIZE					= 2;
	public static final int SEQUENCE_NUMBER_BITS	= 14;

	// PRIVATE MEMBERS

	/**
	 * The 16-bit media header: not-audio flag, CRC flag and 14-bit sequence number.
	 */
	private int ushort0;

	// MEMBER PROPERTIES

	@Override
	public int getOffset() {
		// Equals WtcpHeader.SIZE, so this subheader starts at byte 4, straight after the WTCP
		// header.
		return WtcpHeader.SIZE;
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public int getSequenceNumberBits() {
		return SEQUENCE_NUMBER_BITS;
	}

	@Override
	public int getMessageType() {
		// Fixed at 5, one of the types for which WtcpHeader.getPayloadLength returns messageInfo.
		return 5;
	}

	public boolean getIsNotAudio() {
		int mask16 = 0x8000;
		int shift10 = 15;
		return ((ushort0 & mask16) >> shift10) == 1;
	}

	public void setIsNotAudio(boolean isNotAudio) {
		int mask16 = 0x8000;
		int mask10 = 0x8000;
		ushort0 = (ushort0 & ~mask16) | (((isNotAudio ? 1 : 0) << 15) & mask10);
	}

	public boolean getHas16BitCrcAfterHeader() {
		int mask16 = 0x4000;
		int shift10 = 14;
		return ((ushort0 & mask16) >> shift10) == 1;
	}

	public void setHas16BitCrcAfterHeader(boolean has16BitCrcAfterHeader) {
		int mask16 = 0x4000;
		int mask10 = 0x4000;
		ushort0 = (ushort0 & ~mask16) | (((has16BitCrcAfterHeader ? 1 : 0) << 14) & mask10);
	}

	public int getSequenceNumber() {
		int mask16 = 0x3FFF;
		int shift10 = 0;
		return (ushort0 & mask16) >> shift10;
	}

	public void setSequenceNumber(int sequenceNumber) {
		int mask16 = 0x3FFF;
		int mask10 = 0x3FFF;
		int shift10 = 0;
		// Only the low 14 bits are kept, so values wrap modulo 16384: 16385 (0x4001) is stored as
		// 1, and both flag bits stay as they were.
		ushort0 = (ushort0 & ~mask16) | ((sequenceNumber << shift10) & mask10);
	}

	public boolean getIsAudio() {
		// The stored bit means not-audio, so this inverts it; a zeroed word reads as audio.
		return !getIsNotAudio();
	}

	public void setIsAudio(boolean isAudio) {
		setIsNotAudio(!isAudio);
	}

	// CONSTRUCTORS

	public WtcpMediaHeader() {
		this(false);
	}

	public WtcpMediaHeader(boolean isNotAudio) {
		this(isNotAudio, false, 0);
	}

	public WtcpMediaHeader(boolean isNotAudio, boolean has16BitCrcAfterHeader, int sequence) {
		setIsNotAudio(isNotAudio);
		setHas16BitCrcAfterHeader(has16BitCrcAfterHeader);
		setSequenceNumber(sequence);
	}

	public WtcpMediaHeader(IWtcMemoryStream buffer) {
		super(buffer);
	}

	// INSTANCE METHODS
	
	@Override
	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		super.dumpHostToNetworkOrder(stream);
		stream.writeUInt16(ushort0);
	}

	@Override
	public boolean loadNetworkToHostOrder(IWtcMemoryStream stream) {
		// If the superclass part fails, this returns false without reading, so ushort0 keeps its
		// old value.
		if ( !super.loadNetworkToHostOrder(stream) ) return false;
		ushort0 = stream.readUInt16();
		return true;
	}

	@Override
	public void reset() {
		ushort0 = 0;
	}

	@Override
	public String toString(char type) {
		char ltype = Character.toLowerCase(type);
		
		StringBuffer stringBuffer		= new StringBuffer();

		stringBuffer.append('{');
		// The type letter is lowercased first, so 'D' prints the same as 'd'. Both forms print the
		// flags the same way and differ only in the sequence field: decimal through formatNumber,
		// or hex with a 0x prefix.
		switch ( ltype ) {
			case 'd':
				stringBuffer.append("a=").append(getIsAudio());
				stringBuffer.append(',');
				stringBuffer.append("c=").append(getHas16BitCrcAfterHeader());
				stringBuffer.append(',');
				stringBuffer.append("s=").append(WtcString.formatNumber(getSequenceNumber(), 5));
				break;
			default:
				stringBuffer.append("a=").append(getIsAudio());
				stringBuffer.append(',');
				stringBuffer.append("c=").append(getHas16BitCrcAfterHeader());
				stringBuffer.append(',');
				stringBuffer.append("s=0x").append(WtcString.toHexString(getSequenceNumber(), 2));
				break;
		}
		stringBuffer.append('}');

		return stringBuffer.toString();
	}
}
