/*
 * Exposes a thermostat as a device item whose systemMode, controlMode, runningMode and
 * runningState properties are backed by numeric attributes 28, 27, 30 and 41. The private to/from
 * helpers translate those attributes to and from enum values. prepare reads the attributes in one
 * synchronous call, caches the results in the b-prefixed fields and records in storage which
 * optional attributes the device lacks. Each getter hands out its cached value once and then falls
 * back to getProperty. configure fills the supported-mode sets from a configuration named
 * "Thermostat", and the setters write through setProperty and then ask for a refresh.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.da.items.ha.Thermostat;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.DeviceClassConfiguration;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thermostat device item.
 */
public class ThermostatDI extends AbstractDeviceClassObjectV3 implements Thermostat {
  /**
   * configure handles only a DeviceClassConfiguration with exactly this name; any other
   * configuration goes to the superclass.
   */
  private static final String THERMOSTAT_CONFIGURATION_NAME = "Thermostat";

// Configuration properties
             //int[]
  private static final String CP_SUPPORTED_SYSTEM_MODES     = "SupportedModes";
             //int[]
  private static final String CP_SUPPORTED_CONTROL_MODES   = "SupportedControlModes";
// End configuration properties

  private static final String[] PROPERTY_NAMES = new String[] { "systemMode", "controlMode", "runningState", "runningMode", "supportedControlModes", "supportedSystemModes" };
  /**
   * Both sets stay null until configure sees a non-empty int array for the matching key. So
   * getSupportedSystemModes and getSupportedControlModes return null, not an empty set, when
   * nothing was configured.
   */
  private Set<SystemMode> sSupportedSystemModes = null;
  private Set<ControlMode> sSupportedControlModes = null;
  /**
   * prepare reads these values, and the matching getter hands each one out exactly once. After
   * that first call the field is cleared and later calls read through getProperty.
   */
  private Thermostat.SystemMode bSystemMode;
  private Thermostat.ControlMode bControlMode;
  private Thermostat.RunningMode bRunningMode;
  /**
   * prepare sets these flags from the device reply. They stay false if prepare skipped the
   * attribute (storage holds -1) or the read failed, and then getRunningMode and getRunningState
   * return null without reading the device.
   */
  private boolean isRunningModeSupported = false;
  private Set<RunningStateBit> bRunningState; //Immutable
  private boolean isRunningStateSupported = false;

  public ThermostatDI(final HomeDeviceSpiAccess zbHomeDevice, 
                      final HomeDeviceAdminSpiAccess spi, 
                      final Log log) {
    super(zbHomeDevice, spi, Thermostat.class.getName(), 
          null, 513, log);
  }

  /**
   * Returns null when the device lacks the attribute. Otherwise it returns the snapshot from
   * prepare once, clearing it in finally after the return value is taken, and then reads live.
   */
  public Set<RunningStateBit> getRunningState() throws IOException {
    if(isRunningStateSupported) {
      if(bRunningState != null) {
        try {
          return bRunningState;
        } finally {
          bRunningState = null;
        }
      }
      return (Set<RunningStateBit>) getProperty("runningState");
    }
    return null;
  }

  /**
   * Same one-shot pattern as getRunningState, here for attribute 30.
   */
  public RunningMode getRunningMode() throws IOException {
    if(isRunningModeSupported) {
      if(bRunningMode != null) {
        try {
          return bRunningMode;
        } finally {
          bRunningMode = null;
        }
      }
      return (RunningMode) getProperty("runningMode");
    }
    return null;
  }

  /**
   * No supported flag is checked here, because prepare always includes attribute 28 in its read.
   */
  public SystemMode getSystemMode() throws IOException {
    if(bSystemMode!= null){
      try{
       return bSystemMode;
      }finally{
        bSystemMode = null;
      }
    }

    return (SystemMode) getProperty("systemMode");
  }

