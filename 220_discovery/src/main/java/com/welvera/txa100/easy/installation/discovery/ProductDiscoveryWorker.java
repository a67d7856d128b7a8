/*
 * Extends the product worker contract with discovery progress reporting and a call that completes
 * the discovery.
 */
package com.welvera.txa100.easy.installation.discovery;

import com.welvera.txa100.easy.installation.ProductWorker;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;

public interface ProductDiscoveryWorker extends ProductWorker {

    DiscoveryProgressInfo getDiscoveryProgressInfo();

	void finishDiscovery();

}
