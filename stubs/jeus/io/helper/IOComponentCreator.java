// Stand-in for the unavailable jeus.io.helper.IOComponentCreator library class, written for this project.
package jeus.io.helper;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import jeus.io.Acceptor;
import jeus.io.Connector;
import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.protocol.ssl.SSLConfig;

/**
 * Makes the NIO parts. The acceptor ignores SSL contexts and configs; a connector given an
 * SSLContext or SSLSocketFactory makes client-mode TLS connections.
 */
public class IOComponentCreator {

	/** type and name are not used. */
	public IOComponentCreator(int type, String name) {
	}

	/** One selector thread; count and dual are not used. */
	public Selector createSelector(String name, int count, boolean dual) throws IOException {
		return new Selector(name);
	}

	public Acceptor createAcceptor(String bindAddress, int port, SocketListener listener,
			SSLContext sslContext, SSLConfig sslConfig, int backlog) {
		return new Acceptor(bindAddress, port, listener, backlog);
	}

	public Connector createConnector(Object sslContext, SSLConfig sslConfig) {
		return new Connector(sslContext);
	}

	/** The socket must come from an Acceptor or Connector. */
	public NIOStreamHandler createStreamHandler(Socket socket, StreamContentReceiver receiver,
			StreamContentHandlerCreator handlerCreator) throws IOException {
		return new NIOStreamHandler(socket, receiver, handlerCreator);
	}
}
