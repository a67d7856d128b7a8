/*
 * Turns a KNX datapoint type identifier into a DPT instance, choosing the class from a numeric
 * major/minor pair, from a bare class name, or by loading a class from an OSGi bundle. The numeric
 * path is a switch on the major type with nested switches on the minor type, and major types it
 * does not list fall back to DPTGeneric. The name path goes through realCreateDPT, which returns
 * null when no name matches, so each public caller decides what that means. The String/int
 * overload throws in that case, while the String/Bundle overload loads the class from the bundle
 * instead. The String/Bundle overload first parses its text and then hands off to the numeric path
 * or the name path.
 */
package com.zalnoren.mbs.services.knx.dpt;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.osgi.framework.Bundle;

/**
 * Used to produce instances of KNX Datapoint Types (DPT), either by major/minor type,
 * by DPT class name, or by loading a custom DPT class from a bundle.
 * See {@link #createDPT(String, Bundle) createDPT(String dpType, Bundle bundle)} method.
 */
public final class Creator {  
  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private Creator(){}

  /**
   * Parameter list for the reflective lookup of a custom DPT class's constructor that takes only
   * an int; the parsed minor type is passed into that constructor.
   */
  static final private Class[] CONSTRUCTOR_PARAMS = {int.class};
  
  /**
   * Creates an instance of the KNX Datapoint Type (DPT) identified by its supported major type. 
   * <i>minorType</i> of the created DPT instance is undefined (-1).
   * @param majorType - the unique identifier of the desired KNX DPT type.
   */
  static public DPT createDPT(int majorType) throws DPTException {
    // Passes -1, the value the other overloads also use for "no minor type given". For major types
    // with nested minor switches this picks the branch that -1 reaches: major 7 yields
    // DPT2ByteUnsignedValue and major 22 yields DPTStatusDHWC.
    return createDPT(majorType, -1);    
  }

