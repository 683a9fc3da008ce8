// Stand-in for the unavailable tmax.* library class tmax.webt.WebtConnection, written for this project.
package tmax.webt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtStartBuffer;
import tmax.webt.util.WebtConnectionID;

/**
 * A plain blocking connection to a server: connect sends TPSTART and waits for its 1001 answer,
 * close sends TPEND. Timeouts are in milliseconds; 0 or less means no limit.
 */
public class WebtConnection {
	private static final int MAGIC_V4 = 0x90352082;
	private static final int MAGIC_V3 = 9999;

	private final String host;
	private final int port;
	private final int timeout;
	private int magic = MAGIC_V4;
	private int tpTimeout;
	private Socket socket;

	/** The boolean is accepted and not used: the callers give no clue to its meaning. */
	public WebtConnection(String host, int port, boolean unused, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	/** "extendedV4" gives the 136-byte header (magic 0x90352082), anything else magic 9999. */
	public void setHeaderType(String headerType) {
		magic = "extendedV4".equalsIgnoreCase(headerType) ? MAGIC_V4 : MAGIC_V3;
	}

	/** How long connect waits for the TPSTART answer (each read of it). */
	public void setTPtimeout(int tpTimeout) {
		this.tpTimeout = tpTimeout;
	}

	/**
	 * Opens the socket and starts the session. Fails with WebtException: 13 on a timeout, 28 when
	 * the connection fails, 12 when the answer is not 1001.
	 */
	public synchronized void connect() {
		if (socket != null)
			return;
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
			s.setSoTimeout(Math.max(tpTimeout, 0));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			WebtStartBuffer start = new WebtStartBuffer(null, null, null, null, 0);
			start.getHeader().setMagic(magic);
			start.serialize(out);
			out.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			WebtBuffer reply = new WebtInputStream(new WebtConnectionID(), in).readBuffer();
			int type = reply.getHeader().getMessageType();
			if (type != 1001)
				throw new WebtException(12, "TPSTART to " + host + ":" + port + " answered with message type " + type);
			socket = s;
		} catch (IOException e) {
			closeQuietly(s);
			throw failure(e);
		} catch (WebtException e) {
			closeQuietly(s);
			if (e.getCause() instanceof IOException)
				throw failure((IOException) e.getCause());
			throw e;
		}
	}

	/** Sends TPEND when connected and closes the socket; errors are ignored. */
	public synchronized void close() {
		Socket s = socket;
		socket = null;
		if (s == null)
			return;
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			WebtControlBuffer end = new WebtControlBuffer(2);
			end.getHeader().setMagic(magic);
			end.serialize(out);
			out.flush();
		} catch (Exception e) {
			// ignored: the socket is closed anyway
		}
		closeQuietly(s);
	}

	private WebtException failure(IOException e) {
		if (e instanceof SocketTimeoutException)
			return new WebtException(13, "timeout on " + host + ":" + port, e);
		return new WebtException(28, "fail to connect " + host + ":" + port + ": " + e, e);
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
