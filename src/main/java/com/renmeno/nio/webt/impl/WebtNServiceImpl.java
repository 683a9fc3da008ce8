/*
 * Service facade over one WebtEndpoint that sends Tmax service calls, either asynchronously with a
 * caller's handler or blocking until a reply arrives, and lazily owns a single WebtNXAResource.
 * Once that resource has been started with an xid, each call is sent with the xid, and only the
 * first such call is flagged as first. Read timeouts come from the endpoint unless given, and -1
 * and 0 are translated before sending. Replies and errors of blocking calls reach the waiting
 * thread through fields guarded by this object's monitor.
 */
package com.renmeno.nio.webt.impl;

import com.renmeno.nio.webt.WebtEndpoint;
import com.renmeno.nio.webt.WebtNService;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.net.ConnectorException;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;

/**
 * Blocking tpcall built on the endpoint's asynchronous tpacall: each call's handler passes its
 * callback on to this object, and the calling thread waits on its own monitor until handleEvent or
 * handleError stores a result.
 */
public class WebtNServiceImpl implements WebtNService, WebtEventHandler {
	private WebtEndpoint endPoint;
	private WebtNXAResource xaRes;
	/**
	 * True until the first call sent with an xid, then false for the life of this object, as
	 * nothing here sets it back.
	 */
	private boolean isFirst;
	/**
	 * Result slots of the running blocking tpcall: one of them is set by handleEvent or
	 * handleError, and both are cleared before each new call.
	 */
	private WebtBuffer rcvBuffer;
	private WebtException rcvError;
	private volatile boolean isTimeOut;
	/**
	 * The handler of the latest tpcall; callbacks of earlier calls are dropped.
	 */
	private WebtEventHandler currentCall;
	private long startTime;
	private long endTime;

