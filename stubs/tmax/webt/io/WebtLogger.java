// Stand-in for the unavailable tmax.* library class tmax.webt.io.WebtLogger, written for this project.
package tmax.webt.io;

import java.text.SimpleDateFormat;
import java.util.Date;

import tmax.common.util.logging.Journal;

/**
 * Logs to System.out. Levels: dev -2147483647, debug 500, info 700, log 800; directLog always
 * writes. A message is written when its level is at least the configured one, which the system
 * property "webt.log.level" gives (700 by default).
 */
public class WebtLogger extends Journal {
	public static final String ls = System.getProperty("line.separator");

	private static final int DEV = -2147483647;
	private static final int DEBUG = 500;
	private static final int INFO = 700;
	private static final int LOG = 800;

	private static final WebtLogger defaultLogger = new WebtLogger();

	private volatile int level = Integer.getInteger("webt.log.level", INFO).intValue();

	public static WebtLogger getDefaultLogger() {
		return defaultLogger;
	}

	/** Used by WebtProperties when it reads the level again. */
	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isLoggable(int level) {
		return level >= this.level;
	}

	public void directLog(String message) {
		write("DIRECT", message, null);
	}

	public void log(String message) {
		log(message, null);
	}

	public void log(String message, Throwable t) {
		if (isLoggable(LOG))
			write("LOG", message, t);
	}

	public void info(String message) {
		info(message, null);
	}

	public void info(String message, Throwable t) {
		if (isLoggable(INFO))
			write("INFO", message, t);
	}

	public void debug(String message) {
		debug(message, null);
	}

	public void debug(String message, Throwable t) {
		if (isLoggable(DEBUG))
			write("DEBUG", message, t);
	}

	public void dev(String message) {
		dev(message, null);
	}

	public void dev(String message, Throwable t) {
		if (isLoggable(DEV))
			write("DEV", message, t);
	}

	private void write(String tag, String message, Throwable t) {
		synchronized (System.out) {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
			System.out.println("[" + time + "] [" + tag + "] " + message);
			if (t != null)
				t.printStackTrace(System.out);
		}
	}
}
