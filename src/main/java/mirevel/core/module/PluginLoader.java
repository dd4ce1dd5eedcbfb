/*
 * Loads in three passes, and the order matters. First, each module's public @DefineExtentionPoint
 * methods get this loader and register element names. Next, each direct child of the config whose
 * name was registered becomes a new object, filled from the element and collected in an
 * ExtentionPoints. Last, the public @AfterConfigInjector methods run with that result or the
 * injector. The listExtentions map persists across load calls on the same loader.
 */
package mirevel.core.module;

import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.dom4j.Element;

import mirevel.annotations.Attr;
import mirevel.annotations.Text;
import mirevel.dsl.injector.AfterConfigInjector;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.extention.ExtentionPoints;

/**
 * Loads the config's elements into the extensions the modules define, then hands them to the
 * modules' @AfterConfigInjector methods.
 */
public class PluginLoader {
	/**
	 * Maps an element name to the class built for it; registering the same name again replaces the
	 * earlier class.
	 */
	private final Map<String, Class<?>> listExtentions = Maps.newHashMap();

	public void defineListExtention(String name, Class<?> type) {
		listExtentions.put(name, type);
	}

	public ExtentionPoints load(Element config, InjectorProvider injector, Object... modules) throws ReflectiveOperationException {
		ExtentionPoints extentions = new ExtentionPoints();
		for (Object module : modules) {
			for (Method method : module.getClass().getMethods()) {
				if (method.isAnnotationPresent(ExtentionPoints.DefineExtentionPoint.class)) {
					// Passes the loader as the only argument, so such a method must take exactly
					// one parameter that accepts a PluginLoader, or invoke throws
					// IllegalArgumentException.
					method.invoke(module, this);
				}
			}
		}

		// Only direct children are read, and names nobody registered, such as <other/>, are
		// skipped.
		for (Element element : config.elements()) {
			Class<?> type = listExtentions.get(element.getName());
			if (type != null) {
				extentions.addExtention(element.getName(), create(type, element));
			}
		}

		for (Object module : modules) {
			for (Method method : module.getClass().getMethods()) {
				if (method.isAnnotationPresent(AfterConfigInjector.class)) {
					Class<?>[] types = method.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						// A parameter whose type accepts an ExtentionPoints gets the collected
						// points; every other parameter gets the injector, whatever its type.
						args[i] = types[i].isInstance(extentions) ? extentions : injector;
					}
					method.invoke(module, args);
				}
			}
		}
		return extentions;
	}

	/**
	 * Needs a no-argument constructor of any visibility and fills only fields declared on the
	 * class itself; an absent attribute sets null.
	 */
	private Object create(Class<?> type, Element element) throws ReflectiveOperationException {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object item = constructor.newInstance();
		for (Field field : type.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(Attr.class)) {
				field.set(item, element.attributeValue(field.getAnnotation(Attr.class).value()));
			} else if (field.isAnnotationPresent(Text.class)) {
				field.set(item, element.getText());
			}
		}
		return item;
	}
}
