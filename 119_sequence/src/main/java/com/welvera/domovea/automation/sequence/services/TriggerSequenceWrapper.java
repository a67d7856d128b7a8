package com.welvera.domovea.automation.sequence.services;

import com.welvera.domovea.automation.commons.services.TriggerWrapper;

/**
 * Wrapper that generates triggers corresponding to a descriptor. Only received descriptors corresponding to this
 * wrapper are treated.
 */
public interface TriggerSequenceWrapper extends TriggerWrapper {
   
}
