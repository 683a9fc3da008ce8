/*
 * Tests TCPEndpointImpl over loopback by starting a listening endpoint and a connecting one, each
 * with a Rec that queues every listener callback. Frames built by frame() are written through
 * NIOSocketStream or a raw socket and checked on arrival, byte for byte by assertFrame or field by
 * field. Every wait is bounded: a missing event fails after 5 seconds, and an unwanted one is
 * checked for over a short poll. Each endpoint started goes into eps, so stop() shuts it down
 * after the test.
 */
package com.renmeno.webtn.tcp.impl;

import static com.renmeno.testutil.Peer.HOST;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.renmeno.nio.common.MessageMakerFactory;
import com.renmeno.testutil.Peer;
import com.renmeno.webtn.nio.NIOConnectionListener;
import com.renmeno.webtn.nio.NIOSocketStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.transaction.xa.Xid;

import jeus.net.ConnectorException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtStartBuffer;

class TCPEndpointImplTest {
	/**
	 * The tests expect a 136-byte header for frames marked V4 and a 96-byte header for V3.
	 */
	static final int V4 = 0x90352082, V3 = 9999;

	/**
	 * Both receiveMessage variants feed the same msgs queue, so a test sees raw part arrays or
	 * parsed WebtBuffers in arrival order.
	 */
	static class Rec implements NIOConnectionListener {
		final BlockingQueue<Object> msgs = new LinkedBlockingQueue<Object>();
		final BlockingQueue<NIOSocketStream> opened = new LinkedBlockingQueue<NIOSocketStream>();
		final BlockingQueue<NIOSocketStream> closed = new LinkedBlockingQueue<NIOSocketStream>();

		public void connectionConnected(NIOSocketStream s) { opened.add(s); }
		public void receiveMessage(NIOSocketStream s, Object m, byte[] h) { msgs.add(m); }
		public void receiveMessage(NIOSocketStream s, WebtBuffer b) { msgs.add(b); }
		public void connectionClosed(NIOSocketStream s) { closed.add(s); }
		public void directRecover(NIOSocketStream s, Xid[] x) { }

		/**
		 * Polls for up to 5 seconds so a missing message fails the test instead of hanging it.
		 */
		Object next() throws InterruptedException {
			Object m = msgs.poll(5, SECONDS);
			assertNotNull(m, "no message");
			return m;
		}
		NIOSocketStream next(BlockingQueue<NIOSocketStream> q) throws InterruptedException {
			NIOSocketStream s = q.poll(5, SECONDS);
			assertNotNull(s, "no stream");
			return s;
		}
	}

	private final List<TCPEndpointImpl> eps = new ArrayList<TCPEndpointImpl>();

	@AfterEach
	void stop() {
		for (TCPEndpointImpl e : eps) e.stopServer();
	}

	/**
	 * max > 0 selects the startServer overload that takes a cap. The last test shows that cap
	 * limiting the reusable pool: with 2, the third get throws. Names run t1, t2 from the list
	 * size after the add.
	 */
	private TCPEndpointImpl start(int port, int threads, int max, Rec rec) throws IOException {
		TCPEndpointImpl ep = new TCPEndpointImpl();
		eps.add(ep);
		ep.setLocalBindAddress(HOST);
		ep.setConnectionListener(rec);
		if (max > 0) ep.startServer("t" + eps.size(), port, threads, max, new MessageMakerFactory());
		else ep.startServer("t" + eps.size(), port, threads, new MessageMakerFactory());
		return ep;
	}

	/**
	 * Derives distinct header fields from seq; seq 2 gives cd 6 and name "SVC2". A null body
	 * leaves the buffer's own bytes, which the start buffer relies on.
	 */
	static byte[] frame(WebtBuffer b, int magic, int seq, byte[] body) throws IOException {
		WebtHeader h = b.getHeader();
		h.setMagic(magic);
		h.setSequenceNumber(seq);
		h.setSvciCd(seq * 3);
		h.setSvciName("SVC" + seq);
		if (body != null) b.setBytes(body);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.serialize(new DataOutputStream(o));
		return o.toByteArray();
	}

	/**
	 * Gives deterministic, seed-dependent content; for seed 7, byte 1 is 38.
	 */
	static byte[] body(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
		return b;
	}

