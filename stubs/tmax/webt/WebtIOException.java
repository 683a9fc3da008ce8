// Stand-in for the unavailable tmax.* library class tmax.webt.WebtIOException, written for this project.
package tmax.webt;

/** An input/output failure, reported as an unchecked error. */
public class WebtIOException extends WebtException {
	public WebtIOException(int tperr, String message, Throwable cause) {
		super(tperr, message, cause);
	}
}
