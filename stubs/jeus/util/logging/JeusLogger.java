// Stand-in for the unavailable jeus.util.logging.JeusLogger library class, written for this project.
package jeus.util.logging;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JeusLogger extends Logger {

	protected JeusLogger(String name) {
		super(name, null);
	}

	/** Returns the JeusLogger registered under name, creating and registering it if needed. */
	public static synchronized JeusLogger getLogger(String name) {
		LogManager manager = LogManager.getLogManager();
		Logger existing = manager.getLogger(name);
		if (existing instanceof JeusLogger) {
			return (JeusLogger) existing;
		}
		JeusLogger logger = new JeusLogger(name);
		if (!manager.addLogger(logger)) {
			// a plain Logger already holds the name; still log through the root handlers
			logger.setParent(manager.getLogger(""));
		}
		return logger;
	}
}
