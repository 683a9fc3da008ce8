/*
 * Tests JTmaxServer over a raw Peer connection; its handler returns a JTmaxResult for each call
 * and XA command rather than replying through a callback. The handler logs each call to a queue as
 * a short string, echoes request bodies and fails the service FAIL. It returns a distinct return
 * code per XA command so that each reply can be traced back. start() binds to loopback with a
 * worker queue of 8 before starting, and tearDown stops whichever server a test made.
 */
package com.renmeno.nio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.renmeno.testutil.Peer;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.jeus.TmaxXid;

class JTmaxServerTest {
	final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	volatile Xid[] pending;
	int port;
	JTmaxServer server;

	final JTmaxEventHandler handler = new JTmaxEventHandler() {
		public Xid[] recover() {
			calls.add("recover");
			return pending;
		}

		public JTmaxResult serviceExecute(Xid xid, String svc, WebtBuffer in) {
			// Logs the Xid as format:gtrid:bqual or null, so the asserts can tell whether a call
			// carried one.
			calls.add(svc + " " + (xid == null ? null : id(xid)));
			if ("FAIL".equals(svc))
				return new JTmaxResult(JTmaxResult.TPFAIL, 4, 26, null);
			WebtBuffer out = new WebtCarrayBuffer();
			out.setBytes(in.getBytes());
			return new JTmaxResult(JTmaxResult.TPSUCCESS, 1, out);
		}

		public JTmaxResult xaPrepare(Xid xid) {
			calls.add("prepare " + id(xid));
			return new JTmaxResult(JTmaxResult.TPSUCCESS, 12, null);
		}

		public JTmaxResult xaRollback(Xid xid) {
			calls.add("rollback " + id(xid));
			return new JTmaxResult(JTmaxResult.TPSUCCESS, 14, null);
		}

		public JTmaxResult xaCommit(Xid xid, boolean onePhase) {
			calls.add("commit " + id(xid) + " " + onePhase);
			// Commit returns 16 for one-phase and 13 for two-phase, which tells a 113 apart from a
			// 116 by return code.
			return new JTmaxResult(JTmaxResult.TPSUCCESS, onePhase ? 16 : 13, null);
		}
	};

	@BeforeEach
	void setUp() throws Exception {
		port = Peer.freePort();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (server != null)
			server.stopServer();
	}

	void start(JTmaxServer s) throws Exception {
		server = s;
		server.setLocalBindAddress("127.0.0.1");
		server.setWorkerQSize(8);
		server.startServer();
	}

	static String id(Xid x) {
		return x.getFormatId() + ":" + ByteBuffer.wrap(x.getGlobalTransactionId()).getInt() + ":"
				+ ByteBuffer.wrap(x.getBranchQualifier()).getInt();
	}

	/**
	 * Every frame carries format 1 and global id 2 in its Xid fields, bq as branch qualifier, and
	 * the body "in".
	 */
	static WebtBuffer msg(int type, int flags, String svc, int bq) {
		WebtBuffer b = Peer.request(type, flags, 0, svc);
		b.getHeader().setXidNclhno(1);
		b.getHeader().setXidSeqno(2);
		b.getHeader().setXidBqualno(bq);
		b.setBytes("in".getBytes());
		return b;
	}

	/**
	 * Returns null after five seconds with no call, which then fails the equality assert.
	 */
	String next() throws InterruptedException {
		return calls.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void callAndXaCommandsAnsweredWithTheHandlersResult() throws Exception {
		start(new JTmaxServer("jts", port, 10, handler));
		try (Peer p = new Peer(port)) {
			// 0x0A000000 sets both Xid bits, so the call carries Xid 1:2:3. recover runs first on
			// the connection's first message, and the reply returns code 1 and the echoed body.
			p.send(msg(3, 0x0A000000, "SVC", 3));
			assertEquals("recover", next());
			assertEquals("SVC 1:2:3", next());
			WebtBuffer r = p.read();
			assertEquals(1003, r.getHeader().getMessageType());
			assertEquals(1, r.getHeader().getReturnCode());
			assertEquals("in", new String(r.getBytes()));
			// A TPFAIL result answers this type 4 call with 2004, return code 4, and error 26 in
			// the flags field.
			p.send(msg(4, 0, "FAIL", 3));
			assertEquals("FAIL null", next());
			r = p.read();
			assertEquals(2004, r.getHeader().getMessageType());
			assertEquals(4, r.getHeader().getReturnCode());
			assertEquals(26, r.getHeader().getSvciFlags());
			String[] expect = { "prepare 1:2:112", "commit 1:2:113 false", "rollback 1:2:114",
					"rollback 1:2:115", "commit 1:2:116 true" };
			int[] rcode = { 12, 13, 14, 14, 16 };
			// Each XA type t is answered with t plus 1000 and the handler's return code, and the
			// reply echoes branch qualifier t.
			for (int t = 112; t <= 116; t++) {
				p.send(msg(t, 0, null, t));
				assertEquals(expect[t - 112], next());
				r = p.read();
				assertEquals(t + 1000, r.getHeader().getMessageType());
				assertEquals(rcode[t - 112], r.getHeader().getReturnCode());
				assertEquals(t, r.getHeader().getXidBqualno());
			}
		}
	}

	@Test
	void registeredRecoveryAppliesDecisionsWithoutReply() throws Exception {
		pending = new Xid[] { new TmaxXid(1 << 22 | 7, 8, 9) };
		server = new JTmaxServer("jts", port, 10, 1, 1, handler);
		server.setRegister(true);
		start(server);
		try (Peer p = new Peer(port)) {
			// With register set, a call before the start message gets no recovery; its reply is
			// read and discarded.
			p.send(msg(3, 0, "PRE", 0));
			assertEquals("PRE null", next(), "no recovery before TPSTART");
			p.read();
			// A type 1 message with flags 1 starts domain 1, whose pending Xid has 1 from bit 22
			// up, so one 173 comes back with the format id at byte offset 4.
			p.send(msg(1, 1, null, 0));
			assertEquals("recover", next());
			WebtBuffer r = p.read();
			assertEquals(173, r.getHeader().getMessageType());
			ByteBuffer body = ByteBuffer.wrap(r.getBytes());
			assertEquals(1 << 22 | 7, body.getInt(4));
			// Overwriting the record's leading int with 114 turns the frame into a 1173 reply
			// deciding rollback. The server applies it through xaRollback and writes no answer.
			body.putInt(0, 114);
			WebtBuffer reply = msg(1173, 0, null, 0);
			reply.setBytes(body.array());
			p.send(reply);
			assertEquals("rollback " + (1 << 22 | 7) + ":8:9", next());
			p.send(msg(3, 0, "AFTER", 0));
			assertEquals("AFTER null", next());
			assertEquals(1003, p.read().getHeader().getMessageType(), "a recovered decision is not answered");
		}
	}

	@Test
	void callAnsweredWithoutWorkerThreads() throws Exception {
		// Built with 0 worker threads: recover and the call still run and the 1003 reply arrives,
		// and then a 203 gets 1203.
		start(new JTmaxServer("jts0", port, 10, 0, handler));
		assertEquals(0, server.getCurrentThreadCnt());
		try (Peer p = new Peer(port)) {
			p.send(msg(3, 0, "SVC", 0));
			assertEquals("recover", next());
			assertEquals("SVC null", next());
			WebtBuffer r = p.read();
			assertEquals(1003, r.getHeader().getMessageType());
			assertEquals("in", new String(r.getBytes()));
			p.send(msg(203, 0, null, 0));
			assertEquals(1203, p.read().getHeader().getMessageType());
		}
	}
}
