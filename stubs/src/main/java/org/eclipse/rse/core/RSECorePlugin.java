/* Stand-in for RSE's core plug-in: its two registries, held in memory. Only the SSH system type is known. */
package org.eclipse.rse.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rse.core.model.Host;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;

public class RSECorePlugin {

	private static final IRSESystemType SSH = () -> IRSESystemType.SYSTEMTYPE_SSH_ONLY_ID;

	/**
	 * Only the SSH type id gives a system type in this stub and any other id gives null, unlike
	 * RSE, which registers several system types.
	 */
	private static final IRSECoreRegistry CORE_REGISTRY = id -> SSH.getId().equals(id) ? SSH : null;

	private static final ISystemRegistry SYSTEM_REGISTRY = new ISystemRegistry() {

		private final List<IHost> hosts = new ArrayList<>();

		@Override
		public synchronized IHost[] getHosts() {
			return hosts.toArray(new IHost[hosts.size()]);
		}

		@Override
		public synchronized IHost createHost(IRSESystemType systemType, String hostName, String hostAddress, String description) {
			// This stub ignores systemType and description and gives every host SSH subsystems,
			// whereas RSE builds a host's subsystems from its system type.
			IHost host = new Host(hostName, hostAddress);
			hosts.add(host);
			return host;
		}
	};

	public static ISystemRegistry getTheSystemRegistry() {
		return SYSTEM_REGISTRY;
	}

	public static IRSECoreRegistry getTheCoreRegistry() {
		return CORE_REGISTRY;
	}
}
