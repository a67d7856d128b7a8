package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.river.api.TransferStatus.State;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Handles the response to the transfer for the River Engine.
 */
public class PredixTimeSeriesServiceResponseHandler implements IWebSocketResponseHandler {

	/**
	 * Set of response codes to mimic Predix Time Series
	 */
	private static final int HTTP_SERVICE_UNAVAILABLE = 503;
	private static final int PREDIX_TS_ACCEPTED = 202;

	private WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	
    public PredixTimeSeriesServiceResponseHandler(){
    }

    /**
     * Creates the TransferStatus object (i.e. for River Engine) based on the Predix response to the transfer.
     * @param predixResponse String response from the Predix Time Series Service.
     * @param riverName name of the river that made the transfer
     * @return TransferStatus The resulting TransferStatus for the particular transfer.
     * @throws RiverException If there is any error in JSON conversion.
     */
    @Override
    public TransferStatus handleResponse(String predixResponse, String riverName) throws RiverException{

        ObjectMapper mapper = new ObjectMapper();
        PredixTimeSeriesResponse tsResponse;
		try {
			tsResponse = mapper.readValue(predixResponse, PredixTimeSeriesResponse.class);		
			if (tsResponse.statusCode == 0 || tsResponse.messageId == 0){
				throw new RiverException(_resources.getString("PredixTimeSeriesServiceResponseHandler.invalid_response"));
			}
			
			// PREDIX_TS_ACCEPTED (202) = Transfer was successful, submitted for ingestion
			if (tsResponse.statusCode == PREDIX_TS_ACCEPTED) {
				return new WebSocketRiverTransferStatus(UUID.randomUUID(), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.success"), State.SUCCESSFUL, tsResponse.messageId);
			}
			
			if (tsResponse.statusCode == HttpStatus.SC_UNAUTHORIZED) {
				return new WebSocketRiverTransferStatus(UUID.randomUUID(), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.unauthorized"), State.FAILED, tsResponse.messageId);
			}
			
			if (tsResponse.statusCode == HTTP_SERVICE_UNAVAILABLE) {
				return new WebSocketRiverTransferStatus(UUID.randomUUID(), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.failed", tsResponse.messageId), State.FAILED, tsResponse.messageId);
			}

			// Otherwise, it's a problem
			return new WebSocketRiverTransferStatus(UUID.randomUUID(), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.unknown", tsResponse.statusCode, tsResponse.messageId), State.FAILED, tsResponse.messageId);
		} catch (IOException e) {
			throw new RiverException(_resources.getString("PredixTimeSeriesServiceResponseHandler.invalid_response"), e);
		}
    }

	public static class PredixTimeSeriesResponse {
	    public long messageId;

	    public int statusCode;
	}
}
