/*
 * Service-call facade that offers synchronous tpcall and asynchronous tpacall, each with and
 * without a timeout. It also gives access to the endpoint, the current Xid and the XA resources.
 * tpcall returns the reply buffer directly, while tpacall delivers it to a WebtEventHandler.
 */
package com.renmeno.nio.webt;

import com.renmeno.nio.webt.impl.IWebtNXAResource;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.net.ConnectorException;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;

public interface WebtNService {
		public void tpacall(WebtBuffer request, String callee, WebtAttribute reqAttr, long timeout, WebtEventHandler result)
		throws WebtException, ConnectorException;
	public abstract WebtBuffer tpcall(WebtBuffer request, String callee,
		 WebtAttribute reqAttr, long timeout) throws WebtException, ConnectorException;
	public abstract void tpacall(WebtBuffer request, String callee, WebtAttribute reqAttr, WebtEventHandler result)
		throws WebtException, ConnectorException;
	public abstract WebtBuffer tpcall(WebtBuffer request, String callee,
		WebtAttribute reqAttr) throws WebtException, ConnectorException;
	public WebtEndpoint getTmaxEndPoint();
	/**
	 * XA resources are exposed both as the standard XAResource and as IWebtNXAResource, each with
	 * a separate getter for the one in use.
	 */
	public XAResource getXAResource();
	public XAResource getUsingXAResource();
	public IWebtNXAResource getWebtNXAResource();
	public IWebtNXAResource getWebtNUsingXAResource();
	public Xid getXid();
	public Object getEndPoint();	
}
