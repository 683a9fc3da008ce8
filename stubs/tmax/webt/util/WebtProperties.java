// Stand-in for the unavailable tmax.* library class tmax.webt.util.WebtProperties, written for this project.
package tmax.webt.util;

import tmax.webt.io.WebtLogger;

/** Loads the settings from the system properties. */
public class WebtProperties {
	/** Set when the JTmax server side is in use. */
	public static boolean USE_JTMAX = false;

	/** Reads "webt.log.level" (an int, 700 by default) again into the default logger. */
	public WebtProperties() {
		WebtLogger.getDefaultLogger().setLevel(Integer.getInteger("webt.log.level", 700).intValue());
	}
}
