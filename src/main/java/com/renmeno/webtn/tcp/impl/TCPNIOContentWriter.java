/*
 * Adapts byte data to the ContentWriter interface for TCP sends. Its single working overload
 * copies a byte range into one ByteBuffer ready to be written, and every other overload and stream
 * factory returns null.
 */
package com.renmeno.webtn.tcp.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.util.ByteBufferOutputStream;
import jeus.io.protocol.message.ContentWriter;

public class TCPNIOContentWriter extends ContentWriter {
	public TCPNIOContentWriter() {
	}
	
	/**
	 * The class loader is not kept.
	 */
	public TCPNIOContentWriter(ClassLoader classloader) {
	}
	
	public Object[] getBufferToBeWrite(Object toBeWrite, byte[] header)
			throws IOException {
		return null;
	}

	public ObjectOutputStream makeOutputStream(OutputStream bbis) throws IOException {
		return null;
	}

	public ObjectInputStream makeInputStream(InputStream is) throws IOException {
		return null;
	}

	public Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header)
			throws IOException {
		return null;
	}

	// Copies the given byte range into a buffer flipped for writing.
	public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) {
		// The stream's buffer is fetched after writing, since the write may have replaced it
		// with a larger one.
		ByteBufferOutputStream bbis = new ByteBufferOutputStream(length);
		bbis.write(bytes, offset, length);
		ByteBuffer byteBuffer = bbis.getByteBuffer();

		// Flipping sets the limit to the bytes written and the position to 0, so exactly length
		// bytes are sent. For example, length 10 gives position 0 and limit 10.
		byteBuffer.flip();

		// The header is not used. The result is always a one-element array.
		return new ByteBuffer[] {byteBuffer};
	}

	public Object[] getBufferToBeWrite(Buffer buffer, byte[] header) throws IOException {
		return null;
	}

	public ObjectInput makeObjectInput(InputStream input) throws IOException {
		return null;
	}

	public ObjectOutput makeObjectOutput(OutputStream output) throws IOException {
		return null;
	}
}
