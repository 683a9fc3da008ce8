/*
 * Runnable that passes a stored service exception to a stored handler's handleError when run, so
 * the error report can be queued and delivered later.
 */
package com.renmeno.nio.webt.impl;

import tmax.webt.WebtEventHandler;
import tmax.webt.WebtServiceException;

public class ErrorExecute implements Runnable {
	private WebtEventHandler handler;
	private WebtServiceException exception;

	public ErrorExecute(WebtEventHandler handler, WebtServiceException exception) {
		this.handler = handler;
		this.exception = exception;
	}

	public void run() {
		handler.handleError(exception);
	}
}
