/*
 * Builds and inspects one wire message in a growable memory stream: a main header at the start, an
 * optional control or media sub-header at offset 4 chosen by message type 4 or 5, and a payload
 * after it. Callers set a sub-header with setSubHeader, which also fills in the main header's type
 * and payload length, then append payload items, which are written at the stream's current
 * position. The main header object lives apart from the stream and reaches it only through
 * dumpHeaderHostToNetworkOrder. getSubHeader decodes the sub-header from the stream on every call
 * into one of two reused objects and moves the stream position, so readers must restore the
 * position afterwards, as toString does.
 */
package com.zalvidor.wave.thinclient.protocol;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.headers.IWtcpSubHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.protocol.types.IWtcpSendable;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcInt8;
import com.zalvidor.wave.thinclient.util.WtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcScalar;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcUInt16;
import com.zalvidor.wave.thinclient.util.WtcUInt32;
import com.zalvidor.wave.thinclient.util.WtcUInt8;

import junit.framework.Assert;

public class WtcpMessage {
    @SuppressWarnings("unused")
    private static final String TAG = WtcLog.TAG(WtcpMessage.class);

    /**
     * Public and replaceable: makeStream assigns a new stream, and every method here goes through
     * getStream(), so a subclass overriding either one decides where the bytes go.
     */
    public IWtcMemoryStream stream = new WtcMemoryStream();

    /**
     * These header objects are owned and reused for the life of the message; getSubHeader
     * overwrites the matching sub-header object from the stream each time, so a returned
     * sub-header is shared and changes on the next call.
     */
    private final WtcpHeader header = new WtcpHeader();
    private final WtcpControlHeader subHeaderControl = new WtcpControlHeader();
    private final WtcpMediaHeader subHeaderMedia = new WtcpMediaHeader();

    /**
     * makeStream must run before reset because reset works on the stream it creates; both are
     * overridable calls made during construction.
     */
    protected WtcpMessage() {
        makeStream();
        reset();
    }

    protected void makeStream() {
        this.stream = new WtcMemoryStream();
    }

    @Override
    public String toString() {
        // 'a' selects the ASCII payload dump.
        return toString('a');
    }

