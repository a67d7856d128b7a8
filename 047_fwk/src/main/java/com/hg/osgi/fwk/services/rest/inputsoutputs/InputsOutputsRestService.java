/*
 * Declares the read-only input/output queries: several LEDs by id or all of them, a single LED
 * that may fail with InputOutputException, and the front and network switch states.
 */
package com.hg.osgi.fwk.services.rest.inputsoutputs;

import com.hg.osgi.fwk.rest.inputsoutputs.dto.FrontSwitchDTO;
import com.hg.osgi.fwk.rest.inputsoutputs.dto.LedDTO;
import com.hg.osgi.fwk.rest.inputsoutputs.dto.NetworkSwitchDTO;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;

import java.util.List;

public interface InputsOutputsRestService {

	public List<LedDTO> getLeds(List<Long> ledIds);
	
	public LedDTO getLed(Long ledId) throws InputOutputException;
	
	public FrontSwitchDTO getFrontSwitchState();
	
	public NetworkSwitchDTO getNetworkSwitchState();
}
