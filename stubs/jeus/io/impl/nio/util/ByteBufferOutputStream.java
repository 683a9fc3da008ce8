// Stand-in for the unavailable jeus.io.impl.nio.util.ByteBufferOutputStream library class, written for this project.
package jeus.io.impl.nio.util;

import java.nio.ByteBuffer;

/** Collects written bytes in a ByteBuffer, replacing it with a larger one when it is full. */
public class ByteBufferOutputStream {

	private ByteBuffer buffer;

	public ByteBufferOutputStream(int size) {
		buffer = ByteBuffer.allocate(size);
	}

	public void write(byte[] bytes, int offset, int length) {
		if (buffer.remaining() < length) {
			ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + length));
			buffer.flip();
			larger.put(buffer);
			buffer = larger;
		}
		buffer.put(bytes, offset, length);
	}

	/** The current buffer; its position is just after the bytes written so far. */
	public ByteBuffer getByteBuffer() {
		return buffer;
	}
}
