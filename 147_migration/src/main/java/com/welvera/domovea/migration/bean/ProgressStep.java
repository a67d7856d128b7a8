/*
 * Describes one step of a migration progress display: an id, a label and a weight that are set
 * once in the constructor, plus a current step count out of a maximum and in-progress and
 * completed flags that can be changed later. Each accessor carries a Getter or Setter annotation
 * keyed by the same property-name constant that the constructor annotation lists, so every field
 * is tied to one name.
 */
package com.welvera.domovea.migration.bean;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Setter;

public class ProgressStep {

	// ID
	private Integer id;
	private static final String PROPERTY_ID = "id";
	
	// LABEL
	private String label;
	private static final String PROPERTY_LABEL = "label";
	
	//weight
	private Integer weight;
	private static final String PROPERTY_WEIGHT = "weight";
	
	// is in progress
	private boolean isInProgress;
	private static final String PROPERTY_IS_IN_PROGRESS = "isInProgress";
	
	// is completed
	private boolean isCompleted;
	private static final String PROPERTY_IS_COMPLETED = "isCompleted";
	
	// number of step
	private Integer stepMax;
	private static final String PROPERTY_STEP_MAX = "stepMax";

	// current step
	private Integer step;
	private static final String PROPERTY_STEP = "step";

	
	/**
	 * The names here follow the same order as the parameters below, so reordering or adding a
	 * parameter needs the same change in this list.
	 */
	@Constructor({PROPERTY_ID, PROPERTY_LABEL, PROPERTY_WEIGHT, PROPERTY_STEP_MAX, PROPERTY_STEP, PROPERTY_IS_IN_PROGRESS, PROPERTY_IS_COMPLETED})
	public ProgressStep(Integer id, String label, Integer weight, Integer stepMax, Integer step, boolean isInProgress, boolean isCompleted)
	{
		super();
		
		this.id = id;
		this.label = label;
		this.weight = weight;
		this.stepMax = stepMax;
		this.step = step;
		this.isInProgress = isInProgress;
		this.isCompleted = isCompleted;
	}
	
	/**
	 * Starts a step that is neither running nor finished, with current step 0; for example stepMax
	 * 5 reads as step 0 of 5.
	 */
	public ProgressStep(Integer id, String label, Integer weight, Integer stepMax)
	{
		this(id, label, weight, stepMax, 0, false, false);
	}
	
	/**
	 * Treats the step as a single unit of work: stepMax is 1 and step is 0, so it reads as 0 of 1
	 * until it is updated.
	 */
	public ProgressStep(Integer id, String label, Integer weight)
	{
		this(id, label, weight, 1, 0, false, false);
	}
	
	/**
	 * Id, label and weight have getters only, so they keep the values given to the constructor.
	 */
	@Getter(PROPERTY_ID)
	public Integer getId() 
	{
		return id;
	}

	@Getter(PROPERTY_LABEL)
	public String getLabel() 
	{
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
	public void setIsInProgress(boolean isInProgress) {
		this.isInProgress = isInProgress;
	}
	
	@Getter(PROPERTY_IS_COMPLETED)
	public boolean getIsCompleted() {
		return isCompleted;
	}
	
	@Setter(PROPERTY_IS_COMPLETED)
	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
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
