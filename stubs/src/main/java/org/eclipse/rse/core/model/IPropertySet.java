/* Stand-in for RSE: a named set of properties. */
package org.eclipse.rse.core.model;

public interface IPropertySet {

	/** The property of that name, null when the set has none. */
	IProperty getProperty(String key);
}
