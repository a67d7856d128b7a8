/*
 * Read-only contract returning the current power source as a DTO.
 */
package com.hg.osgi.fwk.services.rest.power;

import com.hg.osgi.fwk.rest.power.dto.PowerSourceDTO;

public interface PowerRestService 
{	
	PowerSourceDTO getPowerSource();
}
