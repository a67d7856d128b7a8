/*
 * Exposes a heating or cooling setpoint, chosen by the type string, as a writable Setpoint of
 * Temperature. prepare reads the current setpoint and its min and max limit attributes in one
 * call. It caches the value for a single getValue and builds the range that setValue checks
 * against. Values are converted both ways as hundredths of a degree Celsius.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thermostat setpoint device item.
 */
public class ThermostatSetpointDI extends AbstractDeviceClassObjectV3 implements Setpoint<Temperature>{
  private final Map<String, String> FI_ATTRIBS;
  private Range<Temperature> range = null;
  private Temperature bValue = null;

  public ThermostatSetpointDI(final HomeDeviceSpiAccess zbHomeDevice, 
                              final HomeDeviceAdminSpiAccess spiAdminAccess, 
                              final String type, 
                              final Log log) {
    super(zbHomeDevice, spiAdminAccess, Setpoint.class.getName(), 
          type, 513, log);

    FI_ATTRIBS = new HashMap<String, String>();
    FI_ATTRIBS.put("da.quantity", Temperature.class.getName());
    // Any type other than "cooling", including null, is labelled heating, which matches the else
    // branches in prepare and getAttributeIdsForProperty.
    FI_ATTRIBS.put("da.setpoint.type", "cooling".equals(type) ? 
                                         "cooling" :
                                         "heating");
  }

  public Range<Temperature> getRange() throws IOException {
    return range;
  }

  /**
   * Returns the value cached by prepare once, clearing it in finally, and afterwards reads through
   * getProperty.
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

  public void setValue(Temperature value) throws IOException {
    // check rejects null and out-of-range input and converts to Celsius. The Temperature handed to
    // setProperty is therefore in Celsius, which the multiply by 100 in
    // propertyValueToAttributeValue relies on.
    setProperty("value",  check(value));
    refreshProperty("value");
  }

  public boolean prepare() {
    final AttributeIdentifier[] ais = new AttributeIdentifier[4];
    AttributeIdentifier[] ai;
    // Cooling reads limits 23 and 24, with 5 and 6 as fallbacks; heating reads 21 and 22, with 3
    // and 4 as fallbacks.
    if("cooling".equals(type)) {
      ai = this.getAttributeIdentifiers(17);
      ais[0] = this.getAttributeIdentifier(23);
      ais[1] = this.getAttributeIdentifier(24);
      ais[2] = this.getAttributeIdentifier(5);
      ais[3] = this.getAttributeIdentifier(6);
    }else{
      ai = this.getAttributeIdentifiers(18);
      ais[0] = this.getAttributeIdentifier(21);
      ais[1] = this.getAttributeIdentifier(22);
      ais[2] = this.getAttributeIdentifier(3);
      ais[3] = this.getAttributeIdentifier(4);
    }

    try {
      Object[] values = this.readPreparedAttributes(ais, ai);
      // The setpoint is taken from values[4], after the four limit slots, so the result lists the
      // ais entries first and the ai entry after them.
      this.bValue = (Temperature) attributeValueToPropertyValue(ai[0], values[4]);
      Temperature min = (Temperature) attributeValueToPropertyValue(ais[0], values[0]);
      // If the first limit attribute gave nothing, the fallback fills in. The range is set only
      // when both ends are known; otherwise it keeps its earlier value, which starts as null and
      // lets check accept any value.
      if(min == null) min = (Temperature) attributeValueToPropertyValue(ais[2], values[2]);
      Temperature max = (Temperature) attributeValueToPropertyValue(ais[1], values[1]);
      if(max == null) max = (Temperature) attributeValueToPropertyValue(ais[3], values[3]);
      if(min != null && max != null) range = new Range<Temperature>(min, max, null, null);
    } catch (IOException e) {
      log.error("[ThermostatSetpointDI] Could not read Min,Max and Current measurement of device " +
                zbHomeDevice.getUID(), e);
    }
    // Returns true even after an IOException; bValue and range keep whatever they held before.
    return true;
  }

  public String[] getPropertyNames() {
    return new String[]{"value", "range"};
  }

  public String[] getOperationNames() {
    return null;
  }

  protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
    if("value".equals(property)) {
      if("cooling".equals(type)) {
        return getAttributeIdentifiers(17);
      }else{
        return getAttributeIdentifiers(18);
      }
    }
    return null;
  }

  protected CommandIdentifier getCommandIdForOperation(String operation) {
    return null;
  }

  protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId,
                                                 Object value) {
    // A null reply stays null for every attribute id.
    if(value == null) return null;

    final int id = attributeId.getId();
    switch(id) {
    case 17:
    case 18:
    case 24:
    case 23:
    case 22:
    case 21:
    case 6:
    case 5:
    case 4:
    case 3: {
      return new Temperature(new Double(((Number) value).doubleValue() / 100d), SI.DEGREE_CELSIUS);
    }
    }

    return value;
  }

  /**
   * Example: 21.456 °C becomes 2145.6 and rounds to 2146. Other properties pass through unchanged.
   */
  protected Object propertyValueToAttributeValue(final String property, final Object value) {
    if("value".equals(property)){
      double temperature = ((Temperature) value).getValue().doubleValue() * 100d;
      return (int) Math.round(temperature);
    }
    return value;
  }

  public Map<String, ?> getAttributes() {
    return FI_ATTRIBS;
  }

  private Temperature check(Temperature value) throws IOException {
    if(value == null) throw new IllegalArgumentException("Specify non null value!");
    // The bounds below are compared in Celsius, so input in another unit is converted first.
    Temperature ret = value.to(SI.DEGREE_CELSIUS);
    if(range != null){
      double val = ret.getValue().doubleValue();
      double min = range.getMin().getValue().doubleValue();
      double max = range.getMax().getValue().doubleValue();
      // The bounds are inclusive: a value exactly equal to min or max is accepted.
      if(val < min || val > max)
        throw new IllegalArgumentException("Value out of range[" + min + ", " + max + "]: "+ value);
    }
    return ret;
  }

  /**
   * Calls homeDeviceRefresh only when spi exists and the property is not eventable. Runtime
   * failures are logged, so setValue does not fail after the write has gone through.
   */
  private void refreshProperty(String propertyName) {
    if (!isEventableProperty(propertyName) && spi != null) {
      try{
        spi.homeDeviceRefresh(zbHomeDevice, this, propertyName);
      }catch(RuntimeException re){
        log.warning("Error while calling HomeDeviceAdminSpi.spi.homeDeviceRefresh!", re);
      }
    }
  }
}
