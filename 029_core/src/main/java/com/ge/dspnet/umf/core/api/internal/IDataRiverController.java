/*
 * Holds the DataRiver topic names, with their data type and type-support class names. It also
 * declares the operations a controller provides. Requests, responses and content are each sent
 * against a transfer-session UUID. Incoming data reaches the registered
 * IDataRiverControllerCallback.
 */
package com.ge.dspnet.umf.core.api.internal;

import java.util.UUID;

/**
 * This interface defines the services needed to send and receive data to/from a DataRiver publisher/subscriber
 */
public interface IDataRiverController {
	
    // DataRiverInfo Topic parameters
    String DATA_RIVER_INFO_TOPIC_NAME = "DataRiverInfo";
    String DATA_RIVER_INFO_TOPIC_DATA_TYPE = "com.ge.dspnet.datariver.common.idl.DataRiverInfo";
    String DATA_RIVER_INFO_TOPIC_DATA_TYPE_SUPPORT = "com.ge.dspnet.datariver.common.idl.DataRiverInfoTypeSupport";

    // DataRiverContent Topic parameters
    String DATA_RIVER_CONTENT_TOPIC_NAME = "DataRiverContent";
    String DATA_RIVER_CONTENT_TOPIC_DATA_TYPE = "com.ge.dspnet.datariver.common.idl.DataRiverContent";
    String DATA_RIVER_CONTENT_TOPIC_DATA_TYPE_SUPPORT = "com.ge.dspnet.datariver.common.idl.DataRiverContentTypeSupport";
    
	/**
	 * Requests, responses and content each go through their own method but take the same session
	 * UUID. createTransferSession takes a UUID of that same kind.
	 */
	void sendDataRiverRequest(Object requestData, UUID transferSessionId);
	
	void sendDataRiverResponse(Object responseData, UUID transferSessionId);
	
	void sendContent(Object data, UUID transferSessionId);

	void setControllerCallback(IDataRiverControllerCallback callback);

	void destroy();
	
	/**
	 * Takes the id of a lost endpoint and removes the matching writer. deleteHandshakeDataWriter
	 * does the same for the handshake writer.
	 */
	void deleteDataWriter(UUID lostEndpointId);

	void deleteHandshakeDataWriter(UUID lostEndpointId);
	
	void createTransferSession(UUID transferSessionId);
}