	/**
	 * Expects the message as byte parts. The first is 4 bytes and the second is the rest of the
	 * header, so a 136-byte header gives 132. The first three parts joined must equal the sent
	 * frame exactly, and p[3][0] must be 1.
	 */
	static void assertFrame(byte[] sent, int headLen, Object got) {
		byte[][] p = (byte[][]) got;
		assertEquals(4, p[0].length);
		assertEquals(headLen - 4, p[1].length);
		assertEquals(1, p[3][0]);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) o.write(p[i], 0, p[i].length);
		assertArrayEquals(sent, o.toByteArray());
	}

	@Test
	void framesArriveWholeInOrderAndCloseNotifiesOtherSideOnce() throws Exception {
		Rec sr = new Rec(), cr = new Rec();
		int port = Peer.freePort();
		start(port, 0, 0, sr);
		TCPEndpointImpl cli = start(-1, 0, 0, cr);
		NIOSocketStream c = cli.getSocketStream(HOST, port);
		NIOSocketStream s = sr.next(sr.opened);

		// A 100000-byte body cannot arrive in one read, so the endpoint must join many reads into
		// a single frame.
		byte[] big = frame(new WebtCarrayBuffer(), V4, 0, body(100000, 7));
		c.write(big);
		assertFrame(big, 136, sr.next());
		byte[][] small = new byte[6][];
		for (int i = 0; i < small.length; i++) {
			// Alternates V4 and V3 with bodies of 0, 40, … 200 bytes, written back to back, so
			// frame boundaries fall inside reads.
			small[i] = frame(new WebtCarrayBuffer(), i % 2 == 0 ? V4 : V3, i + 1, body(i * 40, i));
			c.write(small[i]);
		}
		for (int i = 0; i < small.length; i++) assertFrame(small[i], i % 2 == 0 ? 136 : 96, sr.next());
		byte[] back = frame(new WebtControlBuffer(5), V3, 9, body(50, 9));
		s.write(back);
		assertFrame(back, 96, cr.next());

		c.closeSocket();
		assertSame(s, sr.next(sr.closed));
		// The 300 ms poll checks that the close was reported exactly once.
		assertNull(sr.closed.poll(300, MILLISECONDS));
		// Drops anything c's own close queued, so the next check sees only c2's notification.
		cr.closed.clear();
		NIOSocketStream c2 = cli.getSocketStream(HOST, port);
		sr.next(sr.opened).closeSocket();
		assertSame(c2, cr.next(cr.closed));
		assertNull(cr.closed.poll(300, MILLISECONDS));
		// Closing connections must not have produced stray messages.
		assertTrue(sr.msgs.isEmpty() && cr.msgs.isEmpty());
	}

	@Test
	void frameCutAfterItsMagicInItsHeaderOrAfterItArrivesWhole() throws Exception {
		Rec sr = new Rec();
		int port = Peer.freePort();
		start(port, 0, 0, sr);
		byte[] f = frame(new WebtCarrayBuffer(), V4, 1, body(30, 1));
		try (Socket raw = new Socket(HOST, port)) {
			raw.setTcpNoDelay(true);
			// Cuts after the 4-byte first part, mid-header, at the header's end and after the
			// body. TCP_NODELAY and the 100 ms sleeps make the pieces likely to arrive separately,
			// so partial bytes must be kept between reads.
			for (int[] cut : new int[][] { { 0, 4 }, { 4, 60 }, { 60, 136 }, { 136, f.length } }) {
				raw.getOutputStream().write(f, cut[0], cut[1] - cut[0]);
				Thread.sleep(100);
			}
			assertFrame(f, 136, sr.next());
		}
	}

	@Test
	void threadedEndpointParsesEachBufferClassInBothHeaderSizesAndAnswersPing() throws Exception {
		Rec sr = new Rec(), cr = new Rec();
		int port = Peer.freePort();
		start(port, 2, 0, sr);
		NIOSocketStream c = start(-1, 1, 0, cr).getSocketStream(HOST, port);
		NIOSocketStream s = sr.next(sr.opened);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		Map<Integer, WebtBuffer> sent = new HashMap<Integer, WebtBuffer>();
		int seq = 0;
		// Sends carray, control and start buffers under each magic, seq 1 to 6, all in one write.
		// The start buffer's domain password embeds the magic, so its two copies differ.
		for (int magic : new int[] { V4, V3 }) {
			WebtBuffer[] bs = { new WebtCarrayBuffer(), new WebtControlBuffer(7), new WebtStartBuffer("usr", "pw", "dom", "dpw" + magic, 4) };
			bs[0].getHeader().setMessageType(8);
			for (WebtBuffer b : bs) {
				seq++;
				byte[] f = frame(b, magic, seq, b instanceof WebtStartBuffer ? null : body(seq * 100, seq));
				all.write(f, 0, f.length);
				sent.put(seq, b);
			}
		}
		c.write(all.toByteArray());
		// Looks each message up by its sequence number, so the check holds in any arrival order.
		for (int i = 0; i < sent.size(); i++) {
			WebtBuffer got = (WebtBuffer) sr.next();
			WebtHeader h = got.getHeader();
			WebtBuffer exp = sent.get(h.getSequenceNumber());
			assertNotNull(exp);
			assertSame(exp.getClass(), got.getClass());
			assertEquals(exp.getHeader().getMagic(), h.getMagic());
			assertEquals(exp.getHeader().getHeaderLength(), h.getHeaderLength());
			assertEquals(exp.getHeader().getMessageType(), h.getMessageType());
			assertEquals(exp.getHeader().getSvciCd(), h.getSvciCd());
			assertEquals(exp.getServiceName(), got.getServiceName());
			assertArrayEquals(exp.getBytes(), got.getBytes());
			if (got instanceof WebtStartBuffer) {
				assertEquals("usr", ((WebtStartBuffer) got).getUserName());
				assertEquals("dpw" + h.getMagic(), ((WebtStartBuffer) got).getDomainPassword());
			}
		}
		// Control type 203 gets a 1203 reply carrying the same sequence number. That reply reaches
		// the sender's listener, and the receiving listener sees nothing.
		c.write(frame(new WebtControlBuffer(203), V4, 42, null));
		WebtBuffer pong = (WebtBuffer) cr.next();
		assertEquals(1203, pong.getHeader().getMessageType());
		assertEquals(42, pong.getHeader().getSequenceNumber());
		assertNull(sr.msgs.poll(200, MILLISECONDS));
		c.closeSocket();
		assertSame(s, sr.next(sr.closed));
	}

	@Test
	void reusableStreamsAreCappedReusedAndFreedOnClose() throws Exception {
		Rec sr = new Rec(), cr = new Rec();
		int port = Peer.freePort();
		start(port, 0, 0, sr);
		final TCPEndpointImpl cli = start(-1, 1, 2, cr);
		cli.setReusableServer(HOST, port);
		NIOSocketStream a = cli.getReusableSocketStream(), b = cli.getReusableSocketStream();
		assertNotSame(a, b);
		sr.next(sr.opened);
		sr.next(sr.opened);
		// Two streams fill a pool capped at 2.
		ConnectorException e = assertThrows(ConnectorException.class, cli::getReusableSocketStream);
		assertTrue(e.getMessage().contains("pool is full"), e.getMessage());

		cli.releaseReusableSocketStream(a);
		// A duplicate release frees only one slot: a comes back, and the next get fails again.
		cli.releaseReusableSocketStream(a);
		assertSame(a, cli.getReusableSocketStream());
		assertThrows(ConnectorException.class, cli::getReusableSocketStream);

		// Closing an in-use stream frees its slot for a fresh, open stream.
		b.closeSocket();
		NIOSocketStream d = cli.getReusableSocketStream();
		assertFalse(d.isClosed());
		assertTrue(d != a && d != b);
		cli.releaseReusableSocketStream(d);
		// A released stream closed while idle is not handed out again.
		d.closeSocket();
		NIOSocketStream f = cli.getReusableSocketStream();
		assertFalse(f.isClosed());
		assertTrue(f != d && f != a);
		assertThrows(ConnectorException.class, cli::getReusableSocketStream);
		cli.releaseReusableSocketStream(d);
		a.closeSocket();
		// After a is closed, its slot goes to a new stream, not to the closed d that was released
		// again.
		assertNotSame(d, cli.getReusableSocketStream());
		byte[] m = frame(new WebtCarrayBuffer(), V4, 1, body(20, 1));
		f.write(m);
		assertFrame(m, 136, sr.next());
	}
}