	public WebtNServiceImpl(WebtEndpoint endPoint) {
		this.endPoint = endPoint;
		this.xaRes = null;
		this.isFirst = true;
		this.rcvBuffer = null;
		this.rcvError = null;
		isTimeOut = true;

		if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
			WebtLogger.getDefaultLogger().dev("create WebtNServiceImple : " + this);
		}
	}

	/**
	 * Returns the XA resource only if one was already created; unlike getXAResource it never
	 * creates one, so it may return null.
	 */
	public synchronized XAResource getUsingXAResource() {
		return xaRes;
	}

	public synchronized XAResource getXAResource() {
		if (xaRes == null) {
			xaRes = new WebtNXAResource(this);
		}
		return this.xaRes;
	}

	public synchronized void tpacall(WebtBuffer sndBuffer, String serviceName, WebtAttribute attribute,
			WebtEventHandler handler) throws WebtException, ConnectorException {
		// The endpoint's value still passes through getReadTimeout in the overload, so an endpoint
		// timeout of 0 becomes Integer.MAX_VALUE - 100 ms.
		long readtimeout = endPoint.getReadTimeout();
		tpacall(sndBuffer, serviceName, attribute, readtimeout, handler);
	}

	public WebtEndpoint getTmaxEndPoint() {
		return endPoint;
	}

	/**
	 * Returns the Xid given to the XA resource's start, so an XA resource must have been created
	 * first.
	 */
	public Xid getXid() {
		return xaRes.getOXID();
	}

	public synchronized WebtBuffer tpcall(WebtBuffer sndBuffer, String serviceName, WebtAttribute attribute)
			throws WebtException, ConnectorException {
		long readtimeout = endPoint.getReadTimeout();
		return tpcall(sndBuffer, serviceName, attribute, readtimeout);
	}

	private void waitFor(long readTimeout) {
		try {
			if(WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
				WebtLogger.getDefaultLogger().dev("wait while + " + readTimeout);
			}
			
			// Waits 50 ms beyond the timeout the endpoint was given; for example 3000 becomes a
			// 3050 ms wait.
			if(readTimeout > 0) {
				readTimeout += 50;
			}
			
			// Called only from synchronized methods, so the monitor is held. A spurious wakeup
			// waits again for the rest of the time.
			long end = System.currentTimeMillis() + readTimeout;
			while (rcvBuffer == null && rcvError == null) {
				wait(readTimeout);
				// Leaves on the deadline even with no result; tpcall then treats both empty slots
				// as a timeout.
				if (readTimeout > 0 && (readTimeout = end - System.currentTimeMillis()) <= 0)
					break;
			}
				
		} catch (InterruptedException e) {
			WebtLogger.getDefaultLogger().info("wait fail", e);
			// Restores the interrupt flag; tpcall normally finds no result then and throws error
			// 13.
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void handleError(WebtException e) {
		isTimeOut = false;
		rcvError = e;
		if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
			WebtLogger.getDefaultLogger().dev("handler err " + this + "," + e);
		}
		notifyAll();
	}

	public synchronized void handleEvent(int type, WebtBuffer buf, int len, int flags) {
		isTimeOut = false;
		rcvBuffer = buf;
		if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
			WebtLogger.getDefaultLogger().dev("handle event " + this + "," + type + "," + rcvBuffer);
			WebtLogger.getDefaultLogger()
					.dev("handle event " + ((rcvBuffer == null) ? null : rcvBuffer.getHeader()));
		}
		notifyAll();
	}

	public synchronized void tpacall(WebtBuffer sndBuffer, String serviceName, WebtAttribute attribute,
			long readtimeout, WebtEventHandler handler) throws WebtException, ConnectorException {
		// Same xid binding as the blocking tpcall, but the caller's handler receives the reply
		// directly and rcvBuffer and rcvError are left untouched.
		readtimeout = getReadTimeout(readtimeout);

		if (xaRes != null && xaRes.getXID() != null) {
			endPoint.tpacall(sndBuffer, serviceName, attribute, xaRes.getXID(), readtimeout, handler, isFirst);
			isFirst = false;
		} else {
			endPoint.tpacall(sndBuffer, serviceName, attribute, readtimeout, handler);
		}
	}

	/**
	 * Example: -1 with an endpoint timeout of 0 becomes 0 and then Integer.MAX_VALUE - 100, that
	 * is 2147483547 ms; any other value, such as 5000, passes through unchanged.
	 */
	private long getReadTimeout(long readtimeout) {
		if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
			WebtLogger.getDefaultLogger().dev("get readtimeout > " + readtimeout);
		}
		if (readtimeout == -1) {
			readtimeout = endPoint.getReadTimeout();
		}
		if (readtimeout == 0) {
			readtimeout = Integer.MAX_VALUE - 100;
		}
		if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
			WebtLogger.getDefaultLogger().dev("get readtimeout > " + readtimeout);
		}
		return readtimeout;
	}

	public synchronized WebtBuffer tpcall(WebtBuffer sndBuffer, String serviceName, WebtAttribute attribute,
			long readtimeout) throws WebtException, ConnectorException {
		readtimeout = getReadTimeout(readtimeout);
		// Clears results from an earlier call, and gives this call its own handler, so a stale
		// reply or error is never returned.
		rcvBuffer = null;
		rcvError = null;
		WebtEventHandler call = currentCall = new WebtEventHandler() {
			public void handleEvent(int type, WebtBuffer buf, int len, int flags) {
				synchronized (WebtNServiceImpl.this) {
					if (currentCall == this)
						WebtNServiceImpl.this.handleEvent(type, buf, len, flags);
				}
			}

			public void handleError(WebtException e) {
				synchronized (WebtNServiceImpl.this) {
					if (currentCall == this)
						WebtNServiceImpl.this.handleError(e);
				}
			}
		};
		// With a started XA resource the call carries its xid and the isFirst flag, which is
		// cleared after the first such send.
		if (xaRes != null && xaRes.getXID() != null) {
			endPoint.tpacall(sndBuffer, serviceName, attribute, xaRes.getXID(), readtimeout, call, isFirst);
			isFirst = false;
		} else {
			endPoint.tpacall(sndBuffer, serviceName, attribute, readtimeout, call);
		}

		// The wait inside waitFor releases this monitor, which lets the callbacks, synchronized on
		// the same object, store the result.
		waitFor(readtimeout);

		if (rcvError != null) {
			// A received error 13 is rethrown as a new exception with the same fixed message used
			// when no reply arrives, so callers see one form for both cases.
			if (rcvError.getTPError() == 13) {
				throw new WebtException(13, "tpcall fail [13:" + WebtException.getTPErrorMessage(13) + "]");
			}
			throw rcvError;
		} else {
			if (WebtLogger.getDefaultLogger().isLoggable(-2147483647)) {
				WebtLogger.getDefaultLogger().dev("tpcall result > " + rcvBuffer);
			}
			// Neither slot set means waitFor returned on its deadline or on an interrupt.
			if (rcvBuffer == null) {
				throw new WebtException(13, "tpcall fail [13:" + WebtException.getTPErrorMessage(13) + "]");
			}
			return rcvBuffer;
		}
	}

	public Object getEndPoint() {
		return endPoint;
	}

	/**
	 * Same as getUsingXAResource, but typed as WebtNXAResource.
	 */
	public WebtNXAResource getWebtNUsingXAResource() {
		return xaRes;
	}

	public WebtNXAResource getWebtNXAResource() {
		if (xaRes == null) {
			xaRes = new WebtNXAResource(this);
		}
		return this.xaRes;
	}

}
