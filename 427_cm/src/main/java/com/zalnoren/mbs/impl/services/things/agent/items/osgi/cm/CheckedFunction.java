/*
 * Functional interface for a one-argument function that may throw IOException, so it can be passed
 * as a lambda.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import java.io.IOException;

@FunctionalInterface
interface CheckedFunction<T, R> {

  R apply(T arg) throws IOException;
}
