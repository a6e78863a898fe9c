/*
 * Workbench service factory: create builds a new MPUTargetService when the requested interface is
 * IMPUTargetService, and returns null for any other interface.
 */
package com.st.stm32ide.mpu.debug.service;

import com.st.stm32ide.mpu.debug.IMPUTargetService;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class MPUServiceFactory extends AbstractServiceFactory {

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator ,
			IServiceLocator locator) {

		if (! IMPUTargetService.class.equals(serviceInterface))
			return null;
		return new MPUTargetService();
	}

}
