/* Stand-in for RSE: the registry of system types. */
package org.eclipse.rse.core;

public interface IRSECoreRegistry {

	/** The system type with this id, null when there is none. */
	IRSESystemType getSystemTypeById(String id);
}
