/*
 * One live connection: raw byte writes, close and a closed check, the underlying Socket, and a
 * per-connection property map keyed by any object.
 */
package com.renmeno.webtn.nio;

import java.io.IOException;
import java.net.Socket;

public interface NIOSocketStream {
	
	boolean isClosed();
	
	public Socket getSocket();

	public void setProperty(Object key, Object value);
	
	public Object getProperty(Object key);
	
	void closeSocket();
	
	public void write(byte b[]) throws IOException;
	
	public void write(byte b[], int off, int len) throws IOException;
}
