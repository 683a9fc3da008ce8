/*
 * Content writer whose only working path turns a byte range into a single-element byte[][]. The
 * header argument is ignored, and every other override returns null.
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
import jeus.io.protocol.message.ContentWriter;

public class TCPBlockingContentWriter extends ContentWriter {

	public TCPBlockingContentWriter() { }
	
	public TCPBlockingContentWriter(ClassLoader classloader) {
	}

	@Override
	public Object[] getBufferToBeWrite(Object object, byte[] header)
			throws IOException {
		// NOT USING
		return null;
	}

	@Override
	public ObjectOutputStream makeOutputStream(OutputStream bbis)
			throws IOException {
		// NOT USING
		return null;
	}

	@Override
	public ObjectInputStream makeInputStream(InputStream is) throws IOException {
		// NOT USING
		return null;
	}

	@Override
	public Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header)
			throws IOException {
		// NOT USING	
		return null;
	}

	@Override
	public Object[] getBufferToBeWrite(byte[] b, int off, int len, byte[] header) {
		byte[] bb = b;
		// The caller's array is reused when the range covers it whole: off 0 with len equal to
		// b.length returns b itself, so later changes to b show in the output. Otherwise, for
		// example with off 2 and len 3, a 3-byte copy is made.
		if (off != 0 || b.length != len) {
			bb= new byte[len];
			System.arraycopy(b, off, bb, 0, len);
		} 
		return new byte[][]{bb};
	}
	
	@Override
	public Object[] getBufferToBeWrite(Buffer buffer, byte[] header)
			throws IOException {
		// not implemented 
		return null;
	}

	@Override
	public ObjectOutput makeObjectOutput(OutputStream outputstream)
			throws IOException {
		return null;
	}

	@Override
	public ObjectInput makeObjectInput(InputStream inputstream)
			throws IOException {
		return null;
	}
}
