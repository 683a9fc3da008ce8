/*
 * Callback contract an application implements to run services and answer XA prepare, commit,
 * rollback and recover requests for each transaction id.
 */
package com.renmeno.nio.util;

import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;

public interface JTmaxEventHandler {
	public Xid[] recover();
	public JTmaxResult serviceExecute(Xid xid, String serviceName, WebtBuffer rcvBuffer);
	public JTmaxResult xaPrepare(Xid xid);
	public JTmaxResult xaRollback(Xid xid);
	public JTmaxResult xaCommit(Xid xid, boolean isOnePhase);
}
