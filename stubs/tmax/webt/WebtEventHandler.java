// Stand-in for the unavailable tmax.* library class tmax.webt.WebtEventHandler, written for this project.
package tmax.webt;

/** Receives the reply, or the error, of an asynchronous call. */
public interface WebtEventHandler {
	/** type is the reply's message type modulo 1000, len its body length, flags its svci flags. */
	void handleEvent(int type, WebtBuffer buffer, int len, int flags);

	void handleError(WebtException e);
}
