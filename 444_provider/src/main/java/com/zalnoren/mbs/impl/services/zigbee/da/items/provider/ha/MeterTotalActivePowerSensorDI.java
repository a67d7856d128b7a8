/*
 * Presents a total active power reading as a Sensor<Power> in kilowatts, tagged with
 * characteristic "total". prepare reads two scaling attributes (0x0402, 0x0403) and the value
 * attribute (0x0304) together. It keeps the factors for later conversions, caches the first
 * reading and builds a range symmetric around zero from limit 0x7FFFFF. getValue returns that
 * cached reading once and then asks the base class for the "value" property, scaling each reading
 * with the same factors. Reports for the value attribute use a reportable change of 5.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.quantity.Power;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents total active power sensor.
 */
public class MeterTotalActivePowerSensorDI extends AbstractDeviceClassObjectV3 implements Sensor<Power> {

    private final Map<String, String> fiAttributes = new HashMap<String, String>();

    /**
     * Multiplier and divisor attribute ids, in the order in which prepare reads them from the
     * result array.
     */
    private static final int[] AID = new int[] {
        0x0402, 0x0403
    };

    /**
     * These stay 0 until prepare reads both; while either is 0, readings are used unscaled.
     */
    private int multiplier;
    private int divisor;
    private Power totalActiveValue;
    private Range<Power> range;

    public MeterTotalActivePowerSensorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
        super(zbHomeDevice, spi, Sensor.class.getName(), null, 0x0b04, log);
        this.fiAttributes.put("da.quantity", Power.class.getName());
        this.fiAttributes.put("da.sensor.medium", "electricity");
        this.fiAttributes.put("da.characteristic", "total");
    }

    // interface Sensor
    public Range<Power> getRange() throws IOException {
        return this.range;
    }

    @Override
    public Power getValue() throws IOException {
        // One-shot cache: the prepare-time reading is returned once and cleared, and later calls
        // read the device.
        if (this.totalActiveValue != null) {
            try {
                return this.totalActiveValue;
            } finally {
                this.totalActiveValue = null;
            }
        } else {
            return (Power) this.getProperty("value");
        }
    }

    @Override
    public boolean prepare() {
        AttributeIdentifier[] aid = new AttributeIdentifier[AID.length];
        for (int i = 0; i < aid.length; i++) {
            aid[i] = getAttributeIdentifier(AID[i]);
        }
        AttributeIdentifier totalId = getAttributeIdentifier(0x0304);
        Object[] values = null;
        try {
            values = readPreparedAttributes(aid, new AttributeIdentifier[] {
                totalId
            });
        } catch (IOException e) {
            log.error("[MeterTotalActivePowerSensorDI] Could not get attributes of Electrical Measurement cluster for ZigBee device "
                    + this.zbHomeDevice.getUID(), e);
            // A failed read makes prepare report false and leaves range null.
            return false;
        }

        // Scaling is stored only when both factors were returned; values[2] is the reading, which
        // follows the two ids in aid.
        if (values[0] != null && values[1] != null) {
            this.multiplier = ((Integer) values[0]).intValue();
            this.divisor = ((Integer) values[1]).intValue();
        }

        if (values[2] != null) {
            this.totalActiveValue = (Power) this.attributeValueToPropertyValue(totalId, values[2]);
        }

        // The range runs from minus to plus limit 8388607; with multiplier 1 and divisor 1000 it
        // becomes -8388.607 kW to 8388.607 kW.
        double limit = 0x7FFFFF;
        if (this.multiplier != 0 && this.divisor != 0) {
            limit = limit / this.divisor * this.multiplier;
        }
        this.range = new Range<Power>(new Power(new Double(-limit), SI.KILO(SI.WATT)),
                new Power(new Double(limit), SI.KILO(SI.WATT)), null, null);

        return true;
    }

    @Override
    public String[] getPropertyNames() {
        return new String[] {
            "range", "value"
        };
    }

    @Override
    public String[] getOperationNames() {
        return null;
    }

    @Override
    protected AttributeIdentifier[] getAttributeIdsForProperty(String propertyName) {
        // Only "value" is backed by an attribute; "range" gets null here and getRange returns the
        // field set in prepare.
        if ("value".equals(propertyName)) {
            return getAttributeIdentifiers(0x0304);
        } else {
            return null;
        }
    }

    @Override
    protected CommandIdentifier getCommandIdForOperation(String operationName) {
        return null;
    }

    @Override
    protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object attributeValue) {
        if (attributeId.getId() == 0x0304) {
            double dd = ((Number) attributeValue).doubleValue();
            if (this.multiplier != 0 && this.divisor != 0) {
                // Raw 2500 with multiplier 1 and divisor 1000 gives 2.5 kW; with either factor 0,
                // the raw number is taken as kW.
                dd = dd / this.divisor * this.multiplier;
            }
            return new Power(new Double(dd), SI.KILO(SI.WATT));
        } else {
            return attributeValue;
        }
    }

    @Override
    protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier attributeId) {
        AttributeReportingConfiguration _default = super.getDefaultReportingConfiguration(attributeId);
        if (0x0304 == attributeId.getId()) {
            // Only the value attribute gets a reportable change of 5 raw units; other attributes
            // keep the base default.
            _default.setReportableChange(new Integer(0x0005));
        }
        return _default;
    }

    @Override
    public Map<String, ?> getAttributes() {
        return this.fiAttributes;
    }
}
