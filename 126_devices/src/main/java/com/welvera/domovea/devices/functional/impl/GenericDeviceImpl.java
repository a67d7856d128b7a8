/*
 * Holds one device value read from a dco on the read channel, its formatted string, and persisted
 * settings: datapoint type, rounding mode, read/write mode and unit. Incoming values arrive
 * through handleDeviceEvent, are stored by updateValue and formatted by the datapoint type with
 * the rounding mode. Outgoing values go from setValue to setValueAsString, which checks
 * writability and range before writing through the write channel. Setters check permission, fire
 * change events and reformat the string. Changing the datapoint type or read/write mode reapplies
 * the configuration, where doApplyConfiguration forces every type entry to the current datapoint
 * type.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.GenericDcoWrite;
import com.welvera.domovea.devices.enums.KnxDatapointTypeEnum;
import com.welvera.domovea.devices.enums.ReadWriteModeEnum;
import com.welvera.domovea.devices.enums.RoundingModeEnum;
import com.welvera.domovea.devices.enums.ValueTypeEnum;
import com.welvera.domovea.devices.functional.GenericDevice;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the generic device. This component must not be used directly, it must only provide a base
 * component to build more complex components.
 *
 */
public class GenericDeviceImpl extends AbstractCommonDeviceFunctionalImpl implements GenericDevice {

    /**
     * Prefix of the channel whose value events update this device; value events under any other
     * prefix are ignored in handleDeviceEvent.
     */
    static final String PREFIX_READ = "read";
    /**
     * Prefix of the channel that setValueAsString writes through.
     */
    static final String PREFIX_WRITE = "write";

    /**
     * Last raw value received on the read channel; only updateValue assigns it, so setValue leaves
     * it unchanged until the device reports back.
     */
    @PropertyReset("#PropertyReset.NONE#")
    private Object value;

    /**
     * Formatted form of value, or null when the datapoint type does not accept it; updateValue and
     * recalcValueAsString keep it in step and fire its change event.
     */
    @PropertyReset("valueAsString")
    private String valueAsString;

    @PropertyOption(name = "roundingMode", isPersistable = true)
    private RoundingModeEnum roundingMode;


    @PropertyOption(name = "datapointType", isPersistable = true)
    private KnxDatapointTypeEnum datapointType;

    @PropertyOption(name = "readWriteMode", isPersistable = true)
    private ReadWriteModeEnum readWriteMode;

    @PropertyOption(name = "unit", isPersistable = true)
    private String unit;

