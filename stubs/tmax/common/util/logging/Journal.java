// Stand-in for the unavailable tmax.* library class tmax.common.util.logging.Journal, written for this project.
package tmax.common.util.logging;

/** A logger, as the project uses it through this type. */
public abstract class Journal {
	/** True when a message of this level would be written. */
	public abstract boolean isLoggable(int level);

	public abstract void log(String message, Throwable t);

	public abstract void info(String message);

	public abstract void info(String message, Throwable t);

	public abstract void debug(String message);

	public abstract void dev(String message);
}
