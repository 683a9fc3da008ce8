// Stand-in for the unavailable jeus.io.Acceptor library class, written for this project.
package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/** A listening ServerSocketChannel and a daemon thread that accepts on it. */
public class Acceptor implements Runnable {

	private final String bindAddress;
	private final int port;
	private final int backlog;
	private final SocketListener listener;
	private volatile ServerSocketChannel serverChannel;
	private volatile boolean stopped;

	/** bindAddress null means all local addresses. */
	public Acceptor(String bindAddress, int port, SocketListener listener, int backlog) {
		this.bindAddress = bindAddress;
		this.port = port;
		this.listener = listener;
		this.backlog = backlog;
	}

	/** Binds (a failure, an unknown bind address too, is thrown from here) and starts the accept thread. */
	public void start(String threadName) throws IOException {
		InetSocketAddress address = bindAddress == null
				? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(bindAddress), port);
		serverChannel = ServerSocketChannel.open();
		try {
			serverChannel.bind(address, backlog);
		} catch (IOException e) {
			serverChannel.close();
			throw e;
		}
		Thread thread = new Thread(this, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		stopped = true;
		if (serverChannel == null) {
			return;
		}
		try {
			serverChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getListenPort() {
		return serverChannel.socket().getLocalPort();
	}

	public void run() {
		listener.acceptStarted();
		while (true) {
			SocketChannel channel;
			try {
				channel = serverChannel.accept();
			} catch (IOException e) {
				if (stopped) {
					listener.acceptStopped();
				} else {
					try {
						serverChannel.close();
					} catch (IOException ignored) {
					}
					listener.acceptFailed(e);
				}
				return;
			}
			listener.onSocket(channel.socket());
		}
	}
}
