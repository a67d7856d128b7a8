package com.zalnoren.mbs.impl.services.peripheral.remote;

import com.zalnoren.mbs.services.peripheral.DefaultDriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DefaultDriverInfo;
import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.PeripheralError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for converting peripherals and descriptors to and from maps.
 */
public final class PeripheralRemoteUtils implements PeripheralRemoteConstants {

  /**
   * Returns peripherals info.
   * 
   * @param perAdmin
   *          the peripheral admin
   * @param peripherals
   *          the peripherals
   * 
   * @return the info maps of all peripherals
   */
  public static Map[] getPeripheralsInfo(PeripheralAdmin perAdmin,
      Peripheral[] peripherals) {
    // A null peripherals array throws NullPointerException; an empty one yields an empty array.
    // Result indexes match input indexes.
    int peripheralsCount = peripherals.length;
    Map[] peripheralsInfo = new HashMap[peripheralsCount];
    for (int i = 0; i < peripheralsCount; i++) {
      Map peripheralInfo = getPeripheralInfo(perAdmin,
          peripherals[i]);
      peripheralsInfo[i] = peripheralInfo;
    }
    return peripheralsInfo;
  }

  /**
   * Returns peripheral info.
   * 
   * @param p
   *          the peripheral
   * 
   * @return the peripheral info
   */
  public static Map getPeripheralInfo(PeripheralAdmin perAdmin, Peripheral p) {
    // Capacities in this class are sized to the number of keys the map can hold with a load factor
    // of 1, so the map never rehashes. Here 11 is at most 11 keys: UID, Persistent ID, Status,
    // Interface and Properties always, plus up to six optional ones. Other counts are not checked
    // against it, and extra keys only cost a resize.
    Map peripheralInfo = new HashMap(11, 1);

    // uid
    String uid = p.getUID();
    peripheralInfo.put("UID", uid);

    // persistent
    String persID = p.getPersistentID();
    peripheralInfo.put("Persistent ID", persID);

    // status
    int status = p.getStatus();
    peripheralInfo.put("Status", new Integer(status));

    // operation error
    PeripheralError exc = p.getError();
    // The error map gets a "Message" key only when the message is non-null; "Code" is always
    // present, so a reader can test for the error by "Code".
    if (exc != null) {
      Map peripheralError;
      String errorMessage = exc.getMessage();
      if (errorMessage != null) {
        peripheralError = new HashMap(2, 1);
        peripheralError.put("Message", errorMessage);
      } else {
        peripheralError = new HashMap(1, 1);
      }
      int errorCode = exc.getCode();
      peripheralError.put("Code", new Integer(errorCode));
      peripheralInfo.put("OperationError", peripheralError);
    }

    // optional values only if not null
    String configuredPID = p.getConfiguredPID();
    if (configuredPID != null) {
      peripheralInfo.put("ConfiguredPID", configuredPID);
    }
    String model = p.getModel();
    if (model != null) {
      peripheralInfo.put("Model", model);
    }
    String name = p.getName();
    if (name != null) {
      peripheralInfo.put("Name", name);
    }
    String vendor = p.getVendor();
    if (vendor != null) {
      peripheralInfo.put("Vendor", vendor);
    }
    String version = p.getVersion();
    if (version != null) {
      peripheralInfo.put("Version", version);
    }
    String deviceType = p.getType();
    if (deviceType != null) {
      peripheralInfo.put("Type", deviceType);
    }

    // interface
    int interfaceType = p.getInterface();
    peripheralInfo.put("Interface", new Integer(interfaceType));

    // descriptor
    PeripheralDescriptor periphDescr = p.getDescriptor();
    if (periphDescr != null) {
      Map descriptorInfo = getPeripheralDescriptorInfo(perAdmin, periphDescr);
      peripheralInfo.put("PeripheralDescriptor", descriptorInfo);
    }

    // specific properties
    Map specificProperties = p.getSpecificProperties();
    if (specificProperties != null) {
      peripheralInfo.put("SpecificProperties", specificProperties);
    }

    // properties
    Map properties = p.getProperties();
    // Properties is put even when null, so the key is always present, unlike SpecificProperties
    // above.
    peripheralInfo.put("Properties", properties);

    return peripheralInfo;
  }

