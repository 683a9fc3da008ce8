// Stand-in for the unavailable tmax.* library class tmax.webt.WebtException, written for this project.
package tmax.webt;

/** An unchecked error with an error number (0 when none was given). */
public class WebtException extends RuntimeException {
	private final int tperr;

	public WebtException(String message) {
		this(0, message, null);
	}

	public WebtException(int tperr, String message) {
		this(tperr, message, null);
	}

	public WebtException(int tperr, String message, Throwable cause) {
		super(message, cause);
		this.tperr = tperr;
	}

	public int getTPError() {
		return tperr;
	}

	/** The X/Open XATMI error names for 1..25, plain names for 26, 28 and 32. */
	public static String getTPErrorMessage(int tperr) {
		switch (tperr) {
		case 1: return "TPEABORT";
		case 2: return "TPEBADDESC";
		case 3: return "TPEBLOCK";
		case 4: return "TPEINVAL";
		case 5: return "TPELIMIT";
		case 6: return "TPENOENT";
		case 7: return "TPEOS";
		case 8: return "TPEPERM";
		case 9: return "TPEPROTO";
		case 10: return "TPESVCERR";
		case 11: return "TPESVCFAIL";
		case 12: return "TPESYSTEM";
		case 13: return "TPETIME";
		case 14: return "TPETRAN";
		case 15: return "TPGOTSIG";
		case 16: return "TPERMERR";
		case 17: return "TPEITYPE";
		case 18: return "TPEOTYPE";
		case 19: return "TPERELEASE";
		case 20: return "TPEHAZARD";
		case 21: return "TPEHEURISTIC";
		case 22: return "TPEEVENT";
		case 23: return "TPEMATCH";
		case 24: return "TPEDIAGNOSTIC";
		case 25: return "TPEMIB";
		case 26: return "WORKER_QUEUE_FULL";
		case 28: return "CONNECTION_FAILURE";
		case 32: return "RECOVER_MESSAGE_FAILURE";
		default: return "unknown error " + tperr;
		}
	}
}
