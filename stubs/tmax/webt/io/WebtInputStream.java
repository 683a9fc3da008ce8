// Stand-in for the unavailable tmax.* library class tmax.webt.io.WebtInputStream, written for this project.
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.IOException;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.util.WebtConnectionID;

/** Reads frames (header, then body) from a stream and rebuilds the buffers that were sent. */
public class WebtInputStream {
	private final WebtConnectionID id;
	private final DataInputStream in;

	public WebtInputStream(WebtConnectionID id, DataInputStream in) {
		this.id = id;
		this.in = in;
	}

	/**
	 * Reads one frame. The buffer class follows the type code in the header; every header field
	 * and the body are restored. Read and format errors are thrown as WebtIOException.
	 */
	public WebtBuffer readBuffer() {
		int magic;
		byte[] head;
		byte[] body;
		try {
			magic = in.readInt();
			int length = WebtHeader.headerLength(magic);
			if (length < 0)
				throw new WebtIOException(12, "unknown header magic " + magic + " on " + id, null);
			head = new byte[length];
			head[0] = (byte) (magic >>> 24);
			head[1] = (byte) (magic >>> 16);
			head[2] = (byte) (magic >>> 8);
			head[3] = (byte) magic;
			in.readFully(head, 4, length - 4);
			int bodyLength = WebtHeader.bodyLength(head);
			if (bodyLength < 0)
				throw new WebtIOException(12, "negative body length " + bodyLength + " on " + id, null);
			body = new byte[bodyLength];
			in.readFully(body);
		} catch (IOException e) {
			throw new WebtIOException(28, "fail to read a message on " + id + ": " + e, e);
		}

		WebtBuffer buffer;
		int type = WebtHeader.typeCode(head);
		switch (type) {
		case WebtCarrayBuffer.TYPE_CODE:
			buffer = new WebtCarrayBuffer();
			buffer.setBytes(body);
			break;
		case WebtControlBuffer.TYPE_CODE:
			buffer = new WebtControlBuffer(0);
			buffer.setBytes(body);
			break;
		case WebtStartBuffer.TYPE_CODE:
			WebtStartBuffer start = new WebtStartBuffer(null, null, null, null, 0);
			start.readBody(body);
			buffer = start;
			break;
		default:
			throw new WebtIOException(12, "unknown buffer type " + type + " on " + id, null);
		}
		buffer.getHeader().read(head);
		return buffer;
	}
}