  /**
   * Generates the 'driver element info' map by the input DriverElementInfo
   * 
   * @param driverElement
   *          the driverElement
   * @return 'driver element info' map
   */
  private static Map getDriverElementInfo(DriverElementInfo driverElement) {
    Map driverElementInfo = new HashMap(5, 1);

    // uid
    String uid = driverElement.getUID();
    driverElementInfo.put("UID", uid);

    // runtime version
    String runtimeVersion = driverElement.getRuntimeVersion();
    if (runtimeVersion != null) {
      driverElementInfo.put("RuntimeVersion",
          runtimeVersion);
    }

    // required version
    String requiredVersion = driverElement.getRequiredVersion();
    // RequiredVersion is always put, even as null, while RuntimeVersion and Vendor are put only
    // when non-null.
    driverElementInfo.put("RequiredVersion",
        requiredVersion);

    // vendor
    String vendor = driverElement.getVendor();
    if (vendor != null) {
      driverElementInfo.put("Vendor", vendor);
    }

    // type
    int type = driverElement.getType();
    driverElementInfo.put("Type", new Integer(
        type));

    return driverElementInfo;
  }

  /**
   * Generates <code>PeriperalDescriptor</code> through input map data
   * 
   * @param descrExt
   *          source Map with data for peripheral descriptor creation
   * @return <code>PeriperalDescriptor</code> for source
   */
  public static PeripheralDescriptor createPeripheralDescriptor(Map descrExt) {
    DefaultPeripheralDescriptor periphDescr = new DefaultPeripheralDescriptor();
    // createPeripheralDescriptor expects a two-level map: UID, MatchProperties,
    // SpecificPropertyNames and DriverInfo come from the nested "PeripheralDescriptor" map, while
    // Name, Vendor, Version and Type come from the outer map itself. A missing nested map fails
    // with a NullPointerException on the UID lookup, and a nested map that is not a HashMap fails
    // the cast.
    Map periphDescriptor = (HashMap) descrExt.get("PeripheralDescriptor");

    // UID
    final String uid = (String) periphDescriptor.get("UID");
    if (uid == null)
      throw new IllegalArgumentException("Missing UID property ");
    periphDescr.setUID(uid);

    // Name
    String name = (String) descrExt.get("Name");
    if (name != null)
      periphDescr.setName(name);

    // Vendor
    String vendor = (String) descrExt.get("Vendor");
    if (vendor != null)
      periphDescr.setVendor(vendor);

    // Version
    String version = (String) descrExt.get("Version");
    if (version != null)
      periphDescr.setVersion(version);

    // Type
    String deviceType = (String) descrExt.get("Type");
    if (deviceType != null)
      periphDescr.setType(deviceType);

    // MatchProperties
    Map matchProperties = (Map) periphDescriptor.get("MatchProperties");
    if (matchProperties == null) {
      throw new IllegalArgumentException("Missing property : MatchProperties");
    }
    periphDescr.setMatchProperties(matchProperties);

    // SpecificPropertyNames
    String[] specificPropNames = (String[]) periphDescriptor
        .get("SpecificPropertyNames");
    if (specificPropNames != null) {
      periphDescr.setSpecificPropertyNames(specificPropNames);
    }

    // DriverInfo
    // A driver info map made by getDriverInfo is turned back into a DriverInfo; its status, error
    // and runtime versions are not taken over.
    Object driverInfo = periphDescriptor.get("DriverInfo");
    if (driverInfo instanceof Map) {
      Map info = (Map) driverInfo;
      Map[] elementsInfo = (Map[]) info.get("DriverElementsInfo");
      DriverElementInfo[] elements = null;
      if (elementsInfo != null) {
        elements = new DriverElementInfo[elementsInfo.length];
        for (int i = 0; i < elementsInfo.length; i++) {
          elements[i] = new DefaultDriverElementInfo((String) elementsInfo[i].get("UID"),
              (String) elementsInfo[i].get("Vendor"), (String) elementsInfo[i].get("RequiredVersion"),
              ((Integer) elementsInfo[i].get("Type")).intValue());
        }
      }
      driverInfo = new DefaultDriverInfo(elements, (String) info.get("FPID"), (String) info.get("PID"),
          (Map) info.get("ConfigurationProperties"));
    }
    if (driverInfo != null) {
      periphDescr.setDriverInfo((DriverInfo) driverInfo);
    }

    return periphDescr;
  }

