/*
 * Tests JTmaxNServerImpl in its JG mode through a Peer that plays the gateway; here service calls
 * and XA commands carry an Xid built from three header fields. Rec records every callback,
 * including recover, bulkRecover and closeTrunk. It can hold a WAIT call on its gate, return a
 * prepared pending list from recover, or refuse bulk recovery. The helpers build XA frames, print
 * an Xid as format:gtrid:bqual, and parse the 173 recovery frames that the server sends after
 * calling recover. Other tests cover connection monitoring, direct recover and the alive check
 * that pings gateways and closes silent ones.
 */
package com.renmeno.nio.jtmax;

import static org.junit.jupiter.api.Assertions.*;

import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.nio.jtmax.impl.TmaxConnectionInfo;
import com.renmeno.nio.util.TmaxAliveChecker;
import com.renmeno.nio.util.TmaxAliveInfo;
import com.renmeno.testutil.Peer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.resource.NotSupportedException;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtHeader;
import tmax.webt.jeus.TmaxXid;

class JTmaxNJGServerTest {
	/**
	 * Both bits are needed for a call to carry its Xid; xaCommandsAndTheXidRule shows that either
	 * bit alone gives a null Xid.
	 */
	static final int TX = 0x02000000 | 0x08000000;

	static class Ev {
		String k;
		int cli;
		Xid xid;
		Object arg;
		JTmaxNServiceHandler h;
	}

	static class Rec implements JTmaxNJGMessageHandler, JTmaxOpenSession {
		final BlockingQueue<Ev> q = new LinkedBlockingQueue<Ev>();
		final CountDownLatch gate = new CountDownLatch(1);
		volatile Xid[] pending;
		volatile boolean noBulk;

		void add(String k, int cli, Xid xid, Object arg, JTmaxNServiceHandler h) {
			Ev e = new Ev();
			e.k = k; e.cli = cli; e.xid = xid; e.arg = arg; e.h = h;
			q.add(e);
		}

		public void xaPrepare(int c, Xid x, JTmaxNServiceHandler h) { add("prepare", c, x, null, h); }
		public void xaCommit(int c, Xid x, boolean one, JTmaxNServiceHandler h) { add("commit", c, x, one, h); }
		public void xaRollback(int c, Xid x, JTmaxNServiceHandler h) { add("rollback", c, x, null, h); }
		public void serviceExecute(int c, String s, WebtBuffer b) { add("noreply", c, null, s, null); }
		public void closeSession(int c) { add("close", c, null, null, null); }
		public void closeTrunk(TmaxAliveInfo i) { add("trunk", 0, null, i, null); }
		public void openSession(int c) { add("open", c, null, null, null); }
		/**
		 * Returns whatever pending holds at call time, so a test sets it before the first message
		 * that triggers recovery.
		 */
		public Xid[] recover() { add("recover", 0, null, null, null); return pending; }

		public void serviceExecute(int c, Xid x, String s, WebtBuffer b, JTmaxNServiceHandler h) {
			add("svc", c, x, s, h);
			// A call named WAIT blocks its worker for up to five seconds or until gate is counted
			// down, which the monitoring test uses to keep the only worker busy.
			if ("WAIT".equals(s))
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}

		/**
		 * Setting noBulk makes the server fall back to per-Xid commit and rollback callbacks, as
		 * recoveryRoundsAndDecisions shows.
		 */
		public void bulkRecover(Xid[] x) throws NotSupportedException {
			add("bulk", 0, null, x, null);
			if (noBulk)
				throw new NotSupportedException();
		}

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
		server = new JTmaxNServerImpl("jg", port, 10, rec);
		server.setLoacalBindAddress("127.0.0.1");
		server.setOpenSession(rec);
	}

	@AfterEach
	void tearDown() throws Exception {
		server.stopCheckNetworkConnect();
		server.stopServer();
	}

	/**
	 * The call descriptor is set to the message type, and f, g and b become the Xid's format id,
	 * global id and branch qualifier, as id() then prints them.
	 */
	static WebtBuffer xa(int type, int f, int g, int b) {
		WebtBuffer m = Peer.request(type, 0, type, null);
		m.getHeader().setXidNclhno(f);
		m.getHeader().setXidSeqno(g);
		m.getHeader().setXidBqualno(b);
		return m;
	}

	static int type(WebtBuffer b) {
		return b.getHeader().getMessageType();
	}

