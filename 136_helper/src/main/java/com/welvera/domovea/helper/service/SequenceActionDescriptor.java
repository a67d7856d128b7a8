/*
 * Produces an ActionDescriptor for a sequence action, built with the caller's map of uids.
 */
package com.welvera.domovea.helper.service;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;

import java.util.Map;

public interface SequenceActionDescriptor {

    /**
     * @return Descriptor for SequenceAction
     */
    ActionDescriptor getDescriptorWithUids(Map<String, String> uidsMap);
}
