// Stand-in for the unavailable tmax.* library class tmax.webt.util.SynchronizedInt, written for this project.
package tmax.webt.util;

/** A thread-safe int counter. */
public class SynchronizedInt {
	private int value;

	public SynchronizedInt(int value) {
		this.value = value;
	}

	/** Adds one and gives the new value. */
	public synchronized int increment() {
		return ++value;
	}
}
