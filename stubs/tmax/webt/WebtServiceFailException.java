// Stand-in for the unavailable tmax.* library class tmax.webt.WebtServiceFailException, written for this project.
package tmax.webt;

/** The service itself reported failure: error 11 (TPESVCFAIL). */
public class WebtServiceFailException extends WebtServiceException {
	public WebtServiceFailException(String message, WebtBuffer receiveBuffer) {
		super(11, message, receiveBuffer);
	}
}
