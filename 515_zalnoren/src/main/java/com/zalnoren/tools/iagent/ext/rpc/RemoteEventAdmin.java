package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

/**
 * This service interface provides functionality similar to the
 * {@linkplain EventAdmin}.
 */
public interface RemoteEventAdmin extends RemoteServiceIDProvider {

    /**
     * Shared key name only; the handler methods below take the topic as a plain String, not a
     * property map.
     */
    public static final String TOPIC_KEY = "topic.key";

    /**
     * Registers event handler for the specified topic
     */
    public void registerEventHandler(String topic);

    /**
     * Unregisters event handler for the specified topic
     */
    public void unregisterEventHandler(String topic);
}
