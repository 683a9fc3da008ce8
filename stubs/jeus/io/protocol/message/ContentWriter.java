// Stand-in for the unavailable jeus.io.protocol.message.ContentWriter library class, written for this project.
package jeus.io.protocol.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentWriter;

public abstract class ContentWriter implements StreamContentWriter {

	public abstract Object[] getBufferToBeWrite(Object object, byte[] header) throws IOException;

	public abstract Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header) throws IOException;

	public abstract Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header);

	public abstract Object[] getBufferToBeWrite(Buffer buffer, byte[] header) throws IOException;

	public abstract ObjectOutputStream makeOutputStream(OutputStream output) throws IOException;

	public abstract ObjectInputStream makeInputStream(InputStream input) throws IOException;

	public abstract ObjectOutput makeObjectOutput(OutputStream output) throws IOException;

	public abstract ObjectInput makeObjectInput(InputStream input) throws IOException;
}
