package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.TransitionActuator;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Device instance implementation for control of ZigBee devices with color temperature lighting capabilities.
 *
 */
public class ColorTemperatureDI
  extends AbstractTransition<Temperature> {

  /**
   * 1000000 / mireds gives kelvins, for example 250 mireds gives 4000 K and 370 mireds gives 2702
   * K. Values above 1000000 mireds would give 0 K.
   */
  private static final int COLOR_TEMPERATURE_DIVIDEND =
    // Mireds to kelvins dividend; integer division truncates values below 1 Kelvin to zero.
    1000000; 

  // This constant sets the reportable change for color temperature attributes.
  // Its value is set to one to mean that any change is reported.  
  private static final Integer REPORTABLE_CHANGE = new Integer(1);
  
  // Contains specific DA attributes for this item which need to be passed
  // during registration.
  private final Map<String, String> fiAttribs;
  
  // Contains the color temperature range when prepare() is called.
  private Range<Temperature> range = null;
  
  // Contains the color temperature value when prepare() is called.
  private Temperature bValue = null;

  /**
   * Constructs a DeviceInstance implementation for <code>TransitionActuator</code>.
   *
   * @param zbHomeDevice the ZigBee HomeDevice interface for the device
   * @param spi Device Services SPI interface
   * @param bCtx the BundleContext
   * @param log Log service
   */
  public ColorTemperatureDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi,
    BundleContext bCtx, Log log) {
    super(zbHomeDevice, spi, TransitionActuator.class.getName(), 0x300, bCtx, log);
    fiAttribs = new HashMap<String, String>();
    // These entries are returned by getAttributes and describe the item as a temperature actuator
    // that operates lights.
    fiAttribs.put("da.quantity", Temperature.class.getName());
    fiAttribs.put("da.operates", "lights");
  }

  public Temperature getValue() throws IOException {
    // Attempt to return prepared value.
    if (bValue != null)
      try {
        return bValue;
      } finally {
        bValue = null;
      }
    // A live read is routed through postReadValueEvent so listeners such as ColorModeDI can learn
    // that a kelvin value was read.
    return postReadValueEvent((Temperature) getProperty("value"));
  }

  public void setValue(Temperature value) throws IOException {
    // A zero duration asks for an immediate change through the same move-to command.
    start(value, 0);
  }

  public Range<Temperature> getRange() throws IOException {
    // Prepared values returned.
    return range;
  }

  public boolean isStarted() throws IOException {
    return hasOwnerTransition;
  }

  public void start(Temperature value, long duration) throws IOException {
    // The value is checked against the prepared range in kelvins; range is null if prepare could
    // not read the limits.
    value = check(value, range, SI.KELVIN);
    // Command 0xa takes mireds, not kelvins, masked to 16 bits, and a transition time in tenths of
    // a second, so 2500 ms is sent as 25. Because the same reciprocal turns kelvins into mireds,
    // 4000 K is sent as 250.
    sendZCLCommand(
      getCommandIdentifier(0xa),
      new Integer[] {new Integer(0xffff&kelvins(value.getValue())), new Integer((int) duration/100)},
      null, true, true
    );
    addEventTimer(duration);
  }

  public void stop() throws IOException {
    if (isStarted()) {
      // Command 0x47 halts the running move; onEnd is reached only when a transition is owned
      // here.
      sendZCLCommand(getCommandIdentifier(0x47), null, null, true, true);
      onEnd();
    }
  }

  // Implement TransitionInstance

  protected AttributeIdentifier[] getAttributeIdsForProperty(String prn) {
    if ("value".equals(prn))
      return getAttributeIdentifiers(0x07);
    return null;
  }

  // Override protected parts of AbstractTransition
  
  public boolean prepare() {
    try {
      // Constants for attributes enumerated on prepare()
      final int MAX_TEMP = 0;
      // The minimum mired bound becomes the maximum kelvin bound and the other way round, because
      // kelvins are reciprocal to mireds. Hence index 0 is MAX_TEMP.
      final int MIN_TEMP = 1;
      final int CURRENT_TEMP = 2;
      
      // Values come back flattened in the order requested: the two limits first, then attribute
      // 0x07.
      Object[] values = readPreparedAttributes(
        // Get the range boundaries first (note the reverse priority of taking max and min!).
        new AttributeIdentifier[] {
          getAttributeIdentifier(0x400b, 0x300, 0xc05e), // MinTemperatureMired
          getAttributeIdentifier(0x400c, 0x300, 0xc05e)  // MaxTemperatureMired
        }, 
        // Get the current value next.
        getAttributeIdentifiers(0x07)
      );
    
      // Handle the value range.
      if (values[MAX_TEMP] != null && values[MIN_TEMP] != null)
        range = new Range(
          new Temperature(new Integer(kelvins(values[MIN_TEMP])), SI.KELVIN),
          new Temperature(new Integer(kelvins(values[MAX_TEMP])), SI.KELVIN),
          new Temperature(new Integer(1), SI.KELVIN),
          null 
        );
    
      // Handle the current value.
      if(values[CURRENT_TEMP] != null)
        bValue = new Temperature(new Integer(kelvins(values[CURRENT_TEMP])), SI.KELVIN);
    
    } catch (IOException ie) {
      // On failure range and bValue keep their earlier values, and the superclass prepare still
      // runs.
      log.error("[ColorTemperature] Could not read Min,Max and Current color temperature of device " +
        zbHomeDevice.getUID(), ie
      );
    }

    return super.prepare();
  }
  
  protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
    if (0x7 == attributeId.getId())
      return new Temperature(new Integer(kelvins(value)), SI.KELVIN);
    return value;
  }
  
  public Map<String, ?> getAttributes() {
    return fiAttribs;
  }
  

  /**
   * Gets default reporting configuration for current color temperature attribute.
   *
   * @param attributeId attribute ID
   *
   * @return default reporting configuration
   */
  protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier attributeId) {
    // Applies to every attribute, so any change of 1 unit is reported.
    AttributeReportingConfiguration _default = super.getDefaultReportingConfiguration(attributeId);
    // Setting shared value for reportable change of color temperature value.
    _default.setReportableChange(REPORTABLE_CHANGE);
    return _default;
  }
  
  // Calculates kelvins value based on mireds. Values below 1 Kelvin become zero, and zero mireds
  // saturate at the largest int value.
  private static int kelvins(int value) {
    if (value == 0)
      return Integer.MAX_VALUE;
    return COLOR_TEMPERATURE_DIVIDEND / value;
  }

  // Calculates kelvins value based on mireds. Values below 1 Kelvin become zero.
  private static int kelvins(Object value) {
    return kelvins(((Number) value).intValue());
  }

}//ColorTemperatureDI
