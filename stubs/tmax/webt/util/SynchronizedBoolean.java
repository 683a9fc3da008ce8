// Stand-in for the unavailable tmax.* library class tmax.webt.util.SynchronizedBoolean, written for this project.
package tmax.webt.util;

/** A thread-safe boolean, false at first. */
public class SynchronizedBoolean {
	private boolean value;

	public synchronized void set(boolean value) {
		this.value = value;
	}

	public synchronized boolean get() {
		return value;
	}

	/** Sets newValue only if the value is expected; true when it did. */
	public synchronized boolean commit(boolean expected, boolean newValue) {
		if (value != expected)
			return false;
		value = newValue;
		return true;
	}
}
