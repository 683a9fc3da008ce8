/*
 * Sends a service's result back to the client as the reply to the request header it was built
 * with, through the listener's returnToClient.
 */
package com.renmeno.nio.jtmax.impl;

import com.renmeno.nio.jtmax.JTmaxConnectionListener;
import com.renmeno.nio.jtmax.JTmaxNServiceHandler;
import com.renmeno.webtn.nio.NIOSocketStream;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;

/**
 * service handler of the CD connection listener<br>
 */
class JTmaxNCDServiceHandlerImpl extends JTmaxNServiceHandlerImpl {

    public JTmaxNCDServiceHandlerImpl(NIOSocketStream sockStream, JTmaxConnectionListener listenerImpl, WebtHeader header) {
        super(sockStream, listenerImpl, header);
    }

    public void serviceFinished(int rval, int rcode, WebtBuffer rBuffer) {
        // A missing buffer is replaced by an empty control buffer, so a reply is still sent.
        if (rBuffer == null)
            rBuffer = new WebtControlBuffer(magic);

        // Any rval other than TPSUCCESS counts as failure: for request type 3 with rcode 5 the
        // reply is type 2003 with return code 5, while success gives 1003.
        if (rval == JTmaxNServiceHandler.TPSUCCESS) {
            rBuffer.getHeader().setMessageType(msgType + 1000);
        } else {
            rBuffer.getHeader().setMessageType(msgType + 2000);
            rBuffer.getHeader().setReturnCode(rcode);
        }

        rBuffer.getHeader().setMagic(magic);
        rBuffer.getHeader().setSequenceNumber(seqNo);
        rBuffer.getHeader().setThri(thri);
        rBuffer.getHeader().setSvciCd(cd);
        // Flags are cleared rather than copied from the request.
        rBuffer.getHeader().setSvciFlags(0);

        listener.returnToClient(sockStream, rBuffer);
    }
}
