/*
 * Each call fetches the unnamed ILog binding from Context afresh, so rebinding takes effect at
 * once. With nothing bound, checkNotNull throws NullPointerException carrying the message.
 */
package mirevel.engine.context;

import com.google.common.base.Preconditions;

import mirevel.context.Context;
import mirevel.log.ILog;

/**
 * Logs through the ILog the Context holds, looked up on every call.
 */
public class Log {

	public static void info(String msg) {get().info(msg);}
	/**
	 * The version without a throwable passes null.
	 */
	public static void error(String format, Object... args) {get().error(null, format, args);}
	public static void error(Throwable e, String format, Object... args) {get().error(e, format, args);}

	private static ILog get() {
		return Preconditions.checkNotNull(Context.getInstance(ILog.class), "Context中没有ILog!!!");
	}
}
