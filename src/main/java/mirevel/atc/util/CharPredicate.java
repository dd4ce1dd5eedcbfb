/*
 * One-method test of whether a given char matches, declared Serializable.
 */
package mirevel.atc.util;

import java.io.Serializable;

public interface CharPredicate extends Serializable {
	public boolean isChar(char c);
}