    /**
     * Renders the header, the sub-header and the payload. payloadOffset starts after the main
     * header and grows by the sub-header size, and the payload shown is the stream length minus
     * that offset; 'a' prints printable bytes, 'd' prints decimal, and any other format prints
     * hex.
     */
    public String toString(char format) {
        char lowerFormat = Character.toLowerCase(format);

        byte[] buffer = getStream().getBuffer();
        int payloadLength = getStream().getLength();
        int payloadOffset = header.getSize();

        StringBuffer result = new StringBuffer();
        {
            result.append("{h");
            if (header == null) {
                result.append("=NULL");
            } else {
                int headerSize = header.getSize();
                result.append('(').append(headerSize).append(")=")
                        .append(header.toString(lowerFormat));
                // getSubHeader below reloads from the stream and moves its position, so the
                // position is saved here and restored after the switch; otherwise later writes
                // would land in the wrong place.
                int temp = getStream().getPosition();
                switch (header.getMessageType()) {
                default:
                    break;
                case 4: {
                    WtcpControlHeader psh = (WtcpControlHeader) getSubHeader();
                    result.append(",c");
                    if (psh == null) {
                        result.append("=NULL");
                    } else {
                        headerSize = psh.getSize();
                        result.append('(').append(headerSize).append(")=")
                                .append(psh.toString(lowerFormat));
                        payloadOffset += headerSize;
                    }
                    break;
                }
                case 5: {
                    WtcpMediaHeader msh = (WtcpMediaHeader) getSubHeader();
                    result.append(",m");
                    if (msh == null) {
                        result.append("=NULL");
                    } else {
                        headerSize = msh.getSize();
                        result.append('(').append(headerSize).append(")=")
                                .append(msh.toString(lowerFormat));
                        payloadOffset += headerSize;
                    }
                    // limit the dumped media payload to 16 bytes
                    payloadLength = Math.min(payloadOffset + 16, payloadLength);
                    break;
                }
                }
                getStream().setPosition(temp);
            }

            {
                // This turns the end index into a byte count. Example: a media message with 100
                // stream bytes and offset 20 is capped at min(36, 100) = 36, which leaves 16 bytes
                // to dump.
                payloadLength -= payloadOffset;
                result.append(",p");
                if (payloadLength == 0) {
                    result.append("=NULL");
                } else {
                    result.append('(').append(payloadLength).append(")=");
                    switch (lowerFormat) {
                    default:
                        result.append(WtcString.toHexString(buffer, payloadOffset,
                                payloadLength, true));
                        break;
                    case 'a':
                        for (int i = payloadOffset; i < payloadLength + payloadOffset; ++i) {
                            byte b = buffer[i];
                            // Printable ASCII 0x20..0x7E is shown as itself, with the backslash
                            // doubled so escapes stay unambiguous; any other byte prints as a
                            // backslash followed by its signed decimal value, so 0x0A gives \10
                            // and 0xFF gives \-1.
                            if ((0x20 <= b) && (b < 0x7F)) {
                                if (b == '\\') {
                                    result.append("\\\\");
                                } else {
                                    result.append(WtcString.getString(buffer, i, 1));
                                }
                            } else {
                                result.append('\\').append(b);
                            }
                        }
                        break;
                    case 'd':
                        for (int i = payloadOffset; i < payloadLength + payloadOffset; ++i) {
                            // The first number gets one leading space and each later number gets
                            // two, so the separator between values is wider than the lead.
                            if (i != payloadOffset) {
                                result.append(' ');
                            }
                            result.append(' ').append(WtcString.formatNumber(buffer[i], 3));
                        }
                        break;
                    }
                }
            }
        }
        result.append('}');

        return result.toString();
    }

    public void dumpHeaderHostToNetworkOrder() {
        header.dumpHostToNetworkOrder(getStream());
    }

    /**
     * The message counts as having a header once the position is at or past byte 4, where
     * sub-headers start; a freshly reset stream is at position 0 and reports false.
     */
    public boolean getHasHeader() {
        return ((getStream().getPosition()) >= 4);
    }

    public boolean getHasSubHeader() {
        return (getSubHeader() != null);
    }

    public byte getMessageType() {
        return header.getMessageType();
    }

    public void setMessageType(byte value) {
        this.header.setMessageType(value);
    }

    /**
     * Returns false when there is no header, whatever type the header object holds.
     */
    public boolean getIsMessageType(int value) {
        return (!getHasHeader() ? false : (getMessageType() == value));
    }

    /**
     * Types 4 and 5 are the two types that carry a sub-header; the non-short-circuit | evaluates
     * both checks.
     */
    public boolean getShouldBeCrypted() {
        return (getIsMessageType(4) | getIsMessageType(5));
    }

    /**
     * Empties the stream, then sizes it to 4 so the header area exists, leaving the position at 0;
     * the result is 4.
     */
    public int reset() {
        getStream().setPosition(0);
        getStream().setLength(0);
        getStream().setLength(4);
        return getStream().getLength();
    }

    public WtcpHeader getHeader() {
        return header;
    }

    /**
     * Truncates the stream to zero length and loads value's fields into the owned header through
     * copyFrom instead of keeping value; the caller positions the stream afterwards, as the pool
     * does.
     */
    public void setHeader(WtcpHeader value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }

