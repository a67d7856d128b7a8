/*
 * Describes one test step read from JSON: the action (a KNX write or an operation), the checks
 * (verifications) and how to treat the outcome. Text fields fall back to empty strings, flag
 * fields are stored as text and read as booleans, and the timing fields are returned as stored,
 * possibly null.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.Operation;
import com.welvera.domovea.helper.service.Test;
import com.welvera.domovea.helper.service.Verification;

import java.util.Map;

/**
 * Json object to retrieve a test description
 */
public class JSONTest implements Test {

	@Expose private String type;
	@Expose private Map<String,String> parameters;
	@Expose private String breakpoint;
	@Expose private String ignore;
	@Expose private String warning;
	@Expose private String abort;
	@Expose private String okIfError;
	@Expose private String errorIfOk;
	@Expose private String comment;
	@Expose private String description;
	@Expose private String timeout;
	@Expose private String delay;
	@Expose private String pause;

	@Expose private JSONKnxWriteDescriptor knxWrite;
	@Expose private JSONOperation operation;
	@Expose private JSONVerification[] verifications;



	@Override public String getType() {	return type == null ? "" : type;	}
	@Override public Map<String,String> getParameters() {	return parameters;	}
	@Override public String getBreakpoint() { return breakpoint == null ? "" : breakpoint; }
	@Override public String getComment() { return comment == null ? "" : comment; }
	@Override public String getDescription() { return description == null ? "" : description; }
	@Override public String getTimeout() {	return timeout;	}
	@Override public String getDelay() {	return delay;	}
	@Override public String getPause() {	return pause;	}
	/**
	 * Returned as stored, so it is null when the test has no KNX write.
	 */
	@Override public JSONKnxWriteDescriptor getKnxWriteDescriptor() { return knxWrite; }
	@Override public Operation getOperation() {	return operation;	}
	/**
	 * Shallow copy: the array is new, but the JSONVerification objects are shared.
	 */
	@Override public Verification[] getVerifications() { return verifications == null ? null : verifications.clone(); }
	@Override
	public boolean isExpectingException() {
		// True as soon as any verification has a non-null exception; null or empty verifications
		// give false.
		boolean result = false;
		if (verifications != null && verifications.length > 0) {
			for (int i = 0; i < verifications.length; i++) {
				if (verifications[i].getException() != null) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Each flag is true only when its text equals true in any case, so an absent value, "yes" or
	 * "1" all read as false.
	 */
	@Override public boolean isResultIgnored() { return ignore == null ? false : ignore.equalsIgnoreCase("true"); }
	@Override public boolean isWarning() { return warning == null ? false : warning.equalsIgnoreCase("true"); }
	@Override public boolean isAbortRequestedIfError() { return abort == null ? false : abort.equalsIgnoreCase("true"); }
	@Override public boolean isOkWhenTestError() { return okIfError == null ? false : okIfError.equalsIgnoreCase("true"); }
	@Override public boolean isErrorWhenTestOk() { return errorIfOk == null ? false : errorIfOk.equalsIgnoreCase("true"); }

}
