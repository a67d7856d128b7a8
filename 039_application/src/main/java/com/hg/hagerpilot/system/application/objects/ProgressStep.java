/*
 * Mutable progress entry for one step of a longer task, identified by id and label and carrying a
 * weight. The current step lies within a stepMax bound and three flags (in progress, in error,
 * completed). Each property name is kept in a constant that links the fim @Getter/@Setter
 * annotations to the @Constructor list. Id, label and weight are fixed after construction, while
 * stepMax, step and the flags change through setters.
 */
package com.hg.hagerpilot.system.application.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Setter;

public class ProgressStep {

	private Integer id;
	/**
	 * Each PROPERTY_ constant is shared by the constructor name list and by the matching getter or
	 * setter, so renaming a property only needs one edit here.
	 */
	private static final String PROPERTY_ID = "id";

	private String label;
	private static final String PROPERTY_LABEL = "label";

	private Integer weight;
	private static final String PROPERTY_WEIGHT = "weight";

	private boolean isInProgress;
	private static final String PROPERTY_IS_IN_PROGRESS = "isInProgress";

	private boolean isInError;
	private static final String PROPERTY_IS_IN_ERROR = "isInError";

	private boolean isCompleted;
	private static final String PROPERTY_IS_COMPLETED = "isCompleted";

	private Integer stepMax;
	private static final String PROPERTY_STEP_MAX = "stepMax";

	private Integer step;
	private static final String PROPERTY_STEP = "step";

	/**
	 * The listed order is id, label, weight, stepMax, step and then the three flags, matching the
	 * parameter order rather than the field order.
	 */
	@Constructor({ PROPERTY_ID, PROPERTY_LABEL, PROPERTY_WEIGHT, PROPERTY_STEP_MAX, PROPERTY_STEP,
			PROPERTY_IS_IN_PROGRESS, PROPERTY_IS_IN_ERROR, PROPERTY_IS_COMPLETED })
	public ProgressStep(Integer id, String label, Integer weight, Integer stepMax, Integer step, boolean isInProgress,
			boolean isInError, boolean isCompleted) {
		this.id = id;
		this.label = label;
		this.weight = weight;
		this.stepMax = stepMax;
		this.step = step;
		this.isInProgress = isInProgress;
		this.isInError = isInError;
		this.isCompleted = isCompleted;
	}

	/**
	 * Starts a fresh step, with step set to 0 and all three flags false. For example, (1, "Copy",
	 * 10, 5) gives step 0 of 5.
	 */
	public ProgressStep(Integer id, String label, Integer weight, Integer stepMax) {
		this(id, label, weight, stepMax, 0, false, false, false);
	}

	/**
	 * The same as the four-argument form with stepMax set to 1, for steps that count as a single
	 * unit.
	 */
	public ProgressStep(Integer id, String label, Integer weight) {
		this(id, label, weight, 1, 0, false, false, false);
	}

	@Getter(PROPERTY_ID)
	public Integer getId() {
		return id;
	}

	@Getter(PROPERTY_LABEL)
	public String getLabel() {
		return label;
	}

	@Getter(PROPERTY_WEIGHT)
	public Integer getWeight() {
		return weight;
	}

	@Getter(PROPERTY_STEP_MAX)
	public Integer getStepMax() {
		return stepMax;
	}

	@Setter(PROPERTY_STEP_MAX)
	public void setStepMax(Integer stepMax) {
		this.stepMax = stepMax;
	}

	@Getter(PROPERTY_IS_IN_PROGRESS)
	public boolean getIsInProgress() {
		return isInProgress;
	}

	@Setter(PROPERTY_IS_IN_PROGRESS)
	public void setIsInProgress(boolean inProgress) {
		this.isInProgress = inProgress;
	}

	@Getter(PROPERTY_IS_IN_ERROR)
	public boolean getIsInError() {
		return isInError;
	}

	@Setter(PROPERTY_IS_IN_ERROR)
	public void setIsInError(boolean inError) {
		this.isInError = inError;
	}

	@Getter(PROPERTY_IS_COMPLETED)
	public boolean getIsCompleted() {
		return isCompleted;
	}

	@Setter(PROPERTY_IS_COMPLETED)
	public void setIsCompleted(boolean completed) {
		this.isCompleted = completed;
	}

	@Getter(PROPERTY_STEP)
	public Integer getStep() {
		return step;
	}

	@Setter(PROPERTY_STEP)
	public void setStep(Integer currentStep) {
		this.step = currentStep;
	}

}
