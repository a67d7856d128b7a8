package com.zalnoren.mbs.services.fim.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation that sends an operation event. Such events could be listened to by other
 * services or applications.
 * 
 * Used along with the @{@link Operation} annotation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface OperationEvent {
    
    /**
     * Specifies an optional event operation 
     */
    String value() default "";

}
