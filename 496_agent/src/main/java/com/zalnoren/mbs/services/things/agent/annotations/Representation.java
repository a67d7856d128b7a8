/*
 * Runtime-retained class annotation; asThing defaults to true and thingId is optional, and both
 * can be read by reflection.
 */
package com.zalnoren.mbs.services.things.agent.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Representation {

  boolean asThing() default true;
  
  String thingId() default "";

}
