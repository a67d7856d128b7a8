/*
 * Publishes the inherited module-type REST resource as an immediately activated OSGi component
 * under ModuleTypeRestResource.
 */
package com.zalnoren.mbs.impl.services.automation.rest;

import com.zalnoren.mbs.services.automation.rest.ModuleTypeRestResource;

import org.eclipse.smarthome.automation.rest.internal.ModuleTypeResource;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true)
public class ModuleTypeResourceExt extends ModuleTypeResource implements ModuleTypeRestResource {
	
	/**
	 * Overridden only to carry the reference annotation: because it is mandatory and static, the
	 * component stays inactive until a registry is bound and is restarted if that registry
	 * changes.
	 */
	@Override
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
		super.setModuleTypeRegistry(moduleTypeRegistry);
	}

}