        getStream().setLength(0);
        header.copyFrom(value);
    }

    /**
     * Picks the control or media object by message type and decodes it only when the stream
     * already reaches that sub-header's payload offset, which is 12 for control (offset 4 plus 8
     * bytes); for other types, or a shorter stream, the result is null. Decoding moves the stream
     * position.
     */
    public IWtcpSubHeader getSubHeader() {
        IWtcpSubHeader result = null;
        switch (getMessageType()) {
        default:
            break;
        case 4:
            result = this.subHeaderControl;
            break;
        case 5:
            result = this.subHeaderMedia;
            break;
        }

        // load the subheader (only if there is one and the stream holds it)
        if ((result == null) || (getStream().getLength() < ((IWtcpSubHeader) result)
                .getPayloadOffset())) {
            result = null;
        } else {
            ((IWtcpSubHeader) result).loadNetworkToHostOrder(getStream());
        }

        return result;
    }

    protected IWtcMemoryStream getStream() {
        return stream;
    }

    /**
     * Writes value at offset 4, growing the stream if needed, and leaves the position at its
     * payload offset so that appends follow it; the assertion checks that the bytes written end
     * exactly there.
     */
    public void setSubHeader(IWtcpSubHeader value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }

        value.dumpHostToNetworkOrder(getStream());

        Assert.assertEquals("buffer.getPosition() != value.getOffsetPayload()",
                getStream().getPosition(), value.getPayloadOffset());

        header.setMessageType(value.getMessageType());
        // The payload length counts everything after the first 4 bytes as of this call, sub-header
        // included: a bare control header gives 12 - 4 = 8. Bytes appended later are not added to
        // it.
        header.setPayloadLength(getStream().getLength() - 4);
    }

    /**
     * Overwrites from the payload start: after the sub-header if the stream holds one, otherwise
     * after the main header. The decode in getSubHeader moves the position, so setPosition has to
     * come after it.
     */
    public void payloadSet(byte[] data, int offset, int length) {
        IWtcpSubHeader sub = getSubHeader();
        getStream().setPosition(sub == null ? header.getPayloadOffset() : sub.getPayloadOffset());
        getStream().write(data, offset, length);
    }

    /**
     * A null array appends nothing, but a null element throws.
     */
    public void payloadAppend(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                payloadAppend(array[i]);
            }
        }
    }

    /**
     * Dispatches on the runtime type and writes at the current position: sendables serialize
     * themselves, while strings and scalars use the stream's typed writers, each scalar subclass
     * choosing the width.
     */
    public void payloadAppend(Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException(
                    "payloadAppend: null values are not allowed; try using a \"EMPTY\" property");
        } else if (arg instanceof IWtcpSendable) {
            ((IWtcpSendable) arg).dumpHostToNetworkOrder(getStream());
        } else if (arg instanceof IWtcMemoryStream) {
            // Copies the source stream's unread bytes, from its position to its length; this code
            // does not move the source's position.
            IWtcMemoryStream temp = (IWtcMemoryStream) arg;
            byte[] data = temp.getBuffer();
            int offset = temp.getPosition();
            int length = temp.getLength() - offset;
            getStream().write(data, offset, length);
        } else if (arg instanceof String) {
            getStream().writeString((String) arg);
        } else if (arg instanceof WtcScalar) {
            if (arg instanceof WtcInt8) {
                getStream().writeInt8(((WtcInt8) arg).value);
            } else if (arg instanceof WtcUInt8) {
                getStream().writeUInt8(((WtcUInt8) arg).value);
            } else if (arg instanceof WtcInt16) {
                getStream().writeInt16(((WtcInt16) arg).value);
            } else if (arg instanceof WtcUInt16) {
                getStream().writeUInt16(((WtcUInt16) arg).value);
            } else if (arg instanceof WtcInt32) {
                getStream().writeInt32(((WtcInt32) arg).value);
            } else if (arg instanceof WtcUInt32) {
                getStream().writeUInt32(((WtcUInt32) arg).value);
            } else {
                throw new IllegalArgumentException("unhandled WtcScalar type");
            }
        } else {
            throw new IllegalArgumentException("unhandled type");
        }
    }
}
