/*
 * Tests the bounded executor that the server hands service calls to. It must add threads up to its
 * limit before it queues work, queue up to a set size, and reject anything beyond that with a
 * WebtException carrying error code 26. The shared blocker task signals `started` and then parks
 * on `release`, so each test can pile up busy threads in a known order and free them all in
 * finally. The last test drives the same limit through a JTmaxNServerImpl and a raw Peer
 * connection to check the frame the client sees.
 */
package com.renmeno.nio.common;

import static org.junit.jupiter.api.Assertions.*;

import com.renmeno.nio.jtmax.JTmaxNCDMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServiceHandler;
import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.testutil.Peer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.io.WebtStartBuffer;

class WebtThreadPoolExecutorTest {
	final CountDownLatch release = new CountDownLatch(1);
	final Semaphore started = new Semaphore(0);

	/**
	 * Waits at most five seconds, so a failed test cannot leave pool threads parked forever even
	 * if release is never counted down.
	 */
	final Runnable blocker = new Runnable() {
		public void run() {
			started.release();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	};

	/**
	 * Each execute of blocker must be matched by one awaitStart, or a later check would consume an
	 * earlier task's permit.
	 */
	void awaitStart() throws InterruptedException {
		assertTrue(started.tryAcquire(5, TimeUnit.SECONDS), "task did not start");
	}

	@Test
	void growsToMaximumBeforeQueueingThenRejectsWith26() throws Exception {
		// From the asserts below: the pool starts with one thread, grows to three, and queues two
		// more tasks.
		WebtThreadPoolExecutor pool = (WebtThreadPoolExecutor) WebtThreadPoolExecutorFactory
				.createPooledExecutor("grow", 3, 1, 60000, 2);
		try {
			assertEquals(1, pool.getPoolSize());
			// Waits up to five seconds for the starting thread to go idle, so the first blocker
			// runs on it and the pool size reads 1, 2, 3 as the loop adds tasks.
			for (int i = 0; pool.getActiveCount() > 0 && i < 500; i++)
				Thread.sleep(10);
			for (int i = 1; i <= 3; i++) {
				pool.execute(blocker);
				awaitStart();
				assertEquals(i, pool.getPoolSize());
				assertEquals(0, pool.getQueue().size());
			}
			// With all three threads busy, the next two tasks are queued and the sixth finds the
			// queue full.
			pool.execute(blocker);
			pool.execute(blocker);
			assertEquals(3, pool.getPoolSize());
			assertEquals(2, pool.getQueue().size());
			WebtException e = assertThrows(WebtException.class, () -> pool.execute(blocker));
			assertEquals(26, e.getTPError());
		} finally {
			release.countDown();
			pool.shutdownNow();
		}
	}

	@Test
	void concurrentSubmitsOneBelowMaximumAreQueuedNotRejected() throws Exception {
		final WebtThreadPoolExecutor pool = (WebtThreadPoolExecutor) WebtThreadPoolExecutorFactory
				.createPooledExecutor("race", 2, 1, 60000, 0);
		final CountDownLatch making = new CountDownLatch(1), made = new CountDownLatch(1);
		try {
			for (int i = 0; pool.getActiveCount() > 0 && i < 500; i++)
				Thread.sleep(10);
			pool.execute(blocker);
			awaitStart();
			pool.setThreadFactory(r -> {
				making.countDown();
				try {
					made.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			Thread first = new Thread(() -> pool.execute(blocker));
			first.start();
			assertTrue(making.await(5, TimeUnit.SECONDS));
			final Throwable[] second = new Throwable[1];
			Thread t = new Thread(() -> {
				try {
					pool.execute(blocker);
				} catch (Throwable e) {
					second[0] = e;
				}
			});
			t.start();
			// Gives the second submit 300 ms to reach the executor before thread creation is let
			// through.
			t.join(300);
			made.countDown();
			first.join(5000);
			t.join(5000);
			// The expected outcome is two threads with the second task queued, not a rejection,
			// even though the queue size given was 0.
			assertNull(second[0], "the second submit, made while the first adds the last thread");
			assertEquals(2, pool.getPoolSize());
			assertEquals(1, pool.getQueue().size());
		} finally {
			made.countDown();
			release.countDown();
			pool.shutdownNow();
		}
	}

	@Test
	void serverAnswersAFullQueueWith2000And26() throws Exception {
		int port = Peer.freePort();
		JTmaxNServerImpl server = new JTmaxNServerImpl("q", port, 10, new JTmaxNCDMessageHandler() {
			public void serviceExecute(int c, String s, WebtBuffer b, JTmaxNServiceHandler h, boolean tx) {
				blocker.run();
				h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, null);
			}
			public void serviceExecute(int c, String s, WebtBuffer b) {}
			public void closeSession(int c) {}
			public void beginTransaction(int c, JTmaxNServiceHandler h) {}
			public void commitTransaction(int c, JTmaxNServiceHandler h) {}
			public void rollbackTransaction(int c, JTmaxNServiceHandler h) {}
		});
		server.setLoacalBindAddress("127.0.0.1");
		// With a one-place queue, the first call holds the worker, the second waits in the queue,
		// and the third is refused.
		server.setThreadPoolQSzie(1);
		server.startServer();
		try (Peer p = new Peer(port)) {
			p.send(new WebtStartBuffer("u", "p", "d", "", 0));
			assertEquals(1001, p.read().getHeader().getMessageType());
			p.send(Peer.request(3, 0, 1, "SVC"));
			awaitStart();
			p.send(Peer.request(3, 0, 2, "SVC"));
			p.send(Peer.request(3, 0, 3, "SVC"));
			// The refusal comes back before either accepted call finishes: type 2003, error 26 in
			// the flags field and the refused call's descriptor 3. Once released, calls 1 and 2
			// are answered in that order.
			WebtBuffer r = p.read();
			assertEquals(2003, r.getHeader().getMessageType());
			assertEquals(26, r.getHeader().getSvciFlags());
			assertEquals(3, r.getCallDescriptor());
			release.countDown();
			assertEquals(1, p.read().getCallDescriptor());
			assertEquals(2, p.read().getCallDescriptor());
		} finally {
			release.countDown();
			server.stopServer();
		}
	}
}
