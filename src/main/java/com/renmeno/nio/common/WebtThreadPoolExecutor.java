/*
 * Runs tasks on a ThreadPoolExecutor whose WebtLinkedBlockingQueue is told per task whether it may
 * accept work. ThreadPoolExecutor adds threads beyond the core size only when offering to the
 * queue fails. Blocking the offer while no thread is idle and the pool is below its maximum
 * therefore makes the pool grow instead of queueing. A full bounded queue, or any rejection,
 * surfaces as a WebtException. Threads are named prefix-n, and the core threads start in the
 * constructor.
 */
package com.renmeno.nio.common;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tmax.webt.WebtException;

public class WebtThreadPoolExecutor extends ThreadPoolExecutor {
	
	protected String poolName;

	private WebtLinkedBlockingQueue<Runnable> workerQueueForExecutor;
	static int result = 0;
	
	private int workQSize;
	

	public class DaemonThreadFactory implements ThreadFactory {

		protected String threadNamePrefix;
		private AtomicInteger sequence = new AtomicInteger(0);
		private boolean isDaemon;
		public DaemonThreadFactory(String threadNamePrefix) {
			this.threadNamePrefix = threadNamePrefix + "-";
		}

		public DaemonThreadFactory(String creatorName, boolean useDaemonForBlocking) {
			this(creatorName);
			setDaemon(useDaemonForBlocking);
		}

		public Thread newThread(Runnable command) {
			int value = sequence.getAndIncrement();
			Thread t = makeThread(command, value);
			t.setDaemon(isDaemon);
			return t;
		}

		protected Thread makeThread(Runnable command, int value) {
			return new Thread(command, threadNamePrefix + value);
		}

		public void setDaemon(boolean daemon) {
			isDaemon = daemon;
		}
	}
	
	public static class WebtRejectedExecutionHandler implements RejectedExecutionHandler {

		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			throw new WebtException(7, "failed to offer to queue");
		}

	}
	
	public WebtThreadPoolExecutor(String threadNamePrefix, int corePoolSize, int maximumPoolSize,  long keepAliveTime, int workQSize, boolean isDaemon) {
		// A workQSize of zero or less gives an unbounded queue. The rejection handler throws
		// instead of discarding the task.
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, (workQSize<=0) ? new WebtLinkedBlockingQueue<Runnable>() : new WebtLinkedBlockingQueue<Runnable>(workQSize), new WebtRejectedExecutionHandler());
  
     this.workQSize = workQSize;
		// The cast holds because the constructor always passes a WebtLinkedBlockingQueue.
		workerQueueForExecutor = (WebtLinkedBlockingQueue<Runnable>) getQueue();
		
		// These calls are protected hooks that let subclasses change the name or the factory;
		// poolName keeps the resulting prefix.
		threadNamePrefix = checkThreadName(threadNamePrefix);
		
		DaemonThreadFactory factory = createThreadFactory(threadNamePrefix);
		this.poolName = threadNamePrefix;
		factory.setDaemon(isDaemon);
		this.setThreadFactory(factory);
		this.prestartAllCoreThreads();
	}

	protected String checkThreadName(String threadNamePrefix) {
		return threadNamePrefix;
	}

	protected DaemonThreadFactory createThreadFactory(String threadNamePrefix) {
		return new DaemonThreadFactory(threadNamePrefix);
	}
	
	
	/**
	 * Synchronized, because the queue's offer permit is shared: the check below and the offer in
	 * super.execute must not interleave with another caller's.
	 */
	@Override
	public synchronized void execute(Runnable command) {
		if(command == null) {
			throw new NullPointerException();
		}
		
		// A bounded queue already holding workQSize tasks fails with code 26 before super.execute
		// runs; for example, size 10 of 10 throws.
		if ((workQSize > 0) && (workQSize == workerQueueForExecutor.size())) {
            throw new WebtException(26, "woker thread wait Q full [" + workQSize + "]");
		}

		if (super.getPoolSize() < super.getCompletedTaskCount()) {
			// prestartAllCoreThreads starts only core threads that are not yet running, which tops
			// the pool back up to corePoolSize.
			prestartAllCoreThreads();
		}
		
		// refuse queueing while no thread is idle and the pool can still grow, so a new thread is started
		if ( ! ((super.getPoolSize() - super.getActiveCount() <= 0) && 
			(super.getPoolSize() < super.getMaximumPoolSize()))){
			// With a pool of 4 out of a maximum of 8 and 4 active threads, there is no idle thread
			// and room to grow, so the permit is false and super adds a thread. At 8 of 8, or with
			// any idle thread, the permit is true and the task is queued.
			workerQueueForExecutor.setPermitOffer(true);
		} else {
			workerQueueForExecutor.setPermitOffer(false);
		}
		super.execute(command);
	}

	protected Runnable getQueueingCommand(Runnable command){
		return command;
	} 
}
