// Stand-in for the unavailable tmax.* library class tmax.webt.util.WebtConnectionID, written for this project.
package tmax.webt.util;

/** Identifies a connection by a number from a counter. */
public class WebtConnectionID {
	private static final SynchronizedInt counter = new SynchronizedInt(0);

	private final int id;

	public WebtConnectionID() {
		id = counter.increment();
	}

	public String toString() {
		return "connection#" + id;
	}
}
