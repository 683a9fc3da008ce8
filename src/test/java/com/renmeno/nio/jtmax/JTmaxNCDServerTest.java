/*
 * Drives JTmaxNServerImpl in its CD mode over a raw socket and records each handler callback in a
 * queue. Each test can therefore assert both the frames the server writes and the order of the
 * calls it makes. Rec implements the message handler and the open-session hook, and next() pulls
 * the following event, failing if none arrives within five seconds or if it is of another kind. A
 * Peer sends and reads frames, and answers to the server's service calls go through the
 * JTmaxNServiceHandler captured in the event.
 */
package com.renmeno.nio.jtmax;

import static org.junit.jupiter.api.Assertions.*;

import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.testutil.Peer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtStartBuffer;

class JTmaxNCDServerTest {
	/**
	 * One recorded callback: its kind, client index, service name, buffer, reply handler and
	 * transacted flag; fields a callback does not supply stay null or false.
	 */
	static class Ev {
		String k;
		int cli;
		String svc;
		WebtBuffer buf;
		JTmaxNServiceHandler h;
		boolean tx;
	}

	static class Rec implements JTmaxNCDMessageHandler, JTmaxOpenSession {
		final BlockingQueue<Ev> q = new LinkedBlockingQueue<Ev>();

		void add(String k, int cli, String svc, WebtBuffer buf, JTmaxNServiceHandler h, boolean tx) {
			Ev e = new Ev();
			e.k = k; e.cli = cli; e.svc = svc; e.buf = buf; e.h = h; e.tx = tx;
			q.add(e);
		}

		public void serviceExecute(int c, String s, WebtBuffer b, JTmaxNServiceHandler h, boolean tx) { add("svc", c, s, b, h, tx); }
		public void serviceExecute(int c, String s, WebtBuffer b) { add("noreply", c, s, b, null, false); }
		public void closeSession(int c) { add("close", c, null, null, null, false); }
		public void beginTransaction(int c, JTmaxNServiceHandler h) { add("begin", c, null, null, h, false); }
		public void commitTransaction(int c, JTmaxNServiceHandler h) { add("commit", c, null, null, h, false); }
		public void rollbackTransaction(int c, JTmaxNServiceHandler h) { add("rollback", c, null, null, h, false); }
		public void openSession(int c) { add("open", c, null, null, null, false); }

		/**
		 * Events are consumed strictly in order, so a test must take every event the server
		 * raises, or the next assertion sees the wrong kind.
		 */
		Ev next(String k) throws InterruptedException {
			Ev e = q.poll(5, TimeUnit.SECONDS);
			assertNotNull(e, "no " + k);
			assertEquals(k, e.k);
			return e;
		}
	}

	final Rec rec = new Rec();
	JTmaxNServerImpl server;
	int port;

	@BeforeEach
	void setUp() throws Exception {
		port = Peer.freePort();
		server = new JTmaxNServerImpl("cd", port, 10, rec);
		server.setLoacalBindAddress("127.0.0.1");
		server.setOpenSession(rec);
	}

	@AfterEach
	void tearDown() throws Exception {
		server.stopServer();
	}

	/**
	 * Builds a frame with Peer.request and then sets its body; a null body clears it.
	 */
	static WebtBuffer msg(int type, int flags, int cd, String svc, String body) {
		WebtBuffer b = Peer.request(type, flags, cd, svc);
		b.setBytes(body == null ? null : body.getBytes());
		return b;
	}

	static WebtBuffer start(String domainPwd) {
		return new WebtStartBuffer("user", "pw", "dom", domainPwd, 0);
	}

	static int type(WebtBuffer b) {
		return b.getHeader().getMessageType();
	}

