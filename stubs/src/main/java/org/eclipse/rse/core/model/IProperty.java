/* Stand-in for RSE: a named value of a property set. */
package org.eclipse.rse.core.model;

public interface IProperty {

	String getValue();

	void setValue(String value);
}
