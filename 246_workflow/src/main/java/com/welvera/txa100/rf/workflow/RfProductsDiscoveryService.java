/*
 * Discovery service that combines the linear step lifecycle with progress reporting.
 */
package com.welvera.txa100.rf.workflow;

public interface RfProductsDiscoveryService extends LinearWorkflowStep, DiscoveryStep {

}
