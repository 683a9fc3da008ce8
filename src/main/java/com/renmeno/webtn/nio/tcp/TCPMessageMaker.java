/*
 * Per-socket decoder that asks for a byte count, then consumes those bytes.
 */
package com.renmeno.webtn.nio.tcp;

import java.net.Socket;

public interface TCPMessageMaker {

	public void setSocket(Socket socket);

	public void reset();
	
	public int getWantedDataLength();
	
	public Object[] putWantedData(byte[] data);
}