	@Test
	void cdServerJob() throws Exception {
		// The size set here comes back as the return code of the 1001 reply to TPSTART.
		server.setMaxACallQSize(7);
		server.startServer();
		int cli;
		try (Peer p = new Peer(port)) {
			// openSession fires on connect, before any TPSTART, and gives the client index that
			// later callbacks carry.
			cli = rec.next("open").cli;
			p.send(start(""));
			WebtBuffer r = p.read();
			assertEquals(1001, type(r));
			assertEquals(7, r.getHeader().getReturnCode());
			WebtBuffer call = msg(3, 0, 5, "SVC", "hi");
			call.getHeader().setSequenceNumber(9);
			p.send(call);
			Ev e = rec.next("svc");
			assertEquals(cli, e.cli);
			assertEquals("SVC", e.svc);
			assertEquals("hi", new String(e.buf.getBytes()));
			// The 1003 reply keeps the request's call descriptor 5 and sequence number 9, and
			// carries the body passed to serviceFinished.
			e.h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, msg(0, 0, 0, null, "ok"));
			r = p.read();
			assertEquals(1003, type(r));
			assertEquals(5, r.getCallDescriptor());
			assertEquals(9, r.getHeader().getSequenceNumber());
			assertEquals("ok", new String(r.getBytes()));
			// A bodiless type 2 message is answered with 1002; closing the socket then raises
			// closeSession for the same client.
			p.send(msg(2, 0, 0, null, null));
			assertEquals(1002, type(p.read()));
		}
		assertEquals(cli, rec.next("close").cli);
	}

	/**
	 * Three connections are made. A call before TPSTART and a TPSTART with the wrong domain
	 * password each end the connection without any closeSession. Only the third, correctly started
	 * connection produces the close event read at the end.
	 */
	@Test
	void onlyAGoodTpstartOpensTheSession() throws Exception {
		server.setSecurityInformation("secret");
		server.startServer();
		try (Peer p = new Peer(port)) {
			rec.next("open");
			p.send(msg(3, 0, 1, "SVC", "x"));
			assertTrue(p.closedByPeer(), "call before TPSTART must close");
		}
		try (Peer p = new Peer(port)) {
			rec.next("open");
			p.send(start("wrong"));
			assertEquals(2001, type(p.read()));
			assertTrue(p.closedByPeer(), "wrong domain password must close");
		}
		int cli;
		try (Peer p = new Peer(port)) {
			cli = rec.next("open").cli;
			p.send(start("secret"));
			assertEquals(1001, type(p.read()));
		}
		assertEquals(cli, rec.next("close").cli, "closeSession only after a TPSTART");
	}

	@Test
	void callFlagsPickTheReply() throws Exception {
		server.startServer();
		try (Peer p = new Peer(port)) {
			rec.next("open");
			p.send(start(""));
			p.read();
			// A type 4 call with TPBLOCK is acknowledged at once with 1028, and the real answer
			// follows only when the handler finishes; TPFAIL with user code 5 yields 2004 with
			// return code 5.
			p.send(msg(4, WebtAttribute.TPBLOCK, 2, "BLK", null));
			assertEquals(1028, type(p.read()));
			rec.next("svc").h.serviceFinished(JTmaxNServiceHandler.TPFAIL, 5, null);
			WebtBuffer r = p.read();
			assertEquals(2004, type(r));
			assertEquals(5, r.getHeader().getReturnCode());
			assertEquals(2, r.getCallDescriptor());
			// A TPNOREPLY call goes to the three-argument serviceExecute and gets no frame back,
			// which the next read proves by seeing call 4's answer first.
			p.send(msg(3, WebtAttribute.TPNOREPLY, 3, "NR", null));
			assertEquals("NR", rec.next("noreply").svc);
			p.send(msg(3, 0, 4, "SVC", null));
			rec.next("svc").h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, null);
			r = p.read();
			assertEquals(1003, type(r), "TPNOREPLY must not be answered");
			assertEquals(4, r.getCallDescriptor());
		}
	}

	@Test
	void transactedFollowsBeginCommitRollback() throws Exception {
		server.startServer();
		try (Peer p = new Peer(port)) {
			int cli = rec.next("open").cli;
			p.send(start(""));
			p.read();
			// Type 31 calls beginTransaction, and its success is answered with 1031. Later calls
			// are passed as transacted until a type 32 commit or type 33 rollback arrives, except
			// a call that carries TPNOTRAN.
			p.send(msg(31, 0, 1, null, null));
			Ev e = rec.next("begin");
			assertEquals(cli, e.cli);
			e.h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, null);
			assertEquals(1031, type(p.read()));
			p.send(msg(3, 0, 2, "S", null));
			assertTrue(rec.next("svc").tx);
			p.send(msg(3, WebtAttribute.TPNOTRAN, 2, "S", null));
			assertFalse(rec.next("svc").tx, "TPNOTRAN");
			p.send(msg(32, 0, 3, null, null));
			rec.next("commit");
			p.send(msg(3, 0, 2, "S", null));
			assertFalse(rec.next("svc").tx, "after commit");
			// A call carrying 0x04000000 first raises beginTransaction and is then delivered as
			// transacted, with no separate type 31 message.
			p.send(msg(3, 0x04000000, 2, "S", null));
			rec.next("begin");
			assertTrue(rec.next("svc").tx, "call with the transaction flag");
			p.send(msg(33, 0, 4, null, null));
			rec.next("rollback");
			p.send(msg(3, 0, 2, "S", null));
			assertFalse(rec.next("svc").tx, "after rollback");
		}
	}

	@Test
	void callAnsweredWithoutWorkerThreads() throws Exception {
		// Replaces the setUp server with one given two extra zero arguments, which leaves it with
		// no worker threads. It has no open-session hook, so the first event is the service call
		// itself, which is still dispatched and answered.
		server = new JTmaxNServerImpl("cd0", port, 10, 0, 0, rec);
		server.setLoacalBindAddress("127.0.0.1");
		server.startServer();
		assertEquals(0, server.getCurrentThreadCnt());
		try (Peer p = new Peer(port)) {
			p.send(start(""));
			assertEquals(1001, type(p.read()));
			p.send(msg(3, 0, 6, "SVC", "a"));
			Ev e = rec.next("svc");
			assertEquals("a", new String(e.buf.getBytes()));
			e.h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, null);
			WebtBuffer r = p.read();
			assertEquals(1003, type(r));
			assertEquals(6, r.getCallDescriptor());
		}
	}
}
