/*
 * Publishes the inherited rule REST resource as an immediately activated OSGi component under
 * RuleRestResource, with its rule registry injected by Declarative Services.
 */
package com.zalnoren.mbs.impl.services.automation.rest;

import com.zalnoren.mbs.services.automation.rest.RuleRestResource;

import org.eclipse.smarthome.automation.RuleRegistry;
import org.eclipse.smarthome.automation.rest.internal.RuleResource;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true)
public class RuleResourceExt extends RuleResource implements RuleRestResource {
	
	/**
	 * Mandatory and static: activation waits for a rule registry, and replacing it restarts the
	 * component; the value goes straight to the parent.
	 */
	@Override
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setRuleRegistry(RuleRegistry ruleRegistry) {
		super.setRuleRegistry(ruleRegistry);
	}
}
