/*
 * Publishes the inherited template REST resource as an immediately activated OSGi component under
 * TemplateRestResource, bound to a registry of rule templates.
 */
package com.zalnoren.mbs.impl.services.automation.rest;

import com.zalnoren.mbs.services.automation.rest.TemplateRestResource;

import org.eclipse.smarthome.automation.rest.internal.TemplateResource;
import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.automation.template.TemplateRegistry;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true)
public class TemplateResourceExt extends TemplateResource implements TemplateRestResource {
	
	/**
	 * Overridden only to carry the reference annotation: because it is mandatory and static,
	 * activation waits for a template registry, and a replacement restarts the component.
	 */
	@Override
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setTemplateRegistry(TemplateRegistry<RuleTemplate> templateRegistry) {
		super.setTemplateRegistry(templateRegistry);
	}

}
