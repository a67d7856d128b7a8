/*
 * Runtime-retained field annotation whose required value tags the field with one Name:
 * CONFIGURATION, STATUS or EVENTS.
 */
package com.zalnoren.mbs.services.things.agent.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Section {

  Name value();
  
  public static enum Name {
    CONFIGURATION, STATUS, EVENTS;
  }

}
