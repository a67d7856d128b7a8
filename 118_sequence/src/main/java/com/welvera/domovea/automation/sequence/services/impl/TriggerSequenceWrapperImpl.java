/*
 * Maps trigger descriptors to concrete trigger objects for sequences. Five types (DEVICE_CHANGED,
 * VARIABLE_CHANGED, KNX, CYCLIC, MEASURE_CHANGED) are built here from the descriptor, this
 * wrapper's registry as a SequenceRegistry, and the automation UID. Their configuration metadata
 * comes from static methods on the same classes, and every other type is passed to
 * AbstractTriggerWrapper. The advertised type list also includes ONE_SHOT, DAILY, WEEKLY, MONTHLY
 * and YEARLY, which go through that superclass path.
 */
package com.welvera.domovea.automation.sequence.services.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.impl.AbstractTriggerWrapper;
import com.welvera.domovea.automation.commons.trigger.Trigger;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.automation.sequence.services.TriggerSequenceWrapper;
import com.welvera.domovea.automation.sequence.trigger.impl.CyclicTrigger;
import com.welvera.domovea.automation.sequence.trigger.impl.DeviceTrigger;
import com.welvera.domovea.automation.sequence.trigger.impl.KnxTrigger;
import com.welvera.domovea.automation.sequence.trigger.impl.MeasureTrigger;
import com.welvera.domovea.automation.sequence.trigger.impl.VariableTrigger;

import java.util.ArrayList;
import java.util.List;

public class TriggerSequenceWrapperImpl extends AbstractTriggerWrapper implements TriggerSequenceWrapper {

    /**
     * Ten supported types, filled once in the static block; getTriggerTypes hands out this same
     * ArrayList instance on every call.
     */
    static final List<TriggerType> TRIGGER_TYPES;

    static {
        List<TriggerType> triggerTypes = new ArrayList<>();
        triggerTypes.add(TriggerType.ONE_SHOT);
        triggerTypes.add(TriggerType.DAILY);
        triggerTypes.add(TriggerType.WEEKLY);
        triggerTypes.add(TriggerType.MONTHLY);
        triggerTypes.add(TriggerType.YEARLY);
        triggerTypes.add(TriggerType.DEVICE_CHANGED);
        triggerTypes.add(TriggerType.VARIABLE_CHANGED);
        triggerTypes.add(TriggerType.KNX);
        triggerTypes.add(TriggerType.CYCLIC);
        triggerTypes.add(TriggerType.MEASURE_CHANGED);
        TRIGGER_TYPES = new ArrayList<>(triggerTypes);
    }

    public TriggerSequenceWrapperImpl(SequenceRegistry sequenceRegistry) {
        super(sequenceRegistry);
        // Passes 25 to the superclass's limit on trigger descriptors.
        setMaximumNumberTriggerDescriptors(25);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Trigger getTrigger(TriggerDescriptor descriptor, String automationUID) {
        // The log line allows for a null descriptor, so a null input ends in the
        // IllegalArgumentException below and not in an exception thrown while logging.
        logDebug(TriggerSequenceWrapperImpl.class + " getTrigger starting" + (descriptor != null ? descriptor.getType() : "[descriptor is null]") + ".");
        if (descriptor == null) {
            throw new IllegalArgumentException("'descriptor' can not be null.");
        }
        Trigger result;
        // A descriptor whose getType() is null makes this enum switch throw NullPointerException;
        // ONE_SHOT through YEARLY, and any other type, fall to the default branch.
        switch (descriptor.getType()) {
            case DEVICE_CHANGED:
                result = new DeviceTrigger(descriptor, getSequenceRegistry(), automationUID);
                break;
            case VARIABLE_CHANGED:
                result = new VariableTrigger(descriptor, getSequenceRegistry(), automationUID);
                break;
            case KNX:
                result = new KnxTrigger(descriptor, getSequenceRegistry(), automationUID);
                break;
            case CYCLIC:
                result = new CyclicTrigger(descriptor, getSequenceRegistry(), automationUID);
                break;
            case MEASURE_CHANGED:
                result = new MeasureTrigger(descriptor, getSequenceRegistry(), automationUID);
                break;
            default:
                result = super.getTrigger(descriptor, automationUID);
        }
        logDebug(TriggerSequenceWrapperImpl.class + " getTrigger finished");
        return result;
    }

    private SequenceRegistry getSequenceRegistry() {
        // Yields null when the inherited registry is not a SequenceRegistry, and that null is then
        // passed into the trigger constructors above.
        return registry instanceof SequenceRegistry ? (SequenceRegistry) registry : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TriggerType> getTriggerTypes() {
        return TRIGGER_TYPES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getConfigurationMetadata(TriggerType triggerType) {
        List<String> result;
        // As in getTrigger, a null triggerType throws NullPointerException at the switch; only the
        // five sequence trigger types read metadata from their own classes.
        switch (triggerType) {
            case DEVICE_CHANGED:
                result = DeviceTrigger.getConfigurationMetadata();
                break;
            case VARIABLE_CHANGED:
                result = VariableTrigger.getConfigurationMetadata();
                break;
            case KNX:
                result = KnxTrigger.getConfigurationMetadata();
                break;
            case CYCLIC:
                result = CyclicTrigger.getConfigurationMetadata();
                break;
            case MEASURE_CHANGED:
                result = MeasureTrigger.getConfigurationMetadata();
                break;
            default:
                result = super.getConfigurationMetadata(triggerType);
                break;
        }
        return result;
    }

}
