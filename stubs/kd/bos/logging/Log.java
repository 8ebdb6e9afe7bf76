// Stand-in for the ERP platform's logger, handed on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	/**
	 * Info messages go to the JDK FINE level here, so default JDK logging hides them, unlike the
	 * platform logger, which logs them at info level.
	 */
	public void info(String msg) { logger.fine(msg); }
	public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }
	public void error(String msg) { logger.log(Level.SEVERE, msg); }
	public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
	public void error(Throwable t) { logger.log(Level.SEVERE, t.getMessage(), t); }
}
