/*
 * Functional interface for a one-argument action that may throw IOException, so such actions can
 * be passed as lambdas.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import java.io.IOException;

@FunctionalInterface
interface CheckedConsumer<T> {

  void accept(T arg) throws IOException;
}
