/*
 * Stand-in for the rule engine API's rule transfer object (org.eclipse.smarthome.automation.dto), which no
 * registry serves: the automation REST interfaces (462_rest) take it as a request body and use none of its members.
 */
package org.eclipse.smarthome.automation.dto;

/**
 * The data of a rule as it travels in a REST request.
 */
public class RuleDTO {
}
