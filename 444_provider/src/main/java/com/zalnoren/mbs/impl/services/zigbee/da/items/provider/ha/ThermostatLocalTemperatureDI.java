/*
 * Exposes the thermostat's local temperature (attribute 0, with 513 passed to the superclass) as a
 * read-only Sensor of Temperature. prepare reads the attribute once and caches it for a single
 * getValue call; after that, getValue reads through getProperty. Raw values are divided by 100
 * into degrees Celsius, and the range is fixed in code rather than read from the device.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.quantity.Temperature;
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

public class ThermostatLocalTemperatureDI extends AbstractDeviceClassObjectV3 implements Sensor<Temperature>{

  /**
   * getAttributes returns this map itself; its only entry tags the quantity as Temperature.
   */
  private final Map<String, String> fiAttribs;
  private Range<Temperature> range = null;
  private Temperature bValue = null;

  public ThermostatLocalTemperatureDI(final HomeDeviceSpiAccess zbHomeDevice, 
                                      final HomeDeviceAdminSpiAccess homeDeviceSpiAdminAccess,
                                      final Log log) {
    super(zbHomeDevice, homeDeviceSpiAdminAccess, Sensor.class.getName(), 
          null, 513, log);

    fiAttribs = new HashMap<String, String>();      
    fiAttribs.put("da.quantity", Temperature.class.getName());
  }

  public Range<Temperature> getRange() throws IOException {
    return range;
  }

  /**
   * Returns the value cached by prepare once, clearing it in finally, and then reads live.
   */
  public Temperature getValue() throws IOException {
    if(bValue != null){
      try {
        return bValue;
      } finally {
        bValue = null;
      }
    }
    return (Temperature) getProperty("value");
  }

  public boolean prepare() {
    AttributeIdentifier[] ai = this.getAttributeIdentifiers(0);
    try {
      Object[] values = this.readPreparedAttributes(null, ai); //synchronous call
      // A null reply leaves bValue null, because attributeValueToPropertyValue passes null
      // through.
      bValue = (Temperature) attributeValueToPropertyValue(ai[0], values[0]);
    } catch (IOException e) {
      log.error("[ThermostatLocalTemperatureDI] Could not read Local temperature of device " + 
                zbHomeDevice.getUID(), e);
    }
    //Fixed range, not read from the device
    range = new Range<Temperature>(new Temperature(new Double(-273.15d), SI.DEGREE_CELSIUS),
                                   new Temperature(new Double(327.67d), SI.DEGREE_CELSIUS), null, null);
    // Returns true even when the read failed; bValue then stays null while the range is still set.
    return true;
  }

  public String[] getPropertyNames() {
    return new String[]{"value", "range"};
  }

  public String[] getOperationNames() {
    return null;
  }

  protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
    if (property.equals("value")) {
      return getAttributeIdentifiers(0);
    }
    return null;
  }

  protected CommandIdentifier getCommandIdForOperation(String operation) {
    return null;
  }

  protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId,
                                                 Object value) {
    if(value != null) {
      switch(attributeId.getId()) {
        case 0: {
          // Converts raw hundredths to degrees: 2150 becomes 21.5 °C.
          return new Temperature(new Double(((Number) value).doubleValue() / 100d), SI.DEGREE_CELSIUS);
        }
      }
    }
    return value;    
  }
  
  protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier attributeId) {
    AttributeReportingConfiguration _default = super.getDefaultReportingConfiguration(attributeId);
    switch(attributeId.getId()) {
      case 0: {
        // A reportable change of 1 raw unit is 0.01 °C under the division in
        // attributeValueToPropertyValue.
        _default.setReportableChange(new Integer(1));
      } 
    }
    return _default;
  }
  
  public Map<String, ?> getAttributes() {
    return fiAttribs;
  }
}
