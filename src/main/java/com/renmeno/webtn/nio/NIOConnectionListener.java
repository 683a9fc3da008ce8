/*
 * Callbacks the TCP layer uses to report socket-stream events: a connection set up, a decoded
 * message with its header bytes or a WebtBuffer, a connection closed, and recovery with
 * transaction ids.
 */
package com.renmeno.webtn.nio;

import java.net.SocketException;

import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;

public interface NIOConnectionListener {

	public void connectionConnected(NIOSocketStream socketStream) throws SocketException;

	public void receiveMessage(NIOSocketStream socketStream, Object message, byte[] header);

	public void receiveMessage(NIOSocketStream socketStream, WebtBuffer buffer);

	public void connectionClosed (NIOSocketStream socketStream);

	public void directRecover(NIOSocketStream socketStream, Xid[] xids);
	
}
