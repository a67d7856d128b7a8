package com.zalnoren.mbs.services.policy;

/**
 * Error of the policy admin, e.g. an unknown function or identity type.
 */
public class PolicyException extends Exception {

	private static final long serialVersionUID = 1L;
}
