package com.zalnoren.mbs.services.policy;

/**
 * One entry of an identity's policy: a function, and whether it is granted or denied.
 */
public class PolicyElement {

	private final Function function;

	private final boolean accessDecision;

	private final boolean mutable;

	private final boolean memberMutable;

	/**
	 * @param function the function
	 * @param accessDecision true to grant the function, false to deny it
	 * @param mutable whether the entry may be changed
	 * @param memberMutable whether members of the identity may change the entry
	 */
	public PolicyElement(final Function function, final boolean accessDecision, final boolean mutable,
			final boolean memberMutable) {
		this.function = function;
		this.accessDecision = accessDecision;
		this.mutable = mutable;
		this.memberMutable = memberMutable;
	}

	public Function getFunction() {
		return function;
	}

	public boolean getAccessDecision() {
		return accessDecision;
	}
}
