/*
 * Logging contract used by Log and implemented by JdkLog.
 */
package mirevel.log;

public interface ILog {
	boolean isDebugEnabled();

	void debug(String msg);

	boolean isInfoEnabled();

	void info(String msg);

	void error(Throwable e, String format, Object... args);

	void ignore(Throwable e);
}
