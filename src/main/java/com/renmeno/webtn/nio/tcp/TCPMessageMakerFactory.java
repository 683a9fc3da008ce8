/*
 * Supplies a fresh TCPMessageMaker for each socket when its reader is built.
 */
package com.renmeno.webtn.nio.tcp;

import java.net.Socket;

public interface TCPMessageMakerFactory {
	public TCPMessageMaker createTCPMessageMaker(Socket socket);
}
