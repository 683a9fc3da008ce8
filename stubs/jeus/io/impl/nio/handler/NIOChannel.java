// Stand-in for the unavailable jeus.io library's channel of an NIOStreamHandler, written for this project.
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import jeus.io.buffer.Buffer;

/**
 * The read side of an NIOStreamHandler's channel: the fixed read buffer, kept in write mode
 * between reads, holding the bytes not yet parsed.
 */
public class NIOChannel {

	static final int READ_BUFFER_SIZE = 32 * 1024;

	private final ReadableByteChannel readChannel;
	private final Buffer readBuffer = Buffer.allocateDirect(READ_BUFFER_SIZE);

	NIOChannel(ReadableByteChannel readChannel) {
		this.readChannel = readChannel;
	}

	Buffer getReadBuffer() {
		return readBuffer;
	}

	/** Appends what the channel has (waiting for it if the channel blocks) to the read buffer; -1 at end of stream. */
	int read() throws IOException {
		return readBuffer.read(readChannel);
	}

	/** Called by the reader after parsing: back to write mode, keeping the unread bytes. */
	public void compactReadBuffer() {
		readBuffer.compact();
	}
}
