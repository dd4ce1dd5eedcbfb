/*
 * Holds one process-wide InjectorProvider in a static field that every caller shares. setInjector
 * must run before getInstance, or the lookup throws NullPointerException.
 */
package mirevel.context;

import mirevel.dsl.injector.InjectorProvider;

/**
 * Static access to the InjectorProvider the program sets.
 */
public class Context {
	private static InjectorProvider injector;

	public static void setInjector(InjectorProvider injector) {
		Context.injector = injector;
	}

	public static <T> T getInstance(Class<T> type) {
		return injector.getInstance(type);
	}

	public static <T> T getInstance(Class<T> type, String name) {
		return injector.getInstance(type, name);
	}
}
