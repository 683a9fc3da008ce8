/*
 * XA resource for one Tmax service: prepare, commit and rollback are each sent as a control buffer
 * over the service's endpoint, with a header built from a TmaxXid. start stores the xid, which the
 * service then attaches to its calls. A blocking one-phase commit prepares first, skips the commit
 * when prepare reports read-only, and rolls back when prepare fails. end does nothing, forget
 * always fails and recover returns null; a set transaction timeout bounds both the endpoint call
 * and the local wait.
 */
package com.renmeno.nio.webt.impl;

import com.renmeno.nio.webt.WebtEndpoint;
import com.renmeno.nio.webt.WebtNService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;

/**
 * Blocking XA commands use this object as the reply handler, through a handler of their own:
 * replies go into reciveStorage and the waiting thread is notified. The overloads that take a
 * handler only send the command.
 */
public class WebtNXAResource implements IWebtNXAResource, WebtEventHandler {
	/**
	 * Placed in the reserved header field of every XA request.
	 */
	private static final int TM_XASW_RGW = 0x08000000;
	private WebtNService service;
	private TmaxXid tmaxXID;
	/**
	 * Replies of the running blocking command, cleared when it starts and read by getReciveBuffer
	 * after the wait.
	 */
	private Vector reciveStorage;
	/**
	 * Seconds; 0 means no timeout is passed to xa_call and the local wait has no limit.
	 */
	private int transactionTimeout;
	/**
	 * oxid and tmaxXID hold the same xid from start, one as the caller's Xid and one cast to
	 * TmaxXid.
	 */
	private Xid oxid;
	private WebtEventHandler currentCommand;

	public WebtNXAResource(WebtNService service) {
		this.service = service;
		reciveStorage = new Vector();
		transactionTimeout = 0;
	}

	/**
	 * Sends without waiting: with onePhase the prepare goes out first through the same handler,
	 * and since the handler form of prepare returns XA_OK once sent, the commit request follows at
	 * once.
	 */
	public void commit(Xid xid, boolean onePhase, WebtEventHandler handler) throws XAException {
		WebtEndpoint endPoint = service.getTmaxEndPoint();
		if (onePhase) {
			int result = preapareOnePhase(xid, handler);
			if (result == XAResource.XA_RDONLY) {
				return;
			}
		}
		// The cast requires a TmaxXid; any other Xid throws ClassCastException before anything is
		// sent.
		TmaxXid txid = (TmaxXid) xid;
		WebtBuffer txBuffer = new WebtControlBuffer(113);
		setDefaultHeader(txBuffer, txid);
		try {
			if (transactionTimeout == 0) {
				endPoint.xa_call(txBuffer, handler);
			} else {
				// Seconds become milliseconds; the long literal keeps the product from overflowing
				// int, for example 3000000 s gives 3000000000 ms.
				endPoint.xa_call(txBuffer, handler, transactionTimeout * 1000L);
			}
		} catch (Exception wie) {
			// Any send failure, checked or not, is reported as XAER_RMFAIL.
			throw new XAException(XAException.XAER_RMFAIL);
		}
	}

	public int prepare(Xid xid, WebtEventHandler handler) throws XAException {
		WebtEndpoint endPoint = service.getTmaxEndPoint();
		TmaxXid txid = (TmaxXid) xid;
		WebtBuffer txBuffer = new WebtControlBuffer(112);

		setDefaultHeader(txBuffer, txid);
		try {
			if (transactionTimeout == 0) {
				endPoint.xa_call(txBuffer, handler);
			} else {
				endPoint.xa_call(txBuffer, handler, transactionTimeout * 1000L);
			}
		} catch (Exception wie) {
			throw new XAException(XAException.XAER_RMFAIL);
		}

		// Only means the request was sent; the prepare result reaches the handler.
		return XA_OK;

	}

	private int preapareOnePhase(Xid xid, WebtEventHandler handler) throws XAException {
		try {
			return prepare(xid, handler);
		} catch (XAException e) {
			// This is the blocking rollback, so it waits for its own reply even when the caller
			// used a handler; if it fails, its exception is thrown instead of XA_RBROLLBACK.
			rollback(xid);
			throw new XAException(XAException.XA_RBROLLBACK);
		}
	}

	public void rollback(Xid xid, WebtEventHandler handler) throws XAException {
		WebtEndpoint endPoint = service.getTmaxEndPoint();
		TmaxXid txid = (TmaxXid) xid;
		WebtBuffer txBuffer = new WebtControlBuffer(114);

		setDefaultHeader(txBuffer, txid);
		try {
			if (transactionTimeout == 0) {
				endPoint.xa_call(txBuffer, handler);
			} else {
				endPoint.xa_call(txBuffer, handler, transactionTimeout * 1000L);
			}
		} catch (Exception wie) {
			throw new XAException(XAException.XAER_RMFAIL);
		}
	}

