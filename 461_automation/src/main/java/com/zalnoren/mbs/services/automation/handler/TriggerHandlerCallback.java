package com.zalnoren.mbs.services.automation.handler;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Passes information from the handler to the Automation System. It is provided
 * by the system and should be used as is.
 */
@ProviderType
public interface TriggerHandlerCallback {

    /**
     * The handler must call this method when the handler becomes operational,
     * for example after the related resources have been initialized.
     */
    void resolved();

    /**
     * The handler must call this method when the handler becomes non-operational,
     * for example if the related resources are no longer available.
     * 
     * @param reason A message describing non-operational state.
     */
    void unresolved(String reason);

    /**
     * The handler must call this method when the trigger should invoke the
     * associated rules (actions).
     * 
     * @param results A map containing at least the mandatory outputs in the 
     * definition of the handler as keys. The values from the map will be
     * provided as inputs of the other instructions that are bound to the 
     * related outputs.
     */
    void triggered(Map<String, Object> results);
}
