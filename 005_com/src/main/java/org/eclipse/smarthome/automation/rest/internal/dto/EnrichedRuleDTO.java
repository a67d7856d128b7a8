package org.eclipse.smarthome.automation.rest.internal.dto;

import org.eclipse.smarthome.automation.RuleStatusInfo;
import org.eclipse.smarthome.automation.dto.RuleDTO;

/**
 * Extends the rule transfer object with the rule's enabled flag and current status, so both are
 * carried alongside the rule.
 */
public class EnrichedRuleDTO extends RuleDTO {

    public boolean enabled;

    public RuleStatusInfo status;

}
