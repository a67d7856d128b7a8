package com.welvera.domovea.devices.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Enable a device property to be annotated automatically to reset or reverse
 * current value by a generic adapter that uses it
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
@Inherited
public @interface PropertyReset {

  // Marker meaning the property has no reverse operation; the surrounding hashes keep it from
  // clashing with a real operation name.
  String NONE = "#PropertyReset.NONE#";

  // Marker meaning the reset is done by one method that drives several properties, so no single
  // operation name is given.
  String MANY_PROPERTIES = "#PropertyReset.MANY_PROPERTIES#";

  /**
   *
   * @return the operation to go back to initial value or {@value #NONE} if
   * there is no reverse operation, or {@value #MANY_PROPERTIES} if several
   * properties are driven by the method to reset the current property to
   * default
   */
  String value() default NONE;

}
