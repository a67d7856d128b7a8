/*
 * Stand-in for the rule engine API's module transfer objects (org.eclipse.smarthome.automation.dto), which no
 * registry serves: a trigger, condition or action of a rule as it travels in a REST request.
 */
package org.eclipse.smarthome.automation.dto;

import java.util.Map;

/**
 * A module of a rule: its id in the rule, its module type (type), its configuration and, for conditions and
 * actions, its inputs (input name to "moduleId.outputName").
 */
public class ModuleDTO {

	public String id;
	public String label;
	public String description;
	public Map<String, Object> configuration;
	public String type;
	/**
	 * Every module has inputs here, unlike the library, which keeps them only on its condition and
	 * action DTOs.
	 */
	public Map<String, String> inputs;
}
