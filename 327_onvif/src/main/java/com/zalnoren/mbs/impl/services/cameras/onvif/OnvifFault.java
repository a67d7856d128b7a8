/*
 * Holds the HTTP status, SOAP code, subcode, reason and detail of a failed ONVIF reply. toString
 * joins everything except the HTTP status, and only the subcode has a getter.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

public class OnvifFault {
	private int httpCode;

	private String soapCode;

	private String subCode;

	private String reason;

	private String detail;

	public OnvifFault(int httpCode, String soapCode, String subCode,
			String reason, String detail) {
		this.httpCode = httpCode;
		this.soapCode = soapCode;
		this.subCode = subCode;
		this.reason = reason;
		this.detail = detail;
	}

	@Override
	public String toString() {
		return "Fault: " + soapCode + " SubCode: " + subCode + " Reason: "
				+ reason + " Detail: " + detail;
	}

	public String getSubCode() {
		return subCode;
	}
}
