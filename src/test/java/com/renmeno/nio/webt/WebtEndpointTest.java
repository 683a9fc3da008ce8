/*
 * Exercises the endpoint's client manager against a RemoteServer, the CD server or a server played
 * by hand over a loopback socket. The tests cover start credentials and failover, TLS, connect
 * timeouts, pooled asynchronous calls, error and timeout callbacks, alive checks, fail-back
 * monitoring, connection events, frame versions and shutdown. Each test keeps its endpoint in ep
 * and its servers in remote and remote2, so tearDown can stop them even after a failure; tests
 * that stop an endpoint themselves set ep to null. events collects alive reports, closed streams
 * and fail-back notices from the shared listeners in arrival order.
 */
package com.renmeno.nio.webt;

import static com.renmeno.nio.webt.ClientKit.HOST;
import static com.renmeno.nio.webt.ClientKit.buf;
import static com.renmeno.nio.webt.ClientKit.endpoint;
import static com.renmeno.nio.webt.ClientKit.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmeno.nio.jtmax.impl.JTmaxNServerImpl;
import com.renmeno.nio.util.TmaxAliveChecker;
import com.renmeno.nio.util.TmaxAliveInfo;
import com.renmeno.nio.webt.impl.WebtEndpointImpl;
import com.renmeno.nio.webt.impl.WebtNServiceImpl;
import com.renmeno.nio.webt.impl.WebtSocketStreamImpl;
import com.renmeno.testutil.Peer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jeus.net.ConnectorException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import remote.RemoteServer;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtStartBuffer;

class WebtEndpointTest {
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private WebtEndpointImpl ep;
	private RemoteServer remote;
	private RemoteServer remote2;

	@AfterEach
	void tearDown() {
		if (ep != null)
			ep.stopClientManager();
		if (remote != null)
			remote.stop();
		if (remote2 != null)
			remote2.stop();
	}

	/**
	 * Picks a free port and starts a RemoteServer on it, kept in remote so tearDown stops it.
	 */
	private int remote() throws Exception {
		int port = Peer.freePort();
		remote = new RemoteServer(port);
		remote.start();
		return port;
	}

	/**
	 * The tpacall test shows maxConnection as the number of connections the pool opens.
	 */
	private WebtEndpointImpl start(int port, int threads, int maxConnection) throws Exception {
		ep = endpoint(port);
		ep.startClientManager("wt", threads, maxConnection);
		return ep;
	}

	private final TmaxAliveChecker checker = new TmaxAliveChecker() {
		public void status(TmaxAliveInfo info) {
			events.add(info);
		}
	};

	private final WebtConnectionListener closed = new WebtConnectionListener() {
		public void connectionClosed(WebtSocketStream s) {
			events.add(s);
		}
	};

	/**
	 * Reads the start body as fixed 32-byte fields with padding trimmed: field 0 spans bytes 0 to
	 * 31, field 1 bytes 32 to 63, and so on.
	 */
	private static String field(byte[] body, int i) {
		return new String(body, i * 32, 32).trim();
	}

