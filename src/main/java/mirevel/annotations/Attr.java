/*
 * Kept at runtime so PluginLoader can find it by reflection and set the field from that
 * attribute's value.
 */
package mirevel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field takes the value of the config element's attribute named here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attr {
	String value();
}
