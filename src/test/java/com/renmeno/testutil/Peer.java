package com.renmeno.testutil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtInputStream;
import tmax.webt.util.WebtConnectionID;

/**
 * The test's side of a connection: plays the remote gateway (or a silent server) over a plain
 * blocking socket on 127.0.0.1, sending and reading whole frames.
 */
public class Peer implements AutoCloseable {
	/**
	 * All connections and peers in these tests stay on loopback.
	 */
	public static final String HOST = "127.0.0.1";

	private final Socket socket;
	private final WebtInputStream in;

	public Peer(int port) throws IOException {
		this(new Socket(HOST, port));
	}

	public Peer(Socket socket) throws IOException {
		this.socket = socket;
		// Every blocking read on this socket, by read() and closedByPeer(), gives up after 5
		// seconds.
		socket.setSoTimeout(5000);
		in = new WebtInputStream(new WebtConnectionID(), new DataInputStream(socket.getInputStream()));
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed on return, so the test
		// can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A gateway request: a carray buffer with the given message type, flags, call descriptor and service. */
	public static WebtBuffer request(int type, int flags, int cd, String svc) {
		WebtCarrayBuffer b = new WebtCarrayBuffer();
		b.getHeader().setMessageType(type);
		b.getHeader().setSvciFlags(flags);
		b.getHeader().setSvciCd(cd);
		b.getHeader().setSvciName(svc);
		return b;
	}

	public void send(WebtBuffer buffer) throws IOException {
		// The frame is serialized in memory first so that it goes out in one write call.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		buffer.serialize(new DataOutputStream(bout));
		socket.getOutputStream().write(bout.toByteArray());
		socket.getOutputStream().flush();
	}

	/** The next frame; fails the test after 5 seconds without one. */
	public WebtBuffer read() {
		return in.readBuffer();
	}

	/** True when the other side closed the connection within 5 seconds. */
	public boolean closedByPeer() throws IOException {
		try {
			// Returns -1 only on an orderly close. If a byte arrives instead, this returns false
			// and that byte is taken from the stream ahead of read().
			return socket.getInputStream().read() == -1;
		} catch (IOException e) {
			// A timeout means the connection is still open; any other I/O error, such as a reset,
			// counts as closed.
			return !(e instanceof java.net.SocketTimeoutException);
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
