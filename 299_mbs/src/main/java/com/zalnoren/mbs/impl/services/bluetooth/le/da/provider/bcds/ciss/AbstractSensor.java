/*
 * Extends the base item with a sensor type and the GATT service and characteristic behind it. From
 * the type it derives a unit, a quantity class name and a fixed attribute map. The constructor
 * fills the map once by calling setAttributes, which subclasses override to add keys. Because Java
 * runs that override before the subclass constructor assigns its own fields, the override may only
 * use fields set here. The service UUID and name that get reported come from the GATT service, not
 * from the "7500" and "I40 Service" passed to the base constructor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Acceleration;
import com.zalnoren.mbs.services.units.quantity.AngularVelocity;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.Illuminance;
import com.zalnoren.mbs.services.units.quantity.MagneticFluxDensity;
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.SI3;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSensor extends AbstractItem {

  public enum SensorType {
    // inertial data
    ACCELEROMETER("Accelerometer"),
    GYROSCOPE("Gyroscope"),
    MAGNETOMETER("Magnetometer"),
    // environmental data
    TEMPERATURE("Temperature"),
    HUMIDITY("Humidity"),
    ILLUMINANCE("Illuminance"),
    PRESSURE("Pressure"),
    NOISE_LEVEL("Noise level");
  
    /**
     * This text is what toString returns, so enum constants print as readable labels such as
     * "Noise level".
     */
    private final String value;
  
    SensorType(String v) {
      value = v;
    }
  
    public String value() {
      return value;
    }
  
    @Override
    public String toString() {
      return value;
    }
  }
  

  /**
   * Selects the unit, the quantity and the type-specific attributes. Subclasses use it to pick the
   * matching field of incoming data.
   */
  final SensorType type;
  /**
   * getAttributes hands out this same map, so any change a caller makes to it is visible to every
   * later reader.
   */
  private final HashMap<String, String> attributes = new HashMap<>();
  private final GattCharacteristic gattChar;
  private final GattService gattService;

  public AbstractSensor(String dc, String[] propNames, String[] opNames, GattService gattService, GattCharacteristic gattChar, SensorType type) {
    super(dc, propNames, opNames, "7500", "I40 Service");
    this.type = type;
    this.gattService = gattService;
    this.gattChar =  gattChar;
    // Must stay after gattService and gattChar are assigned, because setAttributes reads both.
    // Moving it earlier would dereference null fields.
    setAttributes(attributes);
  }

  @Override
  public Map<String, ?> getAttributes() {
    return attributes;
  }
 
  /**
   * Overrides the base getter even without the annotation, so the base serviceUid field is not
   * what callers see.
   */
  public String getServiceUuid() { 
    return gattService.getUuid(); 
  } 
 
  public String getServiceAssignedName() {
    return gattService.getAssignedName(); 
  } 
  
  /**
   * @return the unit corresponding to the sensor type
   */
  Unit getUnit() {
    // For example, ACCELEROMETER maps to micro g-force and NOISE_LEVEL to decibels. All eight
    // constants have a case, so the empty dimensionless default applies only to constants added
    // later.
    switch (type) {
      case ACCELEROMETER:
        return SI3.MICRO(SI3.G_FORCE);
      case GYROSCOPE:
        return SI3.DEGREE_PER_SECOND;
      case MAGNETOMETER:
        return SI3.MICRO(SI3.TESLA);
      case TEMPERATURE:
        return SI.DEGREE_CELSIUS;
      case HUMIDITY:
        return SI.PERCENT;
      case PRESSURE:
        return SI.PASCAL;
      case ILLUMINANCE:
        return SI.LUX;
      case NOISE_LEVEL:
        return SI.DECI(SI.BEL);
      default:
        return new Unit("", null, "", Dimensionless.class);
    }
  }
  
  /**
   * @return the quantity corresponding to the sensor type
   */
  String getQuantity() {
    switch (type) {
      case ACCELEROMETER:
        return Acceleration.class.getName();
      case GYROSCOPE:
        return AngularVelocity.class.getName();
      case MAGNETOMETER:
        return MagneticFluxDensity.class.getName();
      case TEMPERATURE:
        return Temperature.class.getName();
      // Humidity and noise level share the Dimensionless quantity, and their units (percent,
      // decibel) tell them apart.
      case HUMIDITY:
      case NOISE_LEVEL:
        return Dimensionless.class.getName();
      case PRESSURE:
        return Pressure.class.getName();
      case ILLUMINANCE:
        return Illuminance.class.getName();
      // All current constants are listed, so an empty name comes only from a constant with no case
      // above.
      default:
        return "";
    }
  }

  /**
   * Writes the service and characteristic UUIDs and names and the quantity for every type, then
   * adds type-specific keys. Gyroscope and magnetometer get no da.sensor.type, and noise level
   * gets da.sensor.medium instead. Later puts replace earlier ones, which lets a subclass override
   * change a value this method wrote.
   */
  void setAttributes(Map<String, String> attributes) {
    attributes.put("bluetooth.le.service.uuid", gattService.getUuid());
    attributes.put("bluetooth.le.service.name", gattService.getAssignedName());
    
    attributes.put("bluetooth.le.characteristic.uuid", gattChar.getUuid());
    attributes.put("bluetooth.le.characteristic.name", gattChar.getAssignedName());
    
    attributes.put("da.quantity", getQuantity());
    
    switch (type) {
      case ACCELEROMETER: {
        attributes.put("da.sensor.type", "acceleration");
        attributes.put("da.characteristic", "3-axis");
        break;
      }
      // Falls through, so gyroscope and magnetometer get the same single "3-axis" entry.
      case GYROSCOPE : 
      case MAGNETOMETER : {
        attributes.put("da.characteristic", "3-axis");
        break;
      }
      case TEMPERATURE: {
        attributes.put("da.sensor.type", "temperature");
        break;
      }
      case HUMIDITY: {
        attributes.put("da.sensor.type", "humidity");
        break;
      }
      case PRESSURE: {
        attributes.put("da.sensor.type", "pressure");
        break;
      }
      case ILLUMINANCE: {
        attributes.put("da.sensor.type", "luminance");
        break;
      }
      // The only case without a block. It still ends with break, so it adds exactly these two
      // keys.
      case NOISE_LEVEL: 
        attributes.put("da.sensor.medium", "sound");
        attributes.put("da.characteristic", "standard-deviation");
        break;
    }
  }
}
