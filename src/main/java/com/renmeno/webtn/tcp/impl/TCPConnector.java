/*
 * Opens outbound TCP connections and wires them into the NIO stack the same way inbound sockets
 * are: it wraps each in TCPSocketStreamImpl, notifies the listener, builds a stream handler and
 * registers it with the shared selector. An IOException from any step ends up as a
 * ConnectorException naming the target and the message.
 */
package com.renmeno.webtn.tcp.impl;

import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;

import java.io.IOException;
import java.net.Socket;

import jeus.io.Connector;
import jeus.io.Selector;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamHandler;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.ConnectorException;
import jeus.net.SocketID;
import jeus.util.protocol.ssl.SSLConfig;

import tmax.webt.io.WebtLogger;

public class TCPConnector {
	public static final int SLEEP_TIME = 3 * 1000;
	private Connector connector;
	private Selector selector;
	private StreamContentHandlerCreator contentHandlerCreator;
	private NIOConnectionListener listener;
	private IOComponentCreator creator;
	private Object sslContext;

	/**
	 * Narrowed to int for the connect call, so values beyond int range do not pass through
	 * unchanged.
	 */
	private long timeout;

	private static final SSLConfig sslProperty = new SSLConfig();
	static {
		sslProperty.put("useClientMode", Boolean.TRUE);
	}

	public TCPConnector(Selector selector, IOComponentCreator creator,
			StreamContentHandlerCreator handlerCreator,
			NIOConnectionListener listener, Object sslContext, long timeout) {
		this.selector = selector;
		// One client-mode connector, created here and reused by every getSocketStream call.
		connector = creator.createConnector(sslContext, sslProperty);
		this.timeout = timeout;
		this.creator = creator;
		this.contentHandlerCreator = handlerCreator;
		this.listener = listener;
		this.sslContext = sslContext;
	}

	/**
	 * connect With Socket.
	 * 
	 * @throws ConnectorException
	 */
	public NIOSocketStream getSocketStream(SocketID connectTo) throws ConnectorException {
		try {
			Socket socket = null;
			try {
				socket = connector.connect(connectTo.getHost(),	connectTo.getBasePort(), null, (int)timeout, 0);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConnectorException("fail to connect to " + connectTo
						+ ", exception : " + e.getMessage());
			}
			try {
				socket.setSoLinger(false, 0);
			} catch (Throwable t) {
			}
			// This repeat is unguarded, so a SocketException here becomes a ConnectorException via
			// the outer catch.
			socket.setSoLinger(false, 0);
			
			TCPSocketStreamImpl sockStream = new TCPSocketStreamImpl(socket, listener);
			try {
				listener.connectionConnected(sockStream);
			} catch (IOException ioe) {
				// A rejected connection is closed without the close callback, and the listener's
				// exception is rethrown.
				sockStream.closeSocketWithoutCallback();
				throw ioe;
			}
			
			StreamHandler endpoint;
			try {
				endpoint = creator.createStreamHandler(socket, sockStream, contentHandlerCreator);
				sockStream.setEndpoint(endpoint);
				((NIOStreamHandler)endpoint).registerTo(selector);
			} catch (IOException ioe) {
				// Once the listener knows the stream, a failure here is closed with closeSocket
				// instead.
				sockStream.closeSocket();
				throw ioe;
			}
			
			WebtLogger.getDefaultLogger().debug("TCPConnector endpoint : " + endpoint);
			return sockStream;
		} catch (IOException e) {
			throw new ConnectorException("fail to connect to " + connectTo	+ ", exception : " + e.getMessage());
		}
	}

	/**
	 * Holds nothing to release; the connector is left as it is.
	 */
	public void destroy() {
		// JUST DO NOTHING
	}
}
