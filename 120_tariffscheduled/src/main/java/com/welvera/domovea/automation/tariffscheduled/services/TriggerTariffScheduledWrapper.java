/*
 * Marks trigger wrappers for tariff-scheduled items, adding nothing to TriggerWrapper.
 */
package com.welvera.domovea.automation.tariffscheduled.services;

import com.welvera.domovea.automation.commons.services.TriggerWrapper;

public interface TriggerTariffScheduledWrapper extends TriggerWrapper {

}
