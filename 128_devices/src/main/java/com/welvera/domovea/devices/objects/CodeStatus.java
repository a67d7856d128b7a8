package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * Status of entered alarm code
 */
public class CodeStatus {
	/* PROPERTIES */
	
	// Code status property name
	private static final String PROPERTY_STATUS = "status";
	
	//Retry number property name
	private static final String PROPERTY_RETRY_COUNTER = "retryCounter";
	
	/* PRIVATE VARIABLES */
	
	// Code status property
	private boolean status;
	
	// Retry number property
	private int retryCounter;
	
	/**
	 * Complete constructor
	 * 
	 * @param pStatus Code status
	 * @param pRetryCounter Retry number
	 */
	@Constructor({PROPERTY_STATUS, PROPERTY_RETRY_COUNTER})
	public CodeStatus(boolean pStatus, int pRetryCounter) {
		// No check ties the retry counter to the status; any int is accepted, negatives included.
		this.status = pStatus;
		this.retryCounter = pRetryCounter;
	}

	/**
	 * Get code status: true if code is OK, false if code is wrong
	 * 
	 * @return Code status
	 */
	@Getter(PROPERTY_STATUS)
	@Description("Get return code alarm status: true if code is OK, false if code is wrong")
	public boolean getStatus() {
		return this.status;
	}

	/**
	 * Get number of retry that user's done
	 * 
	 * @return Retry number
	 */
	@Getter(PROPERTY_RETRY_COUNTER)
	@Description("Get alarm code retry counter")
	public int getRetryCounter() {
		return this.retryCounter;
	}
}
