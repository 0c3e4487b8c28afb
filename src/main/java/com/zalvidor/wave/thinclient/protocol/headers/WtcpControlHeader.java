/*
 * Encodes and decodes the 8-byte control sub-header at stream offset 4: the CRC, sequence number,
 * a packed version/op type/op code word and the transaction id, each stored as a 16-bit unsigned
 * value in that order. The nested WtcpVersionedOpCode packs three fields into one 16-bit word and
 * is read and written as part of this header. calculateCrc covers the bytes from offset 6, just
 * past the CRC field, so the CRC never includes itself.
 */
package com.zalvidor.wave.thinclient.protocol.headers;

import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.util.CRC16Platform;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * Represents the control-specific header information.
 * 
 */
public class WtcpControlHeader extends IWtcpSubHeader {

    public static final int SIZE = 8;
    /**
     * Offset 4 of the sub-header plus the 2 CRC bytes, so the sum starts at the sequence number.
     */
    public static final int OFFSET_START_CRC_CALCULATION = 6;
    /**
     * Represents a 16-bit size-16 sequence number
     */
    public static final int SEQUENCE_NUMBER_BITS = 16;

    /**
     * Represents a 16-bit size-16 transaction id
     */
    public static final int TRANSACTION_ID_NUMBER_BITS = 16;

    public static final int TRANSACTION_ID_MAX = 65535;

    public int crc;
    public int sequenceNumber;
    public WtcpVersionedOpCode verOpCode;
    public int transactionId;

    /**
     * Incrementally calculates the next transaction ID (kept below TRANSACTION_ID_MAX)
     */
    public static int getNextTransactionId(int value) {
        // Wraps by modulus 65535: 65534 gives 0, so 65535 itself is never returned.
        return (value + 1) % TRANSACTION_ID_MAX;
    }

    @Override
    public int getOffset() {
        return 4;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public int getSequenceNumberBits() {
        return WtcpControlHeader.SEQUENCE_NUMBER_BITS;
    }

    @Override
    public int getMessageType() {
        // This matches case 4 in WtcpMessage.getSubHeader.
        return 4;
    }

    public WtcpControlHeader() {
        this(new WtcpVersionedOpCode());
    }

    public WtcpControlHeader(WtcpVersionedOpCode verOpCode) {
        this(0, 0, verOpCode);
    }

    public WtcpControlHeader(int crc, int sequenceNumber, int optype, int opcode) {
        this(crc, sequenceNumber, new WtcpVersionedOpCode(optype, opcode));
    }

    public WtcpControlHeader(int crc, int sequenceNumber, WtcpVersionedOpCode verOpCode) {
        super();
        if (verOpCode == null) {
            throw new IllegalArgumentException("verOpCode cannot be null");
        }
        this.crc = crc;
        this.sequenceNumber = sequenceNumber;
        this.verOpCode = verOpCode;
        this.transactionId = 0;
    }

    /**
     * The superclass constructor decodes the stream and creates verOpCode along the way; if the
     * stream is too short, every field keeps its default and verOpCode stays null.
     */
    public WtcpControlHeader(IWtcMemoryStream buffer) {
        super(buffer);
    }

    /**
     * length is the total byte count of buffer counted from 0; the CRC runs over length - 6 bytes
     * starting at offset 6, and XOR 0xFFFF then inverts all 16 bits. For a 12-byte control-only
     * message it covers 6 bytes.
     */
    public int calculateCrc(byte[] buffer, int length) {
        int temp = length - OFFSET_START_CRC_CALCULATION;
        temp = CRC16Platform.update(buffer, OFFSET_START_CRC_CALCULATION, temp);
        temp = temp ^ 0xFFFF;
        return temp;
    }

    @Override
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // The superclass call grows the stream and positions it at offset 4; the four 2-byte
        // writes then fill bytes 4..11 and leave the position at 12, which
        // WtcpMessage.setSubHeader asserts.
        super.dumpHostToNetworkOrder(buffer);
        buffer.writeUInt16(crc);
        buffer.writeUInt16(sequenceNumber);
        verOpCode.dumpHostToNetworkOrder(buffer);
        buffer.writeUInt16(transactionId);
    }

    @Override
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        boolean result;
        if (!super.loadNetworkToHostOrder(buffer)) {
            result = false;
        } else {
            crc = buffer.readUInt16();
            sequenceNumber = buffer.readUInt16();
            // verOpCode can still be null when this is reached from the stream constructor.
            if (verOpCode == null) {
                verOpCode = new WtcpVersionedOpCode();
            }
            verOpCode.loadNetworkToHostOrder(buffer);
            transactionId = buffer.readUInt16();

            result = true;
        }

