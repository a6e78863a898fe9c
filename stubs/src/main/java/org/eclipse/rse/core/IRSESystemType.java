/* Stand-in for RSE: a system type (connection kind) of the core registry. */
package org.eclipse.rse.core;

public interface IRSESystemType {

	String SYSTEMTYPE_SSH_ONLY_ID = "org.eclipse.rse.systemtype.ssh";

	String getId();
}
