// Stand-in for the unavailable tmax.* library class tmax.webt.WebtAttribute, written for this project.
package tmax.webt;

/**
 * Call flags, carried in the header's svci flags. The flags below use low bits, apart from the
 * bits the project sets itself (0x00800000, 0x02000000, 0x04000000, 0x08000000, 0x10000000).
 */
public class WebtAttribute {
	public static final int TPNOBLOCK = 0x00000001;
	public static final int TPNOREPLY = 0x00000002;
	public static final int TPNOTRAN = 0x00000004;
	public static final int TPNOTIME = 0x00000008;
	public static final int TPBLOCK = 0x00000010;

	private int flags;

	public WebtAttribute() {
		this(0);
	}

	public WebtAttribute(int flags) {
		this.flags = flags;
	}

	public void add(int flag) {
		flags |= flag;
	}

	/** True when every bit of flag is set. */
	public boolean isSet(int flag) {
		return (flags & flag) == flag;
	}

	public int value() {
		return flags;
	}

	public boolean isTPNOREPLY() {
		return isSet(TPNOREPLY);
	}

	public boolean isTPNOTRAN() {
		return isSet(TPNOTRAN);
	}

	public boolean isTPBLOCK() {
		return isSet(TPBLOCK);
	}
}
