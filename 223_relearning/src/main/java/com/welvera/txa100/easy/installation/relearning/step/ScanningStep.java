/*
 * Lets a scanning step be stopped, optionally by interrupting it.
 */
package com.welvera.txa100.easy.installation.relearning.step;

public interface ScanningStep {

	void stopScanning(boolean interrupt);
}
