/*
 * Base for random generators that hands out the calling thread's ThreadLocalRandom, so no random
 * state is shared between threads.
 */
package com.welvera.domovea.tools.measures.service.generator.impl;

import java.util.concurrent.ThreadLocalRandom;

public abstract class AbstractRandomValueGenerator extends AbstractValueGenerator {

    public ThreadLocalRandom getRandom() {
        return ThreadLocalRandom.current();
    }
}
