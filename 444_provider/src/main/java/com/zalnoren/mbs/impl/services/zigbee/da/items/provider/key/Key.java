/*
 * Holds one configured key: a cluster id, a PRESSED event built from the key code and identifier,
 * and a map from command id to the expected parameters as JSON text. KeyConfiguration builds these
 * from template configuration nodes, and KeyInputDI calls match for each incoming notification and
 * reports the event when it returns true.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.key;

import com.zalnoren.mbs.services.da.items.KeyInputAction;
import com.zalnoren.mbs.services.da.items.KeyInputEvent;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class contains KeyInputEvent filter.
 */

public class Key {
	
	/**
	 * Shared boxed zero that fills the trailing IAS Zone parameters, so the serialized array reads
	 * like [1,0,0].
	 */
	private final Integer zero = Integer.valueOf(0);
	private final Map<Integer, String> filters;
	private final int clusterId;
	private final KeyInputEvent event;

	public Key(int keyCode, String identifier, int clusterId, Map<Integer, String> filters) {
		this.clusterId = clusterId;
		this.filters = filters;
		this.event = new KeyInputEvent(KeyInputAction.PRESSED, keyCode, identifier);
	}
	
	public KeyInputEvent getEvent() {
		return event;
	}
	
	public int getClusterId() {
		return clusterId;
	}
	
	public boolean match(ClusterDescription cluster, CommandDescription command, Object params[]) {
		if (cluster.getIdentifier() != getClusterId()) {
			return false;
		}
                // With no parameters the text stays empty, which matches only filters that were
                // configured as a bare command id (stored with an empty value).
                String jsonParams = "";
                if(params != null && params.length != 0) {
                    // The reduced array is what gets serialized, so a filter for this command must
                    // list the masked form, e.g. params {5, 7} become [1,0].
                    if (0 == command.getIdentifier() && 0x0500 == cluster.getIdentifier()) {
                        // Process parameters for IAS Zone cluster command "Zone status change notification" 
                        params = getIASZoneParameters(params);
                    }
                    try {
                        jsonParams = new JSONArray(params).toString();
                    }catch(JSONException e) {
                        //Ignore input commands with unrecognizable command data
                        return false;
                    }
                }
		for (final Iterator i = this.filters.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry filter = (Map.Entry) i.next();
			// Both the id and the exact JSON text must be equal: a filter {6 -> "[1]"} matches
			// command 6 with params {1}, but not with no params or with {1,0}.
			if (command.getIdentifier() == ((Integer) filter.getKey()).intValue()
					&& jsonParams.equals(filter.getValue())) {
                                return true;
                        }
		}
		return false;
	}
        
       /**
        * Keeps only the two low bits of the first parameter and replaces
        * the remaining parameters with zero.
        */
        private Object[] getIASZoneParameters(Object params[]){
            Object tParams[] = new Object[params.length];
            // Masking with 3 keeps values 0 to 3, e.g. 6 becomes 2; this assumes at least one
            // parameter and that the first one is an Integer.
            tParams[0] = Integer.valueOf(3 & ((Integer)params[0]).intValue());
            for(int i = 1; i< params.length; i++){
                tParams[i] = zero;
            }
            return tParams;
        }
}
