/*
 * Stand-in for the rule engine API's rule transfer object (org.eclipse.smarthome.automation.dto), which no
 * registry serves: the automation REST interfaces (462_rest) take it as a request body; the rule events carry it.
 */
package org.eclipse.smarthome.automation.dto;

import java.util.List;
import java.util.Set;

/**
 * The data of a rule as it travels in a REST request.
 */
public class RuleDTO {

	public String uid;
	public String name;
	public String description;
	public Set<String> tags;
	public List<ModuleDTO> triggers;
	public List<ModuleDTO> conditions;
	/**
	 * The library's rule DTO also carries configuration, config descriptions, template UID and
	 * visibility; this stub has none of them.
	 */
	public List<ModuleDTO> actions;
}