  /**
   * Generates array <code>PeriperalDescriptor</code> through input
   * <code>descriptorsInfo</code> data
   * 
   * @param descriptorsInfo
   *          source Map with data for peripheral descriptor creation
   * @return <code>PeriperalDescriptor</code> array for source
   */
  public static PeripheralDescriptor[] createPeripheralDescriptors(
      Map[] descriptorsInfo) {
    int descriptorsCount = descriptorsInfo.length;
    ArrayList descriptorsList = new ArrayList(descriptorsCount);
    for (int i = 0; i < descriptorsCount; i++) {
      // Null entries in the input are skipped, so the result can be shorter than the input and its
      // indexes need not match.
      if (descriptorsInfo[i] != null) {
        PeripheralDescriptor periphDescr = createPeripheralDescriptor(descriptorsInfo[i]);
        descriptorsList.add(periphDescr);
      }
    }

    PeripheralDescriptor[] descriptors = new PeripheralDescriptor[descriptorsList
        .size()];
    // toArray with a presized array fills and returns that same typed array, which keeps the cast
    // to PeripheralDescriptor[] valid.
    descriptors = (PeripheralDescriptor[]) descriptorsList.toArray(descriptors);
    return descriptors;
  }

  /**
   * Generates the 'driver element info' array by the input DriverElementInfo
   * array
   * 
   * @param driverElements
   *          the DriverElementInfo array
   * @return 'driver element info' array
   */
  public static Map[] getDriverElementsInfo(DriverElementInfo[] driverElements) {
    // A null element array yields null rather than an empty array; getDriverInfo relies on this to
    // leave out the "DriverElementsInfo" key.
    if (driverElements == null)
      return null;

    int driverElementsCount = driverElements.length;
    Map[] driverElementsInfo = new HashMap[driverElementsCount];
    for (int i = 0; i < driverElementsCount; i++) {
      Map periphDescr = getDriverElementInfo(driverElements[i]);
      driverElementsInfo[i] = periphDescr;
    }
    return driverElementsInfo;
  }

  /**
   * Returns all descriptors generated maps          
   * @param elements   - the PeripheralDescriptor elements
   * @return           - generated maps,each represent one descriptor by the input 
   * <code>Peripheral Descriptor</code>
   *
   */  
  public static Map[] getPeripheralDescriptorsInfo(PeripheralAdmin perAdmin,
      PeripheralDescriptor[] elements) {
    // As with peripherals, a null array throws and each result index matches the input index.
    int descriptorsCount = elements.length;
    Map[] elementsInfo = new HashMap[descriptorsCount];
    for (int i = 0; i < descriptorsCount; i++) {
      Map periphDescr = getPeripheralDescriptorInfo(perAdmin,
          elements[i]);
      elementsInfo[i] = periphDescr;
    }
    return elementsInfo;
  }
    
