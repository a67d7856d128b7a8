package com.welvera.txa100.easy.installation.relearning;

import com.welvera.easy.installation.model.MappableRelearning;

public interface RelearningManager {

	/**
	 * Start the relearning process
	 */
	void startRelearning();
	
	/**
	 * Stop the relearning process
	 */
	void stopRelearning();
	
	/**
	 * Stop scanning over the bus
	 */
	void stopScanning();
	
	/**
	 * Returns the current relearning information as a MappableRelearning.
	 */
	MappableRelearning getRelearningInfo();
	
	void clean();
	
	void finishRelearning();
	
}
