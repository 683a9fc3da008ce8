// Stand-in for the unavailable tmax.* library class tmax.webt.io.WebtHeader, written for this project.
package tmax.webt.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import tmax.webt.WebtBuffer;

/**
 * Frame header. Layout (big-endian ints):
 * bytes 0..71 hold 18 ints: magic, messageType, svciFlags, svciCd, thri, sequenceNumber,
 * xidNclhno, xidSeqno, xidBqualno, reserved, reserved1, reserved2, reserved3, txClii, returnCode,
 * etc, etc2, clientIndex2.
 * Magic 0x90352082, 136 bytes: svci name 72..87, buffer type 88, body length 100.
 * Magic 9999, 96 bytes: svci name 72..83 and 88..91, body length 84, buffer type 92.
 * All other bytes are zero.
 */
public class WebtHeader {
	static final int MAGIC_V4 = 0x90352082;
	static final int MAGIC_V3 = 9999;
	static final int NAME_SIZE = 16;
	static final Charset CHARSET = Charset.forName("ISO-8859-1");

	private int magic = MAGIC_V4;
	private int messageType;
	private int svciFlags;
	private int svciCd;
	private int thri;
	private int sequenceNumber;
	private int xidNclhno;
	private int xidSeqno;
	private int xidBqualno;
	private int reserved;
	private int reserved1;
	private int reserved2;
	private int reserved3;
	private int txClii;
	private int returnCode;
	private int etc;
	private int etc2;
	private int clientIndex2;
	private byte[] svciName = new byte[NAME_SIZE];

	/** The buffer whose body this header describes; set by the buffer classes. */
	WebtBuffer buffer;

	WebtHeader() {
	}

	public int getMagic() {
		return magic;
	}