        return result;
    }

    @Override
    public void reset() {
        transactionId = 0;
        sequenceNumber = 0;
        crc = 0;
        if (verOpCode == null) {
            verOpCode = new WtcpVersionedOpCode();
        } else {
            verOpCode.reset();
        }
    }

    @Override
    public String toString(char format) {
        char lowerFormat = Character.toLowerCase(format);
        StringBuffer result = new StringBuffer().append('{');
        switch (lowerFormat) {
        // Unknown formats print the same way as 'x'.
        default: /* fall-through */
        case 'x':
            result.append("c=0x").append(WtcString.toHexString(crc, 2)). //
                    append(",s=0x").append(WtcString.toHexString(sequenceNumber, 2)). //
                    append(",o=").append(verOpCode.toString(lowerFormat)). //
                    append(",t=0x").append(WtcString.toHexString(transactionId, 2));
            break;
        case 'd':
            result.append("c=").append(WtcString.formatNumber(crc, 5)). //
                    append(",s=").append(WtcString.formatNumber(sequenceNumber, 5)). //
                    append(",o=").append(verOpCode.toString(lowerFormat)). //
                    append(",t=").append(WtcString.formatNumber(transactionId, 5));
            break;
        }
        result.append('}');

        return result.toString();
    }

    public int getOpType() {
        return verOpCode.getOpType();
    }

    public int getOpCode() {
        return verOpCode.getOpCode();
    }

    /**
     * Op types 1..4 map to request, response, unsolicited and error; any other value makes all
     * four checks false.
     */
    public boolean isRequest() {
        return (getOpType() == 1);
    }

    public boolean isResponse() {
        return (getOpType() == 2);
    }

    public boolean isUnsolicited() {
        return (getOpType() == 3);
    }

    public boolean isError() {
        return (getOpType() == 4);
    }

    /**
     * Represents WTC Control op type, op code and version (if applicable)
     * 
     */
    public static class WtcpVersionedOpCode {

        public static final int CURRENT_VERSION = 1;
        // bits 13-15: version - 1, bits 10-12: op type, bits 0-9: op code
        private int packed;

        /**
         * The version is stored minus one, so versions 1..8 fit in the 3 bits.
         */
        public int getVersion() {
            return ((packed & 0xE000) >> 13)
                    + 1;
        }

        public void setVersion(int value) {
            packed = (packed & ~0xE000)
                    | (((value - 1) << 13) & 0xE000);
        }

        public int getOpType() {
            return (packed & 0x1C00) >> 10;
        }

        public void setOpType(int value) {
            // Only the low 3 bits survive the mask, so op types range over 0..7.
            packed = (packed & ~0x1C00)
                    | (((byte) value << 10) & 0x1C00);
        }

        public int getOpCode() {
            return (packed & 0x3FF) >> 0;
        }

        /**
         * The op code keeps 10 bits, which allows values 0..1023.
         */
        public void setOpCode(int value) {
            packed = (packed & ~0x3FF)
                    | ((value << 0) & 0x3FF);
        }

        protected WtcpVersionedOpCode() {
            reset();
        }

        public WtcpVersionedOpCode(int optype, int opcode) {
            // default to the current version
            this(CURRENT_VERSION, optype, opcode);
        }

        /**
         * Example: version 1, op type 1 and op code 5 pack to 0x0405.
         */
        protected WtcpVersionedOpCode(int version, int optype, int opcode) {
            setVersion(version);
            setOpType(optype);
            setOpCode(opcode);
        }

        /**
         * The packed word goes out as one 16-bit unsigned value, the two bytes between the
         * sequence number and the transaction id.
         */
        public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
            buffer.writeUInt16(packed);
        }

        public void loadNetworkToHostOrder(IWtcMemoryStream buffer) {
            packed = buffer.readUInt16();
        }

        public void reset() {
            packed = 0;
        }

        @Override
        public String toString() {
            return toString('x');
        }

        public String toString(char format) {
            char lowerFormat = Character.toLowerCase(format);
            String result = new StringBuffer().append('{').append("v=").append(
                    WtcString.formatNumber(getVersion(), 1)). //
                    append(',').append("t=").append(
                            WtcpConstants.WtcpOpType.toString(getOpType(), lowerFormat)). //
                    append(",c=").append(
                            WtcpConstants.WtcpOpCode.toString(getOpCode(), lowerFormat)). //
                    append('}').toString();

            return result;
        }

    }

}
