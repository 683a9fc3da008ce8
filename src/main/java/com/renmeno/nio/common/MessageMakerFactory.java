/*
 * Creates one MessageMaker per socket and binds the socket to it, so the maker can close that
 * socket when a frame header is invalid.
 */
package com.renmeno.nio.common;

import com.renmeno.webtn.nio.tcp.TCPMessageMaker;
import com.renmeno.webtn.nio.tcp.TCPMessageMakerFactory;

import java.net.Socket;

public class MessageMakerFactory implements TCPMessageMakerFactory {

	@Override
	public TCPMessageMaker createTCPMessageMaker(Socket socket) {
		MessageMaker mm = new MessageMaker();
		mm.setSocket(socket);
		return mm;
	}

}
