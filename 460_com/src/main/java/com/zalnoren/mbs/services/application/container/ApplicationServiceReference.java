package com.zalnoren.mbs.services.application.container;

/**
 * The ApplicationServiceReference interface represents a service reference
 * declaration for the service that the application needs to be notified about.
 */
public interface ApplicationServiceReference {
	/**
	 * Cardinality has the form lower..upper. A lower bound of 1 makes the reference mandatory, and
	 * an upper bound of n allows several bound services.
	 */
	static final String CARDINALITY_0_TO_1 = "0..1";
	static final String CARDINALITY_1_TO_1 = "1..1";
	static final String CARDINALITY_0_TO_N = "0..n";
	static final String CARDINALITY_1_TO_N = "1..n";
	/**
	 * getPolicy returns one of these two values, just as getCardinality returns one of the four
	 * above. Interface fields are implicitly public, static and final.
	 */
	static final String POLICY_DYNAMIC = "dynamic";
	static final String POLICY_STATIC = "static";
	
	/**
	 * The logical name of this ApplicationServiceReference instance.
	 */
	String getName();
	
	/**
	 * Gets The object class to which this reference applies.
	 */
	String getInterface();
	
	/**
	 * Cardinality of the reference. This should be one of:
	 * <ul>
     * <li><code>0..1</code></li>
     * <li><code>1..1</code></li>
     * <li><code>0..n</code></li>
     * <li><code>1..n</code></li>
     * </ul>
	 */
	String getCardinality();
	
	/**
	 * The policy of the reference, one of:
	 *<ul>
     * <li><code>dynamic</code></li>
     * <li><code>static</code></li>
     * </ul>
	 * */
	String getPolicy();
	
	/**
	 * The filter, if any, to select the service.
	 */
	String getTarget();
	
	/**
	 * Gets a boolean which indicates if the reference has any candidates that 
	 * could satisfy it.
	 */
	boolean haveCandidate();
}