  /**
   * Creates an instance of the KNX Datapoint Type (DPT) identified by its major type
   * and the corresponding minorType code. Unknown major types produce a {@link DPTGeneric}.
   * @param majorType - the unique identifier of the desired KNX DPT type.
   * @param minorType - the dependent of the major type <i>minorType</i> of the desired DPT. If -1 is specified, the instance of the
   *                  <i>default</i> DPT with a major type <i>majorType</i> is retrieved.
   */
  static public DPT createDPT(int majorType, int minorType) throws DPTException {
    // Each case returns, and every nested switch has a default that returns, so no case falls
    // through into the next. The order of cases therefore does not matter. Any major type not
    // listed, including 0 or negative values, reaches the DPTGeneric fallback after the switch.
    switch (majorType) {
    case (1):
      // Instances are built with a null first argument, and the minor type is forwarded unchanged,
      // including -1.
      return new DPTBoolean(null, minorType);
    case (2):
      return new DPT1BitControlled(null, minorType);
    case (4):
      return new DPTCharacterSet(null, minorType);
    case (5):
      return new DPT8BitUnsignedValue(null, minorType);
    case (6):
      // Major 6 splits on the minor type: only minor 20 gives DPTStatusWithMode, and every other
      // minor, including -1, gives DPT8BitSignedValue.
      switch (minorType) {
      case 20: return new DPTStatusWithMode(null, minorType);
      default: return new DPT8BitSignedValue(null, minorType);
      }
    case (7):
      switch (minorType) {
      case (-1):
      // 01 is an octal literal equal to 1. Minors -1, 1, 10, 11, 12 and 13 give
      // DPT2ByteUnsignedValue and any other minor goes to the default, so createDPT(7, 5) returns
      // a DPTTimePeriod while createDPT(7) returns a DPT2ByteUnsignedValue.
      case (01): case (10): case (11): case (13): case (12): return new DPT2ByteUnsignedValue(null, minorType);
      default: return new DPTTimePeriod(null, minorType);
    }
    case (8):
      switch (minorType) {
      case (-1):
      // Only -1, 1 and 10 give DPT2ByteSignedValue; createDPT(8, 2), for example, falls to the
      // default and returns a DPTDeltaTime.
      case (01): case (10): return new DPT2ByteSignedValue(null, minorType);
      default: return new DPTDeltaTime(null, minorType);
    }
    case (9):
      return new DPT2ByteFloatValue(null, minorType);
    case (10):
      return new DPTTime(null, minorType);
    case (11):
      return new DPTDate(null, minorType);
    case (12):
      return new DPT4ByteUnsignedValue(null, minorType);
    case (13):
      return new DPT4ByteSignedValue(null, minorType);
    case (14):
      return new DPT4ByteFloatValue(null, minorType);
    case (15):
      return new DPTAccess(null, minorType);
    case (16):
      // The (byte[]) cast fixes the static type of null, which decides the constructor overload
      // the compiler binds to; the same applies to the casts below.
      return new DPTString((byte[])null, minorType);
    case (17):
      // This constructor takes no minor type, so the requested minor type does not reach the
      // instance. The same holds for every single-argument constructor call below.
      return new DPTSceneNum((byte[])null);
    case (18):
      return new DPTSceneControl((byte[])null, minorType);
    case (19):
      return new DPTDateTime((byte[])null, minorType);
    case (20):
      return new DPT8BitEnum(null, minorType);
    case (23):
      return new DPT2BitEnum(null, minorType);
    // Case 3 sits after 23, but switch matching does not depend on where a case is written.
    case (3):
      return new DPT3BitControlled(null, minorType);
    case (22):
      switch (minorType) {
      // Only minor 1000 selects DPTMedia; every other minor, including -1, gives DPTStatusDHWC.
      case (1000): return new DPTMedia((byte[])null);
      default: return new DPTStatusDHWC((byte[])null);
      }
    case (24):
      return new DPTVarString((byte[])null);
    case (25): return new DPTU4U4((byte[])null);
    case (26): return new DPTSceneInfo((byte[])null);
    case (28): return new DPTUTF8String((byte[])null);
    case (29): return new DPTElectricalEnergy((byte[])null, minorType);
    case (21):
      // Major 21 maps minors 2, 100 to 106, 1000 and 1001 to classes of their own, and 02 is an
      // octal literal equal to 2. Any other minor, including -1, gives DPTStatusGen.
      switch (minorType) {
      case(106): return new DPTStatusAHU((byte[])null);
      case(105): return new DPTStatusRCC((byte[])null);
      case(104): return new DPTFuelTypeSet((byte[])null);
      case(103): return new DPTStatusSDHWC((byte[])null);
      case(102): return new DPTStatusRHC((byte[])null);
      case(101): return new DPTForceSignCool((byte[])null);
      case(100): return new DPTForceSign((byte[])null);
      case(02): return new DPTDeviceControl((byte[])null);
      case(1000): return new DPTRFModeInfo((byte[])null);
      case(1001): return new DPTRFFilterInfo((byte[])null);
      default: return new DPTStatusGen((byte[])null);
      }

    case (202):
      // The default label is written first, but Java matches the explicit case labels wherever
      // they appear. So createDPT(202, 2) returns DPTUCountValue8Z and every other minor returns
      // DPTRelValueZ.
      switch (minorType) {
      default: return new DPTRelValueZ((byte[])null);
      case 02: return new DPTUCountValue8Z((byte[])null, minorType);
      }
    case (204): return new DPTRelSignedValueZ((byte[])null);
    case (206): return new DPT2ByteUnsignedValue8BitEnum((byte[])null, minorType);
    case (220): return new DPTTempHVACAbsNext((byte[])null);
    case (212): return new DPTTempRoomSetpointSetShift((byte[])null);
    case (222):
      switch (minorType) {
        default: return new DPTTempRoomSetpSetF16((byte[])null);
	case(101): return new DPTTempRoomSetpSetShiftF16((byte[])null);
      }

    case (217): return new DPTVersion((byte[])null);
    case (209):
      // Minors 101, 102 and 103 pick their own classes; any other minor, including -1, gives
      // DPTStatusHPM.
      switch (minorType) {
        default: return new DPTStatusHPM((byte[])null);
        case(103): return new DPTStatusWTC((byte[])null);
        case(102): return new DPTStatusCPM((byte[])null);
        case(101): return new DPTTempRoomDemAbs((byte[])null);
      }
    case (210): return new DPTTempFlowWaterDemAbs((byte[])null);
    case (215):
      switch (minorType) {
        default: return new DPTStatusBOC((byte[])null);
        case(101): return new DPTStatusCC((byte[])null);
      }
    case (224): return new DPTTempSupplyAirSetpSet((byte[])null);
    case (207):
      // Minors 101, 102, 104 and 105 pick their own classes; 103 and every other minor give
      // DPTStatusBUC.
      switch (minorType) {
        default: return new DPTStatusBUC((byte[])null);
        case(104): return new DPTActPosDemAbs((byte[])null);
        case(102): return new DPTValueDemBOC((byte[])null);
        case(101):  return new DPTLockSign((byte[])null);
        case(105): return new DPTStatusAct((byte[])null);
      }

    case (211): return new DPTEnergyDemWater((byte[])null);
    case (223): return new DPTEnergyDemAir((byte[])null);
    case (219): return new DPTAlarmInfo((byte[])null);

    case (205):
      // Minors 2 through 7 give DPTDeltaTimeZ, and every other minor, such as 1 or -1, gives
      // DPT2ByteSignedValueZ. Both classes receive the minor type.
      switch (minorType) {
        default: return new DPT2ByteSignedValueZ((byte[])null, minorType);
	case(2):
        case(3):
        case(4):
        case(5):
        case(6):
        case(7): return new DPTDeltaTimeZ((byte[])null, minorType);
      }

    case (213):
      switch (minorType) {
        default: return new DPTTempRoomSetpSet((byte[])null);
	case(101): return new DPTTempDHWSetpSet((byte[])null);
      }
    case (221): return new DPTSerNum((byte[])null);

    case (203):
      // Minors 11 to 15 each have their own class and minors 2 to 7 share DPTTimePeriodZ; the
      // rest, such as 1 or -1, give DPT2ByteUnsignedValueZ. Only DPTUCounterValue, DPTTimePeriodZ
      // and the default receive the minor type.
      switch (minorType) {
        default: return new DPT2ByteUnsignedValueZ((byte[])null, minorType);
        case(15): return new DPTAtmPressureZ((byte[])null);
        case(14): return new DPTPowerKWZ((byte[])null);
        case(13): return new DPTUEICurrent((byte[])null);
        case(12): return new DPTUCounterValue((byte[])null, minorType);
        case(11): return new DPTUFlowRate((byte[])null);
        case(2):
        case(3):
        case(4):
        case(5):
        case(6):
        case(7): return new DPTTimePeriodZ((byte[])null, minorType);
      }

    case (218): return new DPTVolumeLiterZ((byte[])null);
    case (214):
      switch (minorType) {
        default: return new DPTPowerFlowWaterDemHPM((byte[])null);
	case(101): return new DPTPowerFlowWaterDemCPM((byte[])null);
      }
    case (200): return new DPTHeatCoolZ((byte[])null);
    case (201): return new DPT8BitEnumZ((byte[])null, minorType);

    case (216): return new DPTSpecHeatProd((byte[])null);
    case (225): return new DPTScaling((byte[])null, minorType);
    case (230): return new DPTMBusAddress((byte[])null);
    case (229): return new DPTMeteringValue((byte[])null);
    case (235): return new DPTTariffActiveEnergy((byte[])null);

    // Major types 256 to 264 map one to one onto these classes, each of which is given the minor
    // type.
    case (256): return new UINT1(null, minorType);
    case (257): return new UINT2(null, minorType);
    case (258): return new UINT3(null, minorType);
    case (259): return new UINT4(null, minorType);
    case (260): return new UINT5(null, minorType);
    case (261): return new UINT6(null, minorType);
    case (262): return new UINT7(null, minorType);
    case (263): return new UINT8(null, minorType);
    case (264): return new UINT16(null, minorType);
    
    // Major types 512 to 516 likewise map one to one, each also given the minor type.
    case (512): return new BYTE3(null, minorType);
    case (513): return new BYTE6(null, minorType);
    case (514): return new BYTE8(null, minorType);
    case (515): return new BYTE10(null, minorType);
    case (516): return new BYTE14(null, minorType);
    }

    // Reached for any major type the switch does not list, so the numeric path never returns null.
    // For example, createDPT(27, 1) returns DPTGeneric(27, 1), the same major type that
    // realCreateDPT uses for "DPTCombinedInfoOnOff".
    return new DPTGeneric(majorType, minorType);
  }

