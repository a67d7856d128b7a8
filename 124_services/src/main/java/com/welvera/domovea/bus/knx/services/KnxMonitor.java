/*
 * Declares a functional item contract, hidden from Swagger, with two operations: one registers a
 * KNX address and one evaluates a frame on an address, given a position, byte count, operator and
 * reference value, returning a boolean.
 */
package com.welvera.domovea.bus.knx.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Knx Monitor")
@Description("Knx Monitor")
@Version("1.0.0")
@SwaggerIgnore
public interface KnxMonitor extends FunctionalItem {

	/**
	 * Interface fields are implicitly public, static and final, so this identifier is a
	 * compile-time constant.
	 */
	public static final String KNX_MONITOR_UID = "fim:bus:KnxMonitor";
	
	@Operation
	@Description("Registers a Knx address. This register will allow to get the last frame received on this address.")
	void registerAddress(String knxAddress);
	
	/**
	 * Only the signature is fixed here; each implementing class decides how the parameters are
	 * read.
	 */
	@Operation
	@Description("Evaluates a frame according to parameters associated.")
	boolean evaluateFrame(String knxAddress, int pos, int nbBytes, String operator, String reference);
}
