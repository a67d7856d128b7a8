package com.welvera.domovea.devices.knx.dco.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @brief Annotation applied on a KnxDataPoint field.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Inherited
public @interface KnxDatapoint {

	/**
	 * A short description of the datapoint
	 * 
	 * @return A short description of the datapoint
	 */
	public String description();

	/**
	 * The DP flags according to KNX specification (mandatory).
	 * 
	 * @return datapoint flags
	 */
	public String flags();

	/**
	 * DP types according to KNX Specification (optional field)<br>
	 * 
	 * examples :<br>
	 * 
	 * <pre>
	 * 	types = {"DPT_10", "DPT_1"}
	 * 	types = {"DPT_6"}
	 * </pre>
	 * 
	 * @return datapoint types
	 */
	public String[] types() default {};

	/**
	 * The default datapoint address according to KNX ETS naming convention (optional field).
	 * 
	 * @return default datapoint address
	 */
	public String address() default "";

}
