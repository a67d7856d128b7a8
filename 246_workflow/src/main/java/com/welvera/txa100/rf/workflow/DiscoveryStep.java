/*
 * Contract for a step that exposes its discovery progress.
 */
package com.welvera.txa100.rf.workflow;

public interface DiscoveryStep {
	
	public DiscoveryProgressInfo getProgressInfo();

}
