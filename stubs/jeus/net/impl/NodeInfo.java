// Stand-in for the unavailable jeus.net.impl.NodeInfo library class, written for this project.
package jeus.net.impl;

import jeus.net.SocketID;

public class NodeInfo implements SocketID {

	private final String host;
	private final int port;

	public NodeInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getBasePort() {
		return port;
	}

	public String toString() {
		return host + ":" + port;
	}
}
