/*
 * XA resource contract widened with commit, prepare and rollback overloads that also take a
 * WebtEventHandler, so the caller's own handler receives each command's reply.
 */
package com.renmeno.nio.webt.impl;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import tmax.webt.WebtEventHandler;

public interface IWebtNXAResource extends XAResource {
	public void commit(Xid xid, boolean onePhase, WebtEventHandler handler) throws XAException;
	public int prepare(Xid xid, WebtEventHandler handler) throws XAException;
	public void rollback(Xid xid, WebtEventHandler handler) throws XAException;
}