  /**
   * Creates an instance of the KNX Datapoint Type (DPT) identified by its string identifier. Recognizes some of the datapoint types supported by
   * the KNX/EIB core bundles. <i>minorType</i> of the created DPT instance is
   * set to the given value.
   * @param trimmedClassName - the case-sensitive Name of the DPT class (the class that represents the desired DPT type - 
   * for example &quot;DPTTime&quot;) without the preceding &quot;full-qualified&quot; package name.
   * @param minorType - the dependent of the major type <i>minorType</i> of the desired DPT. If -1 is specified, the instance of the
   *                  <i>default</i> DPT for classname is retrieved.  
   * @exception IllegalArgumentException In case of an unsupported or unknown trimmedClassName.
   */
  public static DPT createDPT(String trimmedClassName, int minorType) throws DPTException {
    // realCreateDPT signals an unknown name with null, and this overload turns that into an
    // IllegalArgumentException, so unlike the Bundle overload it never loads a class. The name
    // must match exactly: a package prefix or surrounding spaces prevent a match.
    DPT result = realCreateDPT(trimmedClassName, minorType);
    
    if (result == null)
      throw new IllegalArgumentException("The specified major type is not supported: " + trimmedClassName);
    
    return result;
  }//createDPT


  /**
   * Creates an instance of a KNX Datapoint Type (DPT), possibly a custom one whose 
   * implementation class is loaded from the given bundle.
   * @param dpType - the identifier of the KNX datapoint type, in one of the following forms:
   * <ul>
   *   <li> a decimal major type;
   *   <li> a DPT identifier in which the <i>major</i> and the <i>minor</i> types are separated 
   *        by a dot (.); 
   *   <li> a DPT identifier in which the <i>major</i> type (or type name) and the <i>minor</i> type are separated 
   *        by a comma (,);
   *   <li> the DPT type name without the package prefix, or the full class name of a custom DPT
   *        class available in <i>bundle</i>.
   * </ul> 
   * @param bundle - the bundle used to load a custom DPT class; it must be active.
   * @exception IllegalStateException  In case a custom class has to be loaded and the bundle is not active.
   * @exception ClassNotFoundException
   * @exception NoSuchMethodException
   * @exception InstantiationException
   * @exception IllegalAccessException
   * @exception InvocationTargetException
   */
  public static DPT createDPT(String dpType, Bundle bundle) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, DPTException {
    // The value -1 in majorType and minorType marks "not given" and later steps test against it,
    // so input that parses to a major type of -1 is treated as not numeric.
    DPT result = null;
    int majorType = -1;
    String className = null;
    String minorStr = null;
    int minorType = -1;

    // Throws NullPointerException if dpType is null. Spaces around the whole identifier are
    // removed here, and spaces around each part are removed after splitting.
    dpType = dpType.trim();
    //1. check for comma, split
    int ind = dpType.indexOf(',');
    // A comma takes precedence over a dot: the text before the first comma is the major type or
    // class name, and the rest is the minor type. For example, "DPTTime, 3" gives className
    // "DPTTime" and minorStr "3", and "9, 1" gives className "9", which step 3 parses to 9.
    if (ind != -1) {
      className = dpType.substring(0, ind).trim(); 
      minorStr = dpType.substring(ind+1).trim();  
    }
    else {
      // Without a comma, the whole text is the class name unless the dot split below shows it to
      // be numeric.
      className = dpType;
      //2. check for dot, split
      ind = dpType.lastIndexOf('.');
      // The last dot is used, so a full class name such as "pkg.sub.MyType" is tested as
      // "pkg.sub". That fails to parse and leaves className as the full name, while "9.001" gives
      // majorType 9 and minorStr "001".
      if (ind != -1) {
        String test = dpType.substring(0, ind).trim();
        //2.1. if it is decimal number, then assign majorType; 
        try {
          // The text is split only when the part before the dot is a decimal integer; a
          // NumberFormatException leaves majorType, className and minorStr unchanged.
          majorType = Integer.parseInt(test);
          className = test;  
          minorStr = dpType.substring(ind+1).trim();
        }
        catch(NumberFormatException ex) {}           
      }
    }
    //3. check if majorType is initialized 
    if (majorType == -1)
      try {
        // Covers a plain number such as "7" and the part before a comma. A class name fails to
        // parse here, and majorType stays -1.
        majorType = Integer.parseInt(className);
      }
      catch(NumberFormatException ex) {}           
    //4. decode minorStr
    if (minorStr != null)
      try {
        // A leading-zero minor such as "001" parses as decimal 1. Text that is not an integer, as
        // in "9.abc", leaves minorType at -1 without an error, so that input behaves like "9".
        minorType = Integer.parseInt(minorStr);
      }
      catch(NumberFormatException ex) {}                    
   
    if (majorType != -1) {
      // Any numeric major type resolves here, because the numeric overload never returns null. The
      // bundle is therefore only used on the class-name path.
      result = createDPT(majorType, minorType);
    }
    else {
      // A name known to realCreateDPT is built directly; only an unknown name falls through to the
      // bundle.
      result = realCreateDPT(className, minorType);
      if (result == null) {
        // The bundle must be exactly ACTIVE; any other state, including STARTING, throws before
        // loadClass is tried.
        if (bundle.getState() != Bundle.ACTIVE)
          throw new IllegalStateException("The bundle#" + bundle.getBundleId() + ", that provides the custom DPT type '" + className + "' is not started");
        
        // The name is resolved through the bundle's class loading, so it must be fully qualified.
        // A short name that realCreateDPT did not match ends in ClassNotFoundException here.
        Class clazz = bundle.loadClass(className);
        if (-1 != minorType) {          
          // With a minor type given, the class must declare a constructor taking a single int, or
          // NoSuchMethodException is thrown. getDeclaredConstructor also finds non-public
          // constructors, but newInstance still enforces access and throws IllegalAccessException
          // for one that cannot be reached.
          Constructor constr = clazz.getDeclaredConstructor(CONSTRUCTOR_PARAMS);
          // Reflection unboxes the Integer for the int parameter. An exception thrown by the
          // constructor arrives wrapped in InvocationTargetException, and a class that does not
          // implement DPT fails the cast with ClassCastException.
          result = (DPT)constr.newInstance(new Integer(minorType));
        }
        else
          result = (DPT)clazz.newInstance();          
      }//if
    }
    
    // result is non-null here, because each branch either assigns an object or throws.
    return result;
  }
    
