// Stand-in for the unavailable jeus.io.buffer.Buffer library class, written for this project.
package jeus.io.buffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/** A wrapper over a ByteBuffer, with the same write-mode / read-mode use. */
public class Buffer {

	private final ByteBuffer buffer;

	private Buffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public static Buffer allocateDirect(int capacity) {
		return new Buffer(ByteBuffer.allocateDirect(capacity));
	}

	public int position() {
		return buffer.position();
	}

	public Buffer position(int newPosition) {
		buffer.position(newPosition);
		return this;
	}

	public Buffer flip() {
		buffer.flip();
		return this;
	}

	/** Moves the unread bytes to the front and goes back to write mode after them. */
	public Buffer compact() {
		buffer.compact();
		return this;
	}

	public int capacity() {
		return buffer.capacity();
	}

	public int remaining() {
		return buffer.remaining();
	}

	public Buffer get(byte[] bytes, int offset, int length) {
		buffer.get(bytes, offset, length);
		return this;
	}

	/** Reads from the channel into the free space; returns the count, or -1 at end of stream. */
	public int read(ReadableByteChannel channel) throws IOException {
		return channel.read(buffer);
	}
}
