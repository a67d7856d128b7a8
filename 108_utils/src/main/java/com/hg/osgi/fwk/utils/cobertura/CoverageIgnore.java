package com.hg.osgi.fwk.utils.cobertura;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom annotations for Cobertura tool.
 *
 */
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface CoverageIgnore {

    /**
     * Tag useful to know what to do with those annotation in a local use.
     */
    static final String TEMPORARY = "temporary";
    // Like TEMPORARY, this value says what to do with the ignored code in a local build.
    static final String TRIVIAL = "trivial";
    // Like TEMPORARY, this value says what to do with the ignored code in a local build.
    static final String INTEGRATION = "integration";

    /**
     * Tag for code whose execution during tests is not predictable.
     */
    static final String NON_DETERMINISTIC = "non-deterministic";

    /**
     * This tag is used to cover code when third party library is used.
     */
    static final String THIRD_PARTY = "third-party";

    /**
     * Tag for statements of a switch on a String like: switch(myString), whose compiled form cannot be fully covered by tests.
     */
    static final String SWITCH_ON_STRING = "switchOnString";

    /**
     * Give a reason for ignoring coverage on a class or a method (TEMPORARY, TRIVIAL, INTEGRATION are used to understand what
     * to do after for local build).
     */
    String reason();
}