	public void setMagic(int magic) {
		this.magic = magic;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getSvciFlags() {
		return svciFlags;
	}

	public void setSvciFlags(int svciFlags) {
		this.svciFlags = svciFlags;
	}

	public int getSvciCd() {
		return svciCd;
	}

	public void setSvciCd(int svciCd) {
		this.svciCd = svciCd;
	}

	public int getThri() {
		return thri;
	}

	public void setThri(int thri) {
		this.thri = thri;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getXidNclhno() {
		return xidNclhno;
	}

	public void setXidNclhno(int xidNclhno) {
		this.xidNclhno = xidNclhno;
	}

	public int getXidSeqno() {
		return xidSeqno;
	}

	public void setXidSeqno(int xidSeqno) {
		this.xidSeqno = xidSeqno;
	}

	public int getXidBqualno() {
		return xidBqualno;
	}

	public void setXidBqualno(int xidBqualno) {
		this.xidBqualno = xidBqualno;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

	public int getReserved1() {
		return reserved1;
	}

	public void setReserved1(int reserved1) {
		this.reserved1 = reserved1;
	}

	public int getReserved2() {
		return reserved2;
	}

	public void setReserved2(int reserved2) {
		this.reserved2 = reserved2;
	}

	public int getReserved3() {
		return reserved3;
	}

	public void setReserved3(int reserved3) {
		this.reserved3 = reserved3;
	}

	public int getTxClii() {
		return txClii;
	}

	public void setTxClii(int txClii) {
		this.txClii = txClii;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public void setEtc(int etc) {
		this.etc = etc;
	}

	public void setEtc2(int etc2) {
		this.etc2 = etc2;
	}

	public int getClientIndex2() {
		return clientIndex2;
	}

	/** The service name up to its first NUL. */
	public String getSvciNameString() {
		return text(svciName, 0, NAME_SIZE);
	}

	/** Keeps at most 16 bytes of the name; null clears it. */
	public void setSvciName(String name) {
		svciName = field(name, NAME_SIZE);
	}

	/** The body length: the length of the buffer's bytes. */
	public int getSvciLen() {
		return (buffer == null) ? 0 : buffer.getBytes().length;
	}

	/** 96 for magic 9999, otherwise 136. */
	public int getHeaderLength() {
		return (magic == MAGIC_V3) ? 96 : 136;
	}

	public String toString() {
		return "WebtHeader[magic=" + magic + ", messageType=" + messageType
			+ ", svciFlags=" + svciFlags + ", svciCd=" + svciCd + ", thri=" + thri
			+ ", sequenceNumber=" + sequenceNumber + ", xidNclhno=" + xidNclhno
			+ ", xidSeqno=" + xidSeqno + ", xidBqualno=" + xidBqualno
			+ ", reserved=" + reserved + ", reserved1=" + reserved1
			+ ", reserved2=" + reserved2 + ", reserved3=" + reserved3
			+ ", txClii=" + txClii + ", returnCode=" + returnCode + ", etc=" + etc
			+ ", etc2=" + etc2 + ", clientIndex2=" + clientIndex2
			+ ", svciName=" + getSvciNameString() + ", svciLen=" + getSvciLen() + "]";
	}

	/** Header length for a magic, or -1 when the magic is unknown. */
	static int headerLength(int magic) {
		if (magic == MAGIC_V4)
			return 136;
		if (magic == MAGIC_V3)
			return 96;
		return -1;
	}

	static int typeCode(byte[] head) {
		return ByteBuffer.wrap(head).getInt(head.length == 96 ? 92 : 88);
	}

	static int bodyLength(byte[] head) {
		return ByteBuffer.wrap(head).getInt(head.length == 96 ? 84 : 100);
	}

	/** Writes this header, typed with the given buffer type code, and the buffer's bytes. */
	void write(DataOutputStream out, int typeCode) throws IOException {
		int length = headerLength(magic);
		if (length < 0)
			throw new IOException("unknown header magic " + magic);
		byte[] body = (buffer == null) ? new byte[0] : buffer.getBytes();
		ByteBuffer head = ByteBuffer.allocate(length);
		int[] ints = { magic, messageType, svciFlags, svciCd, thri, sequenceNumber,
			xidNclhno, xidSeqno, xidBqualno, reserved, reserved1, reserved2, reserved3,
			txClii, returnCode, etc, etc2, clientIndex2 };
		for (int i = 0; i < ints.length; i++)
			head.putInt(i * 4, ints[i]);
		if (length == 136) {
			head.position(72);
			head.put(svciName);
			head.putInt(88, typeCode);
			head.putInt(100, body.length);
		} else {
			head.position(72);
			head.put(svciName, 0, 12);
			head.position(88);
			head.put(svciName, 12, 4);
			head.putInt(84, body.length);
			head.putInt(92, typeCode);
		}
		out.write(head.array());
		out.write(body);
	}

	/** Takes every field from a whole header (136 or 96 bytes, magic included). */
	void read(byte[] head) {
		ByteBuffer in = ByteBuffer.wrap(head);
		magic = in.getInt(0);
		messageType = in.getInt(4);
		svciFlags = in.getInt(8);
		svciCd = in.getInt(12);
		thri = in.getInt(16);
		sequenceNumber = in.getInt(20);
		xidNclhno = in.getInt(24);
		xidSeqno = in.getInt(28);
		xidBqualno = in.getInt(32);
		reserved = in.getInt(36);
		reserved1 = in.getInt(40);
		reserved2 = in.getInt(44);
		reserved3 = in.getInt(48);
		txClii = in.getInt(52);
		returnCode = in.getInt(56);
		etc = in.getInt(60);
		etc2 = in.getInt(64);
		clientIndex2 = in.getInt(68);
		svciName = new byte[NAME_SIZE];
		if (head.length == 96) {
			System.arraycopy(head, 72, svciName, 0, 12);
			System.arraycopy(head, 88, svciName, 12, 4);
		} else {
			System.arraycopy(head, 72, svciName, 0, NAME_SIZE);
		}
	}

	/** A NUL-padded field of the given size; longer text is cut, null gives an empty field. */
	static byte[] field(String s, int size) {
		byte[] f = new byte[size];
		if (s != null) {
			byte[] b = s.getBytes(CHARSET);
			System.arraycopy(b, 0, f, 0, Math.min(b.length, size));
		}
		return f;
	}

	/** The text of a NUL-padded field, up to its first NUL; what lies past the array is ignored. */
	static String text(byte[] b, int offset, int size) {
		int end = Math.min(offset + size, b.length);
		int i = offset;
		while (i < end && b[i] != 0)
			i++;
		return (i <= offset) ? "" : new String(b, offset, i - offset, CHARSET);
	}
}
