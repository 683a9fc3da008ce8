/*
 * Callback notified with the stream whose connection has been closed.
 */
package com.renmeno.nio.webt;

public interface WebtConnectionListener {
	public void connectionClosed(WebtSocketStream connection);
}
