/*
 * Declares three void operations that take no arguments, so any effect comes from state held by
 * the implementation.
 */
package com.welvera.txa100.easy.product;

public interface CompareInstallationManager {

	void compareInstallationOnBusAndInConfig();

	void stopComparingInstallation();

	void compareInstallationWhenDownloadIsFinished();
}
