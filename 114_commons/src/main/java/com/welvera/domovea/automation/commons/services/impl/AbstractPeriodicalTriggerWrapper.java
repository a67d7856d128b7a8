/*
 * Narrows the trigger factory of AbstractTriggerWrapper to the time-based trigger types.
 * getTrigger screens the descriptor type and hands accepted types on to the superclass factory.
 * getTriggerTypes and getConfigurationMetadata both rest on the static TRIGGER_TYPES list, so a
 * type absent from that list gets no metadata from this class.
 */
package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.trigger.Trigger;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPeriodicalTriggerWrapper extends AbstractTriggerWrapper implements TriggerWrapper {

    /**
     * Types reported by getTriggerTypes and used as the gate in getConfigurationMetadata. It is
     * filled once at class load, and all instances share the same list.
     */
    static final List<TriggerType> TRIGGER_TYPES;

    static {
        // The order of these additions is the order callers see from getTriggerTypes: one-shot
        // first, then daily through yearly.
        List<TriggerType> triggerTypes = new ArrayList<TriggerType>();
        triggerTypes.add(TriggerType.ONE_SHOT);
        triggerTypes.add(TriggerType.DAILY);
        triggerTypes.add(TriggerType.WEEKLY);
        triggerTypes.add(TriggerType.MONTHLY);
        triggerTypes.add(TriggerType.YEARLY);

        TRIGGER_TYPES = new ArrayList<TriggerType>(triggerTypes);
    }

    public AbstractPeriodicalTriggerWrapper(AutomationRegistry automationRegistry) {
        super(automationRegistry);
    }

    @Override
    public Trigger getTrigger(TriggerDescriptor descriptor, String automationUid) {
        logDebug(this.getClass() + " getTrigger starting"
                + (descriptor != null ? descriptor.getType() : "[descriptor is null]") + ".");
        // The log line above tolerates null, so a null descriptor is logged first and then
        // rejected here, before the switch would call getType() on it.
        if (descriptor == null) {
            throw new IllegalArgumentException("'descriptor' can not be null.");
        }
        Trigger result = null;
        switch (descriptor.getType()) {
        // EVENT is let through here even though TRIGGER_TYPES does not list it, so an event
        // descriptor still yields the superclass's event trigger.
        case EVENT:
        case ONE_SHOT:
        case DAILY:
        case WEEKLY:
        case MONTHLY:
        case YEARLY:
            result = super.getTrigger(descriptor, automationUid);
            logDebug(this.getClass() + " getTrigger finished");
            break;

        // Any other TriggerType ends here, with the message built by ConfigurationUtil from this
        // class and the rejected type.
        default:
            throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(
                    this.getClass(), descriptor.getType()));
        }
        return result;
    }

    @Override
    public List<TriggerType> getTriggerTypes() {
        return AbstractPeriodicalTriggerWrapper.TRIGGER_TYPES;
    }

    @Override
    public List<String> getConfigurationMetadata(TriggerType triggerType) {
        // contains returns false for EVENT and for null, so both are rejected here with
        // UnsupportedOperationException instead of reaching the superclass switch.
        if (getTriggerTypes().contains(triggerType)) {
            return super.getConfigurationMetadata(triggerType);
        } else {
            throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(this.getClass(),
                    triggerType));
        }
    }

}
