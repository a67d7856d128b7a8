package com.hg.osgi.fwk.utils.fim.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reflection can read it from a property name constant; only field declarations
 * may carry it, such as the constants in FunctionalItemWithName.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyMetadata {
	/**
	 * Indicates whether the configuration metadata of the functional item is
	 * impacted by the value of this property name. <br>
	 * Once such property should change, the application of these changes requires
	 * the generation of a new configuration metadata.
	 * 
	 * @return boolean value indicating if property has an impact or not on the
	 *         configuration metadata of the functional item
	 */
	boolean hasImpactOnConfigurationMetadata();
}
