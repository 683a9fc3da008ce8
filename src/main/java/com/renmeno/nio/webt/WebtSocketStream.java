/*
 * One socket connection to a server. It exposes the raw socket, a key-value property store, a
 * close call, and asynchronous tpacall and xa_call sends, and it can be marked as main or backup.
 */
package com.renmeno.nio.webt;

import java.net.Socket;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;

public interface WebtSocketStream {
	public boolean isClosed();
	public abstract Socket getSocket();
	public abstract boolean setProperty(Object key, Object val);
	public abstract Object getProperty(Object key);
	public abstract void closeSocket();
	public void tpacall(WebtBuffer request, String callee,
			WebtAttribute reqAttr, long timeout, WebtEventHandler result)
			throws WebtException;
	public void xa_call(WebtBuffer request, WebtEventHandler result);
	public void xa_call(WebtBuffer request, WebtEventHandler result, long timeout);
	public void setMain();
	public void setBackup();
}
