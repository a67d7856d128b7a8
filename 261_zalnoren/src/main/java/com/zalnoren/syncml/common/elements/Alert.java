package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Represents the Alert command.
 * 
 * 
 */
public final class Alert extends ItemizedCommand {
	
	/**
	 * The command name found in the different representations.
	 */
	public final static String COMMAND_NAME = "Alert";
	/**
	 * Preferably should contain one of the alert codes, defined in <code>AlertCode</code>.
	 */
	private final int data;
	/**
	 * Optional response correlator of the command.
	 */
	private final String correlator;
	
	public Alert(String commandId, boolean noResp, Cred credential, int data, String correlator, Item[] items) {
		// The parent constructor leaves noResp false and the credential unset, so both are
		// assigned afterwards. There is no meta.
		super(commandId, items);
		// Protected fields are set directly because no parent constructor accepts them.
		this.noResp = noResp;
		this.credential = credential;
		// Any int is accepted. Only SLOW (201) and NEXT_MESSAGE (222) are defined in AlertCode.
		this.data = data;
		this.correlator = correlator;
	}
	
	public Alert(String commandId, boolean noResp, Cred credential, int data, Item[] items) {
		this(commandId, noResp, credential, data, null, items);
	}

	/**
	 * Creates a new instance with noResp set to <code>false</code> and no credential specified. 
	 */
	public Alert(String commandId, int data, Item [] items) {
		this(commandId, false, null, data, null, items);
	}
	
	/**
	 * Returns the alert code specified in the command, defined constants <code>AlertCode.SLOW</code> 
	 * and <code>AlertCode.NEXT_MESSAGE</code>.
	 */
	public int getData() {
		return data;
	}

	/**
	 * Returns the command name.
	 */
	public String getName() {
		return COMMAND_NAME;
	}
	
	/** 
	 * Gets the response correlator specified in the command.  
	 */
	public String getCorrelator() {
		return correlator;
	}
	
	StringBuffer printFields(StringBuffer buf) {
		super.printFields(buf);
		// Data is always printed, while the correlator is printed only when set.
		PrintUtils.printField("Data", String.valueOf(data), buf);
		if(correlator != null) {
			PrintUtils.printField("Correlator", correlator, buf);
		}
		return buf;
	}

}
