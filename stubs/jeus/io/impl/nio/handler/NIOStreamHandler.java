// Stand-in for the unavailable jeus.io.impl.nio.handler.NIOStreamHandler library class, written for this project.
package jeus.io.impl.nio.handler;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;

/**
 * A connection on a non-blocking SocketChannel, or on a TLS socket layered over one. Reads are done
 * on the selector thread (on a thread of its own for a TLS socket) and parsed by the content
 * reader; writes are done on the calling thread, one at a time.
 */
public class NIOStreamHandler implements StreamHandler {

	private static final long WRITE_WAIT_MILLIS = 1000;

	private final Socket socket;
	private final SocketChannel socketChannel;
	private final WritableByteChannel tlsOut;
	private final NIOChannel channel;
	private final StreamContentReceiver receiver;
	private final StreamContentReader reader;
	private final StreamContentWriter writer;
	private final Object writeLock = new Object();
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private volatile Selector selector;

	/** The socket must come from a SocketChannel, or be a TLS socket layered over one. */
	public NIOStreamHandler(Socket socket, StreamContentReceiver receiver, StreamContentHandlerCreator creator)
			throws IOException {
		this.socket = socket;
		this.socketChannel = socket instanceof SSLSocket ? null : socket.getChannel();
		this.receiver = receiver;
		if (socketChannel == null) {
			this.channel = new NIOChannel(Channels.newChannel(socket.getInputStream()));
			this.tlsOut = Channels.newChannel(socket.getOutputStream());
		} else {
			this.channel = new NIOChannel(socketChannel);
			this.tlsOut = null;
			socketChannel.configureBlocking(false);
		}
		this.reader = creator.createContentReader(this, SelectionKey.OP_READ);
		this.writer = creator.createContentWriter(SelectionKey.OP_WRITE, this);
	}

	public Socket getSocket() {
		return socket;
	}

	public NIOChannel getChannel() {
		return channel;
	}

	/**
	 * Starts reading: the channel is registered for OP_READ on the selector's thread; a TLS socket
	 * gets a daemon thread that reads until it is closed.
	 */
	public void registerTo(Selector selector) {
		if (socketChannel == null) {
			Thread reading = new Thread(new Runnable() {
				public void run() {
					while (!isClosed()) {
						readAndParse();
					}
				}
			}, "tls-reader-" + socket.getLocalPort());
			reading.setDaemon(true);
			reading.start();
			return;
		}
		this.selector = selector;
		selector.register(socketChannel, SelectionKey.OP_READ, new Runnable() {
			public void run() {
				readAndParse();
			}
		});
	}

	public boolean isClosed() {
		return closed.get() || socket.isClosed();
	}

	/** Cancels the key and closes the channel; reason is not used. */
	public void close(Object reason) {
		closeChannel();
	}

	/** Closes once; false if it was already closed. */
	private boolean closeChannel() {
		if (!closed.compareAndSet(false, true)) {
			return false;
		}
		reader.close();
		try {
			socket.close(); // a channel's socket closes the channel, which cancels its selection keys
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the socket is released only once the selector drops the cancelled key
		Selector registeredTo = selector;
		if (registeredTo != null) {
			registeredTo.wakeup();
		}
		return true;
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	/** Sends the bytes whole, waiting while the channel takes none; writers go one at a time. */
	public void write(byte[] bytes, int offset, int length) throws IOException {
		synchronized (writeLock) {
			if (isClosed()) {
				throw new IOException("connection is closed");
			}
			Object[] parts = writer.getBufferToBeWrite(bytes, offset, length, null);
			ByteBuffer[] buffers = new ByteBuffer[parts.length];
			for (int i = 0; i < parts.length; i++) {
				buffers[i] = (ByteBuffer) parts[i];
			}
			if (tlsOut != null) {
				for (ByteBuffer buffer : buffers) {
					tlsOut.write(buffer); // blocks until it is all written
				}
			} else {
				while (hasRemaining(buffers)) {
					if (socketChannel.write(buffers) == 0) {
						waitWritable();
					}
				}
			}
		}
		receiver.writeDone();
	}

	private static boolean hasRemaining(ByteBuffer[] buffers) {
		for (ByteBuffer buffer : buffers) {
			if (buffer.hasRemaining()) {
				return true;
			}
		}
		return false;
	}

	/** Waits on a selector of its own until the channel can take bytes again, or is closed. */
	private void waitWritable() throws IOException {
		java.nio.channels.Selector waiter = java.nio.channels.Selector.open();
		try {
			socketChannel.register(waiter, SelectionKey.OP_WRITE);
			while (waiter.select(WRITE_WAIT_MILLIS) == 0 && !isClosed()) {
			}
		} finally {
			waiter.close();
		}
	}

	/**
	 * Runs on the selector thread when the channel is readable (for a TLS socket, on its reading
	 * thread, waiting for bytes): reads into the buffer, then hands the buffer to the reader for as
	 * long as it has unread bytes and the reader makes progress.
	 */
	private void readAndParse() {
		if (isClosed()) {
			return;
		}
		try {
			if (channel.read() < 0) {
				throw new EOFException("end of stream");
			}
			Buffer buffer = channel.getReadBuffer();
			while (!isClosed() && buffer.position() > 0) {
				int unread = buffer.position();
				Object content = reader.parseMessage(buffer);
				if (content != null) {
					receiver.receiveContent(content, this, null);
				} else if (buffer.position() >= unread) {
					break; // the reader waits for more bytes
				}
			}
		} catch (Throwable t) {
			Exception e = t instanceof Exception ? (Exception) t : new Exception(t);
			if (closeChannel()) {
				receiver.receiveException(e, this);
			}
		}
	}
}
