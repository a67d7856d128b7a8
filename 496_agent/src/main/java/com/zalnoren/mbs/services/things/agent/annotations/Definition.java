/*
 * Runtime-retained class annotation giving a definition's name, version and namespace; each
 * element is optional and can be read reflectively.
 */
package com.zalnoren.mbs.services.things.agent.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Definition {

  String name() default "";
  String version() default "";
  String namespace() default "";
  
}
