/*
 * Sub-header base that adds the message type the main header uses to announce it.
 */
package com.zalvidor.wave.thinclient.protocol.headers;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public abstract class IWtcpSubHeader extends IWtcpHeader {

    protected IWtcpSubHeader() {
        super();
    }

    protected IWtcpSubHeader(IWtcMemoryStream buffer) {
        super(buffer);
    }

    public abstract int getMessageType();

}
