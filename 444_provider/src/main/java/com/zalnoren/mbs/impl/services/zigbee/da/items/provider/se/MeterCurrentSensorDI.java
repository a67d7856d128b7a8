package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.se;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.USCustomary;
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

public class MeterCurrentSensorDI<Q extends Quantity<Q>>
  extends AbstractDeviceClassObjectV3
  implements Sensor<Q> {

  // constant
  private static final int[] AID = new int[] {
    0x306, /* metering device type */ 
    0x300, /* unit of measure */
    0x301, /* multiplier */
    0x302, /* divisor */ 
  };

  // Provides DA level information on the physical format of sensor.
  // Values for the attributes of common sensor. Will be updated from values received 
  // from the Metering cluster with calculated from UnitOfMeasure interpretation.
  private final Map<String /*attribute name*/, String /*attribute value*/> fiAttribs; 

  // Number to multiply the values received by, provided by the device.
  private int multiplier;
  
  // Number to divide the values received by, provided by the device.
  private int divisor;
  
  // Defines the possible ranges of values that the sensor can measure. 
  private Range<Q> range;
  
  // Prepared current value read from the Metering cluster. 
  private Quantity<Q> currentValue;
  
  // Values for unit of measure.
  private Unit unit;
  
  // Indicates whether values are BCD-encoded (high bit of the UnitOfMeasure attribute)
  private boolean bcdFormat;
  

  /**
   * Constructs new Device Instance on ZigBee Sensor level.
   *
   * @param zbHomeDevice ZigBee HomeDevice interface
   * @param spi ZigBee Device Services SPI interface
   * @param log Log service
   */
  public MeterCurrentSensorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi,
    Log log) {
    // Cluster 0x702 is the Metering cluster.
    super(zbHomeDevice, spi, Sensor.class.getName(), null, 0x702, log);
    fiAttribs = new HashMap<String, String>(); 
  }
  
  // Implement Sensor<Q>
  
  public Range<Q> getRange() throws IOException {
    return range;
  }
  
  public Q getValue() throws IOException {
    Quantity<Q> value = currentValue;
    if (value != null)
      try {
        return (Q) value;
      } finally {
        currentValue = null;
      }
    
    return (Q) getProperty("value");
  }
  
  // Finishing initialization by reading some attributes
  public boolean prepare() {
    // The order of AID fixes the indexes used below: 0 device type, 1 unit, 2 multiplier, 3
    // divisor, and 4 the current value 0x400 read after them.
    AttributeIdentifier[] aid = new AttributeIdentifier[AID.length];
        for (int i = 0; i < aid.length; ++i)
            aid[i] = getAttributeIdentifier(AID[i]);
 
    AttributeIdentifier currentId = getAttributeIdentifier(0x400);
    Object[] values = null;
    try {
      values = readPreparedAttributes(
        aid, new AttributeIdentifier[] {currentId});
    } catch (IOException ie) {
      log.error("[MeterCurrentSensorDI] Could not get attributes of Metering cluster for ZigBee device " +
        zbHomeDevice.getUID(), ie
      );
      // Without these attributes the unit is unknown, so the item is not prepared.
      return false;
    }
    
    // Handle UnitOfMeasure and type index
    if (!calculateMedium((Integer) values[0]) ||
        !calculateUnitOfMeasure((Integer) values[1]))
      return false;

    // Keep the format of the units
    bcdFormat = 0x80 == (((Integer) values[1]).intValue() & 0x80);

    // Handle multiplier and divisor
    if (values[2] != null && values[3] != null) {
      multiplier = ((Integer) values[2]).intValue();
      divisor = ((Integer) values[3]).intValue();
    }
    
    // Handle current value
    if (values[4] != null)
      currentValue = (Quantity<Q>) attributeValueToPropertyValue(currentId, values[4]);
    
    // Calculate range 
    double limit = 8388607.; 
    // Check for 0 values
    if (multiplier != 0 && divisor != 0)
        limit = limit / divisor * multiplier;
    
    // The range is symmetric around zero and built from the 24-bit signed maximum scaled by the
    // same factors as the values.
    range = new Range(
      UnitUtil.createQuantity(new Double(-limit), unit),
      UnitUtil.createQuantity(new Double(limit), unit),
      null,
      null
    );
    
    // Set unit quantity for DA
    fiAttribs.put("da.quantity", unit.getQuantityType().getName());
    return true;
  }
  
  // Implement AbstractDeviceClassObject
  
  public String[] getPropertyNames() {
    return new String[] {"range", "value"};
  }
  
  public String[] getOperationNames() {
    return null;
  }

  protected AttributeIdentifier[] getAttributeIdsForProperty(String prn) {
    if ("value".equals(prn))
      return getAttributeIdentifiers(0x400);
    return null;
  }
  
  protected CommandIdentifier getCommandIdForOperation(String opn) {
    return null;
  }
  
  // Override protected parts of AbstractDeviceClassObject
  
  protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
    if (attributeId.getId() == 0x400) {
      double dd;
      if (bcdFormat) {
        // BCD digits read as their decimal value
        String hexStr = Integer.toHexString(((Integer) value).intValue());
        // BCD nibbles read as hex digits give the decimal digits, so 0x1234 becomes 1234. A nibble
        // above 9 would make parseInt throw.
        dd = Integer.parseInt(hexStr);
      } else {
        dd = ((Number) value).doubleValue();
      }
      // Check for 0 values
      if (multiplier != 0 && divisor != 0)
        dd = dd / divisor * multiplier;
      return UnitUtil.createQuantity(new Double(dd), unit);
    }
    return value;
  }
  
  // Override to configure the reportable change of the current value attribute
  protected AttributeReportingConfiguration getDefaultReportingConfiguration(
    AttributeIdentifier attributeId) {

    final AttributeReportingConfiguration _default =
        super.getDefaultReportingConfiguration(attributeId);

    if (0x400 == attributeId.getId()) {
        // A change of 5 raw units is required before the device reports.
        _default.setReportableChange(new Integer(5));
    }

    return _default;
  }
  
  // Implement DeviceClassObjectInstance

  public Map<String, ?> getAttributes() {
    return fiAttribs;
  }
  
  // Calculate DA Attribute medium
  private boolean calculateMedium(Integer itype) {
    if (itype == null)
      return fiAttribs.get("da.sensor.medium") == null;
    
    if (fiAttribs.get("da.sensor.medium") == null) {
      // Values from 0x80 upward repeat the base types. Heat, pressure and cooling set
      // da.sensor.type rather than a medium, so that check stays null and they are evaluated again
      // on every prepare.
      switch (itype) {
      case 0x00 :
        //electric
        fiAttribs.put("da.sensor.medium", "electricity");
        break;
      case 0x01 :
      case 0x80 :
        //gas
        fiAttribs.put("da.sensor.medium", "gas");
        break;
      case 0x02 :
      case 0x81 :
          //water
          fiAttribs.put("da.sensor.medium", "water");
          break;
      case 0x03 :
      case 0x05 :
      case 0x82 :
      case 0x84 :
        //heat
        fiAttribs.put("da.sensor.type", "heating");
          break;
      case 0x04 :
      case 0x83 :
        fiAttribs.put("da.sensor.type", "pressure");
        break;
      case 0x06 :
      case 0x85 :
          //cooling
          fiAttribs.put("da.sensor.type", "cooling");
          break;
      default:
        // An unknown type fails prepare.
        return false;
      }
    }
    return true;
  }

  private boolean calculateUnitOfMeasure(Integer iunit) {
    // The unit is resolved only once; a later null or changed code keeps the first unit.
    if (unit != null || iunit == null)
      return unit != null;
    
    // The high bit marks BCD format, so it is masked off before the unit code is matched.
    switch (iunit.intValue() & 0x7f) {
    case 0x00:
      unit = SI.KILO(SI.WATT);
      break;
    case 0x01:
      unit = SI.CUBIC_METRE;
      break;
    case 0x02:
      unit = Imperial.CUBIC_FOOT;
      break;
    case 0x03:
      //100 ft3
      unit = SI.HECTO(Imperial.CUBIC_FOOT);
      break;
    case 0x04:
      //US liquid gallon
      unit = USCustomary.LIQUID_GALLON;
      break;
    case 0x05:
      unit = Imperial.GALLON;
      break;
    case 0x06:
      unit  = Imperial.BRITISH_THERMAL_UNIT;
      break;
    case 0x07:
      unit = SI.LITRE;
      break;
    case 0x08:
      fiAttribs.put("da.characteristic", "gauge");
      unit = SI.KILO(SI.PASCAL);
      break;
    case 0x09:
      fiAttribs.put("da.characteristic", "absolute");
      unit = SI.KILO(SI.PASCAL);
      break;
    case 0x0a:
      // kfts3
      unit = SI.KILO(Imperial.CUBIC_FOOT);
      break;
    case 0x0c:
      //M Js
      unit = SI.MEGA(SI.JOULE);
      break;
    default:
      // Unknown codes fall back to a dimensionless unit rather than failing.
      unit = SI.ONE;
      break;
    }
    return unit != null;
  }

}//MeterCurrentSensorDI