	/**
	 * Reads the first four bytes of each id part as an int, which matches Xids made from three
	 * ints: new TmaxXid(7, 1, 2) prints as 7:1:2.
	 */
	static String id(Xid x) {
		return x.getFormatId() + ":" + ByteBuffer.wrap(x.getGlobalTransactionId()).getInt() + ":"
				+ ByteBuffer.wrap(x.getBranchQualifier()).getInt();
	}

	/**
	 * Only for Xids the server built from a 1173 reply; the decision is the leading int of that
	 * record, for example 113 in 113@7:1:2.
	 */
	static String dec(Xid x) {
		return ((TmaxXid) x).getDecision() + "@" + id(x);
	}

	/** Reads n 173 frames; each must hold one format id and count its records. */
	static Set<String> read173(Peer p, int n) throws IOException {
		// Each record is an int, a serialized TmaxXid and a trailing int, and the return code must
		// equal the record count: a frame with two format-7 Xids reports 2.
		Set<String> all = new HashSet<String>();
		for (int i = 0; i < n; i++) {
			WebtBuffer r = p.read();
			assertEquals(173, type(r));
			assertEquals(0x00800000, r.getHeader().getSvciFlags());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.getBytes()));
			Set<Integer> formats = new HashSet<Integer>();
			int count = 0;
			while (in.available() > 0) {
				in.readInt();
				TmaxXid x = new TmaxXid(0, 0, 0);
				x.deserialize(in);
				in.readInt();
				formats.add(x.getFormatId());
				all.add(id(x));
				count++;
			}
			assertEquals(1, formats.size(), "one format id per 173");
			assertEquals(count, r.getHeader().getReturnCode());
		}
		return all;
	}

	/**
	 * Writes the ints as given, so one record is five ints: decision, format id, global id, branch
	 * qualifier and a trailing 0, the same layout read173 parses.
	 */
	static WebtBuffer reply1173(int... rec) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		for (int i : rec)
			out.writeInt(i);
		WebtBuffer m = Peer.request(1173, 0, 0, null);
		m.setBytes(bout.toByteArray());
		return m;
	}

	static Set<String> set(String... s) {
		return new HashSet<String>(Arrays.asList(s));
	}

	/**
	 * Polls every 10 ms and fails after five seconds.
	 */
	static void await(BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	@Test
	void jgServerJob() throws Exception {
		server.startServer();
		int cli;
		try (Peer p = new Peer(port)) {
			cli = rec.next("open").cli;
			WebtBuffer call = xa(3, 1, 2, 3);
			WebtHeader h = call.getHeader();
			h.setSvciFlags(TX);
			h.setSvciName("SVC");
			h.setSvciCd(5);
			h.setSequenceNumber(4);
			h.setThri(6);
			h.setReserved3(7);
			h.setTxClii(8);
			p.send(call);
			// The first message on a connection makes the server call recover before delivering
			// the call, even with nothing pending.
			rec.next("recover");
			Ev e = rec.next("svc");
			assertEquals(cli, e.cli);
			assertEquals("SVC", e.arg);
			assertEquals("1:2:3", id(e.xid));
			WebtBuffer out = Peer.request(0, 0, 0, null);
			out.setBytes("ok".getBytes());
			// The reply is 1003 with return code 9 and flags cleared to 0. It echoes the
			// descriptor, sequence, thri, all three Xid fields, reserved3 and txClii from the
			// request.
			e.h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 9, out);
			WebtBuffer r = p.read();
			h = r.getHeader();
			assertEquals(1003, h.getMessageType());
			assertEquals(9, h.getReturnCode());
			assertEquals(0, h.getSvciFlags());
			assertEquals("ok", new String(r.getBytes()));
			assertEquals(Arrays.asList(5, 4, 6, 1, 2, 3, 7, 8), Arrays.asList(h.getSvciCd(), h.getSequenceNumber(),
					h.getThri(), h.getXidNclhno(), h.getXidSeqno(), h.getXidBqualno(), h.getReserved3(), h.getTxClii()));
			// Type 203 is answered with 1203; closing then raises closeSession and closeTrunk in
			// that order.
			p.send(Peer.request(203, 0, 0, null));
			assertEquals(1203, type(p.read()));
		}
		assertEquals(cli, rec.next("close").cli);
		rec.next("trunk");
	}

	@Test
	void xaCommandsAndTheXidRule() throws Exception {
		server.startServer();
		try (Peer p = new Peer(port)) {
			int cli = rec.next("open").cli;
			// Types 112 to 116 map to prepare, commit with onePhase false, rollback, rollback, and
			// commit with onePhase true. Each answer is the type plus 1000 on success or plus 2000
			// on failure.
			p.send(xa(112, 1, 2, 3));
			rec.next("recover");
			Ev e = rec.next("prepare");
			assertEquals(cli, e.cli);
			assertEquals("1:2:3", id(e.xid));
			e.h.serviceFinished(JTmaxNServiceHandler.TPSUCCESS, 0, null);
			assertEquals(1112, type(p.read()));
			p.send(xa(113, 1, 2, 4));
			e = rec.next("commit");
			assertEquals(Boolean.FALSE, e.arg);
			assertEquals("1:2:4", id(e.xid));
			p.send(xa(114, 1, 2, 5));
			e = rec.next("rollback");
			assertEquals("1:2:5", id(e.xid));
			// A TPFAIL without an explicit error puts 11 in the reply's flags, while the
			// four-argument serviceFinished below sets that value directly, here 13.
			e.h.serviceFinished(JTmaxNServiceHandler.TPFAIL, 3, null);
			WebtBuffer r = p.read();
			assertEquals(2114, type(r));
			assertEquals(11, r.getHeader().getSvciFlags());
			assertEquals(3, r.getHeader().getReturnCode());
			assertEquals(5, r.getHeader().getXidBqualno());
			p.send(xa(115, 1, 2, 6));
			e = rec.next("rollback");
			e.h.serviceFinished(JTmaxNServiceHandler.TPFAIL, 0, 13, null);
			r = p.read();
			assertEquals(2115, type(r));
			assertEquals(13, r.getHeader().getSvciFlags());
			p.send(xa(116, 1, 2, 7));
			assertEquals(Boolean.TRUE, rec.next("commit").arg);
			for (int flags : new int[] { 0x02000000, 0x08000000 }) {
				WebtBuffer call = xa(3, 1, 2, 3);
				call.getHeader().setSvciFlags(flags);
				p.send(call);
				assertNull(rec.next("svc").xid, "flags " + flags);
			}
			// A TPNOREPLY call goes to the one-way handler even as a type 4 call with both Xid
			// bits set.
			p.send(Peer.request(4, TX | WebtAttribute.TPNOREPLY, 0, "NR"));
			assertEquals("NR", rec.next("noreply").arg);
		}
	}

	@Test
	void recoveryRoundsAndDecisions() throws Exception {
		Xid odd = new Xid() {
			public int getFormatId() { return 9; }
			public byte[] getGlobalTransactionId() { return new byte[8]; }
			public byte[] getBranchQualifier() { return new byte[4]; }
		};
		// Four pending Xids: two with format 7, one with format 8 and one that is not a TmaxXid.
		// Only the three TmaxXids appear, split into two 173 frames because each frame holds one
		// format id.
		rec.pending = new Xid[] { new TmaxXid(7, 1, 2), new TmaxXid(8, 3, 4), new TmaxXid(7, 5, 6), odd };
		Set<String> sent = set("7:1:2", "8:3:4", "7:5:6");
		server.startServer();
		try (Peer p = new Peer(port)) {
			rec.next("open");
			p.send(Peer.request(3, 0, 0, "A"));
			rec.next("recover");
			assertEquals(sent, read173(p, 2));
			rec.next("svc");
			// After a 2173, the next call triggers another recover round.
			p.send(Peer.request(2173, 0, 0, null));
			p.send(Peer.request(3, 0, 0, "B"));
			rec.next("recover");
			assertEquals(sent, read173(p, 2));
			rec.next("svc");
			rec.noBulk = true;
			// Three records carry decisions 113, 114 and 116. With bulkRecover refusing, the
			// server calls xaCommit, xaRollback and xaCommit with a null reply handler and
			// onePhase false, and the next call C triggers no recovery.
			p.send(reply1173(113, 7, 1, 2, 0, 114, 8, 3, 4, 0, 116, 7, 5, 6, 0));
			assertEquals(3, ((Xid[]) rec.next("bulk").arg).length);
			Ev e = rec.next("commit");
			assertEquals("113@7:1:2 false null", dec(e.xid) + " " + e.arg + " " + e.h);
			e = rec.next("rollback");
			assertEquals("114@8:3:4 null", dec(e.xid) + " " + e.h);
			e = rec.next("commit");
			assertEquals("116@7:5:6 false", dec(e.xid) + " " + e.arg);
			p.send(Peer.request(3, 0, 0, "C"));
			assertEquals("C", rec.next("svc").arg, "no recovery after 1173");
			rec.noBulk = false;
			// A type 174 triggers a recover round at once, with no call needed.
			p.send(Peer.request(174, 0, 0, null));
			rec.next("recover");
			assertEquals(sent, read173(p, 2));
			// When bulkRecover succeeds it receives the decided Xids, here one with decision 115,
			// and no per-Xid callback follows.
			p.send(reply1173(115, 8, 3, 4, 0));
			Xid[] got = (Xid[]) rec.next("bulk").arg;
			assertEquals("115@8:3:4", dec(got[0]));
			p.send(Peer.request(3, 0, 0, "D"));
			assertEquals("D", rec.next("svc").arg);
		}
	}

	@Test
	void registerRecoversEachDomainWithItsXids() throws Exception {
		// Format ids carry a domain number from bit 22 upward. With register set, a type 1 message
		// whose flags hold the domain starts recovery for that domain, and only that domain's Xids
		// are sent.
		rec.pending = new Xid[] { new TmaxXid(3 << 22 | 1, 1, 1), new TmaxXid(5 << 22 | 1, 2, 2),
				new TmaxXid(5 << 22 | 2, 3, 3) };
		server.setRegister(true);
		server.startServer();
		try (Peer p3 = new Peer(port); Peer p5 = new Peer(port); Peer p4 = new Peer(port)) {
			rec.next("open");
			rec.next("open");
			rec.next("open");
			p3.send(Peer.request(3, 0, 0, "PRE"));
			// Before its start message, a connection gets no recovery.
			assertEquals("PRE", rec.next("svc").arg, "no recovery before TPSTART");
			p3.send(Peer.request(1, 3, 0, null));
			rec.next("recover");
			assertEquals(set((3 << 22 | 1) + ":1:1"), read173(p3, 1));
			p3.send(reply1173(113, 3 << 22 | 1, 1, 1, 0));
			rec.next("bulk");
			p3.send(Peer.request(3, 0, 0, "A"));
			assertEquals("A", rec.next("svc").arg, "domain 3 recovered once");
			// Domain 4 has no pending Xid, so recover runs but sends nothing to p4; domain 5's two
			// Xids arrive in two frames because their format ids differ.
			p4.send(Peer.request(1, 4, 0, null));
			rec.next("recover");
			p5.send(Peer.request(1, 5, 0, null));
			rec.next("recover");
			assertEquals(set((5 << 22 | 1) + ":2:2", (5 << 22 | 2) + ":3:3"), read173(p5, 2));
		}
	}

	@Test
	void monitoringAndDirectRecover() throws Exception {
		server.startServer();
		// With no connection, both monitoring getters return null rather than an empty array, and
		// one worker thread exists.
		assertNull(server.getConnectedAddress());
		assertNull(server.getConnectedInfo());
		assertEquals(1, server.getCurrentThreadCnt());
		long t0 = System.currentTimeMillis();
		Socket s1 = new Socket(Peer.HOST, port), s2 = null;
		try (Peer p1 = new Peer(s1)) {
			int c1 = rec.next("open").cli;
			// WAIT holds the single worker, so the call from the second connection sits as one
			// waiting job until gate opens.
			p1.send(Peer.request(3, 0, 0, "WAIT"));
			rec.next("recover");
			rec.next("svc");
			s2 = new Socket(Peer.HOST, port);
			Peer p2 = new Peer(s2);
			int c2 = rec.next("open").cli;
			p2.send(Peer.request(3, 0, 0, "Q"));
			await(() -> server.getWaitJobCnt() == 1);
			assertEquals(1, server.getActiveThreadCnt());
			rec.gate.countDown();
			rec.next("svc");
			await(() -> server.getActiveThreadCnt() == 0 && server.getWaitJobCnt() == 0);

			// Addresses are host:port strings using each client's local port. Each info also
			// carries the index openSession reported and timestamps lying between the test's start
			// and now.
			String a1 = "127.0.0.1:" + s1.getLocalPort(), a2 = "127.0.0.1:" + s2.getLocalPort();
			assertEquals(set(a1, a2), set(server.getConnectedAddress()));
			Set<String> infos = new HashSet<String>();
			for (TmaxConnectionInfo i : server.getConnectedInfo()) {
				assertTrue(t0 <= i.getCreationTime() && i.getCreationTime() <= i.getLastAccessTime()
						&& i.getLastAccessTime() <= System.currentTimeMillis());
				infos.add(i.getAddress() + ":" + i.getPort() + "#" + i.getSessionID());
			}
			assertEquals(set(a1 + "#" + c1, a2 + "#" + c2), infos);

			// server.recover sends one 173 with the given Xids only to the first connection, so
			// p2's next frame is its own 1203.
			server.recover(new Xid[] { new TmaxXid(4, 5, 6) });
			assertEquals(set("4:5:6"), read173(p1, 1));
			p2.send(Peer.request(203, 0, 0, null));
			assertEquals(1203, type(p2.read()), "173 only on the first connection");
		} finally {
			if (s2 != null)
				s2.close();
		}
	}

	/** A gateway joins while the alive check waits to ping one that does not read its replies. */
	@Test
	void aliveCheckGoesOnWhenAGatewayJoinsDuringIt() throws Exception {
		server.startServer();
		long t0 = System.currentTimeMillis();
		// The slow socket gets a small receive buffer and a writer that sends pings and never
		// reads. The server's replies fill the buffers until its writes to that gateway stall and,
		// in turn, the writer stops. The loop below waits until the sent count stops changing.
		final Socket slow = new Socket();
		slow.setReceiveBufferSize(2048);
		slow.connect(new InetSocketAddress(Peer.HOST, port));
		final AtomicLong sent = new AtomicLong();
		Thread writer = new Thread(() -> {
			try (Peer p = new Peer(slow)) {
				while (true) {
					p.send(Peer.request(203, 0, 0, null));
					sent.incrementAndGet();
				}
			} catch (IOException e) {
			}
		});
		writer.setDaemon(true);
		writer.start();
		for (long seen = -1; sent.get() != seen; Thread.sleep(300))
			seen = sent.get();
		final int aliveTime = (int) (System.currentTimeMillis() - t0) / 2;
		// checkNetworkConnectMain runs on its own thread with half the elapsed time as its
		// argument, and the test waits until that thread reaches the BLOCKED state.
		Thread check = new Thread(() -> server.checkNetworkConnectMain(aliveTime));
		check.setDaemon(true);
		check.start();
		await(() -> check.getState() == Thread.State.BLOCKED);
		// A second gateway connects while the check is blocked. Draining the slow socket then lets
		// the server's writes resume, and the check thread must end within five seconds.
		try (Peer joined = new Peer(port)) {
			await(() -> server.getConnectedAddress().length == 2);
			InputStream in = slow.getInputStream();
			long end = System.currentTimeMillis() + 5000;
			while (check.isAlive() && System.currentTimeMillis() < end)
				in.read(new byte[65536]);
			assertFalse(check.isAlive(), "the alive check hangs");
		} finally {
			slow.close();
		}
	}

	@Test
	void aliveCheckPingsReportsAndClosesSilentGateway() throws Exception {
		final BlockingQueue<TmaxAliveInfo> infos = new LinkedBlockingQueue<TmaxAliveInfo>();
		server.startServer();
		try (Peer p = new Peer(port)) {
			int cli = rec.next("open").cli;
			// For one second every 203 ping is answered with 1203. After that the test stops
			// answering and counts pings until the server closes the connection.
			server.startCheckNetworkConnect(new TmaxAliveChecker() {
				public void status(TmaxAliveInfo info) {
					infos.add(info);
				}
			}, 100, 200);
			long last = 0, first = System.currentTimeMillis();
			while (last - first < 1000) {
				assertEquals(203, type(p.read()));
				p.send(Peer.request(1203, 0, 0, null));
				last = System.currentTimeMillis();
			}
			int pings = 0;
			try {
				for (; pings < 50; pings++)
					assertEquals(203, type(p.read()));
			} catch (WebtIOException e) {
				// A read timeout would mean the connection was still open; any other
				// WebtIOException means the server closed it.
				assertFalse(e.getCause() instanceof SocketTimeoutException, "not closed");
			}
			assertTrue(pings < 50);
			// The close must come before 50 more pings and at least 600 ms after the last answer.
			assertTrue(System.currentTimeMillis() - last >= 600, "closed before three periods");
			rec.next("recover");
			TmaxAliveInfo info = infos.poll(1, TimeUnit.SECONDS);
			assertEquals(1, info.getTrunkSize());
			assertEquals("127.0.0.1", info.getTrunk(0).get(cli));
			assertEquals(cli, rec.next("close").cli);
			rec.next("trunk");
		}
	}
}
