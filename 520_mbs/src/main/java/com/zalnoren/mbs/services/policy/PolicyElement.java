package com.zalnoren.mbs.services.policy;

/**
 * One entry of an identity's policy: a function, whether it is granted or denied, whether the
 * entry may be changed (by anyone, or by members of the identity), and whether it comes from a
 * group the identity belongs to.
 */
public class PolicyElement {

	/**
	 * All fields are final. An element never changes once built, so a changed entry is a new
	 * PolicyElement.
	 */
	private final Function function;

	/**
	 * true grants the function and false denies it.
	 */
	private final boolean accessDecision;

	private final boolean mutable;

	/**
	 * This is set apart from mutable; nothing here ties the two together.
	 */
	private final boolean memberMutable;

	private final boolean inherited;

	/**
	 * An entry of the identity's own policy.
	 *
	 * @param function the function
	 * @param accessDecision true to grant the function, false to deny it
	 * @param mutable whether the entry may be changed
	 * @param memberMutable whether members of the identity may change the entry
	 */
	public PolicyElement(final Function function, final boolean accessDecision, final boolean mutable,
			final boolean memberMutable) {
		// An identity's own entries are never marked as inherited.
		this(function, accessDecision, mutable, memberMutable, false);
	}

	/**
	 * @param function the function
	 * @param accessDecision true to grant the function, false to deny it
	 * @param mutable whether the entry may be changed
	 * @param memberMutable whether members of the identity may change the entry
	 * @param inherited whether the entry comes from a group of the identity
	 */
	public PolicyElement(final Function function, final boolean accessDecision, final boolean mutable,
			final boolean memberMutable, final boolean inherited) {
		this.function = function;
		this.accessDecision = accessDecision;
		this.mutable = mutable;
		this.memberMutable = memberMutable;
		this.inherited = inherited;
	}

	public Function getFunction() {
		return function;
	}

	public boolean getAccessDecision() {
		return accessDecision;
	}

	public boolean isMutable() {
		return mutable;
	}

	public boolean isMemberMutable() {
		return memberMutable;
	}

	public boolean isInherited() {
		return inherited;
	}
}
