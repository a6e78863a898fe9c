/* Stand-in for RSE: the connection of a host, shared by its subsystems. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.rse.core.model.IPropertySet;

public interface IConnectorService {

	void setPassword(String userId, String password, boolean propagate, boolean temporary);

	/** The property set of that name, null when there is none. */
	IPropertySet getPropertySet(String name);
}
