/*
 * Connects a socket to a stream handler. Content from the handler is filtered and passed to the
 * listener, and writes go out through the handler once setEndpoint has supplied it. A shared
 * closed flag, moved from false to true by commit, lets only the first of closeSocket or
 * closeSocketWithoutCallback tear down. Only closeSocket notifies the listener. isClosed treats a
 * handler that reports closed as a reason to run closeSocket.
 */
package com.renmeno.webtn.tcp.impl;

import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;

import tmax.webt.io.WebtLogger;
import tmax.webt.util.SynchronizedBoolean;

public class TCPSocketStreamImpl implements StreamContentReceiver, NIOSocketStream {

	protected Socket socket;
	protected StreamHandler endpoint;
	protected SynchronizedBoolean closed;

	private NIOConnectionListener listener;
	/**
	 * The map is synchronized because properties may be set and read from different threads.
	 */
	private Map<Object, Object> properties = Collections.synchronizedMap(new HashMap<>());

	public TCPSocketStreamImpl(Socket socket, NIOConnectionListener listener) {
		this.socket = socket;
		this.listener = listener;

		// The flag must start false, or commit(false, true) in either close method never succeeds
		// and no teardown runs.
		closed = new SynchronizedBoolean();
		closed.set(false);
	}
	
	@Override
	public Socket getSocket() {
		return this.socket;
	}

	@Override
	public void receiveException(Exception exception, StreamHandler handler) {
		try {
			closeSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receiveContent(Object obj, StreamHandler handler, byte[] header) {

		// obj must be an Object[] whose first element is a byte[][] with at least four entries.
		// The first byte of the fourth entry is the state.
		Object msgObj[] = (Object[])obj;
		byte[][] msg = (byte[][])msgObj[0];
		// messages whose state byte is 0 are not passed to the listener
		byte state = msg[3][0];
		if(state == 0){
			return;
		}
		listener.receiveMessage(this,obj,header);
	}

	@Override
	public void closeSocket() {

		// A false result means a close already ran, so the callback and socket close never happen
		// twice.
		if (closed.commit(false, true) == false) {
			return;
		}

		// The listener hears of the close before the endpoint and socket are closed.
		listener.connectionClosed(this);

		if (endpoint != null) {
			endpoint.close(null);
		}
		endpoint = null;

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Uses the same closed flag as closeSocket, so whichever runs first wins, and this one never
	 * notifies the listener.
	 */
	public void closeSocketWithoutCallback(){

		if (closed.commit(false, true) == false) {
			return;
		}

		if (endpoint != null) {
			endpoint.close(null);
		}
		endpoint = null;

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;

	}

	@Override
	public boolean isClosed() {
		// With no endpoint set yet, the stream counts as closed, so write fails on it. A local copy,
		// since a concurrent close sets the field to null.
		StreamHandler endpoint = this.endpoint;
		if (endpoint == null) {
			return true;
		}
		
		boolean isClosed = endpoint.isClosed();
		
		if (isClosed) {
			if (!closed.get()) {
				closeSocket();
			}
		}
		
		return isClosed;
	}

	@Override
	public void writeDone() {
		// called when write done
	}

	@Override
	public void write(byte[] message) throws IOException {
		// A local copy, so a concurrent close gives an IOException from the closed endpoint.
		StreamHandler endpoint = this.endpoint;
		if (endpoint == null) {
			throw new IOException("connection is not established");
		}
		// isClosed may run closeSocket here, so a rejected write can trigger connectionClosed on
		// the listener.
		if (isClosed() == true) {
			throw new IOException("connection is closed");
		}
		WebtLogger.getDefaultLogger().debug("TCPSocketStream endpoint : " + endpoint);
		endpoint.write(message);
	}

	@Override
	public void write(byte[] message, int offset, int length) throws IOException {
		// A local copy, so a concurrent close gives an IOException from the closed endpoint.
		StreamHandler endpoint = this.endpoint;
		if (endpoint == null) {
			throw new IOException("connection is not established");
		}
		if (isClosed() == true) {
			throw new IOException("connection is closed");
		}
		WebtLogger.getDefaultLogger().debug("TCPSocketStream endpoint : " + endpoint);	
		endpoint.write(message, offset, length);
	}

	@Override
	public void setProperty(Object key, Object content) {
		properties.put(key, content);
	}

	@Override
	public Object getProperty(Object key) {
		return properties.get(key);
	}

	@Override
	public boolean requireSequentialProcess() {
		return false;
	}

	public void setEndpoint(StreamHandler endpoint) {
		this.endpoint = endpoint;
	}
}
