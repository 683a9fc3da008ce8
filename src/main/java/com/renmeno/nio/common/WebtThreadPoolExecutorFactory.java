/*
 * Serves as the static entry point that builds daemon WebtThreadPoolExecutors, using size as the
 * maximum and initSize as the core thread count.
 */
package com.renmeno.nio.common;

import java.util.concurrent.Executor;

public class WebtThreadPoolExecutorFactory {

	private static WebtThreadPoolExecutorFactory executorFactory = new WebtThreadPoolExecutorFactory();

	public static Executor createPooledExecutor(String threadNamePrefix, int size, int initSize, long keepAliveTime, int QSize) {
		return executorFactory.createPooledExecutorInternal(threadNamePrefix, size, initSize, keepAliveTime, QSize, true);
	}

	protected Executor createPooledExecutorInternal(String threadNamePrefix, int size, int initSize, long keepAliveTime, int QSize, boolean isDaemon) {
		// A pool allowed more than one thread gets at least one core thread, so size 10 with
		// initSize 0 becomes core 1. With size 1 or less, initSize is kept as given.
		if (size > 1 && initSize <= 1) {
			initSize = 1;
		}
		return new WebtThreadPoolExecutor(threadNamePrefix, initSize, size, keepAliveTime, QSize, isDaemon);
	}
}
