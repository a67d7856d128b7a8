package com.zalnoren.mbs.impl.services.automation.core;

import com.zalnoren.mbs.services.automation.RuleStatus;

/**
 * This class implements {@link RuleStatus}.
 */
public class RuleStatusImpl implements RuleStatus {

	/** The state of the Rule status */
	private final RuleStatus.State state;
	/** The description of the Rule status */
	private final String description;
	
	/**
	 * Creates an instance of {@link RuleStatusImpl} class according to the specified arguments.
	 * @param state the Rule state
	 */
	public RuleStatusImpl(final RuleStatus.State state) {
		this(state, null);
	}
	
	/**
	 * Creates an instance of {@link RuleStatusImpl} class according to the specified arguments.
	 * @param state the Rule state
	 * @param description the Rule description
	 */
	public RuleStatusImpl(final RuleStatus.State state, final String description) {
		this.state = state;
		this.description = description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public State getState() {
		return this.state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return this.description;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fails with NullPointerException if state is null.
		result = prime * result + state.hashCode();
		result = prime * result + (description == null ? 0 : description.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof RuleStatusImpl) {
			RuleStatusImpl other = (RuleStatusImpl) obj;
			if (state != other.state) {
				return false;
			}
			if (description == null) {
				return other.description == null;
			}
			return description.equals(other.description);
		}
		return false;
	}

}