  /**
   * Compares the name exactly and case-sensitively against each known class name in turn and
   * returns the first match, or null when none matches; a null name matches nothing, since
   * String.equals(null) is false. Unlike the numeric switch, the minor type never selects a
   * different class here: "DPT2ByteUnsignedValue" with minor 5 stays DPT2ByteUnsignedValue,
   * whereas createDPT(7, 5) gives DPTTimePeriod.
   */
  private static DPT realCreateDPT(String trimmedClassName, int minorType) throws DPTException {
    if ("DPTBoolean".equals(trimmedClassName)) {
      return new DPTBoolean(null, minorType);
    }

    if ("DPT1BitControlled".equals(trimmedClassName)) {
      return new DPT1BitControlled(null, minorType);
    }

    if ("DPT3BitControlled".equals(trimmedClassName)) {
      return new DPT3BitControlled(null, minorType);
    }

    if ("DPTCharacterSet".equals(trimmedClassName)) {
      return new DPTCharacterSet(null, minorType);
    }

    if ("DPT8BitUnsignedValue".equals(trimmedClassName)) {
      return new DPT8BitUnsignedValue(null, minorType);
    }

    if ("DPT8BitSignedValue".equals(trimmedClassName)) {
      return new DPT8BitSignedValue(null, minorType);
    }

    if ("DPTStatusWithMode".equals(trimmedClassName)) {
      return new DPTStatusWithMode(null, minorType);
    }

    if ("DPT2ByteUnsignedValue".equals(trimmedClassName)) {
      return new DPT2ByteUnsignedValue(null, minorType);
    }

    if ("DPTTimePeriod".equals(trimmedClassName)) {
      return new DPTTimePeriod(null, minorType);
    }

    if ("DPT2ByteSignedValue".equals(trimmedClassName)) {
      return new DPT2ByteSignedValue(null, minorType);
    }

    if ("DPTDeltaTime".equals(trimmedClassName)) {
      return new DPTDeltaTime(null, minorType);
    }

    if ("DPT2ByteFloatValue".equals(trimmedClassName)) {
      return new DPT2ByteFloatValue(null, minorType);
    }

    if ("DPTTime".equals(trimmedClassName)) {
      return new DPTTime(null, minorType);
    }

    if ("DPTDate".equals(trimmedClassName)) {
      return new DPTDate(null, minorType);
    }

    if ("DPT4ByteUnsignedValue".equals(trimmedClassName)) {
      return new DPT4ByteUnsignedValue(null, minorType);
    }

    if ("DPT4ByteSignedValue".equals(trimmedClassName)) {
      return new DPT4ByteSignedValue(null, minorType);
    }

    if ("DPT4ByteFloatValue".equals(trimmedClassName)) {
      return new DPT4ByteFloatValue(null, minorType);
    }

    if ("DPTAccess".equals(trimmedClassName)) {
      return new DPTAccess(null, minorType);
    }

    if ("DPTString".equals(trimmedClassName)) {
      return new DPTString((byte[])null, minorType);
    }

    if ("DPTSceneNum".equals(trimmedClassName)) {
      return new DPTSceneNum((byte[])null);
    }

    if ("DPTSceneControl".equals(trimmedClassName)) {
      return new DPTSceneControl((byte[])null, minorType);
    }

    if ("DPTDateTime".equals(trimmedClassName)) {
      return new DPTDateTime((byte[])null, minorType);
    }

    if ("DPT8BitEnum".equals(trimmedClassName)) {
      return new DPT8BitEnum(null, minorType);
    }

    if ("DPTStatusGen".equals(trimmedClassName)) {
      return new DPTStatusGen((byte[])null);
    }
    if ("DPTForceSign".equals(trimmedClassName)) {
      return new DPTForceSign((byte[])null);
    }
    if ("DPTForceSignCool".equals(trimmedClassName)) {
      return new DPTForceSignCool((byte[])null);
    }
    if ("DPTStatusRHC".equals(trimmedClassName)) {
      return new DPTStatusRHC((byte[])null);
    }
    if ("DPTStatusSDHWC".equals(trimmedClassName)) {
      return new DPTStatusSDHWC((byte[])null);
    }
    if ("DPTFuelTypeSet".equals(trimmedClassName)) {
      return new DPTFuelTypeSet((byte[])null);
    }
    if ("DPTStatusRCC".equals(trimmedClassName)) {
      return new DPTStatusRCC((byte[])null);
    }
    if ("DPTStatusAHU".equals(trimmedClassName)) {
      return new DPTStatusAHU((byte[])null);
    }

    if ("DPTDeviceControl".equals(trimmedClassName)) {
      return new DPTDeviceControl((byte[])null);
    }
    if ("DPTRFModeInfo".equals(trimmedClassName)) {
      return new DPTRFModeInfo((byte[])null);
    }
    if ("DPTRFFilterInfo".equals(trimmedClassName)) {
      return new DPTRFFilterInfo((byte[])null);
    }
    if ("DPTStatusDHWC".equals(trimmedClassName)) {
      return new DPTStatusDHWC((byte[])null);
    }
    if ("DPTMedia".equals(trimmedClassName)) {
      return new DPTMedia((byte[])null);
    }
    
    if ("DPT2BitEnum".equals(trimmedClassName)) {
      return new DPT2BitEnum(null, minorType);
    }

    if ("DPTVarString".equals(trimmedClassName)) {
      return new DPTVarString((byte[])null);
    }
    if ("DPTU4U4".equals(trimmedClassName)) {
      return new DPTU4U4((byte[])null);
    }
    if ("DPTSceneInfo".equals(trimmedClassName)) {
      return new DPTSceneInfo((byte[])null);
    }
    if ("DPTHeatCoolZ".equals(trimmedClassName)) {
      return new DPTHeatCoolZ((byte[])null);
    }
    if ("DPT8BitEnumZ".equals(trimmedClassName)) {
      return new DPT8BitEnumZ((byte[])null, minorType);
    }
    if ("DPTRelValueZ".equals(trimmedClassName)) {
      return new DPTRelValueZ((byte[])null);
    }
    if ("DPTUCountValue8Z".equals(trimmedClassName)) {
      return new DPTUCountValue8Z((byte[])null, minorType);
    }
    if ("DPT2ByteUnsignedValueZ".equals(trimmedClassName)) {
      return new DPT2ByteUnsignedValueZ((byte[])null, minorType);
    }
    if ("DPTTimePeriodZ".equals(trimmedClassName)) {
      return new DPTTimePeriodZ((byte[])null, minorType);
    }
    if ("DPTUFlowRate".equals(trimmedClassName)) {
      return new DPTUFlowRate((byte[])null);
    }
    if ("DPTUCounterValue".equals(trimmedClassName)) {
      return new DPTUCounterValue((byte[])null, minorType);
    }
    if ("DPTUEICurrent".equals(trimmedClassName)) {
      return new DPTUEICurrent((byte[])null);
    }
    if ("DPTPowerKWZ".equals(trimmedClassName)) {
      return new DPTPowerKWZ((byte[])null);
    }
    if ("DPTAtmPressureZ".equals(trimmedClassName)) {
      return new DPTAtmPressureZ((byte[])null);
    }
    if ("DPTRelSignedValueZ".equals(trimmedClassName)) {
      return new DPTRelSignedValueZ((byte[])null);
    }
    if ("DPTDeltaTimeZ".equals(trimmedClassName)) {
      return new DPTDeltaTimeZ((byte[])null, minorType);
    }
    if ("DPT2ByteSignedValueZ".equals(trimmedClassName)) {
      return new DPT2ByteSignedValueZ((byte[])null, minorType);
    }
    if ("DPT2ByteUnsignedValue8BitEnum".equals(trimmedClassName)) {
      return new DPT2ByteUnsignedValue8BitEnum((byte[])null, minorType);
    }

    if ("DPTStatusBUC".equals(trimmedClassName)) {
      return new DPTStatusBUC((byte[])null);
    }
    if ("DPTLockSign".equals(trimmedClassName)) {
      return new DPTLockSign((byte[])null);
    }
    if ("DPTValueDemBOC".equals(trimmedClassName)) {
      return new DPTValueDemBOC((byte[])null);
    }
    if ("DPTActPosDemAbs".equals(trimmedClassName)) {
      return new DPTActPosDemAbs((byte[])null);
    }
    if ("DPTStatusAct".equals(trimmedClassName)) {
      return new DPTStatusAct((byte[])null);
    }
    if ("DPTStatusHPM".equals(trimmedClassName)) {
      return new DPTStatusHPM((byte[])null);
    }
    if ("DPTTempRoomDemAbs".equals(trimmedClassName)) {
      return new DPTTempRoomDemAbs((byte[])null);
    }
    if ("DPTStatusCPM".equals(trimmedClassName)) {
      return new DPTStatusCPM((byte[])null);
    }
    if ("DPTStatusWTC".equals(trimmedClassName)) {
      return new DPTStatusWTC((byte[])null);
    }
    if ("DPTTempFlowWaterDemAbs".equals(trimmedClassName)) {
      return new DPTTempFlowWaterDemAbs((byte[])null);
    }
    if ("DPTEnergyDemWater".equals(trimmedClassName)) {
      return new DPTEnergyDemWater((byte[])null);
    }
    if ("DPTTempRoomSetpointSetShift".equals(trimmedClassName)) {
      return new DPTTempRoomSetpointSetShift((byte[])null);
    }
    if ("DPTTempRoomSetpSet".equals(trimmedClassName)) {
      return new DPTTempRoomSetpSet((byte[])null);
    }
    if ("DPTTempDHWSetpSet".equals(trimmedClassName)) {
      return new DPTTempDHWSetpSet((byte[])null);
    }
    if ("DPTPowerFlowWaterDemHPM".equals(trimmedClassName)) {
      return new DPTPowerFlowWaterDemHPM((byte[])null);
    }
    if ("DPTPowerFlowWaterDemCPM".equals(trimmedClassName)) {
      return new DPTPowerFlowWaterDemCPM((byte[])null);
    }
    if ("DPTStatusBOC".equals(trimmedClassName)) {
      return new DPTStatusBOC((byte[])null);
    }
    if ("DPTStatusCC".equals(trimmedClassName)) {
      return new DPTStatusCC((byte[])null);
    }

    if ("DPTSpecHeatProd".equals(trimmedClassName)) {
      return new DPTSpecHeatProd((byte[])null);
    }
    if ("DPTVersion".equals(trimmedClassName)) {
      return new DPTVersion((byte[])null);
    }
    if ("DPTVolumeLiterZ".equals(trimmedClassName)) {
      return new DPTVolumeLiterZ((byte[])null);
    }
    if ("DPTAlarmInfo".equals(trimmedClassName)) {
      return new DPTAlarmInfo((byte[])null);
    }
    if ("DPTTempHVACAbsNext".equals(trimmedClassName)) {
      return new DPTTempHVACAbsNext((byte[])null);
    }
    if ("DPTSerNum".equals(trimmedClassName)) {
      return new DPTSerNum((byte[])null);
    }
    if ("DPTTempRoomSetpSetF16".equals(trimmedClassName)) {
      return new DPTTempRoomSetpSetF16((byte[])null);
    }
    if ("DPTTempRoomSetpSetShiftF16".equals(trimmedClassName)) {
      return new DPTTempRoomSetpSetShiftF16((byte[])null);
    }
    if ("DPTEnergyDemAir".equals(trimmedClassName)) {
      return new DPTEnergyDemAir((byte[])null);
    }
    if ("DPTTempSupplyAirSetpSet".equals(trimmedClassName)) {
      return new DPTTempSupplyAirSetpSet((byte[])null);
    }

    if ("DPTScaling".equals(trimmedClassName)) {
      return new DPTScaling((byte[])null, minorType);
    }
    if ("DPTMeteringValue".equals(trimmedClassName)) {
      return new DPTMeteringValue((byte[])null);
    }
    if ("DPTMBusAddress".equals(trimmedClassName)) {
      return new DPTMBusAddress((byte[])null);
    }
    if ("DPTTariffActiveEnergy".equals(trimmedClassName)) {
      return new DPTTariffActiveEnergy((byte[])null);
    }

    if ("BYTE3".equals(trimmedClassName)) {
      return new BYTE3(null, minorType);
    }
    if ("BYTE6".equals(trimmedClassName)) {
      return new BYTE6(null, minorType);
    }
    if ("BYTE8".equals(trimmedClassName)) {
      return new BYTE8(null, minorType);
    }
    if ("BYTE10".equals(trimmedClassName)) {
      return new BYTE10(null, minorType);
    }
    if ("BYTE14".equals(trimmedClassName)) {
      return new BYTE14(null, minorType);
    }

    if ("UINT1".equals(trimmedClassName)) {
      return new UINT1(null, minorType);
    }
    if ("UINT2".equals(trimmedClassName)) {
      return new UINT2(null, minorType);
    }
    if ("UINT3".equals(trimmedClassName)) {
      return new UINT3(null, minorType);
    }
    if ("UINT4".equals(trimmedClassName)) {
      return new UINT4(null, minorType);
    }
    if ("UINT5".equals(trimmedClassName)) {
      return new UINT5(null, minorType);
    }
    if ("UINT6".equals(trimmedClassName)) {
      return new UINT6(null, minorType);
    }
    if ("UINT7".equals(trimmedClassName)) {
      return new UINT7(null, minorType);
    }
    if ("UINT8".equals(trimmedClassName)) {
      return new UINT8(null, minorType);
    }
    if ("UINT16".equals(trimmedClassName)) {
      return new UINT16(null, minorType);
    }

    // Types without a dedicated class are represented generically
    if ("DPTCombinedInfoOnOff".equals(trimmedClassName)) {
      // These names have no class of their own and map to DPTGeneric with a fixed major type.
      // Major 27 is not a case in the numeric switch, so createDPT(27, m) reaches the same
      // DPTGeneric through the fallback.
      return new DPTGeneric(27, minorType);
    }
    if ("DPTActiveEnergyV64".equals(trimmedClassName)) {
      // Three names share major type 29, but the numeric switch maps 29 to DPTElectricalEnergy, so
      // "DPTActiveEnergyV64" and "29" yield different classes.
      return new DPTGeneric(29, minorType);
    }
    if ("DPTApparantEnergyV64".equals(trimmedClassName)) {
      return new DPTGeneric(29, minorType);
    }
    if ("DPTReactiveEnergyV64".equals(trimmedClassName)) {
      return new DPTGeneric(29, minorType);
    }
    if ("DPTChannelActivation24".equals(trimmedClassName)) {
      return new DPTGeneric(30, minorType);
    }

    if ("DPTColourRGB".equals(trimmedClassName)) {
      // 0xE8 is 232. This value and the ones that follow here (232, 234, 237, 238, 240 and 241)
      // are not cases in the numeric switch, so passing the number instead of the name gives the
      // same DPTGeneric result.
      return new DPTGeneric(0xE8, minorType);
    }
    if ("DPTLanguageCodeAlpha2SCII".equals(trimmedClassName)) {
      return new DPTGeneric(0xEA, minorType);
    }
    if ("DPTDALIControlGearDiagnostic".equals(trimmedClassName)) {
      return new DPTGeneric(0xED, minorType);
    }
    if ("DPTDALIDiagnostics".equals(trimmedClassName)) {
      return new DPTGeneric(0xEE, minorType);
    }
    if ("DPTCombinedPosition".equals(trimmedClassName)) {
      return new DPTGeneric(0xF0, minorType);
    }
    if ("DPTStatusSAB".equals(trimmedClassName)) {
      return new DPTGeneric(0xF1, minorType);
    }
    // Returned for any name not listed, including "DPTUTF8String" and "DPTElectricalEnergy", which
    // the numeric switch builds only for majors 28 and 29. Callers treat null as an unknown name.
    return null;
  }

}
