/*
 * Plain holder for one connection's remote address and port, its session index and two timestamps,
 * with a getter and a setter per field and no checks between them.
 */
package com.renmeno.nio.jtmax.impl;

/**
 * Snapshot of one connected client, filled from its TmaxClient by TCPEndpointImpl.getConnectedInfo
 * for the library's caller.
 */
public class TmaxConnectionInfo {

	private String address;
	private int port;
	private int sessionID;
	/**
	 * Creation and last-access times are in the same milliseconds as System.currentTimeMillis;
	 * nothing here keeps creation at or before last access.
	 */
	private long creationTime;
	private long lastAccessTime;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getSessionID() {
		return sessionID;
	}

	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
}
