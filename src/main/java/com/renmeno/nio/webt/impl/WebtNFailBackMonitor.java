/*
 * Background thread that asks the endpoint whether the main server answers within connectTimeout,
 * tells the FailBackMonitor each time it does, and then sleeps period milliseconds. It keeps
 * reporting on every pass while the main server stays up, and it runs until stopMonitor or an
 * interrupt ends the loop.
 */
package com.renmeno.nio.webt.impl;

import com.renmeno.nio.webt.FailBackMonitor;
import com.renmeno.nio.webt.WebtEndpoint;

import tmax.webt.io.WebtLogger;

public class WebtNFailBackMonitor extends Thread {
	private int period;
	private FailBackMonitor monitor;
	private WebtEndpoint endPoint;
	private int connectTimeout;

	public WebtNFailBackMonitor(FailBackMonitor monitor, WebtEndpoint endPoint, int period, int connectTimeout) {
		this.monitor = monitor;
		this.endPoint = endPoint;
		this.period = period;
		this.connectTimeout = connectTimeout;
	}
	
	private volatile boolean stop = false;
	
	/**
	 * Takes effect at the next loop check, after the current sleep ends; interrupt the thread to
	 * end it sooner.
	 */
	public synchronized void stopMonitor() {
		stop = true;
		this.notifyAll();
	}

	public void run() {
		while (stop == false) {
			if (endPoint.checkAvailableMain(connectTimeout)) {
				WebtLogger.getDefaultLogger().log("available main server");
				monitor.availableMainServer();
			}
			try {
				sleep(period);
			} catch (InterruptedException e) {
				WebtLogger.getDefaultLogger().log("monitoring main server stoped " + e);
				break;
			}
		}
	}
}