	@Test
	void connectGivesStartedMainStreamOrBackupWhenMainIsDown() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ep = new WebtEndpointImpl();
			// The four credentials given here must come back in the first four fields of the start
			// buffer, checked below.
			ep.setMainServerInfo(HOST, ss.getLocalPort(), "usr", "pwd", "dom", "dpw");
			ep.startClientManager("wt", 2, 1);
			ClientKit.Played p = ClientKit.connect(ep, ss);
			byte[] body = p.start.getBytes();
			assertInstanceOf(WebtStartBuffer.class, p.start);
			assertEquals("usr/pwd/dom/dpw", field(body, 0) + "/" + field(body, 1) + "/" + field(body, 2) + "/" + field(body, 3));
			assertTrue(((WebtSocketStreamImpl) p.stream).isMain());
			assertFalse(p.stream.isClosed());
			p.peer.close();
		}
		// Second part: nothing listens on the new main port, so the stream must come from the
		// failover server.
		ep.stopClientManager();

		ep = endpoint(Peer.freePort());
		ep.setFailoverServerInfo(HOST, remote());
		ep.startClientManager("wt", 2, 1);
		WebtSocketStream s = ep.getSocketStream();
		assertFalse(((WebtSocketStreamImpl) s).isMain());
		assertFalse(s.isClosed());
	}

	@Test
	void sslStartedClientsGetTheirEchoOverTlsAndAnUntrustingOneNone(@TempDir Path dir) throws Exception {
		String keys = dir.resolve("keys.p12").toString();
		// Generates a throwaway RSA key pair in a PKCS12 store, using keytool from the running
		// JDK.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "remote", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keys, "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		assertTrue(keytool.waitFor(30, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool made the key");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keys))) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		// The same store is both the server's key material and the trust store of the trusting
		// client context.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		int port = Peer.freePort();
		remote = new RemoteServer(port, server);
		remote.start();

		ep = endpoint(port);
		// Three ways to start: with an SSLContext, with the maxConnection form taking an
		// SSLSocketFactory, and with the default context.
		ep.startClientManager("wt", 2, trusting);
		assertEquals("over tls", text(new WebtNServiceImpl(ep).tpcall(buf("over tls"), "ECHO", new WebtAttribute(), 3000)));
		ep.stopClientManager();
		ep = endpoint(port);
		ep.startClientManager("wt", 2, 1, trusting.getSocketFactory());
		assertEquals("by factory", text(new WebtNServiceImpl(ep).tpcall(buf("by factory"), "ECHO", new WebtAttribute(), 3000)));
		ep.stopClientManager();
		ep = endpoint(port);
		// The default context does not trust the self-signed generated key, so its call must fail
		// with ConnectorException.
		ep.startClientManager("wt", 2, SSLContext.getDefault());
		assertThrows(ConnectorException.class, () -> new WebtNServiceImpl(ep).tpcall(buf("x"), "ECHO", new WebtAttribute(), 3000));
	}

	@Test
	void noStartAnswerWithinConnectTimeoutThrows() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ep = endpoint(ss.getLocalPort());
			// The played server never answers the start, so getSocketStream must give up after the
			// lowered connect timeout; the 3-second preemptive limit fails the test if it waits
			// instead.
			ep.setTimeout(300, 1000);
			ep.startClientManager("wt", 2, 1);
			assertTimeoutPreemptively(Duration.ofSeconds(3), () -> assertThrows(ConnectorException.class, ep::getSocketStream));
		}
	}

	@Test
	void tpacallRepliesSpreadOverMaxConnectionPooledConnections() throws Exception {
		// Seven asynchronous calls go over a pool capped at three connections. Every distinct body
		// must echo back once, in any order, and the endpoint must have opened exactly three
		// connections.
		start(remote(), 2, 3);
		ClientKit.Rec rec = new ClientKit.Rec();
		Set<String> sent = new HashSet<String>();
		Set<String> got = new HashSet<String>();
		for (int i = 0; i < 7; i++) {
			sent.add("m" + i);
			ep.tpacall(buf("m" + i), "ECHO", new WebtAttribute(), 1000, rec);
		}
		for (int i = 0; i < 7; i++)
			got.add(text(rec.next()));
		assertEquals(sent, got);
		assertEquals(3, ep.getConnectionCount());
	}

	@Test
	void errorReplyAndMissingReplyReachHandleError() throws Exception {
		int port = Peer.freePort();
		JTmaxNServerImpl cd = ClientKit.cdServer(port);
		try {
			start(port, 2, 1);
			ClientKit.Rec rec = new ClientKit.Rec();
			ep.tpacall(buf("x"), "FAIL", new WebtAttribute(), 1000, rec);
			// A TPFAIL reply arrives as a WebtServiceException whose receive buffer keeps the
			// server's return code 7.
			WebtServiceException e = assertInstanceOf(WebtServiceException.class, rec.next());
			assertEquals(7, e.getReceiveBuffer().getHeader().getReturnCode());

			// SILENT times out after 300 ms, while ECHO, sent right after, answers first. TP error
			// 13 is what a timed-out call reports in these tests. The empty 600 ms poll shows the
			// answered call is not reported a second time.
			ep.tpacall(buf("late"), "SILENT", new WebtAttribute(), 300, rec);
			ep.tpacall(buf("ok"), "ECHO", new WebtAttribute(), 300, rec);
			assertEquals("ok", text(rec.next()));
			e = assertInstanceOf(WebtServiceException.class, rec.next());
			assertEquals(13, e.getTPError());
			assertNull(rec.q.poll(600, TimeUnit.MILLISECONDS), "a reply must not also time out");

			// Restarting the same endpoint must still report timeouts, so timeout tracking has to
			// survive stop and start.
			ep.stopClientManager();
			ep.startClientManager("wt", 2, 1);
			ep.tpacall(buf("restarted"), "SILENT", new WebtAttribute(), 300, rec);
			e = assertInstanceOf(WebtServiceException.class, rec.next());
			assertEquals(13, e.getTPError(), "timeouts reported after a restart");
		} finally {
			ep.stopClientManager();
			ep = null;
			cd.stopServer();
		}
	}

	@Test
	void aliveCheckPingsIdleConnectionsAndReportsEach() throws Exception {
		start(remote(), 2, 1);
		// Two getSocketStream calls leave two idle connections for the checker to ping.
		ep.getSocketStream();
		ep.getSocketStream();
		ep.startCheckNetworkConnect(checker, 100, 150);
		// 900 ms covers several check rounds; answered pings must not drop either connection.
		Thread.sleep(900);
		assertEquals(2, ep.getConnectionCount(), "answered pings keep idle connections");
		ep.stopCheckNetworkConnect();
		// Drains reports until 300 ms pass without one and keeps the last: it must hold one trunk
		// of two entries. A further 400 ms of silence shows reporting stopped.
		TmaxAliveInfo last = null;
		Object o;
		while ((o = events.poll(300, TimeUnit.MILLISECONDS)) != null)
			last = (TmaxAliveInfo) o;
		assertNotNull(last);
		assertEquals(1, last.getTrunkSize());
		assertEquals(2, last.getTrunk(0).size());
		assertNull(events.poll(400, TimeUnit.MILLISECONDS), "no report after stop");
	}

	@Test
	void connectionSilentForThreePeriodsIsDropped() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ep = endpoint(ss.getLocalPort());
			ep.setConnectionListener(closed);
			ep.startClientManager("wt", 2, 1);
			ClientKit.Played p = ClientKit.connect(ep, ss);
			// Reports are ignored here. Instead the peer counts type 203 frames, which the test
			// treats as pings, and never answers them.
			ep.startCheckNetworkConnect(new TmaxAliveChecker() {
				public void status(TmaxAliveInfo info) {
				}
			}, 150, 150);
			int pings = 0;
			int type;
			long t0 = System.currentTimeMillis();
			// Reads frames until type 2 arrives or 5 seconds pass. With 150 ms periods, three
			// silent periods take 450 ms, so 1 to 4 pings and at least 400 ms are accepted. The
			// close listener must then report this very stream.
			while ((type = p.peer.read().getHeader().getMessageType()) != 2 && System.currentTimeMillis() - t0 < 5000)
				if (type == 203)
					pings++;
			long took = System.currentTimeMillis() - t0;
			assertEquals(2, type);
			assertTrue(pings >= 1 && pings <= 4, pings + " unanswered pings");
			assertTrue(took >= 400, "dropped after " + took + " ms");
			assertSame(p.stream, events.poll(3, TimeUnit.SECONDS));
			ep.stopCheckNetworkConnect();
			p.peer.close();
		}
	}

	@Test
	void failBackMonitorHearsOfMainOnlyOnceItAnswers() throws Exception {
		int mainPort = Peer.freePort();
		ep = endpoint(mainPort);
		ep.setFailoverServerInfo(HOST, remote());
		ep.startClientManager("wt", 2, 1);
		// No server listens on the main port yet, so the first stream comes from failover.
		assertFalse(((WebtSocketStreamImpl) ep.getSocketStream()).isMain());
		ep.startCheckFailBack(new FailBackMonitor() {
			public void availableMainServer() {
				events.add("main");
			}
		}, 100, 300);
		try {
			// No notice may arrive while main is down; once a RemoteServer listens on the main
			// port, the monitor must report it within 3 seconds.
			assertNull(events.poll(400, TimeUnit.MILLISECONDS));
			remote2 = new RemoteServer(mainPort);
			remote2.start();
			assertEquals("main", events.poll(3, TimeUnit.SECONDS));
		} finally {
			ep.stopCheckFailBack();
		}
		// Waits out any check already running and clears the queue, then expects silence to show
		// that checks stopped.
		Thread.sleep(250);
		events.clear();
		assertNull(events.poll(400, TimeUnit.MILLISECONDS), "no check after stop");
	}

	@Test
	void connectionEventsDisconnectAndTmaxV3Frames() throws Exception {
		start(remote(), 2, 1);
		ep.setConnectionListener(closed);
		ClientKit.Rec rec = new ClientKit.Rec();
		// The v3 setting changes the framing, and its reply carries magic 9999. It is reset in
		// finally so that later calls use the default framing, whose magic is checked below.
		ep.setTmaxVersion("tmaxV3");
		try {
			ep.tpacall(buf("v3"), "ECHO", new WebtAttribute(), 1000, rec);
			WebtBuffer reply = (WebtBuffer) rec.next();
			assertEquals(9999, reply.getHeader().getMagic());
			assertEquals("v3", text(reply));
		} finally {
			ep.setTmaxVersion("");
		}
		assertEquals(1, ep.getConnectionCount());
		// Closes every pooled connection without calling the connection listener.
		ep.disconAllConnections();
		assertEquals(0, ep.getConnectionCount());
		assertNull(events.poll(300, TimeUnit.MILLISECONDS), "disconAllConnections gives no callback");

		// A new call reopens one connection and getSocketStream adds a second. Stopping the remote
		// must close both and report each to the listener. The two polls go into a set, so the
		// test does not depend on their order.
		ep.tpacall(buf("v4"), "ECHO", new WebtAttribute(), 1000, rec);
		WebtBuffer reply = (WebtBuffer) rec.next();
		assertEquals(0x90352082, reply.getHeader().getMagic());
		WebtSocketStream s = ep.getSocketStream();
		assertEquals(2, ep.getConnectionCount());
		remote.stop();
		Set<Object> gone = new HashSet<Object>();
		gone.add(events.poll(3, TimeUnit.SECONDS));
		gone.add(events.poll(3, TimeUnit.SECONDS));
		assertTrue(gone.contains(s));
		assertEquals(0, ep.getConnectionCount());
	}

	@Test
	void stopClientManagerClosesConnectionsDropsPendingCallsAndThreads() throws Exception {
		try (ServerSocket ss = ClientKit.listen()) {
			ep = endpoint(ss.getLocalPort());
			ep.startClientManager("wtstop", 2, 1);
			ClientKit.Played p = ClientKit.connect(ep, ss);
			// After the start handshake the client sends the type 174 pending-transaction request,
			// and then the call as type 4.
			assertEquals(174, p.peer.read().getHeader().getMessageType());
			ClientKit.Rec rec = new ClientKit.Rec();
			ep.tpacall(buf("x"), "ECHO", new WebtAttribute(), 300, rec);
			assertEquals(4, p.peer.read().getHeader().getMessageType());
			// Stopping must close the socket and drop the pending call without a callback, even
			// once its 300 ms timeout has passed. It must also end every thread named with the
			// wtstop prefix.
			ep.stopClientManager();
			ep = null;
			assertTrue(p.peer.closedByPeer());
			assertNull(rec.q.poll(600, TimeUnit.MILLISECONDS), "no callback after stop");
			// Threads may take time to end, so this polls for up to 3 seconds before the final
			// check.
			long end = System.currentTimeMillis() + 3000;
			while (liveThreads("wtstop") > 0 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals(0, liveThreads("wtstop"));
			p.peer.close();
		}
	}

	/**
	 * Counts live threads whose name has the prefix, plus any whose stack contains a
	 * $TimeoutManager.run frame, whatever its name.
	 */
	private static int liveThreads(String prefix) {
		int n = 0;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey().isAlive() && (t.getKey().getName().startsWith(prefix) || Arrays.toString(t.getValue()).contains("$TimeoutManager.run")))
				n++;
		return n;
	}

	@Test
	void clientsWithoutMaxConnectionOrWorkerPoolMakeCalls() throws Exception {
		int port = remote();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			// Three start variants in turn: a worker count with a null SSLContext, an external
			// pool with a null SSLSocketFactory, and zero workers. Each must still deliver an echo
			// callback.
			for (int i = 0; i < 3; i++) {
				ep = endpoint(port);
				if (i == 0)
					ep.startClientManager("wt", 2, (SSLContext) null);
				else if (i == 1)
					ep.startClientManager("wt", pool, (SSLSocketFactory) null);
				else
					ep.startClientManager("wt", 0, 1);
				ClientKit.Rec rec = new ClientKit.Rec();
				ep.tpacall(buf("c" + i), "ECHO", new WebtAttribute(), 1000, rec);
				assertEquals("c" + i, text(rec.next()));
				ep.stopClientManager();
				ep = null;
			}
		} finally {
			// The external pool belongs to the test and is shut down here, after every endpoint
			// has stopped.
			pool.shutdownNow();
		}
	}
}
