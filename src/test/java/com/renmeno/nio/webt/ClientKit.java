/*
 * Supplies the client tests with preset endpoints, string-backed buffers and two kinds of server:
 * the library's CD server running scripted services, and a loopback socket on which a test plays
 * the server by hand. Callbacks reach a test through Rec's queue, and hand-played replies built
 * with reply copy the request's call descriptor so the client can match them. connect joins these:
 * the client opens its stream on a helper thread while this thread accepts, reads the start
 * message and answers it, so the endpoint's client manager must already be started.
 */
package com.renmeno.nio.webt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renmeno.nio.jtmax.JTmaxNCDMessageHandler;
import com.renmeno.nio.jtmax.JTmaxNServiceHandler;
import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.nio.webt.impl.WebtEndpointImpl;
import com.renmeno.testutil.Peer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtControlBuffer;

final class ClientKit {
	static final String HOST = Peer.HOST;

	/** Records each reply buffer or error of the calls it is given to. */
	static class Rec implements WebtEventHandler {
		/**
		 * Unbounded, so adding never blocks the client's callback threads; tests also poll it
		 * directly to show that no further callback arrives.
		 */
		final BlockingQueue<Object> q = new LinkedBlockingQueue<Object>();

		public void handleEvent(int type, WebtBuffer buf, int len, int flags) {
			q.add(buf);
		}

		public void handleError(WebtException e) {
			q.add(e);
		}

		/**
		 * Waits up to 3 seconds and fails on nothing, so a lost callback shows up as an assertion
		 * instead of a hang.
		 */
		Object next() throws InterruptedException {
			Object o = q.poll(3, TimeUnit.SECONDS);
			assertNotNull(o, "no callback");
			return o;
		}
	}

	static WebtEndpointImpl endpoint(int port) {
		WebtEndpointImpl ep = new WebtEndpointImpl();
		ep.setTimeout(500, 1000);
		ep.setMainServerInfo(HOST, port);
		return ep;
	}

	static WebtCarrayBuffer buf(String s) {
		WebtCarrayBuffer b = new WebtCarrayBuffer();
		// getBytes here and new String in text both use the platform charset, so ASCII bodies
		// round-trip unchanged.
		b.setBytes(s.getBytes());
		return b;
	}

	static String text(Object reply) {
		return new String(((WebtBuffer) reply).getBytes());
	}

	/** A played server's reply to a request: its call descriptor, the given type, return code and body. */
	static WebtBuffer reply(WebtBuffer request, int type, int returnCode, String body) {
		WebtCarrayBuffer b = buf(body);
		b.getHeader().setMessageType(type);
		b.getHeader().setReturnCode(returnCode);
		b.getHeader().setSvciCd(request.getCallDescriptor());
		return b;
	}

	static ServerSocket listen() throws Exception {
		// Port 0 lets the system pick a free port; the 5-second accept timeout makes a client that
		// never connects fail the test instead of blocking it.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName(HOST));
		ss.setSoTimeout(5000);
		return ss;
	}

	/** The library's CD server: FAIL ends in TPFAIL rcode 7, SILENT never answers, others echo. */
	static JTmaxNServerImpl cdServer(int port) throws Exception {
		JTmaxNServerImpl s = new JTmaxNServerImpl("cd", port, 10, new JTmaxNCDMessageHandler() {
			public void serviceExecute(int cli, String svc, WebtBuffer b, JTmaxNServiceHandler h, boolean tx) {
				// Returning without calling serviceFinished leaves the call unanswered, which is
				// how the tests provoke client timeouts.
				if (svc.equals("SILENT"))
					return;
				// Both outcomes echo a copy of the request body with user return code 7; the tests
				// read that 7 back from the receive buffer of the FAIL error.
				h.serviceFinished(svc.equals("FAIL") ? JTmaxNServiceHandler.TPFAIL : JTmaxNServiceHandler.TPSUCCESS,
						7, buf(new String(b.getBytes())));
			}
			// The remaining callbacks are unused by these tests and do nothing.
			public void serviceExecute(int cli, String svc, WebtBuffer b) { }
			public void closeSession(int cli) { }
			public void beginTransaction(int cli, JTmaxNServiceHandler h) { }
			public void commitTransaction(int cli, JTmaxNServiceHandler h) { }
			public void rollbackTransaction(int cli, JTmaxNServiceHandler h) { }
		});
		// Binds to the same host the clients connect to.
		s.setLoacalBindAddress(HOST);
		s.startServer();
		return s;
	}

	/** A connection to a hand-played server: the peer reads TPSTART and answers 1001. */
	static class Played {
		Peer peer;
		WebtSocketStream stream;
		WebtBuffer start;
	}

	static Played connect(final WebtEndpoint ep, ServerSocket ss) throws Exception {
		// getSocketStream blocks until the handshake completes, so it runs on its own thread while
		// this one plays the server.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<WebtSocketStream> f = ex.submit(new Callable<WebtSocketStream>() {
				public WebtSocketStream call() throws Exception {
					return ep.getSocketStream();
				}
			});
			Played p = new Played();
			p.peer = new Peer(ss.accept());
			p.start = p.peer.read();
			assertEquals(1, p.start.getHeader().getMessageType());
			p.peer.send(new WebtControlBuffer(1001));
			// Waits at most 5 seconds; shutdownNow in finally interrupts the helper if the client
			// never completed.
			p.stream = f.get(5, TimeUnit.SECONDS);
			return p;
		} finally {
			ex.shutdownNow();
		}
	}
}