  public void setSystemMode(SystemMode mode) throws IOException {
    // fromSystemMode throws IllegalArgumentException on null before anything is written.
    setProperty("systemMode", new Integer(fromSystemMode(mode)));
    refreshProperty("systemMode");
  }

  public ControlMode getControlMode() throws IOException {
    if(bControlMode!= null){
      try{
       return bControlMode;
      }finally{
        bControlMode = null;
      }
    }

    return (ControlMode) getProperty("controlMode");
  }

  public void setControlMode(ControlMode controlMode) throws IOException {
    setProperty("controlMode", new Integer(fromControlMode(controlMode)));
    refreshProperty("controlMode");
  }
  public Set<SystemMode> getSupportedSystemModes() {
    return sSupportedSystemModes;
  }

  public Set<ControlMode> getSupportedControlModes() {
    return sSupportedControlModes;
  }

  public String[] getPropertyNames() {
    return PROPERTY_NAMES;
  }

  public String[] getOperationNames() {
    return null;
  }

  /**
   * Converts raw numbers into enums by attribute id; null values and ids other than 27, 28, 30 and
   * 41 pass through unchanged. Codes without a mapping become null: system mode 0x02 returns null
   * because toSystemMode has no case for it.
   */
  protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId,
                                                 Object value) {
    if (value != null) {
      final int iValue = ((Number) value).intValue();
      switch (attributeId.getId()) {
        case 27: {
          return toControlMode(iValue);
        }
        case 28: {
          return toSystemMode(iValue);
        }
        case 30: {
          return toRunningMode(iValue);
        }
        case 41: {
          return toRunningState(iValue);
        }
      }
    }
    return value;
  }

  /**
   * Any other property name, including the two supported-mode names, yields null.
   */
  protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
    if ("systemMode".equals(property)) {
      return getAttributeIdentifiers(28);
    } else if ("controlMode".equals(property)) {
      return getAttributeIdentifiers(27);
    } else if("runningState".equals(property)) {
      return getAttributeIdentifiers(41);
    } else if("runningMode".equals(property)) {
      return getAttributeIdentifiers(30);
    }
    return null;
  }

  protected CommandIdentifier getCommandIdForOperation(String operation) {
    return null;
  }

  /**
   * Builds the read list in a fixed order (28, 27, then 30 and 41 only when wanted) and walks the
   * values with the same offset order, so both sequences must change together. Example: storage
   * holds -1 for 30 and nothing for 41, giving the three-slot list [28, 27, 41], and values[2] is
   * read as running state.
   */
  public boolean prepare() {
    final HomeDeviceStorage storage = zbHomeDevice.getHomeDeviceStorage();

    //optimization for attributes - read only supported
    Integer iRunningMode = (Integer) storage.readStoredAttribute(513, 30);
    // A stored -1 marks an attribute already found unsupported, so it is skipped. No stored value
    // means it was never checked, so it must be read.
    final boolean readRunningMode = iRunningMode == null || iRunningMode.intValue() != -1;
    Integer iRunningState = (Integer) storage.readStoredAttribute(513, 41);
    final boolean readRunningState = iRunningState == null || iRunningState.intValue() != -1;
    AttributeIdentifier[] aids = new AttributeIdentifier[2 + (readRunningMode ? 1 : 0) + (readRunningState ? 1 : 0)];
    int offset = 0;
    aids[offset++] = getAttributeIdentifier(28);
    aids[offset++] = getAttributeIdentifier(27); //ctrlMode
    if(readRunningMode) 
      aids[offset++] = getAttributeIdentifier(30);
    if(readRunningState) 
      aids[offset] = getAttributeIdentifier(41);

    Object[] values = null;
    try {
      // On IOException, values stays null, so no caches or supported flags are set and prepare
      // still returns true.
      values = readPreparedAttributes(null, aids); //synchronous read
    } catch (IOException hde) {
      log.warning("[ThermostatDI] Error while reading Thermostat Mode attributes!", hde);
    }

    if (values != null) {
      //getCtrlSystemModeType
      offset = 0;
      bSystemMode = toSystemMode(((Number) values[offset]).intValue());
      //getCtrlSeqOfOpType
      offset++;
      bControlMode = toControlMode(((Number) values[offset]).intValue());
      if(readRunningMode) {
        offset++;
        Number rMode = (Number) values[offset];
        // A missing or -1 reply counts as unsupported. Storing -1 makes later prepare calls leave
        // the attribute out of the read.
        isRunningModeSupported = rMode != null && rMode.intValue() != -1;
        if(isRunningModeSupported) {
          bRunningMode = toRunningMode(rMode.intValue());
          storage.storeAttribute(513, 30, rMode);
        }else{
          storage.storeAttribute(513, 30, new Integer(-1));
        }
      }
      //getRunningState
      if(readRunningState) {
        offset++;
        Number rState = (Number) values[offset];
        isRunningStateSupported = rState != null && rState.intValue() != -1;
        if(isRunningStateSupported) {
          bRunningState = toRunningState(rState.intValue());
          storage.storeAttribute(513, 41, rState);
        }else{
          storage.storeAttribute(513, 41, new Integer(-1));
        }
      }
    }
    return true;
  }

  /**
   * Calls homeDeviceRefresh only when spi exists and the property is not eventable. A
   * RuntimeException from it is logged, not thrown, so the setProperty that came before still
   * stands.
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

  public void configure(DeviceClassConfiguration dcConfiguration) 
    throws ZigBeeException {
    if (THERMOSTAT_CONFIGURATION_NAME.equals(dcConfiguration.getName())) {
      final Map props = dcConfiguration.getProperties();
      ///Supported system modes
      final int[] iSystemModes = (int[]) props.get(CP_SUPPORTED_SYSTEM_MODES);
      // Codes that toSystemMode cannot map are dropped, and duplicate codes collapse in the set.
      // An absent or empty array leaves any earlier set untouched.
      if(iSystemModes != null && iSystemModes.length > 0){
        sSupportedSystemModes = new HashSet<SystemMode>();
        for(int i = 0; i < iSystemModes.length; i++) {
          final SystemMode sMode = toSystemMode(iSystemModes[i]);
          if(sMode != null) 
            sSupportedSystemModes.add(sMode);
        }
      }
      ///Supported control modes
      final int[] iControlModes = (int[]) props.get(CP_SUPPORTED_CONTROL_MODES);
      if(iControlModes != null && iControlModes.length > 0){
        sSupportedControlModes = new HashSet<ControlMode>();
        for(int i = 0; i < iControlModes.length; i++) {
          // Unmappable control-mode codes are skipped the same way.
          final ControlMode cMode = toControlMode(iControlModes[i]);
          if(cMode != null) 
            sSupportedControlModes.add(cMode);
        }
      }
    }else{
      super.configure(dcConfiguration);
    }
  }

  /**
   * Only 0x00, 0x03 and 0x04 map to a running mode; any other code returns null.
   */
  private RunningMode toRunningMode(int value) {
    switch (value) {
      case 0x00: {
        return RunningMode.OFF;
      }
      case 0x03: {
        return RunningMode.COOL;
      }
      case 0x04: {
        return RunningMode.HEAT;
      }
    }
    return null;
  }

  /**
   * Shifts the value so that bits 0 to 6 are checked in turn by isSet against 0x01, each adding
   * one flag. Higher bits are ignored, and the result is wrapped read-only.
   */
  private Set<RunningStateBit> toRunningState(int value) {
    final Set<RunningStateBit> states = new HashSet<RunningStateBit>();
    if(isSet(value, 0x01)) states.add(RunningStateBit.HEAT);
    if(isSet(value >> 1, 0x01)) states.add(RunningStateBit.COOL);
    if(isSet(value >> 2, 0x01)) states.add(RunningStateBit.FAN);
    if(isSet(value >> 3, 0x01)) states.add(RunningStateBit.HEAT_STAGE_2);
    if(isSet(value >> 4, 0x01)) states.add(RunningStateBit.COOL_STAGE_2);
    if(isSet(value >> 5, 0x01)) states.add(RunningStateBit.FAN_STAGE_2);
    if(isSet(value >> 6, 0x01)) states.add(RunningStateBit.FAN_STAGE_3);
    return Collections.unmodifiableSet(states);
  }

  /**
   * Code 0x02 has no case, so it maps to null, as do all codes above 0x09.
   */
  private SystemMode toSystemMode(int value) {
    switch (value) {
      case 0x00: {
        return SystemMode.OFF;
      }
      case 0x01: {
        return SystemMode.AUTO;
      }
      case 0x03: {
        return SystemMode.COOL;
      }
      case 0x04: {
        return SystemMode.HEAT;
      }
      case 0x05: {
        return SystemMode.EMERGENCY_HEATING;
      }
      case 0x06: {
        return SystemMode.PRECOOLING;
      }
      case 0x07: {
        return SystemMode.FAN_ONLY;
      }
      case 0x08: {
        return SystemMode.DRY;
      }
      case 0x09: {
        return SystemMode.SLEEP;
      }
    }
    return null;
  }

  /**
   * Inverse of toSystemMode. The numbers here must match that table, or a written mode reads back
   * as a different one.
   */
  private int fromSystemMode(final SystemMode value) {
    if (value == null) 
      throw new IllegalArgumentException("Provide non null thermostat system mode!");
    switch (value) {
      case OFF: {
        return 0x00;
      }
      case AUTO: {
        return 0x01;
      }
      case COOL: {
        return 0x03;
      }
      case HEAT: {
        return 0x04;
      }
      case EMERGENCY_HEATING: {
        return 0x05;
      }
      case PRECOOLING: {
        return 0x06;
      }
      case FAN_ONLY: {
        return 0x07;
      }
      case DRY: {
        return 0x08;
      }
      case SLEEP: {
        return 0x09;
      }
      default: {
        throw new IllegalArgumentException("Unknown thermostat system mode: " + value);
      }
    }
  }

  /**
   * Covers codes 0x00 to 0x05; anything else returns null.
   */
  private ControlMode toControlMode(int value) {
    switch (value) {
      case 0x00: {
        return ControlMode.COOLING_ONLY;
      }
      case 0x01: {
        return ControlMode.COOLING_WITH_REHEAT;
      }
      case 0x02: {
        return ControlMode.HEATING_ONLY;
      }
      case 0x03: {
        return ControlMode.HEATING_WITH_REHEAT;
      }
      case 0x04: {
        return ControlMode.COOLING_AND_HEATING_4_PIPES;
      }
      case 0x05: {
        return ControlMode.COOLING_AND_HEATING_4_PIPES_WITH_REHEAT;
      }
    }
    return null;
  }

  /**
   * Inverse of toControlMode; null throws IllegalArgumentException before the switch.
   */
  private int fromControlMode(final ControlMode value) {
    if (value == null) 
      throw new IllegalArgumentException("Provide non null thermostat control mode!");
    switch (value) {
      case COOLING_ONLY: {
        return 0x00;
      }
      case COOLING_WITH_REHEAT: {
        return 0x01;
      }
      case HEATING_ONLY: {
        return 0x02;
      }
      case HEATING_WITH_REHEAT: {
        return 0x03;
      }
      case COOLING_AND_HEATING_4_PIPES: {
        return 0x04;
      }
      case COOLING_AND_HEATING_4_PIPES_WITH_REHEAT: {
        return 0x05;
      }
      default: {
        throw new IllegalArgumentException("Unknown thermostat control mode: " + value);
      }
    }
  }
  
}
