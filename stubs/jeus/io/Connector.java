// Stand-in for the unavailable jeus.io.Connector library class, written for this project.
package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/** Opens client connections on SocketChannels; plain TCP only. */
public class Connector {

	private final Object sslContext;

	/** sslContext is an SSLContext or SSLSocketFactory, or null for plain TCP. */
	public Connector(Object sslContext) {
		this.sslContext = sslContext;
	}

	/**
	 * Connects to host:port within timeoutMillis (0 waits without limit), from localAddress and
	 * localPort when they are given (null / 0 leave the choice to the system).
	 */
	public Socket connect(String host, int port, InetAddress localAddress, int timeoutMillis, int localPort)
			throws IOException {
		if (sslContext != null) {
			throw new IOException("SSL is not supported by this stand-in; no plain-text connection is made");
		}
		SocketChannel channel = SocketChannel.open();
		try {
			if (localAddress != null || localPort != 0) {
				channel.bind(new InetSocketAddress(localAddress, localPort));
			}
			Socket socket = channel.socket();
			socket.connect(new InetSocketAddress(host, port), timeoutMillis);
			return socket;
		} catch (IOException e) {
			channel.close();
			throw e;
		}
	}
}