	public synchronized void commit(Xid xid, boolean onePhase) throws XAException {
		// Drops replies left from earlier commands so getReciveBuffer reads this command's reply.
		reciveStorage.clear();
		WebtEndpoint endPoint = service.getTmaxEndPoint();
		if (onePhase) {
			// Nested calls reenter this same monitor; prepare clears the storage again and takes
			// its own reply before the commit is sent.
			int result = preapareOnePhase(xid);
			if (result == XAResource.XA_RDONLY) {
				return;
			}
		}
		TmaxXid txid = (TmaxXid) xid;
		WebtBuffer txBuffer = new WebtControlBuffer(113);
		setDefaultHeader(txBuffer, txid);
		try {
			if (transactionTimeout == 0) {
				endPoint.xa_call(txBuffer, getHandler());
			} else {
				endPoint.xa_call(txBuffer, getHandler(), transactionTimeout * 1000L);
			}
		} catch (Exception wie) {
			throw new XAException(XAException.XAER_RMFAIL);
		}

		// The wait releases the monitor so the handler from getHandler can store the reply; it
		// ends on notifyAll, the timeout or an interrupt.
		waitFor();
		WebtBuffer rxBuffer = getReciveBuffer();

		// A null entry, possible when handleError stores a service exception's receive buffer,
		// ends here with XAER_RMERR, where prepare and rollback use XAER_RMFAIL.
		if (rxBuffer == null) {
			throw new XAException(XAException.XAER_RMERR);
		}

		WebtHeader rxHeader = rxBuffer.getHeader();
		int msgType = rxHeader.getMessageType();
		// Only a reply of message type 1113 counts as committed; for any other reply, its return
		// code becomes the XAException error code.
		if (msgType != 1113) {
			throw new XAException(rxHeader.getReturnCode());
		}
	}

	private void setDefaultHeader(WebtBuffer txBuffer, TmaxXid txid) {
		WebtAttribute attr = new WebtAttribute();
		// Recovery xids get an extra flag bit; every request gets 0x02000000 and the reserved field
		// set to TM_XASW_RGW.
		if (txid.isRecover()) {
			attr.add(0x10000000);
		}

		attr.add(0x02000000);
		txBuffer.getHeader().setReserved(TM_XASW_RGW);
		txBuffer.getHeader().setSvciFlags(attr.value());
		WebtLogger.getDefaultLogger().dev("set default header flag > " + attr.value());
		// Copies the xid's format id, global id value and branch qualifier value into the header's
		// xid fields.
		txBuffer.getHeader().setXidNclhno(txid.getFormatId());
		txBuffer.getHeader().setXidSeqno(txid.getGTIDValue());
		txBuffer.getHeader().setXidBqualno(txid.getBQIDValue());
	}

	/**
	 * Each blocking command gets its own handler, which passes its callback on to this object;
	 * callbacks of an earlier command, such as a late reply after its wait ended, are dropped.
	 */
	private WebtEventHandler getHandler() {
		return currentCommand = new WebtEventHandler() {
			public void handleEvent(int type, WebtBuffer buf, int len, int flags) {
				synchronized (WebtNXAResource.this) {
					if (currentCommand == this)
						WebtNXAResource.this.handleEvent(type, buf, len, flags);
				}
			}

			public void handleError(WebtException e) {
				synchronized (WebtNXAResource.this) {
					if (currentCommand == this)
						WebtNXAResource.this.handleError(e);
				}
			}
		};
	}

	/**
	 * Same prepare-or-rollback rule as the handler form, but it waits for each reply.
	 */
	private synchronized int preapareOnePhase(Xid xid) throws XAException {
		reciveStorage.clear();
		try {
			return prepare(xid);
		} catch (XAException e) {
			rollback(xid);
			throw new XAException(XAException.XA_RBROLLBACK);
		}
	}

	/**
	 * Does nothing; the xid stays recorded from start.
	 */
	public void end(Xid xid, int flags) throws XAException {

	}

	/**
	 * An empty store means the wait ended without any reply, for example on the timeout, and is
	 * reported as XAER_RMFAIL; otherwise the oldest reply is removed and returned.
	 */
	private WebtBuffer getReciveBuffer() throws XAException {
		if (reciveStorage.size() == 0) {
			throw new XAException(XAException.XAER_RMFAIL);
		}

		return (WebtBuffer) reciveStorage.remove(0);
	}

