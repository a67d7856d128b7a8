package com.welvera.domovea.automation.homestatus.services;

import com.welvera.domovea.automation.commons.services.TriggerWrapper;

/**
 * Basic interface for Home status trigger which translate a {@code TriggerDescriptor} into a rule trigger
 *
 */
public interface TriggerHomeStatusWrapper extends TriggerWrapper {

}
