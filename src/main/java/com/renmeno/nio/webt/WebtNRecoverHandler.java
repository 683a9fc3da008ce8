/*
 * Receives recovered Xids and returns an Xid array in reply.
 */
package com.renmeno.nio.webt;

import javax.transaction.xa.Xid;

public interface WebtNRecoverHandler {
	public abstract Xid[] recoverRecieved(Xid[] xids);
}
