// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

/**
 * A rule's status with its detail and description.
 */
public class RuleStatusInfo {

	private final RuleStatus status;
	private final RuleStatusDetail statusDetail;
	private final String description;

	public RuleStatusInfo(RuleStatus status, RuleStatusDetail statusDetail, String description) {
		this.status = status;
		this.statusDetail = statusDetail;
		this.description = description;
	}

	public RuleStatus getStatus() {
		return status;
	}

	public RuleStatusDetail getStatusDetail() {
		return statusDetail;
	}

	public String getDescription() {
		return description;
	}
}
