// Stand-in for the unavailable tmax.* library class tmax.webt.WebtDialogueException, written for this project.
package tmax.webt;

/** A conversation error. The project only uses getEventString. */
public class WebtDialogueException extends WebtException {
	public WebtDialogueException(int tperr, String message) {
		super(tperr, message);
	}

	/** The X/Open XATMI conversation event name of an event number. */
	public static String getEventString(int event) {
		switch (event) {
		case 0: return "no event";
		case 0x0001: return "TPEV_DISCONIMM";
		case 0x0002: return "TPEV_SVCERR";
		case 0x0004: return "TPEV_SVCFAIL";
		case 0x0008: return "TPEV_SVCSUCC";
		case 0x0020: return "TPEV_SENDONLY";
		default: return "unknown event " + event;
		}
	}
}
