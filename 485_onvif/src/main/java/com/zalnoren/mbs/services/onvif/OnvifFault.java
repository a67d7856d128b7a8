package com.zalnoren.mbs.services.onvif;

import java.util.Arrays;
import java.util.List;

/**
 * Store information for fault response from remote.
 */
public class OnvifFault {

	/**
	 * Generic fault code
	 */
	private String          code;
	/**
	 * Description of the fault.
	 */
	private OnvifFaultReason reason;
	/**
	 * Detailed information about the fault.
	 */
	private String          details;
	/**
	 * Specific subcode for the fault or null.
	 */
	private String[]        subcodes;

	/**
	 * Stores the subcodes varargs array as given, without copying it. Passing nothing gives an
	 * empty array, while an explicit null leaves the field null.
	 */
	public OnvifFault(String code, OnvifFaultReason reason, String details, String... subcodes) {
		this.code = code;
		this.reason = reason;
		this.details = details;
		this.subcodes = subcodes;
	}

	/**
	 * @return Generic fault code(Value element)
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return Description of the fault(Translation element).
	 */
	public OnvifFaultReason getReason() {
		return reason;
	}

	/**
	 * @return Specific subcode(Subcode element) for the fault or null.
	 */
	public List<String> getSubcodes() {
		// The returned list is a fixed-size view of the stored array, so add and remove calls
		// throw. If the field is null, this call returns null.
		return subcodes == null ? null : Arrays.asList(subcodes);
	}

	/**
	 * @return Detailed information about the fault(Detail element).
	 */
	public String getDetails() {
		return details;
	}
}
