/*
 * Extends the product worker contract with relearning controls: stop scanning, read results,
 * finish the run, set thread count.
 */
package com.welvera.txa100.easy.installation.relearning;

import com.welvera.easy.installation.model.MappableRelearning;
import com.welvera.txa100.easy.installation.ProductWorker;

public interface ProductRelearningWorker extends ProductWorker {
	
	void stopScanning();
	
	MappableRelearning getRelearningInfo();
	
	void finishRelearning();
	
	void setThreadCount(int threadCount);
}
