/*
 * Tests the service object's blocking calls and its XA resource against a RemoteServer, the CD
 * server or a server played by hand. Hand-played tests read each client frame from the peer and
 * send replies built by ClientKit.reply, which lets them control timing and check header fields
 * such as the xid and flags. played leaves the client just past its pending-transaction request,
 * so the next frame a test reads is its own. XA failures are checked through the errorCode of the
 * thrown XAException, via xaCode.
 */
package com.renmeno.nio.webt;

import static com.renmeno.nio.webt.ClientKit.buf;
import static com.renmeno.nio.webt.ClientKit.endpoint;
import static com.renmeno.nio.webt.ClientKit.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.nio.webt.impl.IWebtNXAResource;
import com.renmeno.nio.webt.impl.WebtEndpointImpl;
import com.renmeno.nio.webt.impl.WebtNServiceImpl;
import com.renmeno.testutil.Peer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import remote.RemoteServer;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.jeus.TmaxXid;

class WebtServiceXATest {
	/**
	 * Bounds XA exchanges with the RemoteServer, so a lost reply fails the test instead of hanging
	 * it.
	 */
	private static final Duration LIMIT = Duration.ofSeconds(5);
	private WebtEndpointImpl ep;
	private WebtEndpointImpl ep2;
	private RemoteServer remote;
	/**
	 * Port of the RemoteServer, kept so a second endpoint can reconnect to the same server after
	 * the first stops.
	 */
	private int port;

	@AfterEach
	void tearDown() {
		if (ep != null)
			ep.stopClientManager();
		if (ep2 != null)
			ep2.stopClientManager();
		if (remote != null)
			remote.stop();
	}

	/**
	 * The endpoint is returned rather than stored, so callers assign it to ep or ep2 for tearDown.
	 */
	private WebtEndpointImpl remoteClient() throws Exception {
		port = Peer.freePort();
		remote = new RemoteServer(port);
		remote.start();
		WebtEndpointImpl e = endpoint(port);
		e.startClientManager("xa", 2, 1);
		return e;
	}

	/** A started client connected to a played server, which has read the pending-transaction request. */
	private ClientKit.Played played(ServerSocket ss) throws Exception {
		ep = endpoint(ss.getLocalPort());
		ep.startClientManager("svc", 2, 1);
		ClientKit.Played p = ClientKit.connect(ep, ss);
		assertEquals(174, p.peer.read().getHeader().getMessageType());
		return p;
	}

	/**
	 * Returns the XA error code that x must throw; the test fails if x throws nothing or another
	 * type.
	 */
	private static int xaCode(Executable x) {
		return assertThrows(XAException.class, x).errorCode;
	}

	@Test
	void tpcallReturnsReplyAndThrowsOnErrorOrTimeout() throws Exception {
		int cdPort = Peer.freePort();
		JTmaxNServerImpl cd = ClientKit.cdServer(cdPort);
		try {
			ep = endpoint(cdPort);
			ep.startClientManager("svc", 2, 1);
			final WebtNServiceImpl svc = new WebtNServiceImpl(ep);
			// Sequence: an echo, then FAIL thrown with return code 7, then a SILENT call that
			// times out with TP error 13. A last echo shows the service still works after the
			// timeout.
			assertEquals("hi", text(svc.tpcall(buf("hi"), "ECHO", new WebtAttribute(), 1000)));
			WebtServiceException e = assertThrows(WebtServiceException.class,
					() -> svc.tpcall(buf("x"), "FAIL", new WebtAttribute(), 1000));
			assertEquals(7, e.getReceiveBuffer().getHeader().getReturnCode());
			WebtException t = assertThrows(WebtException.class,
					() -> svc.tpcall(buf("x"), "SILENT", new WebtAttribute(), 300));
			assertEquals(13, t.getTPError());
			assertEquals("again", text(svc.tpcall(buf("again"), "ECHO", new WebtAttribute(), 1000)));
		} finally {
			ep.stopClientManager();
			ep = null;
			cd.stopServer();
		}
	}

