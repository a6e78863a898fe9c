/* Stand-in for RSE's PropertySet: properties kept in memory. */
package org.eclipse.rse.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no name, unlike RSE's PropertySet, which is built with its name.
 */
public class PropertySet implements IPropertySet {

	private final Map<String, IProperty> properties = new HashMap<>();

	@Override
	public IProperty getProperty(String key) {
		return properties.get(key);
	}

	public IProperty addProperty(String key, String value) {
		IProperty property = new IProperty() {
			private volatile String current = value;

			@Override
			public String getValue() {
				return current;
			}

			@Override
			public void setValue(String v) {
				current = v;
			}
		};
		properties.put(key, property);
		return property;
	}
}
