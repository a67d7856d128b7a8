/*
 * Declares a consumer that takes product channel data as string-keyed maps through offer, with a
 * separate run entry point.
 */
package com.welvera.txa100.easy.dao.utils;

import java.util.Map;

public interface CreateChannelConsumer {

    void run();

    void offer(Map<String, Object> productChannel);
}