  /**
   * Generates the 'peripheral descriptor info' map by the input peripheral
   * descriptor
   * 
   * @param periphDescr
   *          the peripheral descriptor
   * @return 'peripheral descriptor info' map
   */
  public static Map getPeripheralDescriptorInfo(PeripheralAdmin perAdmin,
      PeripheralDescriptor periphDescr) {
    Map descrInfo = new HashMap(4, 1);

    // uid
    String uid = periphDescr.getUID();
    descrInfo.put("UID", uid);

    // driverinfo
    DriverInfo driverInfo = periphDescr.getDriverInfo();
    if (driverInfo != null) {
      Map osgiInfo = getDriverInfo(driverInfo);
      descrInfo.put("DriverInfo", osgiInfo);
    }
    // matchProperties
    Map descriptorProperties = periphDescr.getMatchProperties();
    descrInfo.put("MatchProperties", descriptorProperties);

    // specific property names
    String[] specificPropNames = periphDescr.getSpecificPropertyNames();
    if (specificPropNames != null) {
      descrInfo.put("SpecificPropertyNames", specificPropNames);
    }

    // defaultProperties
    DefaultPeripheralDescriptor dpd = (DefaultPeripheralDescriptor) periphDescr;
    Map dpdInfo = new HashMap(5, 1);
    dpdInfo.put("peripheralDescriptorName", dpd.getName());
    dpdInfo.put("peripheralDescriptorType", dpd.getType());
    dpdInfo.put("peripheralDescriptorVendor", dpd.getVendor());
    dpdInfo.put("peripheralDescriptorVersion", dpd.getVersion());
    dpdInfo.put("peripheralDescriptorModel", dpd.getModel());
    descrInfo.put("DefaultProperties", dpdInfo);

    String dUID = periphDescr.getUID();
    // The enabled flag is stored as the string "true" or "false", not as a Boolean, so readers of
    // the map must parse it. perAdmin must be non-null here, which also holds for every caller
    // passing through getPeripheralInfo with a descriptor.
    boolean en = perAdmin.isDescriptorEnabled(dUID);
    descrInfo.put("enabled", Boolean.toString(en));

    // genericProperties
    Map descriptorGProp = periphDescr.getProperties();
    descrInfo.put("GenericProperties", descriptorGProp);

    return descrInfo;
  }

  /**
   * @param driver
   *          the driver
   * @return the driver info
   */
  public static Map getDriverInfo(DriverInfo driver) {
    Map driverInfo = new HashMap(6, 1);
    Integer status = new Integer(driver.getStatus());

    // status
    driverInfo.put("Status", status);

    // operation error
    DriverError perExc = driver.getError();
    if (perExc != null) {
      Map operationError = getDriverErrorInfo(perExc);
      driverInfo.put("OperationError", operationError);
    }

    // driver elements info
    DriverElementInfo[] driverElements = driver.getDriverElementsInfo();
    Map[] driverElementsInfo = getDriverElementsInfo(driverElements);
    if (driverElementsInfo != null) {
      driverInfo.put("DriverElementsInfo", driverElementsInfo);
    }

    // configuration properties
    Map configProperties = driver.getConfigurationProperties();
    if (configProperties != null) {
      driverInfo.put("ConfigurationProperties", configProperties);
    }

    // the factory PID
    String fpid = driver.getFPID();
    if (fpid != null) {
      driverInfo.put("FPID", fpid);
    }

    // the singleton PID
    String pid = driver.getPID();
    if (pid != null) {
      driverInfo.put("PID", pid);
    }

    return driverInfo;
  }

  /**
   * @param exc
   *          the driver error
   * @return the driver error description
   */
  public static Map getDriverErrorInfo(DriverError exc) {
    // Builds the same shape as the peripheral error map: "Code" always, "Message" only when not
    // null.
    Map driverError;
    String errorMessage = exc.getMessage();
    if (errorMessage != null) {
      driverError = new HashMap(2, 1);
      driverError.put("Message", errorMessage);
    } else {
      driverError = new HashMap(1, 1);
    }

    driverError.put("Code", new Integer(exc.getCode()));
    return driverError;
  }

  /**
   * Private so the class, holding only static helpers, cannot be instantiated.
   */
  private PeripheralRemoteUtils() {
    // No instances for this class
  }
}
