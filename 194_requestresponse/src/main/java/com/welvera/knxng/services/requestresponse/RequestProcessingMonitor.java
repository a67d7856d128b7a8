/*
 * Declares one query telling whether request processing has started.
 */
package com.welvera.knxng.services.requestresponse;

public interface RequestProcessingMonitor {

	public boolean isStarted();

}
