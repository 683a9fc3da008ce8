package com.renmeno.nio.jtmax;

import com.renmeno.webtn.nio.NIOSocketStream;

import tmax.webt.WebtBuffer;

/**
 * <p/>
 * This interface contains returnBuffer method for reply the rcvBuffer that
 * generated in JTmaxNServiceHandler.
 * <p/>
 * The subclass must implement this interface, connection information and Receiving
 * buffer information are held in this one interface.
 *
 * @see com.renmeno.nio.jtmax.impl.JTmaxNCDServiceHandlerImpl
 */
public interface JTmaxConnectionListener {

    /**
     * returnToClient reply the buffer to client
     *
     * @param socketStream
     * @param returnBuffer
     */
    public void returnToClient(NIOSocketStream socketStream, WebtBuffer returnBuffer);
}
