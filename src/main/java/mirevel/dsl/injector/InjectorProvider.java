/*
 * Looks instances up by exact class plus optional name; binding the same pair again replaces the
 * earlier instance.
 */
package mirevel.dsl.injector;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The registry the program fills: instances bound by type, and optionally by name.
 */
public class InjectorProvider {
	/**
	 * Keys are two-element lists [type, name] with name null when unnamed, so
	 * bind(DataSource.class, ds) and bind(DataSource.class, "named", ds) are separate entries.
	 */
	private final Map<List<Object>, Object> instances = Maps.newHashMap();

	public <T> void bind(Class<T> type, T instance) {
		bind(type, null, instance);
	}

	public <T> void bind(Class<T> type, String name, T instance) {
		instances.put(Arrays.asList(type, name), instance);
	}

	public <T> T getInstance(Class<T> type) {
		return getInstance(type, null);
	}

	/**
	 * Returns null when nothing is bound.
	 */
	public <T> T getInstance(Class<T> type, String name) {
		// The match is on the exact class given at bind time, never on a subclass or interface.
		return type.cast(instances.get(Arrays.asList(type, name)));
	}
}