	/**
	 * A timeout of 0 waits without limit. Otherwise the value, set in seconds, is turned into
	 * milliseconds plus 100; for example, 30 gives a 30100 ms wait.
	 */
	private void waitFor() {
		try {
			if (getTransactionTimeout() == 0) {
				wait(getTransactionTimeout());
			} else {
				wait(getTransactionTimeout() * 1000L + 100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public void forget(Xid xid) throws XAException {
		throw new XAException(XAException.XAER_PROTO);
	}

	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		if (!(xares instanceof WebtNXAResource))
			return false;
		// Two resources match when their services' endpoints are equal, so resources of different
		// services on one endpoint count as the same resource manager.
		return ((WebtNXAResource) xares).getEndPoint().equals(getEndPoint());
	}

	private Object getEndPoint() {
		return service.getEndPoint();
	}

	public synchronized int prepare(Xid xid) throws XAException {
		reciveStorage.clear();
		WebtEndpoint endPoint = service.getTmaxEndPoint();
		TmaxXid txid = (TmaxXid) xid;
		WebtBuffer txBuffer = new WebtControlBuffer(112);

		setDefaultHeader(txBuffer, txid);

		try {
			if (transactionTimeout == 0) {
				endPoint.xa_call(txBuffer, getHandler());
			} else {
				endPoint.xa_call(txBuffer, getHandler(), transactionTimeout * 1000L);
			}
		} catch (Exception wie) {
			throw new XAException(XAException.XAER_RMFAIL);
		}

		waitFor();
		WebtBuffer rxBuffer = getReciveBuffer();

		if (rxBuffer == null) {
			throw new XAException(XAException.XAER_RMFAIL);
		}

		WebtHeader rxHeader = rxBuffer.getHeader();
		// Unlike commit and rollback, the outcome is read from the return code, not the message
		// type.
		int rcode = rxHeader.getReturnCode();
		
		// Return codes XA_OK and XA_RDONLY both count as a successful prepare.
		if (rcode != XA_OK && rcode != XA_RDONLY) {
			throw new XAException(rcode);
		}

		return rcode == XA_RDONLY ? XA_RDONLY : XA_OK;
	}

	public Xid[] recover(int flag) throws XAException {
		return null;
	}

	public synchronized void rollback(Xid xid) throws XAException {
		reciveStorage.clear();
		WebtEndpoint endPoint = service.getTmaxEndPoint();
		TmaxXid txid = (TmaxXid) xid;
		WebtBuffer txBuffer = new WebtControlBuffer(114);

		setDefaultHeader(txBuffer, txid);
		try {
			if (transactionTimeout == 0) {
				endPoint.xa_call(txBuffer, getHandler());
			} else {
				endPoint.xa_call(txBuffer, getHandler(), transactionTimeout * 1000L);
			}
		} catch (Exception wie) {
			throw new XAException(XAException.XAER_RMFAIL);
		}

		waitFor();
		WebtBuffer rxBuffer = getReciveBuffer();
		if (rxBuffer == null) {
			throw new XAException(XAException.XAER_RMFAIL);
		}
		WebtHeader rxHeader = rxBuffer.getHeader();
		int msgType = rxHeader.getMessageType();
		// Only message type 1114 counts as rolled back; otherwise the return code is thrown, as in
		// commit.
		if (msgType != 1114) {
			throw new XAException(rxHeader.getReturnCode());
		}
	}

	/**
	 * Any value is stored and accepted; it applies to commands sent afterwards, both as the
	 * xa_call timeout and in waitFor.
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException {
		transactionTimeout = seconds;
		return true;
	}

	public void start(Xid xid, int flags) throws XAException {
		// The service reads getXID after this to send its calls inside the transaction; the flags
		// are not used.
		oxid = xid;
		this.tmaxXID = (TmaxXid) xid;
	}

	public byte[] serialize(TmaxXid xid) throws IOException {
		// 12 or 17 is only the starting capacity; the stream grows if the xid writes more.
		ByteArrayOutputStream bao = new ByteArrayOutputStream(xid.isInterop() ? 17 : 12);
		DataOutputStream out = new DataOutputStream(bao);
		xid.serialize(out);
		return bao.toByteArray();
	}

	public synchronized void handleError(WebtException e) {
		WebtLogger.getDefaultLogger().dev("xa error!!");
		// Only a WebtServiceException adds an entry, its receive buffer; other errors just wake
		// the waiter, which then finds the store empty and fails with XAER_RMFAIL.
		if (e instanceof WebtServiceException) {
			reciveStorage.add(((WebtServiceException) e).getReceiveBuffer());
		}
		notifyAll();
	}

	public synchronized void handleEvent(int type, WebtBuffer buf, int len, int flags) {
		WebtLogger.getDefaultLogger().dev("xa recive!!-" + buf.getHeader().toString());
		// Replies queue in arrival order, and getReciveBuffer takes the first.
		reciveStorage.add(buf);
		notifyAll();
	}

	public TmaxXid getXID() {
		return tmaxXID;
	}

	public Xid getOXID() {
		return oxid;
	}

}