	@Test
	void tpcallAfterXaStartCarriesXidAndBeginsOnlyOnce() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ClientKit.Played p = played(ss);
			final WebtNServiceImpl svc = new WebtNServiceImpl(ep);
			// Starting the branch on this resource makes later tpcalls carry its xid. The calls
			// run on a helper thread because tpcall blocks until the hand-played reply arrives.
			svc.getXAResource().start(new TmaxXid(7, 8, 9), XAResource.TMNOFLAGS);
			ExecutorService ex = Executors.newSingleThreadExecutor();
			try {
				for (int i = 0; i < 2; i++) {
					final String body = "t" + i;
					Future<WebtBuffer> f = ex.submit(new Callable<WebtBuffer>() {
						public WebtBuffer call() throws Exception {
							return svc.tpcall(buf(body), "SVC", new WebtAttribute(), 1000);
						}
					});
					WebtHeader h = p.peer.read().getHeader();
					// Each call frame is type 4 with xid 7/8/9 and flag bit 0x08000000 set.
					// Reserved bit 0x10000000 appears only on the first call, which the test name
					// reads as beginning the transaction once.
					assertEquals("4:7/8/9", h.getMessageType() + ":" + h.getXidNclhno() + "/" + h.getXidSeqno() + "/" + h.getXidBqualno());
					assertEquals(0x08000000, h.getSvciFlags() & 0x08000000);
					assertEquals(i == 0 ? 0x10000000 : 0, h.getReserved());
					WebtCarrayBuffer reply = buf("r" + i);
					// Type 1004 with the request's call descriptor is the reply the client matches
					// to this tpcall.
					reply.getHeader().setMessageType(1004);
					reply.getHeader().setSvciCd(h.getSvciCd());
					p.peer.send(reply);
					assertEquals("r" + i, text(f.get(3, TimeUnit.SECONDS)));
				}
			} finally {
				ex.shutdownNow();
				p.peer.close();
			}
		}
	}

	@Test
	void lateReplyOfATimedOutCallIsNotTheNextCallsResult() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ClientKit.Played p = played(ss);
			// A tpacall with a 5-second timeout keeps one call outstanding; its frame is read and
			// never answered.
			ep.tpacall(buf("long"), "SVC", new WebtAttribute(), 5000, new ClientKit.Rec());
			p.peer.read();
			final WebtNServiceImpl svc = new WebtNServiceImpl(ep);
			// Call a times out after 200 ms, but its frame is still read so the server can answer
			// it late.
			assertEquals(13, assertThrows(WebtException.class, () -> svc.tpcall(buf("a"), "SVC", new WebtAttribute(), 200)).getTPError());
			WebtBuffer a = p.peer.read();
			ExecutorService ex = Executors.newSingleThreadExecutor();
			try {
				Future<WebtBuffer> f = ex.submit(() -> svc.tpcall(buf("b"), "SVC", new WebtAttribute(), 2000));
				WebtBuffer b = p.peer.read();
				// The late reply to a arrives while b is waiting. b must get only its own reply,
				// which the call descriptors tell apart.
				p.peer.send(ClientKit.reply(a, 1004, 0, "late a"));
				Thread.sleep(100);
				p.peer.send(ClientKit.reply(b, 1004, 0, "b"));
				assertEquals("b", text(f.get(3, TimeUnit.SECONDS)));

				// The same holds for XA. With a 1-second transaction timeout the unanswered
				// prepare fails with XAER_RMFAIL. Its late 1112 reply must not end the following
				// rollback, which returns only on its own 1114 reply.
				final XAResource xa = svc.getXAResource();
				final Xid x = new TmaxXid(4, 43, 1);
				xa.setTransactionTimeout(1);
				assertEquals(XAException.XAER_RMFAIL, xaCode(() -> xa.prepare(x)));
				WebtBuffer prepare = p.peer.read();
				Future<Integer> rollback = ex.submit(() -> {
					xa.rollback(x);
					return 0;
				});
				b = p.peer.read();
				p.peer.send(ClientKit.reply(prepare, 1112, 0, ""));
				Thread.sleep(100);
				p.peer.send(ClientKit.reply(b, 1114, 0, ""));
				rollback.get(3, TimeUnit.SECONDS);
			} finally {
				ex.shutdownNow();
				p.peer.close();
			}
		}
	}

	@Test
	void xaTimeoutIsInSecondsAndAReadOnlyPrepareEndsOnePhaseCommit() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ClientKit.Played p = played(ss);
			final XAResource xa = new WebtNServiceImpl(ep).getXAResource();
			// The timeout is in seconds: 2 means 2000 ms, so a reply after 400 ms still succeeds,
			// where a reading in milliseconds would already have expired.
			xa.setTransactionTimeout(2);
			ExecutorService ex = Executors.newSingleThreadExecutor();
			try {
				Future<Integer> f = ex.submit(() -> xa.prepare(new TmaxXid(4, 41, 1)));
				WebtBuffer r = p.peer.read();
				// Type 112 is the frame the client sends for prepare.
				assertEquals(112, r.getHeader().getMessageType());
				Thread.sleep(400);
				p.peer.send(ClientKit.reply(r, 1112, XAResource.XA_RDONLY, ""));
				assertEquals(XAResource.XA_RDONLY, f.get(3, TimeUnit.SECONDS));

				// A one-phase commit first sends a prepare. A read-only answer ends it there, so
				// no commit frame follows and the next frame seen is the tpacall.
				Future<Integer> c = ex.submit(() -> {
					xa.commit(new TmaxXid(4, 42, 1), true);
					return 0;
				});
				r = p.peer.read();
				assertEquals(112, r.getHeader().getMessageType());
				p.peer.send(ClientKit.reply(r, 1112, XAResource.XA_RDONLY, ""));
				c.get(3, TimeUnit.SECONDS);
				// With a null handler the reply is not awaited; the call only shows which frame
				// comes next.
				ep.tpacall(buf("next"), "SVC", new WebtAttribute(), 1000, null);
				assertEquals(4, p.peer.read().getHeader().getMessageType(), "no commit of a read-only branch");
			} finally {
				ex.shutdownNow();
				p.peer.close();
			}
		}
	}

	@Test
	void xaPrepareCommitRollbackOnePhaseAndUnknownXid() throws Exception {
		ep = remoteClient();
		final XAResource xa = new WebtNServiceImpl(ep).getXAResource();
		// x1 is prepared and committed, x2 prepared and rolled back, and x3 committed in one
		// phase. Afterwards the server holds none of them, so each further commit or rollback
		// fails with code -4.
		final Xid x1 = new TmaxXid(1, 11, 1), x2 = new TmaxXid(1, 12, 1), x3 = new TmaxXid(1, 13, 1);
		assertTimeoutPreemptively(LIMIT, () -> {
			assertEquals(XAResource.XA_OK, xa.prepare(x1));
			xa.commit(x1, false);
			xa.prepare(x2);
			xa.rollback(x2);
			xa.commit(x3, true);
			assertEquals(-4, xaCode(() -> xa.commit(x1, false)));
			assertEquals(-4, xaCode(() -> xa.rollback(x2)));
			assertEquals(-4, xaCode(() -> xa.commit(x3, false)));
		});
	}

	@Test
	void xaFormsWithHandlerSendAndReportToIt() throws Exception {
		ep = remoteClient();
		IWebtNXAResource xa = new WebtNServiceImpl(ep).getWebtNXAResource();
		ClientKit.Rec rec = new ClientKit.Rec();
		TmaxXid x1 = new TmaxXid(2, 21, 1), x2 = new TmaxXid(2, 22, 1), x3 = new TmaxXid(2, 23, 1);
		// The handler forms still return results directly, and they also report each reply to rec:
		// prepare as 1112, commit as 1113 and rollback as 1114.
		assertEquals(XAResource.XA_OK, xa.prepare(x1, rec));
		assertEquals(1112, type(rec.next()));
		xa.commit(x1, false, rec);
		assertEquals(1113, type(rec.next()));
		xa.prepare(x2, rec);
		assertEquals(1112, type(rec.next()));
		xa.rollback(x2, rec);
		assertEquals(1114, type(rec.next()));
		// A one-phase commit sends a prepare and then a commit, so two replies arrive; a set keeps
		// the check free of their order.
		xa.commit(x3, true, rec);
		Set<Integer> types = new HashSet<Integer>();
		types.add(type(rec.next()));
		types.add(type(rec.next()));
		assertEquals(new HashSet<Integer>(Arrays.asList(1112, 1113)), types);
		// x1 is already committed, so the error arrives as a WebtServiceException carrying return
		// code -4 in its receive buffer.
		xa.commit(x1, false, rec);
		WebtServiceException e = assertInstanceOf(WebtServiceException.class, rec.next());
		assertEquals(-4, e.getReceiveBuffer().getHeader().getReturnCode());
	}

	private static int type(Object reply) {
		return ((WebtBuffer) reply).getHeader().getMessageType();
	}

	@Test
	void pendingRequestFollowsFirstStartUnlessOnlyTpacall() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			// The first connection of an endpoint sends the 174 request, a second one sends its
			// calls straight away, and after every connection has closed the next one sends 174
			// again. setUseOnlyTpacall suppresses it from the start.
			ep = endpoint(ss.getLocalPort());
			ep.startClientManager("rc", 2, 1);
			ClientKit.Played first = ClientKit.connect(ep, ss);
			assertEquals(174, first.peer.read().getHeader().getMessageType());
			ClientKit.Played second = ClientKit.connect(ep, ss);
			assertOnlyCalls(second);
			first.peer.close();
			second.peer.close();
			// Waits up to 3 seconds for both connections to be gone, then a little longer before
			// reconnecting.
			for (int i = 0; i < 60 && ep.getConnectionCount() > 0; i++)
				Thread.sleep(50);
			Thread.sleep(100);
			ClientKit.Played again = ClientKit.connect(ep, ss);
			assertEquals(174, again.peer.read().getHeader().getMessageType(), "sent again once all had closed");
			again.peer.close();

			ep2 = endpoint(ss.getLocalPort());
			ep2.setUseOnlyTpacall(true);
			ep2.startClientManager("rc2", 2, 1);
			ClientKit.Played only = ClientKit.connect(ep2, ss);
			assertOnlyCalls(only);
			only.peer.close();
		}
	}

	/**
	 * Sends two tpacalls 100 ms apart and expects both to arrive as type 4 frames with no 174
	 * frame before them.
	 */
	private static void assertOnlyCalls(ClientKit.Played p) throws Exception {
		p.stream.tpacall(buf("a"), "SVC", new WebtAttribute(), 1000, null);
		Thread.sleep(100);
		p.stream.tpacall(buf("b"), "SVC", new WebtAttribute(), 1000, null);
		assertEquals(4, p.peer.read().getHeader().getMessageType());
		assertEquals(4, p.peer.read().getHeader().getMessageType());
	}

	@Test
	void inDoubtXidComesBackToRecoverHandlerAndItsDecisionIsApplied() throws Exception {
		ep = remoteClient();
		final XAResource xa = new WebtNServiceImpl(ep).getXAResource();
		final TmaxXid x = new TmaxXid(3, 31, 5);
		// x is prepared and left in doubt; stopping the endpoint ends its session without deciding
		// it.
		assertTimeoutPreemptively(LIMIT, () -> xa.prepare(x));
		ep.stopClientManager();
		ep = null;

		final BlockingQueue<Xid> recovered = new LinkedBlockingQueue<Xid>();
		ep2 = endpoint(port);
		// On reconnect, in-doubt xids reach this handler. It marks each with decision 113 and
		// returns them for the client to apply.
		ep2.setRecoverHandler(new WebtNRecoverHandler() {
			public Xid[] recoverRecieved(Xid[] xids) {
				for (Xid r : xids) {
					((TmaxXid) r).setDecision(113);
					recovered.add(r);
				}
				return xids;
			}
		});
		ep2.startClientManager("rc", 2, 1);
		ep2.getSocketStream();
		TmaxXid r = (TmaxXid) recovered.poll(3, TimeUnit.SECONDS);
		assertNotNull(r, "no 173 for the in-doubt xid");
		assertEquals("3/31/5", r.getFormatId() + "/" + r.getGTIDValue() + "/" + r.getBQIDValue());
		// Gives the client time to apply the decision; afterwards committing x fails with -4,
		// showing the server no longer holds the branch.
		Thread.sleep(200);
		final XAResource xa2 = new WebtNServiceImpl(ep2).getXAResource();
		assertTimeoutPreemptively(LIMIT, () -> assertEquals(-4, xaCode(() -> xa2.commit(x, false))));
	}
}
