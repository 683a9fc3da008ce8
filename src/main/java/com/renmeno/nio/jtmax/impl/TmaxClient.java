/*
 * Holds per-connection client state. JTmaxNServerImpl fetches it from a socket stream property and
 * uses its last reply time to decide whether to ping or close that connection.
 */
package com.renmeno.nio.jtmax.impl;

public class TmaxClient {

	private boolean recoverTry;
	private int cliIndex;
	private boolean tpstarted;
	private boolean transacted;
	private long creationTime;
	/**
	 * Stays 0 until setLastReplyTime or setCreationTime runs; until then the server's alive check
	 * sees a taketime equal to the whole current time in milliseconds.
	 */
	private long lastReplyTime;
	private int domain_id;
	private int port;
	private String hostAddr;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHostAddr() {
		return hostAddr;
	}

	public void setHostAddr(String hostAddr) {
		this.hostAddr = hostAddr;
	}

	public TmaxClient(int cliIndex) {
		this.cliIndex = cliIndex;
		this.tpstarted = false;
		this.recoverTry = false;
	}

	public int getCliIndex() {
		return cliIndex;
	}

	public void setCliIndex(int cliIndex) {
		this.cliIndex = cliIndex;
	}

	public boolean isTpstarted() {
		return tpstarted;
	}

	public void setTpstarted(boolean tpstarted) {
		this.tpstarted = tpstarted;
	}

	public boolean isRecoverTry() {
		return recoverTry;
	}

	public void setRecoverTry(boolean recoverTry) {
		this.recoverTry = recoverTry;
	}

	public void setTransacted(boolean transacted) {
		this.transacted = transacted;
	}

	public boolean getTransacted() {
		return this.transacted;
	}

	public long getLastReplyTime() {
		return lastReplyTime;
	}

	/**
	 * Takes no argument and stamps the current time, so each call marks a reply as just received.
	 */
	public void setLastReplyTime() {
		this.lastReplyTime = System.currentTimeMillis();
	}

	public void setDomainID(int domain_id) {
		this.domain_id = domain_id;
	}

	public int getDomainID() {
		return domain_id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Also refreshes lastReplyTime, so a newly created client counts as having just replied rather
	 * than as silent.
	 */
	public void setCreationTime() {
		this.creationTime = System.currentTimeMillis();
		setLastReplyTime();
	}

}
