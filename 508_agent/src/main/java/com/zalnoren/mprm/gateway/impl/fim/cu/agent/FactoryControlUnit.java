/*
 * Adapts a ControlUnitFactory to the ControlUnit interface for one unit. The id and type are fixed
 * at construction, and each state query or action call is forwarded to the factory with this
 * unit's ID added in front, so a single factory can serve many such wrappers.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.ControlUnitFactory;

/**
 * Represents a wrapper for a CUFactory, which provides access to the factory via the standard ControlUnit interface.
 * 
 */
public class FactoryControlUnit implements ControlUnit {  
	
	private final ControlUnitFactory controlUnitFactory;
	private final String controlUnitID;
	private final String controlUnitType;
	 
	public FactoryControlUnit(ControlUnitFactory controlUnitFactory, 
							  String controlUnitID, 
							  String controlUnitType) { 
		 this.controlUnitFactory = controlUnitFactory;
		 this.controlUnitID = controlUnitID;
		 this.controlUnitType = controlUnitType;		  
	}
	 
	@Override
	public String getId() { 
		return controlUnitID;
	}

	@Override
	public String getType() {  
		return controlUnitType; 
	}

	@Override
	public Object queryStateVariable(String id) {
		// The factory resolves which unit is meant from the stored controlUnitID.
		return controlUnitFactory.queryStateVariable(controlUnitID, id);
	}

	@Override
	public Object invokeAction(String id, Object arg) throws Exception { 
		return controlUnitFactory.invokeAction(controlUnitID, id, arg);
	} 
	
}
