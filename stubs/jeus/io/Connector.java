// Stand-in for the unavailable jeus.io.Connector library class, written for this project.
package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens client connections on SocketChannels; with an SSL context or factory, a client-mode TLS
 * socket is layered over the connected one and its handshake done before it is returned.
 */
public class Connector {

	private final Object sslContext;

	/** sslContext is an SSLContext or SSLSocketFactory, or null for plain TCP. */
	public Connector(Object sslContext) {
		this.sslContext = sslContext;
	}

	/**
	 * Connects to host:port within timeoutMillis (0 waits without limit), from localAddress and
	 * localPort when they are given (null / 0 leave the choice to the system). The TLS handshake,
	 * if any, gets the same time; a failed one fails the connect.
	 */
	public Socket connect(String host, int port, InetAddress localAddress, int timeoutMillis, int localPort)
			throws IOException {
		SocketChannel channel = SocketChannel.open();
		try {
			if (localAddress != null || localPort != 0) {
				channel.bind(new InetSocketAddress(localAddress, localPort));
			}
			Socket socket = channel.socket();
			socket.connect(new InetSocketAddress(host, port), timeoutMillis);
			if (sslContext == null) {
				return socket;
			}
			SSLSocketFactory factory = sslContext instanceof SSLContext
					? ((SSLContext) sslContext).getSocketFactory() : (SSLSocketFactory) sslContext;
			SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
			sslSocket.setSoTimeout(timeoutMillis);
			sslSocket.startHandshake();
			sslSocket.setSoTimeout(0);
			return sslSocket;
		} catch (IOException e) {
			channel.close();
			throw e;
		}
	}
}
