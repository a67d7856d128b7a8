/*
 * Declares one factory method that builds a SyncMLDMService from a Dictionary.
 */
package com.zalnoren.syncml.dm.client;

import java.util.Dictionary;

public interface SyncMLDMServiceFactory {
	SyncMLDMService createService(Dictionary dic);
}
