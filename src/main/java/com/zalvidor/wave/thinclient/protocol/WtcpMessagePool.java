/*
 * Recycles WtcpMessage objects through a queue guarded by its own monitor and builds messages with
 * a header or sub-header already written. Every get overload goes through get(), which returns a
 * reset pooled message, or a new one when the queue is empty. The overloads then either set a main
 * header and move the position after it, or write a control or media sub-header and append payload
 * items. add hands a message back for reuse; it is reset only when it is taken out again.
 */
package com.zalvidor.wave.thinclient.protocol;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.util.WtcArrayQueue;

/**
 * This is a simple pool / cache of WtcpMessage instances. A WtcpMessage can be configured by a
 * number of convenience overloads to return a WtcpMessage "preloaded" with a specific header.
 * 
 * Access to the pool is synchronized on the pool as a way to keep things thread safe.
 */
public class WtcpMessagePool {

    private static final String TAG = WtcLog.TAG(WtcpMessagePool.class);
    private final WtcArrayQueue pool = new WtcArrayQueue("QueueWtcpMessagePool");;

    public void maintenance(boolean advanceCursor) {
        synchronized (pool) {
            pool.maintenance(advanceCursor);
        }
    }

    public void add(WtcpMessage item) {
        synchronized (pool) {
            pool.add(item);
        }
    }

    /**
     * get calls this while already holding the pool lock, which Java monitors allow. With
     * fixCursor true the message is reset to a 4-byte stream at position 0.
     */
    protected WtcpMessage remove(boolean fixCursor) {
        synchronized (pool) {
            WtcpMessage result = (WtcpMessage) pool.remove();
            if (fixCursor) {
                result.reset();
            }

            return result;
        }
    }

    public WtcpMessage get() {
        synchronized (pool) {
            if (pool.size() == 0) {
                return new WtcpMessage();
            } else {
                return remove( /* fixCursor = */true);
            }
        }
    }

    /**
     * setHeader leaves the stream truncated, so the position is moved past the header size for
     * later payload writes.
     */
    public WtcpMessage get(WtcpHeader header) {
        WtcpMessage result = get();
        result.setHeader(header);
        result.stream.setPosition(header.getSize());
        return result;
    }

    public WtcpMessage get(byte messageType) {
        return get(new WtcpHeader(messageType, 0, 0));
    }

    public WtcpMessage get(WtcpMediaHeader header) {
        WtcpMessage result = get();
        result.setSubHeader(header);
        return result;
    }

    public WtcpMessage get(int opcode) {
        return get(opcode, (Object[]) null);
    }

    /**
     * Optype 1 is the value WtcpControlHeader.isRequest treats as a request.
     */
    public WtcpMessage get(int opcode, Object[] payloadItems) {
        // default to client --> server
        return get(1, opcode, payloadItems);
    }

    public WtcpMessage get(int optype, int opcode) {
        return get(optype, opcode, (Object[]) null);
    }

    public WtcpMessage get(int optype, int opcode, Object[] payloadItems) {
        WtcpControlHeader sub = new WtcpControlHeader(new WtcpControlHeader.WtcpVersionedOpCode(optype, opcode));
        return get(sub, payloadItems);
    }

    public WtcpMessage get(WtcpControlHeader sub) {
        return get(sub, null);
    }

    /**
     * The sub-header is written first so that payload items land at its payload offset, which is
     * 12 for a control header.
     */
    public WtcpMessage get(WtcpControlHeader sub, Object[] payloadItems) {
        WtcpMessage result = get();
        result.setSubHeader(sub);
        result.payloadAppend(payloadItems);
        return result;
    }

}
