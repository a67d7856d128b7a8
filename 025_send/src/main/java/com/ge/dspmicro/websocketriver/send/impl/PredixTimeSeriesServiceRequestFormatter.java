package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.impl.PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Formats the request body for WebSocket requests to Predix Time Series Service.
 */
public class PredixTimeSeriesServiceRequestFormatter implements IRiverRequestFormatter {

    private WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

    public PredixTimeSeriesServiceRequestFormatter() {
    }

    /**
     * Formats the River Engine request into the proper format for the Predix Time Series Service.
     * @param transferId UUID for transfer
     * @param data River Engine request as an input stream.  Expected format is List<PDataValue>.
     * @return String request body.
     */
    @Override
    public String generateRequest(UUID transferId, InputStream data){
        // First check if the data is in a valid format.
    	boolean validDataFormat = false;
        BufferedInputStream buffStream = new BufferedInputStream(data);
        // The mark has to survive everything the first parse reads, so the second can start over.
        buffStream.mark(Integer.MAX_VALUE);
        ObjectMapper mapper = new ObjectMapper();
    	PredixTimeSeriesServiceEntry entry = null;
    	List<PredixTimeSeriesServiceEntry> entries = new ArrayList<PredixTimeSeriesServiceEntry>();
    	
    	try {
            // Approach #1: Message is derived from AppCloud Connect - an export from MachineGateway
            List<PDataValue> pDataList = PDataUtil.deserializeDataValue(buffStream);
    		
            for (PDataValue pDataEntry : pDataList){
	    		// For each PDataValue, add it as an entry for a PredixTimeSeriesServiceEntry
                entry = PredixTimeSeriesServiceEntry.fromPDataValue(pDataEntry);

	    		entries.add(entry);
	    	}
            validDataFormat = true;
            buffStream.close();
        } catch (IOException e) {
            validDataFormat = false;
        }
    	
    	if (!validDataFormat){
    		try{
    			// Approach #2: Message is derived from River Engine, but matches the Predix Time Series Service format
    			buffStream.reset();
    			
    			// Clean out the previous state that is now considered invalid 
    			entries.clear();
    			entry = null;
    			
                entry = mapper.readValue(buffStream, PredixTimeSeriesServiceEntry.class);
                entries.add(entry);
	    		
	    		validDataFormat = true;
	    	} catch (IOException e){
	    		// Message was neither from AppCloud Connect nor derived from River Engine
	    		throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"), e);
	    	} finally{
	            try{
	            	// Close buffStream
                    buffStream.close();
                } catch (IOException e){
                }
	    	}
    	}

    	// Generate the request object and return as a String
    	PredixTimeSeriesServiceRequestBody request = new PredixTimeSeriesServiceRequestBody();
    	// Use the absolute value of the least significant bits of the UUID as the messageId
    	request.setMessageId(Math.abs(transferId.getLeastSignificantBits()));
    	request.setBody(entries);
        try {
            return mapper.writeValueAsString(request);
        } catch (IOException e) {
        	// This should be impossible, since it's Bean to JSON
        	throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
        }
    }
}