    /**
     * Constructor called by derived components.
     */
    protected GenericDeviceImpl(String uid, Map<String, ?> properties,
            ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
        super(uid, properties, extendedFunctionalItemFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initializeDeviceFields() {

        // Each default goes through its setter, so the setter's checks and change events run, plus
        // a configuration reapply for the datapoint type and read/write mode, as for any later
        // change.
        if (datapointType == null) {
            // default type
            setDatapointType(KnxDatapointTypeEnum.DPT1);
        }
        if (roundingMode == null) {
            setRoundingMode(RoundingModeEnum.UNIT);
        }

        if (readWriteMode == null) {
            setReadWriteMode(ReadWriteModeEnum.READ_WRITE);
        }

        if (unit == null) {
            setUnit("");
        }
    }

    @Override
    protected List<String> getPropertiesPriority() {
        // Datapointype must be able to accept the value provided in configuration, so it has to be updated first.
        return Arrays.asList("datapointType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        logDebug("getValue : {}", value);
        // A non-readable mode only logs; the stored value is still returned.
        if (!getReadWriteMode().isReadable()) {
            logInfo("Device is not readable, should not call getValue");

        }
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        logDebug("getValueAsString : {}", valueAsString);
        if (!getReadWriteMode().isReadable()) {
            logInfo("Device is not readable, should not call getValueAsString");
        }
        return this.valueAsString;
    }

    /**
     * The raw value is first converted towards the datapoint type's form; if the type still does
     * not accept the result, the formatted string is null.
     */
    private String getValueAsStringInternal() {
        Object castedValue = this.datapointType.tryCast(this.value);
        if (this.datapointType.accepts(castedValue)) {
            return this.datapointType.format(castedValue, this.roundingMode);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Object value) {
        logInfo("setValue({})", value);
        // Formats with the current datapoint type and rounding mode, so every write goes out as a
        // string through the same writability and range checks.
        setValueAsString(this.datapointType.format(value, this.roundingMode));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueAsString(String value) {
        logInfo("setValueAsString({})", value);
        // Writability is checked before range, so a non-writable device throws
        // IllegalStateException even for an out-of-range value.
        if (this.getReadWriteMode().isWritable()) {
            if (this.datapointType.isInRangeAsString(value)) {
                // The write goes to the dco registered under the write prefix; nothing is stored
                // locally here.
                withDeviceClassObject(GenericDcoWrite.class, PREFIX_WRITE, dco -> dco.writeDataAsString(value));
            } else {
                throw new IllegalArgumentException("Value [" + value + "] is not in range : ["
                        + this.datapointType.getMinValueAsString() + " - "
                        + this.datapointType.getMaxValueAsString() + "]");
            }
        } else {
            throw new IllegalStateException("Device is not writable, impossible to call setValue");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RoundingModeEnum getRoundingMode() {
        logDebug("getRoundingMode : {}", roundingMode);
        return this.roundingMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRoundingMode(RoundingModeEnum roundingMode) {
        logInfo("setRoundingMode({})", roundingMode);
        // Permission and null checks come before any change, so a refused or null call leaves the
        // mode unchanged and fires nothing.
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkNotNull(roundingMode, "roundingMode");

        // modify value
        RoundingModeEnum oldValue = this.roundingMode;
        this.roundingMode = roundingMode;
        fireUpdatedValue("roundingMode", this.roundingMode, oldValue);
        // Reformats the current raw value with the new mode and fires the valueAsString change
        // event.
        recalcValueAsString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KnxDatapointTypeEnum getDatapointType() {
        logDebug("getDatapointType : {}", datapointType);
        return this.datapointType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDatapointType(KnxDatapointTypeEnum datapointType) {
        logInfo("setDatapointType({})", datapointType);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        checkNotNull(datapointType, "datapointType");

        // modify value
        KnxDatapointTypeEnum datapointTypeOld = this.datapointType;
        // The derived min, max, regex and value type are captured before the switch so their
        // change events carry old and new values; on the first call from initializeDeviceFields
        // they are null through the null-safe getters.
        String minValueOld = getMinValue();
        String maxValueOld = getMaxValue();
        String regexOld = getRegex();
        ValueTypeEnum valueTypeOld = getValueType();

        this.datapointType = datapointType;
        // valueAsString is recomputed and its event fired before the type-related events, so
        // listeners of those events already see a string formatted for the new type.
        recalcValueAsString();

        // fire all updates
        fireUpdatedValue("minValue", getMinValue(), minValueOld);
        fireUpdatedValue("maxValue", getMaxValue(), maxValueOld);
        fireUpdatedValue("regex", getRegex(), regexOld);
        fireUpdatedValue("valueType", getValueType(), valueTypeOld);
        // The datapointType event fires last; the new type must already be in place for the
        // configuration reapply that follows, since doApplyConfiguration reads getDatapointType
        // for type entries.
        fireUpdatedValue("datapointType", this.datapointType, datapointTypeOld);

        // apply configuration
        applyUpdatedConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadWriteModeEnum getReadWriteMode() {
        logDebug("getReadWriteMode : {}", readWriteMode);
        return this.readWriteMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReadWriteMode(ReadWriteModeEnum readWriteMode) {
        logInfo("setReadWriteMode({})", readWriteMode);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkDeviceIsWritable();
        checkNotNull(readWriteMode, "readWriteMode");

        // modify value
        ReadWriteModeEnum oldValue = this.readWriteMode;
        // Unlike rounding mode and unit, a read/write mode change does not reformat the value but
        // reapplies the configuration.
        this.readWriteMode = readWriteMode;
        fireUpdatedValue("readWriteMode", this.readWriteMode, oldValue);

        // apply configuration
        applyUpdatedConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUnit() {
        logDebug("getUnit : {}", unit);
        return this.unit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnit(String unit) {
        logInfo("setUnit({})", unit);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

        // modify value
        String oldValue = this.unit;
        // The stored unit is what StringUtils.trunkStringProperty returns rather than the raw
        // argument, and the change event carries that stored form.
        this.unit = StringUtils.trunkStringProperty(unit);
        fireUpdatedValue("unit", this.unit, oldValue);
        recalcValueAsString();
    }

    /**
     * Shared by several setters: recomputes the string from the unchanged raw value and fires the
     * valueAsString change event with the previous string as old value.
     */
    private void recalcValueAsString() {
        String oldValueAsString = this.valueAsString;
        this.valueAsString = getValueAsStringInternal();
        fireValueAsStringUpdated(this.valueAsString, oldValueAsString);
    }

    /**
     * Mise à jour de la valeur du device via le dco si ce dernier a changé.
     */
    @Override
    public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue,
            Object oldValue) {

        // Only value events on the read prefix change the device; the same property on the write
        // prefix is dropped, valueAsString events are ignored because this class computes its own,
        // and any other property is logged as unhandled.
        switch (property) {
            case "value": {
                // updating device value with dco one
                if (PREFIX_READ.equals(prefix)) {
                    updateValue(newValue);
                }
                break;
            }
            case "valueAsString":
                // No event
                break;
            default:
                logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
                break;
        }
    }

    private void updateValue(Object newValue) {
        logInfo("updateValue({})", newValue);
        // manage valueAsString
        String oldValue = this.valueAsString;
        // The raw value must be stored before formatting, because getValueAsStringInternal reads
        // the field rather than taking an argument.
        this.value = newValue;
        this.valueAsString = getValueAsStringInternal();
        fireValueAsStringUpdated(this.valueAsString, oldValue);
    }

    private void fireValueAsStringUpdated(String newValue, String oldValue) {
        logDebug("fireValueAsStringUpdated()");
        fireUpdatedValue("valueAsString", newValue, oldValue);
    }

    /**
     * Synchronized on the device, so two reapplies on the same device build and pass on their
     * rewritten copies one after another.
     */
    @Override
    protected synchronized void doApplyConfiguration(List<DeviceConfigurationBean> configuration,
            List<DeviceConfigurationBean> savedConfiguration) {
        checkDeviceIsWritable();

        // add/replace specific configuration entries
        List<DeviceConfigurationBean> configurationCopy = new ArrayList<>();
        // A null configuration is passed on as an empty list, not as null.
        if (configuration != null) {
            for (DeviceConfigurationBean deviceConfigurationBean : configuration) {
                String configKey = deviceConfigurationBean.getName();
                String configValue = deviceConfigurationBean.getValue();
                // Example: an entry write.type with any value is kept, but its value becomes the
                // current datapoint type's identifier.
                if (configKey.endsWith(".type")) {
                    // override the type
                    configValue = getDatapointType().getIdentifier();
                }
                // Example: an entry write.address first adds write.type with the current
                // identifier and then the address entry itself, so an address always travels with
                // the current type; every ".address" occurrence in the key is replaced.
                if (configKey.endsWith(".address")) {
                    // force type if config is to change
                    DeviceConfigurationUtils.addEntry(configurationCopy, configKey.replace(".address", ".type"),
                            getDatapointType().getIdentifier());
                }
                DeviceConfigurationUtils.addEntry(configurationCopy, configKey, configValue);

            }
        }
        superDoApplyConfiguration(configurationCopy, savedConfiguration);
    }

    /**
     * doApplyConfiguration reaches the parent implementation only through this package-private
     * method.
     */
    void superDoApplyConfiguration(List<DeviceConfigurationBean> newConfiguration,
            List<DeviceConfigurationBean> savedConfiguration) {
        super.doApplyConfiguration(newConfiguration, savedConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMinValue() {
        logDebug("getMinValue()");
        // Null-safe because setDatapointType reads these derived values before the first type has
        // been set.
        return this.datapointType == null ? null : this.datapointType.getMinValueAsString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMaxValue() {
        logDebug("getMaxValue()");
        return this.datapointType == null ? null : this.datapointType.getMaxValueAsString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRegex() {
        logDebug("getRegex()");
        return this.datapointType == null ? null : this.datapointType.getPattern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValueTypeEnum getValueType() {
        logDebug("getValueType()");
        return this.datapointType == null ? null : this.datapointType.getValueType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable() {
        // An unset mode counts as neither readable nor writable.
        return readWriteMode == null ? false : readWriteMode.isReadable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable() {
        return readWriteMode == null ? false : readWriteMode.isWritable();
    }


}
