/*
 * Presents an active power reading as a Sensor<Power> in watts. prepare reads two scaling
 * attributes (0x0604, 0x0605) and the value attribute (0x050b) together. It keeps the scaling
 * factors for later conversions, caches the first reading and builds the range from the signed
 * 16-bit bounds. getValue hands out that cached reading once and then asks the base class for the
 * "value" property, and every conversion applies the same multiplier and divisor. Reporting for
 * the value attribute uses a reportable change of 5.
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
 * This class represents the electrical active power sensor.
 */
public class MeterActivePowerSensorDI extends AbstractDeviceClassObjectV3 implements Sensor<Power> {

    private final Map<String, String> fiAttributes = new HashMap<String, String>();

    /**
     * Multiplier and divisor attribute ids, in the order in which prepare reads them from the
     * result array.
     */
    private static final int[] AID = new int[] {
        0x0604, 0x0605
    };

    /**
     * These stay 0 until prepare reads both; while either is 0, readings are used unscaled.
     */
    private int multiplier;
    private int divisor;
    private Power activeValue;
    private Range<Power> range;

    public MeterActivePowerSensorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
        super(zbHomeDevice, spi, Sensor.class.getName(), null, 0x0b04, log);
        this.fiAttributes.put("da.quantity", Power.class.getName());
        this.fiAttributes.put("da.sensor.medium", "electricity");
    }

    // interface Sensor
    public Range<Power> getRange() throws IOException {
        return this.range;
    }

    @Override
    public Power getValue() throws IOException {
        // One-shot cache: the prepare-time reading is returned once and cleared, and later calls
        // read the device.
        if (this.activeValue != null) {
            try {
                return this.activeValue;
            } finally {
                this.activeValue = null;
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
        AttributeIdentifier totalId = getAttributeIdentifier(0x050b);

        Object[] values = null;
        try {
            values = readPreparedAttributes(aid, new AttributeIdentifier[] {
                totalId
            });
        } catch (IOException e) {
            log.error("[MeterActivePowerSensorDI] Could not get attributes of Electrical Measurement cluster for ZigBee device "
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
            this.activeValue = (Power) this.attributeValueToPropertyValue(totalId, values[2]);
        }

        // The bounds -32768 to 32767 are scaled like readings; for example, multiplier 1 and
        // divisor 10 give -3276.8 W to 3276.7 W.
        double min = -0x8000;
        double max = 0x7FFF;
        if (this.multiplier != 0 && this.divisor != 0) {
            min = min / this.divisor * this.multiplier;
            max = max / this.divisor * this.multiplier;
        }
        this.range = new Range<Power>(new Power(min, SI.WATT), new Power(max, SI.WATT), null, null);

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
            return getAttributeIdentifiers(0x050b);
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
        if (attributeId.getId() == 0x050b) {
            double dd = ((Number) attributeValue).doubleValue();
            if (this.multiplier != 0 && this.divisor != 0) {
                // Divides before multiplying, as in prepare: raw 1500 with multiplier 1 and
                // divisor 10 gives 150.0 W.
                dd = dd / this.divisor * this.multiplier;
            }
            return new Power(new Double(dd), SI.WATT);
        } else {
            return attributeValue;
        }
    }

    @Override
    protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier attributeId) {
        AttributeReportingConfiguration _default = super.getDefaultReportingConfiguration(attributeId);
        if (0x050b == attributeId.getId()) {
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
