/*
 * Adapts ILog to a java.util.logging Logger looked up by name at construction. debug maps to FINE,
 * info to INFO, error to SEVERE and ignore to FINEST.
 */
package mirevel.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILog on java.util.logging.
 */
public class JdkLog implements ILog {
	private final Logger logger;

	public JdkLog(String name) {
		logger = Logger.getLogger(name);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	@Override
	public void debug(String msg) {
		logger.fine(msg);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	@Override
	public void info(String msg) {
		logger.info(msg);
	}

	@Override
	public void error(Throwable e, String format, Object... args) {
		// The message always goes through String.format, even with no arguments, so a literal
		// percent sign in it must be written as %%.
		logger.log(Level.SEVERE, String.format(format, args), e);
	}

	@Override
	public void ignore(Throwable e) {
		logger.log(Level.FINEST, "ignored", e);
	}
}
