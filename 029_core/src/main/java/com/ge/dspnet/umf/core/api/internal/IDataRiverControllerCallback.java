package com.ge.dspnet.umf.core.api.internal;

/**
 * 
 * The IDataRiverControllerCallback is DataRiver's equivalent to the {@link ITopicReaderCallback} used by the {@link IServiceEndpoint}
 *
 */
public interface IDataRiverControllerCallback {
	/**
	 * Receives an untyped Object, so the callback has to check its real type.
	 */
	void onDataReceived(Object data);
}
