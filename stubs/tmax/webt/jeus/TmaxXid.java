// Stand-in for the unavailable tmax.* library class tmax.webt.jeus.TmaxXid, written for this project.
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.transaction.xa.Xid;

/**
 * A transaction id of three ints: format id, global transaction id and branch qualifier. The
 * byte forms of the last two are 4 big-endian bytes. It also carries the decision sent in
 * recovery messages.
 */
public class TmaxXid implements Xid {
	private int formatId;
	private int gtid;
	private int bqual;
	private int decision;
	private boolean recover;

	public TmaxXid(int formatId, int gtid, int bqual) {
		this.formatId = formatId;
		this.gtid = gtid;
		this.bqual = bqual;
	}

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
		return toBytes(gtid);
	}

	public byte[] getBranchQualifier() {
		return toBytes(bqual);
	}

	public int getGTIDValue() {
		return gtid;
	}

	public int getBQIDValue() {
		return bqual;
	}

	public int getDecision() {
		return decision;
	}

	public void setDecision(int decision) {
		this.decision = decision;
	}

	/** True for an xid read back by deserialize, that is one that came through recovery. */
	public boolean isRecover() {
		return recover;
	}

	/** Always false: this stand-in only knows the 12-byte form. */
	public boolean isInterop() {
		return false;
	}

	/** Writes formatId, gtid and bqual: 12 bytes. */
	public void serialize(DataOutput out) throws IOException {
		out.writeInt(formatId);
		out.writeInt(gtid);
		out.writeInt(bqual);
	}

	/** Reads what serialize wrote, and marks this xid as recovered. */
	public void deserialize(DataInput in) throws IOException {
		formatId = in.readInt();
		gtid = in.readInt();
		bqual = in.readInt();
		recover = true;
	}

	public String toString() {
		return "TmaxXid[formatId=" + formatId + ", gtid=" + gtid + ", bqual=" + bqual
			+ ", decision=" + decision + (recover ? ", recovered" : "") + "]";
	}

	private static byte[] toBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}
}
