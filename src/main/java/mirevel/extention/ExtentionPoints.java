/*
 * PluginLoader fills one instance per load and then hands it to the @AfterConfigInjector methods.
 * Each name's list keeps the config's element order.
 */
package mirevel.extention;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

/**
 * The items loaded from the config, listed by extension name.
 */
public class ExtentionPoints {

	/**
	 * Marks a module method that defines extensions on the PluginLoader it is given.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DefineExtentionPoint {
	}

	private final Map<String, List> extentions = Maps.newHashMap();

	/**
	 * Returns null when nothing was loaded under the name.
	 */
	public List getExtention(String name) {
		return extentions.get(name);
	}

	public void addExtention(String name, Object item) {
		// The first item added for a name creates its list, so a name never maps to an empty list.
		extentions.computeIfAbsent(name, key -> Lists.newArrayList()).add(item);
	}
}
