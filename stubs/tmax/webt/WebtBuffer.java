// Stand-in for the unavailable tmax.* library class tmax.webt.WebtBuffer, written for this project.
package tmax.webt;

import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.io.WebtHeader;

/**
 * A message: a header and a body of raw bytes. The concrete classes live in tmax.webt.io, where
 * the header is written and read.
 */
public abstract class WebtBuffer {
	private final WebtHeader header;
	private byte[] bytes = new byte[0];

	protected WebtBuffer(WebtHeader header) {
		this.header = header;
	}

	public WebtHeader getHeader() {
		return header;
	}

	/** Never null: an empty array when no bytes were set. */
	public byte[] getBytes() {
		return bytes;
	}

	/** The header's body length (getSvciLen) follows these bytes. */
	public void setBytes(byte[] bytes) {
		this.bytes = (bytes == null) ? new byte[0] : bytes;
	}

	public String getServiceName() {
		return header.getSvciNameString();
	}

	/** The svci cd of the header; a reply carries back the one of its request. */
	public int getCallDescriptor() {
		return header.getSvciCd();
	}

	/** "CARRAY", "CONTROL" or "START". */
	public abstract String getBufferTypeString();

	/** Writes the header, with the body length, and then the body. */
	public abstract void serialize(DataOutputStream out) throws IOException;
}
