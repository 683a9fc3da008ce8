// Stand-in for the unavailable tmax.* library class tmax.webt.WebtServiceException, written for this project.
package tmax.webt;

/** A failed service call; it may carry the reply that reported the failure. */
public class WebtServiceException extends WebtException {
	private final WebtBuffer receiveBuffer;

	public WebtServiceException(int tperr, String message) {
		this(tperr, message, null);
	}

	public WebtServiceException(int tperr, String message, WebtBuffer receiveBuffer) {
		super(tperr, message);
		this.receiveBuffer = receiveBuffer;
	}

	/** The reply buffer, or null when there was none (a timeout, for example). */
	public WebtBuffer getReceiveBuffer() {
		return receiveBuffer;
	}
}
