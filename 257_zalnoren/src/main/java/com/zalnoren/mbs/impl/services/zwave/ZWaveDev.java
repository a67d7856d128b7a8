/*
 * Models one Z-Wave node as the controller sees it: its protocol info, its supported, controlled
 * and secure command class lists, and one map per endpoint from command class id to a
 * ClassInfoProvider. readFullDeviceInfo runs discovery in a fixed order: manufacturer info,
 * security, versions, multichannel, provider creation, merging endpoint classes, then cache
 * filling. It then persists through the inner DataStore and asks the controller to configure the
 * node. For sleeping nodes, frames, DelayedMessages and association tasks are queued, and
 * wakeEventReceived runs this object as a Runnable that drains them and rereads the info.
 * ZWaveDeviceImpl exposes the state through the ZWaveDevice interface, and most work runs under
 * controller.generalLock followed by readFullDeviceInfoSync.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.AlarmInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationGroupInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BarrierOperatorInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySensorInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BinarySwitchInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CentralSceneInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClassInfoProvider;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClockInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ColorSwitchInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ConfigurationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.DeviceResetLocallyInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.DoorLockLoggingInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ManufacturerSpecificInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MeterInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSensorInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultilevelSwitchInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.PowerLevelInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ProtectionInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.SensorAlarmInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanModeInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatFanStateInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatModeInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetPointInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatSetbackInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ThermostatStateInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.TimeParametersInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.UserCodeInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.WakeUpInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ZWavePlusInfo;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ResponseListener;
import com.zalnoren.mbs.services.zwave.ZWaveDevUtils;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

@LogSource
public class ZWaveDev implements Runnable
{
  /**
   * Shared by all instances; most debug traces below are wrapped in a logger.enabled check, so
   * their argument arrays are only built when tracing is on.
   */
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDev.class);
  // Frame types expected in response to a node info request
  private static final int[] GET_COMMAND_CLASS_INFO_RESPONSE_CMDS = {0x60, 0x49}; 
  // Command classes ignored when comparing reported command classes
  private static final int[] IGNORE_COMMAND_CLASS_INFO_RESPONSE_CMDS = {0x20, 0x98}; 
  
  /**
   * Tested against the capability byte; when it is clear and neither FLiRS bit is set, the node
   * counts as sleeping.
   */
  private static final int LISTENING_SUPPORT = 0x80;
  /**
   * Both FLiRS masks are tested against the security byte, not the capability byte; either one set
   * makes the node FLiRS and therefore not sleeping.
   */
  private static final int FLIR_1000MS_SUPPORT_MASK = 0x40;
  private static final int FLIR_250MS_SUPPORT_MASK = 0x20;

  /**
   * Masked to 0..255 by the main constructor, so a node id passed as a negative byte value still
   * compares correctly with controller.myNodeId.
   */
  final int nodeId;
  final int basicType;
  /**
   * Decides whether frames are queued for a wake-up instead of sent, whether readFullDeviceInfo
   * may skip during init, and whether getVersion may query the node.
   */
  public final boolean isSleepingDevice;
  int specificClass, genericClass;
  final int capability;
  /**
   * Supported command classes; hasClass and checkAddEndpointCCsInSupported use
   * Arrays.binarySearch, so lookups assume ascending order, and the array is replaced, not edited,
   * when endpoint classes are merged in.
   */
  public int[] classes;
  /**
   * Snapshot of the classes last received in a node info frame; updateInfo compares new reports
   * against it, so endpoint classes merged into classes later do not look like a change.
   */
  public int[] nifClasses;
  public final ZWaveDeviceImpl zwdev = new ZWaveDeviceImpl();
  /**
   * Holds raw ZWaveDataFrames and DelayedMessages for a sleeping node; every access synchronizes
   * on this Vector, and run() drains it on wake-up.
   */
  private final Vector messages = new Vector();

  private final EventsSender sender;
  /**
   * Source of the serial link, the locks, the provider registry, the time source and the network
   * key used throughout this class.
   */
  public final ZWaveCtrl controller;
  
  /**
   * Controlled command classes from the node info frame; canControlCommandClass binary-searches
   * it, so it must be sorted when non-null.
   */
  int[] controlled = null;
  /**
   * Secure supported classes; rfdiProcessSecureClasses fills and sorts it, and
   * checkAddSecureCCVersion may add class 134 to it.
   */
  public int[] secureClasses = null;
  int[] secureControlled = null;

  /**
   * Indexed by endpoint, with 0 as the root device; each map goes from an Integer command class id
   * to its ClassInfoProvider. ensurezwCCsSize grows the array and updateInfo resets it to a single
   * map.
   */
  HashMap[] zwCCs = new HashMap[] { new HashMap()};
  /**
   * Same layout as zwCCs for providers reached over secure communication.
   */
  HashMap[] zwSecureCCs = new HashMap[] { new HashMap()};
  
  /**
   * Cached Version providers; readFullDeviceInfo and updateInfo refresh them from key 134 of the
   * root maps after each discovery run.
   */
  VersionInfo versions, secureVersions;
  
  /**
   * Filled by rfdiProcessManufacturerSpecific; its cached report is the key for both workaround
   * tables below.
   */
  private ManufacturerSpecificInfo manufacturerInfo;
  MultiChannelInfo channelsInfo, secureChannelsInfo;
  
  /**
   * ManufacturerSpecificReports of devices whose version queries are skipped by doReadVersions;
   * static, so shared by every node.
   */
  static Vector badVersionImplementations = new Vector();
  /**
   * Keyed by a ManufacturerSpecificReport; each value is a Vector of flat triples that
   * getBuggyCmdsInfo walks three elements at a time.
   */
  static Map badCommandImplementations = new HashMap();

  /**
   * Inner lock, always taken after controller.generalLock by readFullDeviceInfo and the public
   * storeDeviceInfo, so the two never nest in the opposite order.
   */
  private final Object readFullDeviceInfoSync = new Object();
  /**
   * Raw security byte from the protocol info; DataStore.readObject resets it to 0 when stored data
   * cannot be read.
   */
  int security = 0x00;
  
  boolean is1000msFLIRS = false;
  boolean is250msFLIRS = false;
  
  /**
   * Lazily set by ZWaveDeviceImpl.isPlus; null means not computed yet.
   */
  Boolean isPlus = null;
  
  private SecurityInfo ccSecurity;
  
  /**
   * Once true, rfdiProcessSecurity no longer starts a secure inclusion and instead talks to the
   * node securely when the controller state allows it.
   */
  boolean hasAlreadyBeenIncludedInTheSecureNetwork = false;
 
  /**
   * Command class id whose cache is being filled, set just before each progress event is fired.
   */
  int fillCacheProcessingClass;

  int msgSentCounter;
  int msgReceivedCounter;
  int msgFailedCounter;
  /**
   * Written during discovery and read through ZWaveDeviceImpl, possibly from another thread, hence
   * volatile; 4 is the starting value and also the value restored when a node lacks class 152.
   */
  public volatile int secureInclusionStatus = 4;
  /**
   * Set step by step during secure inclusion (4, 6, 7, then 5 for basic types 1 and 2), so it
   * records how far the last inclusion got.
   */
  public volatile int secureInclusionLastCommand = 0;
  DataStore infoStorage = new DataStore();
  /**
   * Data format of the stored info this node was restored from; DataStore.readObject overwrites it
   * for older formats and getDataVersion reports it.
   */
  public int createdByDataVersion = DataStore.DATA_VERSION_11;
  
  // true when the last fill of the info caches succeeded for all command classes
  private boolean isAllInfoAvailable = false;
  
  /**
   * Association changes waiting for the node to wake; run() retries only those that failed with
   * NoACKIOException.
   */
  private final Vector associationTasks = new Vector();
  
  public ZWaveDev(ZWaveCtrl controller, EventsSender sender, int nodeId, byte[] deviceInfo)
  {
    // Delegates with the flag false, so the stored device info is read during construction.
    this(controller, sender, nodeId, deviceInfo, false);
  }
  
  public ZWaveDev(ZWaveCtrl controller, EventsSender sender, int nodeId, byte[] deviceInfo, boolean hasAlreadyBeenIncludedInTheSecureNetwork)
  {
    // Parses the raw protocol info bytes into a NodeProtocolInfoData before using the main
    // constructor.
    this(controller, sender, nodeId, new NodeProtocolInfoData(deviceInfo), hasAlreadyBeenIncludedInTheSecureNetwork);
  }
  
  /**
   * Main constructor: derives the sleeping and FLiRS flags from the protocol info and sets the
   * secure inclusion state. When the node is not yet secure-included, it also restores persisted
   * info, which may overwrite fields set here.
   */
  public ZWaveDev(ZWaveCtrl controller, EventsSender sender, int nodeId, NodeProtocolInfoData deviceInfoData, boolean hasAlreadyBeenIncludedInTheSecureNetwork)
  {
    if (logger.enabled)
    {
      logger.trace_debug_new("ZWaveDev.java", 222, 0, "constructor: is secure included: %b", 
    	  hasAlreadyBeenIncludedInTheSecureNetwork);
    }
    capability = deviceInfoData.capability;
    security = deviceInfoData.security;
    // Example: security 0x40 gives 0x40 & 0x40 == 0x40, so is1000msFLIRS is true and the node is
    // not sleeping even without the listening bit.
    is1000msFLIRS = FLIR_1000MS_SUPPORT_MASK == (security & FLIR_1000MS_SUPPORT_MASK);
    is250msFLIRS = FLIR_250MS_SUPPORT_MASK == (security & FLIR_250MS_SUPPORT_MASK);
    // Example: capability 0x53 gives 0x53 & 0x80 == 0, so the node is sleeping unless one of the
    // FLiRS bits is set.
    isSleepingDevice = (capability & LISTENING_SUPPORT) == 0 && !is1000msFLIRS && !is250msFLIRS;
    // Example: a node id of -24 (byte 0xE8) becomes 232.
    this.nodeId = 0xFF & nodeId;
    
    this.genericClass = deviceInfoData.genericClass;
    this.basicType = deviceInfoData.basicType;
    this.specificClass = deviceInfoData.specificClass;
    this.sender = sender;
    this.controller = controller;
    this.hasAlreadyBeenIncludedInTheSecureNetwork = hasAlreadyBeenIncludedInTheSecureNetwork;
    if (hasAlreadyBeenIncludedInTheSecureNetwork)
    {
      // The controller's own node keeps the starting status 4 here; any other already included
      // node starts at status 0 with last command 6.
      if (nodeId != controller.myNodeId)
      {
        secureInclusionStatus = 0;
        secureInclusionLastCommand = nodeId == controller.myNodeId ? 8 : 6;
      }
    }
    // Restore the stored device info when the device is not already included
    if  (!hasAlreadyBeenIncludedInTheSecureNetwork)
    {
    	// Reads persisted info through DataStore; if reading fails, DataStore writes the current,
    	// mostly default info instead.
    	infoStorage.readStoredDeviceInfo();
    }
  }
  
  /**
   * Builds a node whose protocol info is unknown: every type field is -1, it counts as already
   * secure-included, and a SecurityInfo is pre-registered under 152 in the root map. No stored
   * info is read.
   */
  public ZWaveDev(ZWaveCtrl controller, EventsSender sender, int nodeId)
  {
    hasAlreadyBeenIncludedInTheSecureNetwork = true;
    this.nodeId = nodeId;
    this.controller = controller;
    capability = -1;
    security = -1;
    is1000msFLIRS = false;
    is250msFLIRS = false;
    isSleepingDevice = false;
    genericClass = -1;
    basicType = -1;
    specificClass = -1;
    ccSecurity = new SecurityInfo(controller, this, 0);
    zwCCs[0].put(new Integer(152), ccSecurity);
    this.sender = sender;
  }

  /**
   * True only after the channelsInfo cache reports at least one endpoint, so it stays false until
   * multichannel discovery has filled it.
   */
  public boolean isMultiChannel()
  {
    return ((channelsInfo != null) && (channelsInfo.getCachedEndpoints() >= 1));
  }

  public boolean isSecureMultiChannel()
  { 
    return ((secureChannelsInfo != null) && (secureChannelsInfo.getCachedEndpoints() >= 1));
  }

  /**
   * Equality uses the node id and protocol info only, not command classes or cached provider
   * state; hashCode mixes the same six fields, so the two agree.
   */
  public boolean equals(Object o)
  {
    boolean result = this == o;
    if (!result && o instanceof ZWaveDev)
    {
      ZWaveDev other = (ZWaveDev) o;
      result = other.isSleepingDevice == isSleepingDevice && 
        other.basicType == basicType && 
        other.capability == capability && 
        other.genericClass == genericClass && 
        other.nodeId == nodeId && 
        other.specificClass == specificClass;
    }
    return result;
  }

  public int hashCode()
  {
    // Standard 31-multiplier hash; for example nodeId 5 starts the chain as 31*128 + 5 = 3973.
    int result = 0x80;
    result = 31*result + nodeId;
    result = 31*result + basicType;
    result = 31*result + (isSleepingDevice ? 1 : 0);
    result = 31*result + specificClass;
    result = 31*result + genericClass;
    result = 31*result + capability;
    return result;
  }

  /**
   * Falls back to the secure list only for class 134, so a node exposing Version only securely
   * still counts as supporting it; for other classes callers must ask hasSecureClass.
   */
  boolean hasClass(int classid)
  {
    boolean result = hasClass(classid, classes);
    if (!result && classid == 134) 
    {
      result = hasSecureClass(classid);
    }
    return result;
  }

  boolean hasSecureClass(int classid)
  {
    return hasClass(classid, secureClasses);
  }

  /**
   * A null list gives false; otherwise cl must be sorted ascending for Arrays.binarySearch to be
   * correct.
   */
  public static boolean hasClass(int classid, int[] cl)
  {
    boolean result = false;
    if (cl != null)
    {
      result = Arrays.binarySearch(cl, classid) > -1;
    }
    return result;
  }

  /**
   * Creates the providers for all classes after versions and multichannel info are known. Without
   * endpoints, per-class instance counts decide the layout. With endpoints, endpoint capability
   * reports fill maps 1..n and the main class lists fill the root map.
   */
  void createClassInfoProviders()
  {
    if (logger.enabled)
    {
      logger.trace_debug_new("ZWaveDev.java", 355, 7, "create providers");
    }
    boolean isMC = isMultiChannel();
    boolean isSecureMC = isSecureMultiChannel();
    if (!isMC && !isSecureMC) {
      createNonMultiChannelInfos(classes, zwCCs, false);
      createNonMultiChannelInfos(secureClasses, zwSecureCCs, true);
    }
    else {
      if (isMC)
        createEndpointInfos(false);
      if (isSecureMC)
        createEndpointInfos(true);
      createMainChannelInfos(classes, zwCCs, false);
      createMainChannelInfos(secureClasses, zwSecureCCs, true);
    }
  }

  /**
   * Creates providers for each endpoint from its cached capability report. Example: 2 endpoints
   * grow the array to length 3 and fill indexes 1 and 2. Classes that an endpoint reports but the
   * parent lacks are only warned about here; checkAddEndpointCCsInSupported merges them later.
   */
  private void createEndpointInfos(boolean isSecure) {
    MultiChannelInfo mcInfo = isSecure ? secureChannelsInfo : channelsInfo;
    HashMap[] ccStruct; int[] cmdClasses;
    int endPoints = mcInfo.getCachedEndpoints();
    if (logger.enabled)
      logger.trace_debug_new("ZWaveDev.java", 387, 8, "Device reported %d %s endpoints.", new Object[] { 
        Integer.valueOf(endPoints), isSecure ? " secure" : "non-secure" });
    if (isSecure) {
      ccStruct = ensurezwSecureCCsSize(endPoints);
      cmdClasses = secureClasses;
    } else {
      ccStruct = ensurezwCCSize(endPoints);
      cmdClasses = classes;
    }
    for (int i = 1; i <= endPoints; i++) {
      // cr is dereferenced without a null check, so the cache must hold a capability report for
      // every endpoint from 1 up to the count.
      CCMultiChannel.CapabilityReport cr = mcInfo.getCachedCapability(i);
      int len = cr.cmdClasses.length;
      for (int j = 0; j < len; j++) {
        if (cmdClasses != null) { 
          if (Arrays.binarySearch(cmdClasses, cr.cmdClasses[j]) 
              < 0) {
            logger.trace_warning_new("ZWaveDev.java", 404, 8, "Command class not exposed in parent device! CC: %s , Endpoint: %d", 
              Util.to4HexString(cr.cmdClasses[j]), Integer.valueOf(i));
          }
        }
        // An existing provider is kept rather than replaced, so repeated discovery runs do not
        // lose its cached state.
        if (ccStruct[i].get(Util.intValueOf(cr.cmdClasses[j])) == null) {
          ClassInfoProvider cip = getCIPForCC(cr.cmdClasses[j], i, isSecure);
          if (cip != null) {
            if (logger.enabled)
              logger.trace_debug_new("ZWaveDev.java", 413, 8, "created %s", cip);
            ccStruct[i].put(Util.intValueOf(cr.cmdClasses[j]), cip);
          }
        }
      }
    }
  }

  /**
   * Merges endpoint classes into the parent lists, then reruns version processing for any side
   * whose list grew, so the new classes get versions. Returns the updated store flag.
   */
  private boolean rfdiCheckAddEndpointCCsInSupported(boolean needStore)
  {
    boolean isMC = isMultiChannel();
    boolean isSecureMC = isSecureMultiChannel();
    if (isMC || isSecureMC) {
      if (isMC){
	    // Length is captured before the merge because checkAddEndpointCCsInSupported replaces the
	    // array; a larger length afterwards is the only sign that classes were added.
	    int clLen=classes.length;
        checkAddEndpointCCsInSupported(false);
        if(clLen != classes.length)
        {
          needStore = rfdiProcessVersion(needStore);
        }
      }
      if (isSecureMC) {
	    int clLen=secureClasses.length;
        checkAddEndpointCCsInSupported(true);
        if(clLen != secureClasses.length)
        {
          needStore = rfdiProcessSecureVersion(needStore); 
        }
      }
    }
    return needStore;
  }

  /**
   * Adds each class reported by any endpoint to the parent list at its sorted position. Example:
   * list [0x20,0x25,0x86] and endpoint class 0x26 give binarySearch -3, insertAt 2 and
   * [0x20,0x25,0x26,0x86].
   */
  private void checkAddEndpointCCsInSupported(boolean isSecure) {
    MultiChannelInfo mcInfo = isSecure ? secureChannelsInfo : channelsInfo;
    int endPoints = mcInfo.getCachedEndpoints();
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveDev.java", 452, 3, "Device reported %d %s endpoints.", new Object[] {
        Integer.valueOf(endPoints), isSecure ? " secure" : "non-secure" });
    }
    int[] cmdClasses = isSecure ? secureClasses : classes;
    // With no parent list nothing is merged, so a null list stays null.
    if (cmdClasses != null)
    {
      for (int i = 1; i <= endPoints; i++) {
        CCMultiChannel.CapabilityReport cr = mcInfo.getCachedCapability(i);
        int len = cr.cmdClasses.length;
        for (int j = 0; j < len; j++) {
          int index = Arrays.binarySearch(cmdClasses, cr.cmdClasses[j]);
          if (index < 0) {
            int insertAt = -(index + 1);
            int[] newClasses = new int[cmdClasses.length + 1];
            System.arraycopy(cmdClasses, 0, newClasses, 0, insertAt);
            newClasses[insertAt] = cr.cmdClasses[j];
            System.arraycopy(cmdClasses, insertAt, newClasses, insertAt + 1, cmdClasses.length - insertAt);
            // cmdClasses follows the new array so later searches in the same loop see the
            // insertion; a class reported by several endpoints is therefore added once.
            if (isSecure) {
              secureClasses = newClasses;
              cmdClasses = newClasses;
            } else {
              classes = newClasses;
              cmdClasses = newClasses;
            }
          }
        }
      }
    }
  }

  /**
   * Creates root-map providers for each main class. A class with no instance count falls back to
   * its endpoint list: an endpoint list starting with 0 or 1 gives that value, so [1,3] creates a
   * provider, while [2] or an empty list skips the class.
   */
  private void createMainChannelInfos(int[] cl, HashMap[] ccStruct, boolean secure) {
	  MultiChannelInfo mcInfo = secure ? secureChannelsInfo : channelsInfo; 
	  if ((cl != null) && (cl.length > 0))
	  {
		  for (int i = 0; i < cl.length; i++)
		  {
			  int inst = 0;
			  if (mcInfo != null) {
				  inst = mcInfo.getCachedClassInstances(cl[i]);
			  }
			  if (inst == -1) 
			  {
				  if (logger.enabled) {
					  logger.trace_debug_new("ZWaveDev.java", 512, 9, "no instance information available for CC: 0x%s", 
							  Integer.toHexString(cl[i]));
				  }
				  // mcInfo is non-null here because inst can only be -1 when it came from mcInfo.
				  int[] classEp = mcInfo.getCachedClassEndpoints(cl[i]);
				  inst = ((classEp != null) && (classEp.length > 0) && ((classEp[0] == 0) || (classEp[0] == 1))) ? classEp[0] : -1;
				  if (inst == -1) {
					  if (logger.enabled)
						  logger.trace_debug_new("ZWaveDev.java", 518, 9, "no channel information available for CC: 0x%s", 
								  Integer.toHexString(cl[i]));
					  continue;
				  }
			  }
			  if (inst != -1)
			  {
				  if (ccStruct[0].get(Util.intValueOf(cl[i])) == null)
				  {
					  ClassInfoProvider cip = getCIPForCC(cl[i], 0, secure);
					  if (cip != null)
					  {
						  ccStruct[0].put(Util.intValueOf(cl[i]), cip);
						  if (logger.enabled) 
							  logger.trace_debug_new("ZWaveDev.java", 532, 9, "created %s for CC: 0x%s", 
									  cip, Integer.toHexString(cl[i]));
					  }
				  }
			  }
		  }
	  }
  }

  /**
   * For devices without endpoints, an instance count above 1 gets a provider per index 0..inst.
   * Example: inst 3 grows the array to length 4 and fills maps 0 through 3. A count of 0 or 1 uses
   * only the root map, and a class with neither instance nor endpoint info is skipped.
   */
  private void createNonMultiChannelInfos(int[] cl, HashMap[] ccStruct, boolean secure) {
    if ((cl != null) && (cl.length > 0)) {
      for (int i = 0; i < cl.length; i++) {
        int inst = 0; 
        MultiChannelInfo mcInfo = secure ? secureChannelsInfo : channelsInfo;
        if (mcInfo != null)
          inst = mcInfo.getCachedClassInstances(cl[i]);
        if (inst == -1) {
           if (logger.enabled)
             logger.trace_debug_new("ZWaveDev.java", 555, 10, "no instance information available for CC: 0x%s", 
            		 Integer.toHexString(cl[i])); 
           // mcInfo is non-null here for the same reason as in createMainChannelInfos: inst became
           // -1 only through it.
           int[] classEp = mcInfo.getCachedClassEndpoints(cl[i]);
           inst = ((classEp != null) && (classEp.length > 0) && ((classEp[0] == 0) || (classEp[0] == 1))) ? classEp[0] : -1;
           if (inst == -1) {
              if (logger.enabled)
                logger.trace_debug_new("ZWaveDev.java", 561, 10, "no channel information available for CC: 0x%s", 
                		Integer.toHexString(cl[i]));
             continue;
           }          
        }         
        if (inst > 1) {
          // ccStruct is rebound to the field because the ensure call may have replaced the array;
          // the parameter would still point at the older, shorter one.
          if (secure) {
        	  ensurezwSecureCCsSize(inst);
              ccStruct = zwSecureCCs;
          } else {
        	  ensurezwCCSize(inst);
              ccStruct = zwCCs;
          }
          for (int j = 0; j <= inst; j++) {
            if (ccStruct[j].get(Util.intValueOf(cl[i])) == null) {
              ClassInfoProvider cip = getCIPForCC(cl[i], j, secure);
              if (cip != null) {
                if (logger.enabled)
                  logger.trace_debug_new("ZWaveDev.java", 582, 10, "created %s  for CC: 0x%s", 
                		  cip, Integer.toHexString(cl[i]));
                ccStruct[j].put(Util.intValueOf(cl[i]), cip);
              }
            }
          }
        } else if (ccStruct[0].get(Util.intValueOf(cl[i])) == null) {
          ClassInfoProvider cip = getCIPForCC(cl[i], 0, secure);
          if (cip != null) {
            ccStruct[0].put(Util.intValueOf(cl[i]), cip);
            if (logger.enabled)
              logger.trace_debug_new("ZWaveDev.java", 598, 10, "created %s for CC: 0x%s",
                cip, Integer.toHexString(cl[i]));
          }
        }
      }
    }
  }

  /**
   * Stores the grown array back in the field so later lookups by endpoint index see the new slots.
   */
  private HashMap[] ensurezwCCSize(int inst) {
	  zwCCs = ensurezwCCsSize(inst, zwCCs);
	  return zwCCs;
  }

  private HashMap[] ensurezwSecureCCsSize(int inst) {
	  zwSecureCCs = ensurezwCCsSize(inst, zwSecureCCs);
	  return zwSecureCCs;
  }

  /**
   * Grows the array so index inst is valid. Example: length 1 and inst 2 give length 3, with map 0
   * copied by reference and new maps at 1 and 2. A length already above inst returns the array
   * unchanged.
   */
  private final HashMap[] ensurezwCCsSize(int inst, HashMap[] mapToEnsure) {
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveDev.java", 626, 18, "Current array length: %d", new Object[] { 
        Integer.valueOf(mapToEnsure.length) });
    }
    if (mapToEnsure.length <= inst) {
      HashMap[] tmp = new HashMap[inst + 1];
      System.arraycopy(mapToEnsure, 0, tmp, 0, mapToEnsure.length);
      // Only null slots get new maps, so providers already stored in copied maps stay reachable.
      for (int i = 0; i < tmp.length; i++)
        if (tmp[i] == null)
          tmp[i] = new HashMap();
      mapToEnsure = tmp;
    }
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveDev.java", 643, 18, "Final array length: %d", new Object[] { 
        Integer.valueOf(mapToEnsure.length) });
    }
    return mapToEnsure;
  }

 
  /**
   * Class 134 is only created for the root device; any other endpoint gets null. An unknown
   * version (-1) is treated as 1. getVersion may query a listening node.
   */
  public ClassInfoProvider getCIPForCC(int i, int instance, 
      boolean isSecure)
  {
    if (i == 134) 
      if (instance != 0) {
        return null;
      }
    
    Map buggyCmdsInfo = getBuggyCmdsInfo(i);
    int ver = this.zwdev.getVersion(i, isSecure);
    if (ver == -1) {
      ver = 1;
    }
    // The registry picks the implementation from class id and version; a null result means no
    // provider is created for that class.
    return this.controller.cipRegistry.
      getCIPForCC(i, ver, instance, this.controller, this, isSecure, buggyCmdsInfo);
  }
  
  /**
   * Maps a class id straight to a provider type without considering the version, and returns null
   * for ids not listed. Only ThermostatSetPointInfo (67) and AlarmInfo (113) receive the
   * manufacturer workaround map, and SecurityInfo takes no isSecure flag.
   */
  private ClassInfoProvider getCIPForCC_OLD(int i, int instance, 
      boolean isSecure)
  {
    if (logger.enabled) {
      logger.trace_debug_new("ZWaveDev.java", 678, 24, "getCIPForCC: 0x%s (%d), instance: %d, isSecure: %b", 
        Integer.toHexString(i), Integer.valueOf(i), Integer.valueOf(instance), Boolean.valueOf(isSecure));
    }
    Map buggyCmdsInfo = getBuggyCmdsInfo(i);
    
    switch (i) {
    case 32:
      return new BasicInfo(this.controller, 
        this, instance, isSecure);
    case 37:
      return new BinarySwitchInfo(this.controller, 
        this, instance, isSecure);
    case 38:
      return new MultilevelSwitchInfo(this.controller, 
        this, instance, isSecure);
    case 48:
      return new BinarySensorInfo(this.controller, 
        this, instance, isSecure);
    case 49:
      return new MultilevelSensorInfo(this.controller, 
        this, instance, isSecure);
    case 50:
      return new MeterInfo(this.controller, 
        this, instance, isSecure);
    case 51:
      return new ColorSwitchInfo(this.controller, 
        this, instance, isSecure);
    case 64:
      return new ThermostatModeInfo(this.controller, 
        this, instance, isSecure);
    case 66:
      return new ThermostatStateInfo(this.controller, 
        this, instance, isSecure);
    case 67:
      return new ThermostatSetPointInfo(this.controller, 
        this, instance, isSecure, buggyCmdsInfo);
    case 68:
      return new ThermostatFanModeInfo(this.controller, 
        this, instance, isSecure);
    case 69:
      return new ThermostatFanStateInfo(this.controller, 
        this, instance, isSecure);
    case 70:
      return new ClimateControlScheduleInfo(this.controller, 
        this, instance, isSecure);
    case 71:
      return new ThermostatSetbackInfo(this.controller, 
        this, instance, isSecure);
    case 76:
      return new DoorLockLoggingInfo(this.controller, 
        this, instance, isSecure);
    case 86:
      return new CRC16EncapInfo(this.controller, 
        this, instance, isSecure);
    case 89:
      return new AssociationGroupInfo(this.controller, 
        this, instance, isSecure);
    case 90:
      return new DeviceResetLocallyInfo(this.controller, 
        this, instance, isSecure);
    case 91:
      return new CentralSceneInfo(this.controller, 
        this, instance, isSecure);
    case 94:
      return new ZWavePlusInfo(this.controller, 
        this, instance, isSecure);
    case 98:
      return new DoorLockInfo(this.controller, 
        this, instance, isSecure);
    case 99:
      return new UserCodeInfo(this.controller, 
        this, instance, isSecure);
    case 102:
      return new BarrierOperatorInfo(this.controller, 
        this, instance, isSecure);
    case 112:
      return new ConfigurationInfo(this.controller, 
        this, instance, isSecure);
    case 113:
      return new AlarmInfo(this.controller, 
        this, instance, isSecure, buggyCmdsInfo);
    case 114:
      return new ManufacturerSpecificInfo(this.controller, 
        this, instance, isSecure);
    case 115:
      return new PowerLevelInfo(this.controller, 
        this, instance, isSecure);
    case 117:
      return new ProtectionInfo(this.controller, 
        this, instance, isSecure);
    case 122:
      return new FirmwareUpdateMetadataInfo(this.controller, 
        this, instance, isSecure);
    case 128:
      return new BatteryInfo(this.controller, 
        this, instance, isSecure);
    case 129:
      return new ClockInfo(this.controller, 
        this, instance, isSecure);
    case 132:
      return new WakeUpInfo(this.controller, 
        this, instance, isSecure);
    case 133:
      return new AssociationInfo(this.controller, 
        this, instance, isSecure);
    case 139:
      return new TimeParametersInfo(this.controller, 
        this, instance, isSecure);
    case 142:
      return new MultiChannelAssociationInfo(this.controller, 
        this, instance, isSecure);
    case 152:
      return new SecurityInfo(this.controller, 
        this, instance);
    case 156:
      return new SensorAlarmInfo(this.controller, 
        this, instance, isSecure);
    }
    return null;
  }
  
	// Collects the known faulty commands of the given command class for this device's manufacturer
	private Map getBuggyCmdsInfo(int commandClassId)
	  {
	    if (logger.enabled) {
	      logger.trace_debug_new("ZWaveDev.java", 918, 22, "CC: %s", Util.toHexString(commandClassId));
	    }
	    // Returns null rather than an empty map when there is no manufacturer info, no entry for
	    // this model or no matching triple. Example: triples (0x43, 1, b1) and (0x71, 5, b2) with
	    // id 0x43 give {1: b1}.
	    Map res = new HashMap();
	    if (this.manufacturerInfo != null) {
	      CCManufacturerSpecific.ManufacturerSpecificReport mr = 
	        this.manufacturerInfo.getCachedManufacturerSpecificInfo();
	      Vector commands = 
	        (Vector)badCommandImplementations
	        .get(mr);
	      if (commands != null) {
	        Iterator iterator = commands.iterator();
	        // entries are stored as triples: command class id, command id, bytes
	        for (int i = 0; i < commands.size() / 3; i++) {
	          Integer ccId = (Integer)iterator.next();
	          Integer cmdId = (Integer)iterator.next();
	          byte[] bytes = (byte[])iterator.next();
	          if (ccId.intValue() == commandClassId) {
	            if (logger.enabled) {
	              logger.trace_debug_new("ZWaveDev.java", 934, 22, 
	                "ccId: 0x%s, cmdId: %d, byte[]: %s", 
	                Util.toHexString(commandClassId), 
	                cmdId, Util.printBits(bytes));
	            }
	            // A repeated command id replaces the earlier bytes, so the last triple for a
	            // command wins.
	            res.put(cmdId, bytes);
	          }
	        }
	      }
	    }
	    return (res == null) || (res.isEmpty()) ? null : res;
	  } 

  /**
   * DelayedMessage.equals compares the wrapped message by identity, so this probe removes the
   * queued entry holding the same ZWaveMessage object; Vector.remove removes only the first match.
   */
  public void removeDelayedMessage(ZWaveMessage zm)
  {
    synchronized (this.messages) {
      this.messages.remove(new DelayedMessage(zm));
    }
  }

  /**
   * Runs when the node wakes, holding controller.generalLock for the whole pass. It sends every
   * queued frame or DelayedMessage, then the association tasks, then rereads the device info
   * between events 3 and 8.
   */
  public void run()
  {
	  synchronized (controller.generalLock)
	  {
	      synchronized (this.messages) {
	        if (logger.enabled) {
	          logger.trace_debug_new("ZWaveDev.java", 975, 48, " messages for sending %s", this.messages);
	        }
	        // The messages monitor is held while iterating, so addDelayedMessage calls from other
	        // threads wait until the queue is cleared and nothing added meanwhile is lost.
	        Enumeration en = this.messages.elements();
	        while (en.hasMoreElements()) {
	          Object o = en.nextElement();
	          if ((o instanceof ZWaveDataFrame)) {
	            if (logger.enabled) {
	              logger.trace_debug_new("ZWaveDev.java", 982, 48, "ZWaveDataFrame: %s", o);
	            }
	            try {
	              this.controller.serial.write((ZWaveDataFrame)o);
	            } catch (IOException e) {
	              // Records the failure for getQuallityStatistics; the loop goes on with the next
	              // queued item.
	              saveFailure(e);
	              if (logger.enabled) {
	                logger.trace_debug_new("ZWaveDev.java", 987, 48, e, " failure in serial write", new Object[0]);
	              }
	            }
	          }
	          if ((o instanceof DelayedMessage)) {
	            DelayedMessage dm = (DelayedMessage)o;
	            Throwable error = null;
	            if (logger.enabled) {
	              logger.trace_debug_new("ZWaveDev.java", 995, 48, "DelayedMessage: %s", dm);
	            }
	            try
	            {
	              // A non-null resp array means responses are awaited for up to 7000 ms; otherwise
	              // the message is only posted.
	              if (dm.resp != null)
	                this.controller._sendWithResponse(dm.msg, dm.resp, 7000L);
	              else {
	                this.controller._post(dm.msg);
	              }
	            } catch (IOException ioe) {
	              error = ioe;
	              saveFailure(ioe);
	              if (logger.enabled) {
	                logger.trace_debug_new("ZWaveDev.java", 1007, 48, ioe, 
	                  " failure in sendWithRepsonse or post", new Object[0]);
	              }
	            }
	            try {
	              // The listener is called whether or not sending worked, with a null error on
	              // success. Its exceptions are caught so one listener cannot stop the rest of the
	              // queue.
	              dm.l.messageDelivered(dm.msg, dm.resp, error);
	            } catch (Throwable t) {
	              saveFailure(t);
	              logger.trace_error_new("ZWaveDev.java", 1016, 48, t, 
	                     "Error while invoking ResponseListener", new Object[0]);
	            }
	          }
	        }
	        // Every item is dropped after one attempt, including failed ones; failures reach
	        // callers only through the listener.
	        this.messages.clear();
	      }
	      synchronized (this.associationTasks) {
	        // Collects the tasks to retry at the next wake-up.
	        Vector remains = new Vector();
	        Enumeration tasks = this.associationTasks.elements();
	        if (logger.enabled) {
	          logger.trace_debug_new("ZWaveDev.java", 1027, 48, "will empty associationTask queue", new Object[0]);
	        }
	        while (tasks.hasMoreElements()) {
	          AssociationTask at = (AssociationTask)tasks.nextElement();
	          try {
	            // The overload depends on the task: isMc uses source and target endpoints, a null
	            // target uses the plain targetId, and otherwise the ZWaveDevice object is passed.
	            if (at.isRemove) {
	              if (logger.enabled) {
	                logger.trace_debug_new("ZWaveDev.java", 1032, 48, "it's remove", new Object[0]);
	              }
	              if (at.isMc) {
	                if (logger.enabled) {
	                  logger.trace_debug_new("ZWaveDev.java", 1034, 48, "multichannel", new Object[0]);
	                }
	                this.controller._removeAssociation(at.source, at.groupId, at.srcEndpoint, 
	                  at.target, at.tgtEndpoint, at.secure, 
	                  false);
	              }
	              else if (at.target == null) {
	                if (logger.enabled) {
	                  logger.trace_debug_new("ZWaveDev.java", 1043, 48, "with node id", new Object[0]);
	                }
	                this.controller._removeAssociation(at.source, at.groupId, at.targetId, at.secure, 
	                  false);
	              } else {
	                if (logger.enabled) {
	                  logger.trace_debug_new("ZWaveDev.java", 1050, 48, "with ZWaveDevice object", new Object[0]);
	                }
	                this.controller._removeAssociation(at.source, at.groupId, at.target, at.secure, 
	                  false);
	              }
	            } else {
	              if (logger.enabled) {
	                logger.trace_debug_new("ZWaveDev.java", 1058, 48, "it's create", new Object[0]);
	              }
	              if (at.isMc) {
	                if (logger.enabled) {
	                  logger.trace_debug_new("ZWaveDev.java", 1060, 48, "multichannel", new Object[0]);
	                }
	                this.controller._createAssociation(at.source, at.groupId, at.srcEndpoint, 
	                  at.target, at.tgtEndpoint, at.secure, 
	                  false);
	              }
	              else if (at.target == null) {
	                if (logger.enabled) {
	                  logger.trace_debug_new("ZWaveDev.java", 1069, 48, "with node id", new Object[0]);
	                }
	                this.controller._createAssociation(at.source, at.groupId, at.targetId, at.secure, 
	                  false);
	              } else {
	                if (logger.enabled) {
	                  logger.trace_debug_new("ZWaveDev.java", 1076, 48, "with ZWaveDevice object", new Object[0]);
	                }
	                this.controller._createAssociation(at.source, at.groupId, at.target, at.secure, 
	                  false);
	              }
	            }
	          }
	          catch (NoACKIOException ioe) {
	            // A task the node did not acknowledge is kept for the next wake-up; any other
	            // IOException drops it without a log.
	            if (logger.enabled) {
	              logger.trace_debug_new("ZWaveDev.java", 1085, 48, 
	                "The association task %s will be added back to the queue!", 
	                at);
	            }
	            remains.addElement(at);
	          }
	          catch (IOException e)
	          {
	          }
	        }
	        // The queue is cleared and refilled with only the unacknowledged tasks;
	        // addAssociationTask waits on the same monitor, so no new task is lost.
	        this.associationTasks.clear();
	        if (remains.size() > 0) {
	          Enumeration newTasks = remains.elements();
	          while (newTasks.hasMoreElements()) {
	            this.associationTasks.addElement(newTasks.nextElement());
	          }
	        }
	      }
	      this.sender.fireEvent(3, this.controller, this);
	      // false leaves storing to whether discovery itself finds new data.
	      readFullDeviceInfo(false);
	      this.sender.fireEvent(8, this.controller, this);
    }
  }

  public String toString()
  {
    return "ZWaveDev {\n\tclasses=" + Util.toHexString(this.classes) + 
      "\n\tcapability=" + this.capability + "\n\tgenericClass=" + 
      this.genericClass + "\n\tspecificClass=" + this.specificClass + 
      "\n\tisSleepingDevice=" + this.isSleepingDevice + 
      "\n\tbasicType=" + this.basicType + "\n\tnodeId=" + this.nodeId + "\n}";
  }

  /**
   * Failure percentage from the stored counters, capped at 100. Example: 5 failures and 20
   * successes give 25.0; 30 and 20 give 150, capped to 100. Both missing give -1, only successes
   * missing gives 100, and only failures missing gives 0.
   */
  public float getQuallityStatistics() throws IOException
  {
    Integer failures = DataSource.getNodeData(this.nodeId, "Failures");
    Integer success = DataSource.getNodeData(this.nodeId, "Successes");
    if ((failures != null) && (success != null)) {
      float percentLost = failures.floatValue() / success.floatValue() * 100.0F;
      return percentLost < 100.0F ? failures.floatValue() / success.floatValue() * 100.0F : 100.0F;
    }if ((failures == null) && (success == null)) {
      return -1.0F;
    }if (success == null) {
      return 100.0F;
    }
    return 0.0F;
  }

  /**
   * Queues a message for a sleeping node with an expiry 1800000 ms (30 minutes) after the
   * controller's current time; cleanupDelayedMessages drops it after that. Unlike the frame
   * overload, it does not check isSleepingDevice.
   */
  void addDelayedMessage(ZWaveMessage zm, ZWaveMessage[] resp, ResponseListener rl)
  {
    synchronized (this.messages) {
      DelayedMessage dm = new DelayedMessage();
      dm.msg = zm;
      dm.l = rl;
      dm.resp = resp;
      dm.timeout = 
        (this.controller.timeSource.getTime() + 1800000L);
      this.messages.addElement(dm);
    }
  }

  /**
   * Scans for expired DelayedMessages first and removes them in a second pass, so removal does not
   * shift indexes during the scan. Each dropped message is reported to its listener; raw frames
   * have no expiry and stay queued.
   */
  public void cleanupDelayedMessages()
  {
    synchronized (this.messages) {
      if (this.messages.size() > 0) {
        Vector toRemove = new Vector(this.messages.size());
        for (int i = 0; i < this.messages.size(); i++) {
          Object msg = this.messages.elementAt(i);
          if ((msg instanceof DelayedMessage)) {
            DelayedMessage dm = (DelayedMessage)msg;
            if (dm.timeout <= 
              this.controller.timeSource.getTime()) {
              toRemove.add(dm);
            }
          }
        }
        for (int i = 0; i < toRemove.size(); i++) {
          DelayedMessage dm = (DelayedMessage)toRemove.elementAt(i);
          this.messages.remove(dm);
          if (logger.enabled)
            logger.trace_debug_new("ZWaveDev.java", 1196, 6, "Dropping message %s", dm);
          try {
            dm.l.messageDropped(dm.msg);
          } catch (Throwable e) {
            logger.trace_error_new("ZWaveDev.java", 1200, 6, "Error while invoking messageDropped on %s", dm.l);
          }
        }
      }
    }
  }

  /**
   * Queues a raw frame only for sleeping nodes; a null frame is ignored, and a listening node only
   * gets a warning with a stack trace.
   */
  void addDelayedMessage(ZWaveDataFrame f)
  {
    if (this.isSleepingDevice) {
      if (f != null)
        synchronized (this.messages) {
          this.messages.addElement(f);
          if (logger.enabled)
            logger.trace_debug_new("ZWaveDev.java", 1214, 2, 
              " added message in the delayed queue. Currently there are %d messages in the queue", 
              Integer.valueOf(this.messages.size()));
        }
    }
    else
    {
      logger.trace_warning_new("ZWaveDev.java", 1218, 2, new Throwable(), "Attempt to add delayd message for non sleeping device.", new Object[0]);
    }
  }
 
  /**
   * For another node, builds a frame with function 96 (0x60) carrying the node id. A listening
   * node gets it sent at once and the reply parsed; a sleeping node gets it queued. For the
   * controller's own node, the lists are copied from the controller's application NIF instead.
   */
  void getCommandClassInfo() {
	  if (this.controller.myNodeId != this.nodeId) {
		  ZWaveDataFrame frame = ZWaveDataFrame.getFrame();
		  frame.init(this.controller, 96);
		  frame.addPayload(this.nodeId);
		  if (!this.isSleepingDevice) {
			  if (logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 1238, 25, " request node info for device with nodeId: %d", 
						  Integer.valueOf(this.nodeId));
			  // res[0] receives the direct response and res[1] the later update frame, matching
			  // the two entries of GET_COMMAND_CLASS_INFO_RESPONSE_CMDS.
			  ZWaveDataFrame[] res = new ZWaveDataFrame[2];
			  try {
				  // Waits up to 65000 ms; an IOException is only logged, so the null checks below
				  // decide what happens.
				  this.controller.serial.writeWithResponse(frame, res, GET_COMMAND_CLASS_INFO_RESPONSE_CMDS, 65000L);
			  } catch (IOException ioe) {
				  if (logger.enabled) {
					  logger.trace_debug_new("ZWaveDev.java", 1248, 25, ioe, 
							  " problem with CmdZWaveRequestNodeInfo for device with nodeId: %d", 
							  Integer.valueOf(this.nodeId));
				  }
			  }
			  if (res[0] != null) {
				  if (logger.enabled) {
					  logger.trace_debug_new("ZWaveDev.java", 1266, 25, " res[0] %s", res[0]);
				  }
				  byte[] payload = res[0].getPayload();
				  // A zero first byte is treated as failure and only logged; any other value goes
				  // on to examine the update frame.
				  if (payload[0] != 0) {
					  if (res[1] != null) {
						  payload = res[1].getPayload();
						  // Layout of the update payload: status, node id, length, basic, generic,
						  // specific, then class bytes. The length covers the three type bytes
						  // plus the classes, so classes take len-3 bytes from index 6. Example:
						  // len 8 gives 5 class bytes at 6..10.
						  if (res[1].ctrlCmd == 73) {
							  if ((payload[0] & 0xFF) == 132) {
								  int nodeId = payload[1] & 0xFF;
								  if (this.nodeId == nodeId) {
									  int len = payload[2] & 0xFF;
									  if (len >= 3) {
										  int type = payload[3] & 0xFF;
										  int generic = payload[4] & 0xFF;
										  int specific = payload[5] & 0xFF;
										  
										  // Mismatches are only logged; the stored basic type,
										  // generic and specific classes are kept.
										  if (this.basicType != type) {
											  logger.trace_warning_new("ZWaveDev.java", 1286, 25, 
													  "The basic type %d received from CmdApplicationControllerUpdate for node %d is different form the basic type %d previously received by the controller", 
													  Integer.valueOf(type), Integer.valueOf(nodeId), 
													  Integer.valueOf(this.basicType));
										  }

										  if (generic != this.genericClass)
										  {
											  logger.trace_warning_new("ZWaveDev.java", 1290, 25, 
													  "The generic class %d received from CmdApplicationControllerUpdate for node %d is different form "
													  + "the generic class %d previously received by the controller", new Object[] { Integer.valueOf(generic), 
													  Integer.valueOf(nodeId), Integer.valueOf(this.genericClass) });
										  }
										  if (specific != this.specificClass) {
											  logger.trace_warning_new("ZWaveDev.java", 1294, 25, 
													  "The specific class %d received from CmdApplicationControllerUpdate for node %d is different form "
													  + "the specific class %d previously received by the controller", new Object[] { Integer.valueOf(specific), 
													  Integer.valueOf(nodeId), Integer.valueOf(this.specificClass) });
										  }

										  if (len > 3) {
											  if (logger.enabled) {
												  logger.trace_debug_new("ZWaveDev.java", 1298, 25, " before parse classes", new Object[0]);
											  }
											  // The final argument is true unless the secure list
											  // already contains class 32.
											  this.classes = Util.parseNodeClassInformation(payload, 6, len - 3,
													  this.hasSecureClass(32) ? false : true);
											  // Cloned so later endpoint merges into classes do
											  // not alter the node info snapshot used by
											  // updateInfo.
											  this.nifClasses = (this.classes != null ? this.classes.clone() : null);
											  
											  this.controlled = Util.parseNodeControlledClassInformation(
													  payload, 6, len - 3);

											  if (hasClass(152))
											  {
												  // Status moves only from its starting value 4: to -2
												  // if the controller is at -2, otherwise to 1. A node
												  // without class 152 goes back to 4.
												  if (this.secureInclusionStatus == 4) 
												  {
													  this.secureInclusionStatus = (controller.getSecureInclusionStatus() == -2)
													  		? -2 : 1;
												  }
											  } else {
												  this.secureInclusionStatus = 4;
											  }

											  // true forces the info to be stored after discovery,
											  // since the class lists just changed.
											  readFullDeviceInfo(true);
											  this.sender.fireEvent(4, this.controller, this);
										  }
									  }
								  } else {
									  logger.trace_warning_new("ZWaveDev.java", 1323, 25, 
											  "Received CmdApplicationControllerUpdate for node %d but expected for %d", 
											  Integer.valueOf(nodeId), Integer.valueOf(this.nodeId));
								  }
							  } else {
								  logger.trace_warning_new("ZWaveDev.java", 1326, 25, 
										  "Received %d instead ControllerInterface.UPDATE_STATE_NODE_INFO_RECEIVED(%d)", new Object[] { 
										  Integer.valueOf(payload[0] & 0xFF), Integer.valueOf(132) });
							  }
						  }
						  else {
							  logger.trace_warning_new("ZWaveDev.java", 1329, 25, 
									  "Unexpected message with control code %d was received in responce of CmdZWaveRequestNodeInfo", new Object[] { 
									  Integer.valueOf(res[1].ctrlCmd) });
						  }
					  } else {
						  logger.trace_warning_new("ZWaveDev.java", 1332, 25, 
								  "CmdZWaveRequestNodeInfo returned OK but no ApplicationControllerUpdate message received in the expected timeout. The information will be received asynchronously if at all", new Object[0]);
					  }

				  } else if (logger.enabled)
				  {
					  logger.trace_debug_new("ZWaveDev.java", 1335, 25, 
							  " Unknown error while sending CmdZWaveRequestNodeInfo - no future attempts will be made send the command!", new Object[0]);
				  }	
			  }

		  } else {
			  if (logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 1339, 25, 
						  " addDelayedMessage for sleeping device %d", Integer.valueOf(this.nodeId));
			  addDelayedMessage(frame);
		  }
	  } else {
		  if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1343, 25, 
					  " Setting controller configure classes...chip: %d classes: %s", Integer.valueOf(this.controller.zWaveController.getChipVersion()), 
					  Util.toHexString(this.controller._getCtrlAppNIF().classes));
		  }
		  // The chip version limit comes from the zwave.plus.chip.version property, default 1280.
		  // Below it, class 94 is removed from both controller NIF lists before they are copied.
		  if ((this.controller.zWaveController.getChipVersion() < PropertyUtils.getInteger(null, "zwave.plus.chip.version", 
				  1280).intValue()) && (hasClass(94, this.controller._getCtrlAppNIF().classes))) {
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1352, 25, 
						  " zwave+ cmdclass not allowed for controller with chipVersion %d", Integer.valueOf(this.controller.zWaveController.getChipVersion()));
			  }
			  this.controller._getCtrlAppNIF().removeClasses(ZWaveCtrlAppNIF.ZWAVE_PLUS_INFO_CC);
			  this.controller._getCtrlAppNIF().removeSecureClasses(ZWaveCtrlAppNIF.ZWAVE_PLUS_INFO_CC);
		  }
		  ZWaveCtrlAppNIF ctrlAppNIF = this.controller._getCtrlAppNIF();
		  // classes, controlled and the secure lists share the controller NIF's arrays by
		  // reference; only nifClasses is a separate copy.
		  this.classes = ctrlAppNIF.classes;
		  this.nifClasses = (this.classes != null ? this.classes.clone() : null);
		  this.controlled = ctrlAppNIF.controlled;
		  this.secureClasses = ctrlAppNIF.secureClasses;
		  this.secureControlled = ctrlAppNIF.secureControlled;
		  this.genericClass = ctrlAppNIF.genericClass;
		  this.specificClass = ctrlAppNIF.specificClass;
		  // The controller's own node with class 152 gets a root SecurityInfo, and a controller
		  // status of 4 moves to 2.
		  if (hasClass(152)) {
			  this.ccSecurity = new SecurityInfo(this.controller, this, 0);
			  this.zwCCs[0].put(Util.intValueOf(152), this.ccSecurity);
			  if (this.controller.getSecureInclusionStatus() == 4) {
				  this.controller.setSecureInclusionStatus(2);
			  }
		  }
		  try {
			  // Applies the application node info to the controller; failures are only logged.
			  this.controller._setDefaultApplicationNodeInfo();
		  } catch (IOException e) {
			  if (logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 1386, 25, e, " IOException while setting ApplicationNodeInfo!", new Object[0]);
		  }
	  }
  }
	  
	  /**
	   * Performs the secure inclusion of this node; called through ZWaveCtrl.exclusiveExec().
	   * @throws IOException 
	   */
	  private void doSecureInclusion() throws IOException
	  {
		  // Inclusion runs only on a primary or SUC/SIS controller and only while no SecurityInfo
		  // exists. Without a network key the status becomes -8 and security is dropped.
		  if ((this.controller.zWaveController.isPrimary()) || 
				  (this.controller.zWaveController.isSUCSIS()))
		  {
			  if (this.ccSecurity == null) {
				  byte[] netKey = this.controller.getNetworkKey(this);
				  if (netKey != null) {
					  this.ccSecurity = new SecurityInfo(this.controller, this, 0);
					  this.zwCCs[0].put(Util.intValueOf(152), this.ccSecurity);
					  this.secureInclusionLastCommand = 4;
					  // Status 3 is set before the key exchange, so a failed attempt leaves 3
					  // behind, which doExclusiveSecureInclusion uses to retry only communication
					  // for sleeping nodes.
					  this.secureInclusionStatus = 3;
					  this.ccSecurity.getScheme();
					  this.sender.fireEvent(2103, this.controller, this);
					  // A failing setNetworkKey leaves the last command at 6, so the saved
					  // exception is rethrown and the caller falls back to
					  // rfdiTrySecureCommunication.
					  IOException setNetKeyException = null;
					  this.secureInclusionLastCommand = 6;
					  
					  try
					  {
						  this.ccSecurity.setNetworkKey(this.controller.getNetworkKey(this));
						  this.secureInclusionLastCommand = 7;
					  } catch (IOException ioe) {
						    setNetKeyException = ioe;
					  }
					  if ((this.secureInclusionLastCommand != 7) && (setNetKeyException != null)) {
						  throw setNetKeyException;
					  }
					  if (logger.enabled) {
						  logger.trace_debug_new("ZWaveDev.java", 1433, 15, 
								  "Will setSchemeInherit for type 1 or 2; Controller nodeId: %d basic type:%d", 
								  Integer.valueOf(this.controller.myNodeId), Integer.valueOf(this.basicType));
					  }
					  // Basic types 1 and 2 get an extra setSchemeInherit step, recorded as last
					  // command 5.
					  if ((this.basicType == 1) || (this.basicType == 2)) {
						  this.ccSecurity.setSchemeInherit(0);
						  this.secureInclusionLastCommand = 5;
					  }
					  // Status 0 with the flag set makes later rfdiProcessSecurity runs take the
					  // secure communication branch.
					  this.secureInclusionStatus = 0;
					  this.hasAlreadyBeenIncludedInTheSecureNetwork = true;
				  } else {
					  this.secureInclusionStatus = -8;
					  logger.trace_warning_new("ZWaveDev.java", 1450, 15, 
							  "Unable to generate and store the network key! Security will be disabled", new Object[0]);
				  }
			  }
		  } else if (logger.enabled)
		  {
			  logger.trace_debug_new("ZWaveDev.java", 1397, 15, 
					  "Controller nodeId: %d not primary or SUC/SIS!", new Object[] { 
							  Integer.valueOf(this.controller.myNodeId) });
		  }
	  }

	  ZWaveDevice getZWaveDevice()
	  {
		  return this.zwdev;
	  }

	  /**
	   * Runs through controller.exclusiveExec. A sleeping node that already reached status 3 only
	   * retries communication; otherwise inclusion is tried, and a failure falls back to trying
	   * communication. Either way the node info is refreshed afterwards.
	   */
	  private void doExclusiveSecureInclusion()
	  {
		  this.controller.exclusiveExec(new Runnable() {
			  public void run() {
				  if (ZWaveDev.this.isSleepingDevice && ZWaveDev.this.secureInclusionStatus == 3) {
					  if (ZWaveDev.logger.enabled) {
						  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 1468, 12, 
								  "Secure inclusion already attempted for sleeping. Re-try secure communication.", new Object[0]);
					  }
					  ZWaveDev.this.rfdiTrySecureCommunication();
				  } else {
					  try {
						  ZWaveDev.this.doSecureInclusion();
					  } catch (IOException ioe) {
						  ZWaveDev.this.rfdiTrySecureCommunication();
					  }
				  }
				  ZWaveDev.this.rfdiRequestNodeInfo();
			  }
		  });
	  }

	  /**
	   * Tries secure communication only when the controller is at status 0 on another network or
	   * at status 2 on its own. On success the status becomes 0. A NoACKIOException from a
	   * sleeping node leaves the status as it was; any other outcome with a nonzero status drops
	   * SecurityInfo, sets -2 and fires 2110 with a null device.
	   */
	  private void rfdiTrySecureCommunication()
	  {
		  if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1485, 47, 
					  "maybe device is already secure-included by other zwCtrl, then try communication securely", new Object[0]);
		  }
		  IOException tryNotAckedFromSleeping = null;
		  if (((this.controller.getSecureInclusionStatus() == 0) && (this.controller.onOtherNetwork)) ||
				  ((this.controller.getSecureInclusionStatus() == 2) && (!this.controller.onOtherNetwork)))
		  {
			  try {
				  rfdiProcessSecureClasses(true);
				  // Records 5 for basic types 1 and 2 and 4 for any other type, matching the
				  // setSchemeInherit step in doSecureInclusion.
				  this.secureInclusionLastCommand = ((this.basicType != 1) && (this.basicType != 2)) ? 4 : 5;
				  this.secureInclusionStatus = 0;
				  this.hasAlreadyBeenIncludedInTheSecureNetwork = true;
				  rfdiProcessSecureVersion(true);
				  rfdiRequestNodeInfo();
				  rfdiProcessVersion(true);
			  } catch (IOException e) {
				  if (this.isSleepingDevice && (e instanceof NoACKIOException)) {
					  tryNotAckedFromSleeping = e;
				  } else if (logger.enabled) {
					  logger.trace_debug_new("ZWaveDev.java", 1502, 47, e, 
							  "Secure communication not possible. Marking Failed.", new Object[0]);
				  }
			  }
		  } else if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1506, 47, 
					  "Secure communication not possible due to zwCtrl not included successfully or security not enabled", new Object[0]);
		  }
		  if (tryNotAckedFromSleeping != null) {
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1510, 47, 
						  "Secure communication try is not acknowledged by sleeping node. SecureInclusionStatus is left in progress.", new Object[0]);
			  }
		  } else if (this.secureInclusionStatus != 0) {
			  this.ccSecurity = null;
			  this.zwCCs[0].remove(Util.intValueOf(152));
			  this.secureInclusionStatus = -2;
			  this.sender.fireEvent(2110, this.controller, null);
		  }
	  }

	  private void rfdiRequestNodeInfo()
	  {
		  try {
			  // The last argument is true while the node is not secure-included. The new lists
			  // replace classes and controlled, and on failure the old lists stay.
			  NodeInfoData nodeInfo = this.controller.serialAPI.requestNodeInfo(this.nodeId, 7000L, this.secureInclusionStatus != 0);
			  this.classes = nodeInfo.classes;
			  this.nifClasses = (this.classes != null ? this.classes.clone() : null);
			  this.controlled = nodeInfo.controlled;
		  } catch (IOException ioe) {
			  logger.trace_warning_new("ZWaveDev.java", 1534, 46, 
					  "Unable to refresh nodeInfo after secure inclusion. In some cases this may lead to invalid device info until next reboot.", new Object[0]);
		  }
	  }

	  /**
	   * Read-only view of the enclosing node for the ZWaveDevice interface; its array getters
	   * return copies, so callers cannot change the internal lists.
	   */
	  public class ZWaveDeviceImpl implements ZWaveDevice {
		  public ZWaveDeviceImpl() {
		  }

		  public int getBasicType() {
			  return ZWaveDev.this.basicType;
		  }

		  @Override
		  public int[] getCommandClasses() {
			  return copyArray(ZWaveDev.this.classes);
		  }

		  public int[] getControlledCommandClasses() throws IOException {
			  return copyArray(ZWaveDev.this.controlled);
		  }

		  public int getGenericClass() {
			  return ZWaveDev.this.genericClass;
		  }

		  public int getNodeID() {
			  return ZWaveDev.this.nodeId;
		  }

		  public int getSpecificClass() {
			  return ZWaveDev.this.specificClass;
		  }

		  public boolean isSleepingDevice() {
			  return ZWaveDev.this.isSleepingDevice;
		  }

		  /**
		   * A channel above 0 is answered from the non-secure endpoint capability report, with
		   * false when none is cached; channel 0 or below uses the root list, including its class
		   * 134 fallback.
		   */
		  public boolean supportsCommandClass(int classId, int channel) {
			  boolean result = false;
			  if (channel > 0)
			  {
				  if (ZWaveDev.this.channelsInfo != null) {
					  CCMultiChannel.CapabilityReport cap = ZWaveDev.this.channelsInfo.getCachedCapability(channel);
					  if (cap != null)
						  result = cap.supportsCommandClass(classId);
				  }
			  }
			  else {
				  result = supportsCommandClass(classId);
			  }
			  return result;
		  }

		  public boolean supportsSecureCommandClass(int classId, int channel)
		  {
			  boolean result = false;
			  if (channel > 0)
			  {
				  if (ZWaveDev.this.secureChannelsInfo != null) {
					  CCMultiChannel.CapabilityReport cap = ZWaveDev.this.secureChannelsInfo.getCachedCapability(channel);
					  if (cap != null)
						  result = cap.supportsCommandClass(classId);
				  }
			  }
			  else {
				  result = supportsSecureCommandClass(classId);
			  }
			  return result;
		  }

		  public String toString() {
			  StringBuffer sb = new StringBuffer();
			  sb.append(ZWaveDev.this.nodeId).append(". ").append(ZWaveDevUtils.getGenericTypeString(ZWaveDev.this.genericClass)).append("\r\n\t").
			  append(ZWaveDevUtils.getBasicTypeString(ZWaveDev.this.basicType)).append("\r\n\t").
			  append(ZWaveDevUtils.getSpecificTypeString(ZWaveDev.this.genericClass, ZWaveDev.this.specificClass)).append("\r\n\t").
			  append("FLiRS Device: ").
			  append((ZWaveDev.this.is1000msFLIRS) || (ZWaveDev.this.is250msFLIRS)).append("\r\n\t").
			  append("Sleeping Device: ").append(ZWaveDev.this.isSleepingDevice);
			  sb.append("\r\n\t").append("Security: ");
			  // Besides formatting, this copies the controller's status fields into this node, so
			  // calling toString changes state for the controller's own node.
			  if (ZWaveDev.this.nodeId == ZWaveDev.this.controller.myNodeId) {
				  // the controller's own node takes its security state from the controller
				  ZWaveDev.this.secureInclusionStatus = ZWaveDev.this.controller.getSecureInclusionStatus();
				  ZWaveDev.this.secureInclusionLastCommand = ZWaveDev.this.controller.secureInclusionLastCommand;
			  }
			  sb.append(CCSecurity.Utils.getSecurityStatusMessage(ZWaveDev.this.secureInclusionStatus, this));

			  // Firmware versions come from the non-secure Version provider, falling back to the
			  // secure one.
			  if (ZWaveDev.this.versions != null) {
				  sb.append("\r\n").append(ZWaveDev.this.versions.firmwareVersionsToString()).append("\r\n");
			  }
			  else if (ZWaveDev.this.secureVersions != null) {
				  sb.append("\r\n").append(ZWaveDev.this.secureVersions.firmwareVersionsToString()).append("\r\n");
			  }
			  if ((ZWaveDev.this.secureClasses != null) && (ZWaveDev.this.secureClasses.length > 0)) {
				  sb.append("\r\n\tSecure  Classes:     ").append(Util.toHexString(ZWaveDev.this.secureClasses)).append("\r\n");
			  }
			  if (ZWaveDev.this.secureVersions != null) {
				  ZWaveDev.this.secureVersions.toString(sb);
			  }
			  if ((ZWaveDev.this.secureControlled != null) && (ZWaveDev.this.secureControlled.length > 0)) {
				  sb.append("\r\n\tSecure Controlled  : ").append(Util.toHexString(ZWaveDev.this.secureControlled)).append("\r\n");
			  }
			  sb.append("\r\n\tCommand Classes:     ").append(Util.toHexString(ZWaveDev.this.classes)).append("\r\n");
			  if (ZWaveDev.this.versions != null) {
				  ZWaveDev.this.versions.toString(sb);
			  }
			  if (ZWaveDev.this.channelsInfo != null) {
				  ZWaveDev.this.channelsInfo.toString(sb);
			  }
			  if (ZWaveDev.this.secureChannelsInfo != null) {
				  ZWaveDev.this.secureChannelsInfo.toString(sb);
			  }
			  sb.append("\tCan control Classes: " + Util.toHexString(ZWaveDev.this.controlled)).append("\r\n");
			  ClassInfoProvider cip;
			  if (ZWaveDev.this.secureClasses != null) {
				  sb.append("\r\n\tSecure classes info:\r\n");
				  for (int i = 0; i < ZWaveDev.this.secureClasses.length; i++) {
					  // Classes 134 and 96 are skipped because their info is printed above through
					  // the version and channel providers; any other class is printed once for
					  // every endpoint map holding it.
					  if ((ZWaveDev.this.secureClasses[i] == 134) || 
							  (ZWaveDev.this.secureClasses[i] == 96))
						  continue;
					  for (int j = 0; j < ZWaveDev.this.zwSecureCCs.length; j++) {
						  cip = (ClassInfoProvider)ZWaveDev.this.zwSecureCCs[j].get(Util.intValueOf(ZWaveDev.this.secureClasses[i]));
						  if (cip != null)
							  cip.toString(sb);
					  }
				  }
			  }
			  if (ZWaveDev.this.classes != null) {
				  sb.append("\r\n\tNon Secure classes info:\r\n");
				  for (int i = 0; i < ZWaveDev.this.classes.length; i++) {
					  if ((ZWaveDev.this.classes[i] == 134) || 
							  (ZWaveDev.this.classes[i] == 96))
						  continue;
					  for (int j = 0; j < ZWaveDev.this.zwCCs.length; j++) {
						  cip = (ClassInfoProvider)ZWaveDev.this.zwCCs[j].get(Util.intValueOf(ZWaveDev.this.classes[i]));

						  if (cip != null) {
							  cip.toString(sb);
						  }
					  }
				  }
			  }
			  String cfgStateStr = null;
			  String assoStateStr = null;
			  ZWaveDeviceConfigurator cfgrtr = ZWaveDev.this.controller.devConfigurator;
			  if (cfgrtr != null) {
				  int cfgState = cfgrtr.getDeviceConfigurationState(ZWaveDev.this.nodeId);
				  // Values 1 and any unknown state both map to "No available configuration"; with
				  // no configurator both strings stay null and print as "null".
				  switch (cfgState) {
				  case 0:
					  cfgStateStr = "Not configured, not tried";
					  break;
				  case 2:
					  cfgStateStr = "Incorrect available configuration";
					  break;
				  case 3:
					  cfgStateStr = "Failed";
					  break;
				  case 4:
					  cfgStateStr = "Reset";
					  break;
				  case 255:
					  cfgStateStr = "Configured";
					  break;
				  case 1:
				  default:
					  cfgStateStr = "No available configuration";
				  }
				  Boolean assoState = cfgrtr.getDeviceAssociationState(ZWaveDev.this.nodeId);

				  // Compared by identity with the Boolean constants; null gives "Not Supported".
				  assoStateStr = assoState == Boolean.TRUE ? "Associated" : assoState == Boolean.FALSE ? "Not Associated" : "Not Supported";
			  }
			  sb.append("\r\n\tConfigured  state: " + cfgStateStr);
			  sb.append("\r\n\tAssociation state: " + assoStateStr + "\r\n");
			  return sb.toString();
		  }

		  /**
		   * Like toString but with hex codes next to the type names and descriptive class names,
		   * and without the security, firmware and configuration sections.
		   */
		  public String toDescriptiveString()
		  {
			  StringBuffer sb = new StringBuffer();
			  sb.append(ZWaveDev.this.nodeId).append(". ").
			  append(ZWaveDevUtils.getGenericTypeString(ZWaveDev.this.genericClass)).append(" (0x").append(Integer.toHexString(ZWaveDev.this.genericClass)).append(")").append(":\r\n\t").
			  append(ZWaveDevUtils.getBasicTypeString(ZWaveDev.this.basicType)).append(" (0x").append(Integer.toHexString(ZWaveDev.this.basicType)).append(")").append(":\r\n\t").
			  append(ZWaveDevUtils.getSpecificTypeString(ZWaveDev.this.genericClass, ZWaveDev.this.specificClass)).append(" (0x").append(Integer.toHexString(ZWaveDev.this.specificClass)).append(")");
			  sb.append("\r\n\tSecure Command Classes:     ").
			  append(Util.toDescriptiveString(ZWaveDev.this.secureClasses, 0)).
			  append("\r\n\tCommand Classes:     ").append(Util.toDescriptiveString(ZWaveDev.this.classes, 0)).append("\r\n");
			  if (ZWaveDev.this.versions != null) {
				  ZWaveDev.this.versions.toString(sb);
			  }
			  if (ZWaveDev.this.channelsInfo != null) {
				  ZWaveDev.this.channelsInfo.toString(sb);
			  }
			  if (ZWaveDev.this.secureChannelsInfo != null) {
				  ZWaveDev.this.secureChannelsInfo.toString(sb);
			  }
			  // A null controlled list prints as "null".
			  sb.append("\tCan control Classes: " + (ZWaveDev.this.controlled != null ? Util.toDescriptiveString(ZWaveDev.this.controlled, 0) : null)).
			  append("\r\n");
			  ClassInfoProvider cip;
			  if (ZWaveDev.this.secureClasses != null) {
				  for (int i = 0; i < ZWaveDev.this.secureClasses.length; i++) {
					  if ((ZWaveDev.this.secureClasses[i] == 134) || 
							  (ZWaveDev.this.secureClasses[i] == 96)) {
						  continue;
					  }
					  for (int j = 0; j < ZWaveDev.this.zwSecureCCs.length; j++) {
						  cip = (ClassInfoProvider)ZWaveDev.this.zwSecureCCs[j].get(Util.intValueOf(ZWaveDev.this.secureClasses[i]));
						  if (cip != null) {
							  cip.toString(sb);
						  }
					  }
				  }
			  }
			  if (ZWaveDev.this.classes != null) {
				  for (int i = 0; i < ZWaveDev.this.classes.length; i++) {
					  if ((ZWaveDev.this.classes[i] == 134) || 
							  (ZWaveDev.this.classes[i] == 96)) {
						  continue;
					  }
					  for (int j = 0; j < ZWaveDev.this.zwCCs.length; j++) {
						  cip = (ClassInfoProvider)ZWaveDev.this.zwCCs[j].get(Util.intValueOf(ZWaveDev.this.classes[i]));

						  if (cip != null) {
							  cip.toString(sb);
						  }
					  }
				  }
			  }
			  return sb.toString();
		  }

		  public ZWaveCommandClass getZWaveCommandClass(int classId, int instance) {
			  // A negative instance throws; an instance past the end of the array gives null. Only
			  // non-secure providers are searched.
			  if (instance < 0) {
				  throw new IllegalArgumentException("Invalid device instance: " + instance + 
						  ". It may be due to missing multichannel endpoints information!!");
			  }
			  if(instance < ZWaveDev.this.zwCCs.length)
			  {
				  return (ZWaveCommandClass)ZWaveDev.this.zwCCs[instance]
						  .get(Util.intValueOf(classId));
			  }
			  else
			  {
				  return null;
			  }
		  }

		  public boolean supportsCommandClass(int classId) {
			  return ZWaveDev.this.hasClass(classId);
		  }

		  public float getConnectionStatistics() throws IOException {
			  return ZWaveDev.this.getQuallityStatistics();
		  }

		  public boolean isFliRS() {
			  return (ZWaveDev.this.is1000msFLIRS) || (ZWaveDev.this.is250msFLIRS);
		  }

		  public boolean canControlCommandClass(int classId) {
			  //Arrays.binarySearch throws NPE if classes are null
			  if(ZWaveDev.this.controlled != null)
			  {
				  return Arrays.binarySearch(ZWaveDev.this.controlled, classId) > -1;
			  }
			  else
			  {
				  return false;
			  }
		  }

		  public int[] getSecureClasses() {
			  return copyArray(ZWaveDev.this.secureClasses);
		  }

		  public int getSecureInclusionStatus() {
			  return ZWaveDev.this.secureInclusionStatus;
		  }

		  public int getSecurityLevel() {
			  // Only status 0 reports the SECURITY_0 class value; every other status reports
			  // NON_SECURE.
			  return ZWaveDev.this.secureInclusionStatus == 0 ? 
					  CCSecurity2.SecurityClass.SECURITY_0.value : 
						  CCSecurity2.SecurityClass.NON_SECURE.value;
		  }

		  private int[] copyArray(int[] theArray)
		  {
			  int[] result = null;
			  if(theArray != null)
			  {
				  result = new int[theArray.length];
				  System.arraycopy(theArray, 0, result, 0, theArray.length);
			  }

			  return result;
		  }

		  /**
		   * Returns the provider from the lowest endpoint index that has the class, or null; the
		   * secure variant below does the same over zwSecureCCs.
		   */
		  public ZWaveCommandClass getZWaveCommandClassSpecial(int classId)
		  {
			  ZWaveCommandClass ccInstance = null;
			  for (int channel = 0; channel < ZWaveDev.this.zwCCs.length; channel++) {
				  ccInstance = (ZWaveCommandClass)ZWaveDev.this.zwCCs[channel].get(Util.intValueOf(classId));
				  if (ccInstance != null) {
					  if (ZWaveDev.logger.enabled) {
						  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2696, 82, "Found instance for CC ID %d in non-secured channel %d in Z-Wave node id %d ", 
								  new Object[] { Integer.valueOf(classId), Integer.valueOf(channel), Integer.valueOf(ZWaveDev.this.nodeId)});
					  }	
					  return ccInstance;
				  }		
			  }
			  if (ZWaveDev.logger.enabled) {
				  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2700, 82, "Did not found any instance for CC ID %d in non-secured classes for Z-Wave node id %d ", 
						  new Object[] { Integer.valueOf(classId), Integer.valueOf(ZWaveDev.this.nodeId)});
			  }
			  return null;
		  }

		  public ZWaveCommandClass getSecureZWaveCommandClassSpecial(int classId)
		  {
			  ZWaveCommandClass ccInstance = null;
			  for (int channel = 0; channel < ZWaveDev.this.zwSecureCCs.length; channel++) {
				  ccInstance = (ZWaveCommandClass)ZWaveDev.this.zwSecureCCs[channel].get(Util.intValueOf(classId));
				  if (ccInstance != null) {
					  if (ZWaveDev.logger.enabled) {
						  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2711, 76, "Found instance for CC ID %d in secured channel %d in Z-Wave node id %d ", 
								  new Object[] { Integer.valueOf(classId), Integer.valueOf(channel), Integer.valueOf(ZWaveDev.this.nodeId)});
					  }	
					  return ccInstance;
				  }		
			  }
			  if (ZWaveDev.logger.enabled) {
				  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2715, 76, "Did not found any instance for CC ID %d in secured classes for Z-Wave node id %d ", 
						  new Object[] { Integer.valueOf(classId), Integer.valueOf(ZWaveDev.this.nodeId)});
			  }
			  return null;
		  }

		  /**
		   * Finds the Version provider under key 134 in the requested side's root map, falling
		   * back to the other side, and returns -1 without one. A cached version of -1 triggers a
		   * network query only for a listening node, so a sleeping node can still return -1.
		   */
		  public int getVersion(int ccId, boolean isSecure)
		  {
			  CCVersion ccVersion = null;

			  // Whatever is stored under 134 must implement CCVersion, or this cast fails.
			  ccVersion = isSecure ? (CCVersion)ZWaveDev.this.zwSecureCCs[0].get(Util.intValueOf(134)) : (CCVersion)ZWaveDev.this.zwCCs[0].get(Util.intValueOf(134));
			  if (ccVersion == null) {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2729, 79, "Could not find CC Version for ZwaveDevice: [isSecure = %b]. Will fallback to searching in %s ccs.", 
							  new Object[] { Boolean.valueOf(isSecure), isSecure ? "non-secure" : "secure" });
				  }
				  ccVersion = isSecure ? (CCVersion)ZWaveDev.this.zwCCs[0].get(Util.intValueOf(134)) : (CCVersion)ZWaveDev.this.zwSecureCCs[0].get(Util.intValueOf(134));
			  } else if (ZWaveDev.logger.enabled) {
				  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2733, 79, "Found CC Version : [isSecure = %b].", 
						  new Object[] { Boolean.valueOf(isSecure) });
			  }
			  if (ccVersion == null) {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2736, 79, "Could not find CC Version in ZWaveDevice", new Object[0]);
				  }
				  return -1;
			  }
			  int version = ccVersion.getCachedClassVersion(ccId);

			  if ((version == -1) && (!ZWaveDev.this.isSleepingDevice)) {
				  try
				  {
					  version = ccVersion.getClassVersion(ccId);
				  } catch (IOException ioe) {
					  if (ZWaveDev.logger.enabled) {
						  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2744, 79, ioe, 
								  "Could not get version for CC %d from ", new Object[] { Integer.valueOf(ccId) });
					  }
				  }
			  }
			  if (ZWaveDev.logger.enabled) {
				  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2747, 79, "Will return version %d for CC %d ", new Object[] { 
					  Integer.valueOf(version), Integer.valueOf(ccId) });
			  }
			  return version;
		  }

		  /**
		   * Lookup order is the requested side at the channel, then its root map, then the other
		   * side's root map. Example: isSecure true and channel 2 try zwSecureCCs[2],
		   * zwSecureCCs[0], then zwCCs[0]. The channel is not bounds-checked, so it must be below
		   * the array length.
		   */
		  public ZWaveCommandClass getZWaveCommandClassInDepth(int ccId, boolean isSecure, int channel)
		  {
			  ZWaveCommandClass cc = (ZWaveCommandClass)(isSecure ? ZWaveDev.this.zwSecureCCs[channel].get(Util.intValueOf(ccId)) : 
				  ZWaveDev.this.zwCCs[channel].get(Util.intValueOf(ccId)));

			  if ((cc == null) && (channel != 0)) {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2759, 81, "Could not find CC %d in channel %d isSecure = %b. Will Check in channel 0.", 
							  new Object[] { Integer.valueOf(ccId), Integer.valueOf(channel), Boolean.valueOf(isSecure) });
				  }
				  cc = (ZWaveCommandClass)(isSecure ? ZWaveDev.this.zwSecureCCs[0].get(Util.intValueOf(ccId)) : 
					  ZWaveDev.this.zwCCs[0].get(Util.intValueOf(ccId)));
			  }
			  if (cc == null) {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2764, 81, "Could not find CC %d in channel 0 isSecure = %b. Will Check in channel 0 isSecure = %b.", 
							  new Object[] { Integer.valueOf(ccId), Boolean.valueOf(isSecure), Boolean.valueOf(!isSecure) });
				  }
				  cc = (ZWaveCommandClass)(isSecure ? ZWaveDev.this.zwCCs[0].get(Util.intValueOf(ccId)) : 
					  ZWaveDev.this.zwSecureCCs[0].get(Util.intValueOf(ccId)));
			  }
			  return cc;
		  }

		  public ZWaveCommandClass getSecureZWaveCommandClass(int classId, int channel) {
			  // Out-of-range channels give null instead of an exception, which
			  // resetCIPFailedCounters relies on when it walks every channel.
			  if(channel < ZWaveDev.this.zwSecureCCs.length)
			  {
				  return (ZWaveCommandClass)ZWaveDev.this.zwSecureCCs[channel]
						  .get(Util.intValueOf(classId));
			  }
			  else
			  {
				  return null;
			  }

		  }

		  public int[] getSecureControlledCommandClasses() throws IOException {
			  return copyArray(ZWaveDev.this.secureControlled);
		  }

		  public boolean supportsSecureCommandClass(int classId) {
			  return ZWaveDev.this.hasSecureClass(classId);
		  }

		  public boolean canSecureControlCommandClass(int classId) {
			  //Arrays.binarySearch throws NPE if classes are null
			  if(ZWaveDev.this.secureControlled != null)
			  {
				  return Arrays.binarySearch(ZWaveDev.this.secureControlled, classId) > -1;
			  }
			  else
			  {
				  return false;
			  }
		  }

		  public boolean isPlus() {
			  if (ZWaveDev.this.isPlus == null) {
				  // Computed on the first call from support for class 94, including the secure
				  // fallback in hasClass, and kept in isPlus after that.
				  ZWaveDev.this.isPlus = (supportsCommandClass(94)) ? Boolean.TRUE : Boolean.FALSE;
			  }
			  return ZWaveDev.this.isPlus.booleanValue();
		  }

		  public int getDataVersion() {
			  return ZWaveDev.this.createdByDataVersion;
		  }

		public boolean isAllInfoAvailable()
		{
			// Reflects only the latest fillInfosCache call; when readFullDeviceInfo also fills the
			// secure side, the secure result overwrites the non-secure one.
			return isAllInfoAvailable;
		}
	  }

	  /**
	   * Persistence adapter: reading dispatches on a leading int version to the matching reader,
	   * while writing always uses the current DevDataStoreV13 format.
	   */
	  class DataStore implements Externalizable
	  {
		  static final int CURRENT_VERSION = 13;
		  static final int DATA_VERSION_12 = 12;
		  static final int DATA_VERSION_11 = 11;
		  static final int DATA_VERSION_10 = 10;
		  static final int DATA_VERSION_9 = 9;
		  final DevDataStoreV13 realStore = new DevDataStoreV13(ZWaveDev.this);

		  public DataStore() {
		  }

		  public void readObject(InputStream is) throws Exception {
			  try {
				  int ver = PDataStream.readInt(is);
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2898, 57, "in stream version is %d", Integer.valueOf(ver));
				  }
				  // Version 13 is read into realStore; versions 9 to 12 use their own readers and
				  // record the version in createdByDataVersion. Any other version clears the
				  // security fields and throws.
				  switch (ver) {
				
				case CURRENT_VERSION:
					if(logger.enabled){
						logger.trace_debug_new("ZWaveDev.java", 2901, 57, "Supported data version %d", Integer.valueOf(ver));
					}
					realStore.readObject(is);
					break;
				case DATA_VERSION_12:
					new DevDataStoreV12(ZWaveDev.this).readObject(is);
					ZWaveDev.this.createdByDataVersion = DATA_VERSION_12;
					break;
				case DATA_VERSION_11:
					new DevDataStoreV11(ZWaveDev.this).readObject(is);
					ZWaveDev.this.createdByDataVersion = DATA_VERSION_11;
					break;
				case DATA_VERSION_10:
					new DevDataStoreV10(ZWaveDev.this).readObject(is);
					ZWaveDev.this.createdByDataVersion = DATA_VERSION_10;
					break;
				case DATA_VERSION_9:
					new DevDataStoreV9(ZWaveDev.this).readObject(is);
					ZWaveDev.this.createdByDataVersion = DATA_VERSION_9;
					break;
				default:
					ZWaveDev.this.security = 0;
					ZWaveDev.this.hasAlreadyBeenIncludedInTheSecureNetwork = false;
					throw new IOException("Unsupported data version.");
				}
			}
			catch (IOException ioe) {
				ZWaveDev.this.security = 0;
				ZWaveDev.this.hasAlreadyBeenIncludedInTheSecureNetwork = false;
				logger.trace_error_new("ZWaveDev.java", 2935, 57, ioe, 
						"UNEXPECTED ERROR ", new Object[0]);
				throw ioe;
			} catch (Throwable t) {
				logger.trace_error_new("ZWaveDev.java", 2939, 57, t, "UNEXPECTED ERROR ", new Object[0]);
				throw new IOException();
			} 
		  }

		  public void writeObject(OutputStream os) throws Exception
		  {
			  realStore.writeObject(os);
		  }

		  private void readStoredDeviceInfo() {
			  try {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2955, 58, new Exception(), 
							  "will read node info for node %d", Integer.valueOf(ZWaveDev.this.nodeId));
				  }
				  // On success for the controller's own node, the restored status is pushed to the
				  // controller. Any failure instead writes the current info, so a usable record
				  // exists next time.
				  DataSource.readNode(this, ZWaveDev.this.nodeId);
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2958, 58, "node info for %d restored successfully", 
							  Integer.valueOf(ZWaveDev.this.nodeId));
				  }
				  if (ZWaveDev.this.nodeId == ZWaveDev.this.controller.myNodeId)
					  ZWaveDev.this.controller.setSecureInclusionStatus(ZWaveDev.this.secureInclusionStatus);
			  }
			  catch (Exception e) {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2965, 58, e, 
							  "Unable to read device info for node %d. Will store empty info", 
							  Integer.valueOf(ZWaveDev.this.nodeId));
				  }
				  storeDeviceInfo();
			  }
		  }

		  void cleanStoredData() {
			  try {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2975, 56, " will clean stored data for node: %d", 
							  Integer.valueOf(ZWaveDev.this.nodeId));
				  }
				  // Removes both the stored node data and the device configuration; failures are
				  // only logged.
				  DataSource.cleanNode(ZWaveDev.this.nodeId);
				  ZWaveDev.this.controller._removeDeviceConfig(ZWaveDev.this.nodeId);
			} catch (Throwable e) {
				logger.trace_error_new("ZWaveDev.java", 2980, 56, e, " problem in clean store data ", new Object[0]);
			}
		  }

		  private void storeDeviceInfo() {
			  try {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 2989, 59, new Exception("StoreDeviceInfo from here"), 
							  " will store device info for node: %d", Integer.valueOf(ZWaveDev.this.nodeId));
				  }
				  // For the controller's own node, the status is refreshed from the controller and
				  // the application NIF reapplied before writing.
				  if (ZWaveDev.this.nodeId == ZWaveDev.this.controller.myNodeId) {
					  ZWaveDev.this.secureInclusionStatus = ZWaveDev.this.controller.getSecureInclusionStatus();
					  ZWaveDev.this.controller._setDefaultApplicationNodeInfo();
				  }
				  // The old record is cleaned before writing, so entries the current format no
				  // longer writes do not survive; IOExceptions are only logged.
				  DataSource.cleanNode(ZWaveDev.this.nodeId);
				  DataSource.writeNode(this, ZWaveDev.this.nodeId);
			  } catch (IOException ioe) {
				  if (ZWaveDev.logger.enabled) {
					  ZWaveDev.logger.trace_debug_new("ZWaveDev.java", 3002, 59, ioe, " problem in storeDeviceInfo ", new Object[0]);
				  }
			  }
		  }  
	  }
	  
	  /**
	   * Queue entry for a sleeping node. Equality uses only the identity of the wrapped message,
	   * so a probe built with just the message matches the queued entry.
	   */
	  private class DelayedMessage
	  {
		  ZWaveMessage msg;
		  ResponseListener l;
		  public ZWaveMessage[] resp;
		  /**
		   * Absolute expiry time on the controller's time source, set by addDelayedMessage and
		   * checked by cleanupDelayedMessages.
		   */
		  long timeout;

		  public DelayedMessage() {
		  }

		  public DelayedMessage(ZWaveMessage zm) {
			  this.msg = zm;
		  }

		  public boolean equals(Object o)
		  {
			  if (this == o) return true;
			  if ((o == null) || (getClass() != o.getClass())) return false;

			  DelayedMessage that = (DelayedMessage)o;

			  return this.msg == that.msg;
		  }
	  }

	  void saveFailure(Throwable t)
	  {
		  try {
			  // Writes under the "Failures" key that getQuallityStatistics reads; the throwable
			  // itself is not stored.
			  DataSource.writeString(
					  getZWaveDevice().getNodeID(), "Failures", null);
		  } catch (IOException ioe) {
			  if (logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 2170, 49, ioe, " ", new Object[0]);
		  }
	  }

	  void messagePosted()
	  {
		  try {
			  // Counterpart of saveFailure, writing under the "Successes" key read by
			  // getQuallityStatistics.
			  DataSource.writeString(
					  getZWaveDevice().getNodeID(), "Successes", null);
		  } catch (IOException ioe) {
			  if (logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 2183, 33, ioe, " ", new Object[0]);
		  }
	  }

	  public void storeDeviceInfo()
	  {
	      // Takes both locks in the same order as readFullDeviceInfo, so storing cannot run in the
	      // middle of a discovery pass.
	      synchronized (this.controller.generalLock)
	      {
		    synchronized (this.readFullDeviceInfoSync) {
			  this.infoStorage.storeDeviceInfo();
			}
	      }
	  }

	  void storeDeviceInfoInt() {
		  // Takes no locks, unlike the public storeDeviceInfo.
		  this.infoStorage.storeDeviceInfo();
	  }

	  /**
	   * Resets the fail counter of every provider on the root and on each endpoint, using endpoint
	   * counts from the multichannel providers under 96 in the root maps. A side without such a
	   * provider covers the root only.
	   */
	  public void resetFailedCounters()
	  {
		  if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 2208, 37, 
					  "Will RESET all failed counters for device with house id: %d, node id: %d", 
					  Integer.valueOf(this.controller.homeId), Integer.valueOf(this.nodeId));
		  }
		  int[] cl = this.classes;
		  int[] scl = this.secureClasses;
		  int channels = 0;
		  int schannels = 0;
		  if (hasClass(96)) {
			  CCMultiChannel mc = (CCMultiChannel)this.zwdev
			    
			    .getZWaveCommandClass(96, 0);
			  if (mc != null)
				  channels = mc.getCachedEndpoints();
		  }
		  if (hasSecureClass(96)) {
			  CCMultiChannel mc = (CCMultiChannel)this.zwdev
			    
			    .getSecureZWaveCommandClass(96, 0);
			  if (mc != null)
				  schannels = mc.getCachedEndpoints();
		  }
		  if ((cl != null) && (cl.length > 0))
			  resetCIPFailedCounters(cl, channels, false);
		  if ((scl != null) && (scl.length > 0))
			  resetCIPFailedCounters(scl, schannels, true);
	  }

	  private void resetCIPFailedCounters(int[] scl, int schannels, boolean isSecure) {
		  // Example: schannels 2 visits channels 0, 1 and 2 for every class; missing providers are
		  // skipped.
		  for (int ch = 0; ch <= schannels; ch++)
			  for (int i = 0; i < scl.length; i++) {
				  ClassInfoProvider cip = (ClassInfoProvider)(isSecure ? this.zwdev
						  .getSecureZWaveCommandClass(scl[i], ch) : this.zwdev
								  .getZWaveCommandClass(scl[i], ch));
				  if (cip != null) {
					  if (logger.enabled)
						  logger.trace_debug_new("ZWaveDev.java", 2253, 36, "RESET failed counters for CIP: %s", cip);
					  cip.resetFailCounter();
				  }
			  }
	   }
	  
	  /**
	   * True when the two lists hold the same ids apart from the ignored ones, using a symmetric
	   * difference. Example: in [0x20,0x25,0x86] and classes [0x25,0x86,0x98] leave {0x20,0x98},
	   * which ignoring 0x20 and 0x98 empties, giving true. Both arrays must be non-null.
	   */
	  private boolean classesEqualsIgnoreCCBasic(int[] inClasses, int[] classes, int[] ccsToBeIgnored)
	  {
		  BitSet ccSet = new BitSet(255);
		  for (int i = 0; i < inClasses.length; i++)
		  {
			  ccSet.set(inClasses[i]);
		  }
		  for (int i = 0; i < classes.length; i++)
		  {
			  // Toggling makes an id present in only one list stay set, so any leftover bit after
			  // the ignore step means the lists differ.
			  if (ccSet.get(classes[i])) 
			  {
				  ccSet.clear(classes[i]);
			  }
			  else
			  {
				  ccSet.set(classes[i]);
			  }
		  }
		  

		  for (int i = 0; (ccsToBeIgnored != null) && (i < ccsToBeIgnored.length); i++)
		  {
			  ccSet.clear(ccsToBeIgnored[i]);
		  }
		  
		  return ccSet.nextSetBit(0) == -1;
	  }

	  /**
	   * Compares a new node info report with the known one. A type mismatch returns false and
	   * changes nothing. Unchanged info rereads without forcing a store and returns true. Changed
	   * info rebuilds all providers and returns true only when no classes were known before.
	   */
	  boolean updateInfo(int type, int generic, int specific, int[] classes, int[] controlled)
	  {
		  if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1567, 53, "Basic type: %d. New Basic type: %d", 
					  new Object[] { Integer.valueOf(this.basicType), Integer.valueOf(type) });
		  }
		  if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1568, 53, "Generic class: %d. New Generic class: %d", 
					  new Object[] { Integer.valueOf(this.genericClass), Integer.valueOf(generic) });
		  }
		  if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1569, 53, "Specific class: %d. New Specific class: %d", 
					  new Object[] { Integer.valueOf(this.specificClass), Integer.valueOf(specific) });
		  }
		  // Basic types 1 and 2 count as equal here; generic and specific classes must match
		  // exactly.
		  boolean result = ctt_workaround_basicTypes_matches(this.basicType, type) && 
				  (generic == this.genericClass) && 
				  (specific == this.specificClass);
		  if (result) {
			  if (ZWaveDev.logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 1574, 53, "same device result %b", result);
			  if (ZWaveDev.logger.enabled)
				  logger.trace_debug_new("ZWaveDev.java", 1575, 53, "this.classes %s", this.classes);
			  // The assignment inside the test makes result false when no classes are known yet,
			  // which leads to the rebuild branch below.
			  if (result = (this.classes != null)) {
				  // nifClasses is preferred so that endpoint classes merged into classes do not
				  // count as a change.
				  if (nifClasses != null){
					  if (ZWaveDev.logger.enabled) {
						  logger.trace_debug_new("ZWaveDev.java", 1578, 53, 
								  " compare %s to nifClasses %s", 
								  Util.toHexString(classes), Util.toHexString(nifClasses));
					  }
					  result = classesEqualsIgnoreCCBasic(classes, nifClasses, 
							  IGNORE_COMMAND_CLASS_INFO_RESPONSE_CMDS);
				  }
				  else
				  {
					  if (ZWaveDev.logger.enabled)
						  logger.trace_debug_new("ZWaveDev.java", 1583, 53, 
							" compare %s to this.classes %s", 
							Util.toHexString(classes), Util.toHexString(this.classes));
					  result = classesEqualsIgnoreCCBasic(classes, this.classes, 
							  IGNORE_COMMAND_CLASS_INFO_RESPONSE_CMDS);				  
				  }

				  if (!result)
				  {
					  logger.trace_warning_new("ZWaveDev.java", 1590, 53, 
							  "Received update for node %d that have different command classes then previously know! This might indicate a broken device!", 
							  Integer.valueOf(this.nodeId));
				  }
			  }
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1594, 53, "array equals for supported classes", new Object[0]);
			  }
			  if ((result) && (this.controlled != null)) {
				  // Arrays.equals depends on order, unlike the class comparison; a null stored
				  // controlled list skips this check.
				  result = Arrays.equals(controlled, this.controlled);
			  }
			  if (!result) {
				  if (logger.enabled) {
					  logger.trace_debug_new("ZWaveDev.java", 1601, 53, 
							  " command class information received for node %d", Integer.valueOf(this.nodeId));
				  }
				  result = this.classes == null;
				  this.classes = classes;
				  this.nifClasses = (this.classes != null ? this.classes.clone() : null);
				  this.controlled = controlled;
				  this.sender.fireEvent(2102, this.controller, this);

				  // the command classes changed, so the cached infos are rebuilt
				  this.versions = null;
				  this.channelsInfo = null;
						   
				  // Fresh maps make readFullDeviceInfo recreate every provider for the new class
				  // list instead of keeping providers built for the old one.
				  this.zwCCs = new HashMap[] {new HashMap()};
				  this.zwSecureCCs = new HashMap[] {new HashMap()};
				  this.ccSecurity = null;

				  // Class 152 starts an inclusion only when the node status is positive, the
				  // controller status is not negative, and the node is not yet included.
				  if (hasClass(152)) {
					  if ((this.secureInclusionStatus > 0) &&
						  (this.controller.getSecureInclusionStatus() >= 0) &&
						   (!this.hasAlreadyBeenIncludedInTheSecureNetwork)) 
					  {
						  doExclusiveSecureInclusion();
					  }
				  } 
				  else {
					  this.secureInclusionStatus = 4;
					  this.secureInclusionLastCommand = 0;
				  }
				  
				  this.sender.fireEvent(2108, this.controller, this);
				  readFullDeviceInfo(true);
				  this.sender.fireEvent(2107, this.controller, this);
				  
				  // Refreshes the cached providers from the maps that the reread just rebuilt.
				  this.versions = ((VersionInfo)this.zwCCs[0].get(Util.intValueOf(134)));
				  this.secureVersions = ((VersionInfo)this.zwdev.getSecureZWaveCommandClass(134, 0));
				  this.channelsInfo = ((MultiChannelInfo)this.zwCCs[0].get(Util.intValueOf(96)));
				  this.secureChannelsInfo = ((MultiChannelInfo)this.zwSecureCCs[0].get(Util.intValueOf(96)));
				  this.sender.fireEvent(4, this.controller, this);
			  } else {
				  // Unchanged info still rereads, with no forced store, and refreshes the cached
				  // providers.
				  readFullDeviceInfo(false);
				  this.versions = ((VersionInfo)this.zwCCs[0].get(Util.intValueOf(134)));
				  this.channelsInfo = ((MultiChannelInfo)this.zwCCs[0].get(Util.intValueOf(96)));
				  this.secureChannelsInfo = ((MultiChannelInfo)this.zwSecureCCs[0].get(Util.intValueOf(96)));
			  }
		  }
		  return result;
	  }

	  /**
	   * Basic types 1 and 2 are interchangeable, others must be equal. Example: (1,2) gives true,
	   * (2,3) gives false.
	   */
	  private final boolean ctt_workaround_basicTypes_matches(int bt1, int bt2)
	  {
	    if (((bt1 == 1) && (bt2 == 2)) || 
	      ((bt1 == 2) && (bt2 == 1))) {
	      return true;
	    }
	    return bt1 == bt2;
	  }

	  /**
	   * Both branches run this object's run() on the thread pool; a listening node only adds a
	   * warning and a different thread name.
	   */
	  public void wakeEventReceived() {
		  if (this.isSleepingDevice) {
			  Activator.threads.
			  execute(this, "Wake-up frame processor");
		  } else {
			  logger.trace_warning_new("ZWaveDev.java", 1673, 54, "Wakeup event received for non sleeping device! NodeId: %d", 
					  Integer.valueOf(this.nodeId));
			  Activator.threads.
			  execute(this, "Wake-up frame processor for non-sleeping");
		  }
	  }

	  /**
	   * Fills the version cache, retrying while it reports an exception. With retryCount 0 there
	   * are at most two attempts: after a first failure 0 >= 0 allows a retry and the count drops
	   * to -1, and after a second failure -1 >= 0 stops. The store flag is ORed in.
	   */
	  private final boolean doVersionsFillCache(boolean doWriteInfo, int retryCount, VersionInfo vi) {
		  boolean retry = true;
		  while (retry) {
			  try {
				  doWriteInfo |= vi.fillCache();
			  } catch (Throwable e) {
				  logger.trace_error_new("ZWaveDev.java", 1693, 16, e, 
						  "after instances fillCache - Error while reading versions info", new Object[0]);
			  }
			  retry = (vi.isFillCacheExc()) && (retryCount-- >= 0);
			  if (vi.isFillCacheExc()) {
				  logger.trace_error_new("ZWaveDev.java", 1699, 16, 
						  "Unsuccessful fillCache for versions will %s", 
						  (retryCount > -1 ? "retry " + retryCount + " more times" : "not retry any more"));
			  }
		  }
		  return doWriteInfo;
	  }

	  /**
	   * Same retry scheme as doVersionsFillCache, applied to a multichannel provider.
	   */
	  private final boolean doInstancesFillCache(MultiChannelInfo mcInfo, boolean doWriteInfo, int retryCount) {
		  boolean retry = true;
		  while (retry) {
			  try {
				  doWriteInfo |= mcInfo.fillCache();
			  } catch (Throwable e) {
				  logger.trace_error_new("ZWaveDev.java", 1718, 13, e, 
						  "after instances fillCache - Error while reading instances info", new Object[0]);
			  }
			  retry = (mcInfo.isFillCacheExc()) && (retryCount-- >= 0);
			  if (mcInfo.isFillCacheExc()) {
				  logger.trace_error_new("ZWaveDev.java", 1724, 13, 
						  "Unsuccessful fillCache for instances will %s", 
						  (retryCount > -1 ? "retry " + retryCount + " more times" : "not retry any more"));
			  }
		  }
		  return doWriteInfo;
	  }
	  
	  /**
	   * False only when the manufacturer report equals one in badVersionImplementations; with no
	   * manufacturer info, or no match, versions are read.
	   */
	  private boolean doReadVersions()
	  { 
	    boolean result = true;
	    if (this.manufacturerInfo != null) {
	      if (logger.enabled) {
	        logger.trace_debug_new("ZWaveDev.java", 1737, 14, "checking device for known buggy cc version support ", new Object[0]);
	      }
	      CCManufacturerSpecific.ManufacturerSpecificReport mr = 
	        this.manufacturerInfo.getCachedManufacturerSpecificInfo();
	      if (logger.enabled) {
	        logger.trace_debug_new("ZWaveDev.java", 1740, 14, "know devices are " + badVersionImplementations, new Object[0]);
	      }
	      for (Iterator iterator = badVersionImplementations.iterator(); iterator.hasNext();) {
	        CCManufacturerSpecific.ManufacturerSpecificReport type = (CCManufacturerSpecific.ManufacturerSpecificReport)iterator.next();
	        if (logger.enabled) {
	          logger.trace_debug_new("ZWaveDev.java", 1744, 14, "compare %s to %s", type, mr);
	        }
	        if ((mr != null) && (mr.equals(type))) {
	          if (logger.enabled) {
	            logger.trace_debug_new("ZWaveDev.java", 1746, 14, "this device versions support will be disabled", new Object[0]);
	          }
	          result = false;
	          break;
	        } 
	      }		
	    } 
	    return result;
	  }

	  /**
	   * Skipped for sleeping nodes while the sender is processing init. The order matters: the
	   * manufacturer report feeds doReadVersions and getBuggyCmdsInfo, security supplies the
	   * secure classes, versions select provider implementations in getCIPForCC, and multichannel
	   * supplies the endpoints before providers are created.
	   */
	  private void readFullDeviceInfo(boolean doWriteInfo)
	  {
	    if ((this.isSleepingDevice) && (this.sender.getProcessingInit()))
	    {
	      return;
	    }

	      synchronized (this.controller.generalLock)
	      {
			synchronized (this.readFullDeviceInfoSync) {
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1764, 34, "GO", new Object[0]);
			  }
			  rfdiProcessManufacturerSpecific();
			  doWriteInfo = rfdiProcessSecurity(doWriteInfo);
			  doWriteInfo = rfdiProcessVersion(doWriteInfo);
			  doWriteInfo = rfdiProcessMultiChannel(doWriteInfo);
			  
			  createClassInfoProviders();
			  doWriteInfo = rfdiCheckAddEndpointCCsInSupported(doWriteInfo);
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1779, 34, "after fillMissingClassInfoProviders", new Object[0]);
			  }
			  
			  if (this.classes != null) {
				  // 57 | 0x800 gives 2105 and 58 | 0x800 gives 2106 inside fillInfosCache, the
				  // same event ids fired for non-secure and secure fills elsewhere.
				  doWriteInfo = fillInfosCache(doWriteInfo, this.classes, this.zwCCs, 57);
			  }
			  // Secure caches are filled only once the node has reached status 0.
			  if ((this.secureClasses != null) && 
			      (this.secureInclusionStatus == 0)) {
				  doWriteInfo = fillInfosCache(doWriteInfo, this.secureClasses, this.zwSecureCCs, 58);
			  }
			  // Stores only if a step found new data or the caller forced it.
			  if (doWriteInfo) {
			    if (logger.enabled) {
			      logger.trace_debug_new("ZWaveDev.java", 1796, 34, 
			        " before store device info for node: %d", 
			        Integer.valueOf(this.nodeId));
			    }
			    this.infoStorage.storeDeviceInfo();
			  }
			  this.versions = ((VersionInfo)this.zwCCs[0].get(Util.intValueOf(134)));
			  this.secureVersions = ((VersionInfo)this.zwSecureCCs[0].get(Util.intValueOf(134)));
	          // When only secure version info exists, version processing runs again and goes
	          // through the secure-for-non-secure path; its result is not used.
	          if (this.secureVersions != null && this.versions == null)
			  {
				  rfdiProcessVersion(doWriteInfo);
			  }
			  this.channelsInfo = ((MultiChannelInfo)this.zwCCs[0].get(Util.intValueOf(96)));
			  this.secureChannelsInfo = ((MultiChannelInfo)this.zwSecureCCs[0].get(Util.intValueOf(96)));
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1811, 34, "configure node: %d", new Object[] { Integer.valueOf(this.nodeId) });
			  }
			  // The controller configures the node after every full read.
			  this.controller._configDevice(this.nodeId);
		    }
		  }
	  }

	/**
	 * Creates a multichannel provider only when none is cached, fills it with one retry, and
	 * registers it under 96 in the matching root map.
	 */
	private boolean rfdiProcessMultiChannel(boolean doWriteInfo) {
		if (logger.enabled) {
			  logger.trace_debug_new("ZWaveDev.java", 1820, 40, "Processing multichannel", new Object[0]);
		}
		if (hasClass(96)) {
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1822, 40, "Device supports non secure multi channel", new Object[0]);
			  }
			  if (this.channelsInfo == null) {
				  this.channelsInfo = new MultiChannelInfo(this.controller, this, 
				  	0, false);
			  }
			  fillCacheProcessingClass = 96;
			  this.sender.fireEvent(2105, this.controller, this);
			  doWriteInfo |= doInstancesFillCache(this.channelsInfo, doWriteInfo, 0);
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1837, 40, "after multichannel fillCache %s ", 
				  	this.channelsInfo.toString());
			  }
			  this.zwCCs[0].put(Util.intValueOf(96), this.channelsInfo);
		}
		if (hasSecureClass(96)) {
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1843, 40, "Device supports secured multichannel", new Object[0]);
			  }
			  if (this.secureChannelsInfo == null) {
				  this.secureChannelsInfo = new MultiChannelInfo(this.controller, 
				  	this, 0, true);
			  }
			  fillCacheProcessingClass = 96;
			  this.sender.fireEvent(2106, this.controller, this);
			  doWriteInfo |= doInstancesFillCache(this.secureChannelsInfo, doWriteInfo, 0);
			  if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1858, 40, "after secure multichannel fillCache %s ", 
				  	this.secureChannelsInfo.toString());
			  }
			  this.zwSecureCCs[0].put(Util.intValueOf(96), this.secureChannelsInfo);
		}
		return doWriteInfo;
	}

	private boolean rfdiProcessSecurity(boolean doWriteInfo) {
		// Runs only for nodes with class 152 when neither the node nor the controller status is
		// negative.
		if ((hasClass(152)) && 
			(this.secureInclusionStatus >= 0) &&
			(this.controller.getSecureInclusionStatus() >= 0)) 
		{
			if (logger.enabled) {
				  logger.trace_debug_new("ZWaveDev.java", 1872, 44, "init command class security", new Object[0]);
			}
			// A node that is not yet included starts inclusion through the controller's exclusive
			// executor, and the info is marked for storing.
			if (!hasAlreadyBeenIncludedInTheSecureNetwork) {
					doExclusiveSecureInclusion();
					doWriteInfo = true;
			}
			// communicate securely with an already included node when the controller's security state allows it
			if ((this.hasAlreadyBeenIncludedInTheSecureNetwork) && (this.secureInclusionStatus == 0) &&
				(((this.controller.getSecureInclusionStatus() == 0) && (this.controller.onOtherNetwork)) ||
				  ((this.controller.getSecureInclusionStatus() == 2) && (!this.controller.onOtherNetwork)))) 
			{
				// The existing SecurityInfo is reused and only re-registered in the root map.
				if (this.ccSecurity == null) this.ccSecurity = new SecurityInfo(this.controller, this, 0);
				this.zwCCs[0].put(Util.intValueOf(152), 
						this.ccSecurity);
				try {
					// A failed secure class read is logged and version processing still runs.
					doWriteInfo = rfdiProcessSecureClasses(doWriteInfo);
				} catch (IOException ioe) {
					logger.trace_warning_new("ZWaveDev.java", 1893, 44, ioe, "init command class security", new Object[0]);
				}
				doWriteInfo = rfdiProcessSecureVersion(doWriteInfo);
			}
		}
		return doWriteInfo;
	}

	/**
	 * Reads secure classes only while the secure list is empty, sorts both lists, and puts 0x20
	 * first when it is missing. Example: [0x62, 0x25] becomes [0x20,0x25,0x62]. IOExceptions from
	 * the read reach the caller.
	 */
	private boolean rfdiProcessSecureClasses(boolean doWriteInfo) throws IOException {
	    if ((this.secureClasses == null) || (this.secureClasses.length == 0)) {
	    	if(this.ccSecurity == null){
	    		this.ccSecurity = new SecurityInfo(this.controller, this, 0);
	    		this.zwCCs[0].put(Util.intValueOf(152), 
	    				this.ccSecurity);
	    	}
	    	int[][] supported = this.ccSecurity.getSupportedCommandClasses();
	    	this.secureClasses = supported[0];
	    	this.secureControlled = supported[1];
	    	if (this.secureClasses != null) {
	    		Arrays.sort(this.secureClasses);
	    		if (!ZWaveDev.hasClass(0x20, this.secureClasses)) {
	    			int[] newSc = new int[this.secureClasses.length + 1];
	    			newSc[0] = 0x20;
	    			System.arraycopy(this.secureClasses, 0, newSc, 1, this.secureClasses.length);
	    			this.secureClasses = newSc;
	    		}
	    	}
	    	if (this.secureControlled != null) {
	    		Arrays.sort(this.secureControlled);
	    	}
	    	this.sender.fireEvent(2104, this.controller, this);
	    	doWriteInfo = true;
	    }
		return doWriteInfo;
	}

	private boolean rfdiProcessSecureVersion(boolean doWriteInfo) {
		// Runs when Version is supported on either side; class 134 is first added to the secure
		// list, so the secure Version provider always has a class to belong to.
		if ((this.hasSecureClass(134)) || 
			(this.hasClass(134))) { 
			checkAddSecureCCVersion();
			
    	 	if(this.secureVersions == null){
    	 		this.secureVersions = new VersionInfo(controller, this, 0, true);
    	 	}
    	 	if(doReadVersions()){  	 	
    	 		if (logger.enabled) {
       	 			logger.trace_debug_new("ZWaveDev.java", 1960, 42, "Will  read version info!", new Object[0]);
       	 		}
    	 		this.fillCacheProcessingClass = 134;
    	 		this.sender.fireEvent(2106, this.controller, this);
    	 		doWriteInfo |= doVersionsFillCache(doWriteInfo, 0, this.secureVersions);
   	 		} else {
     		 	if (logger.enabled) {
      		 		logger.trace_debug_new("ZWaveDev.java", 1970, 42, "Will assume that the device has all classes with version 1",
      		 				new Object[0]);
      		 	}
    		 	// Used for models listed in badVersionImplementations, so they are never queried.
    		 	this.secureVersions.assumeAllClassessAreVersion1();
   	 		}
    	 	this.zwSecureCCs[0].put(Util.intValueOf(134), 
    	 			this.secureVersions);
		}
		return doWriteInfo;
	}

	/**
	 * Handles non-secure Version. If the fill still fails and the node also has secure Version, a
	 * new VersionInfo from the three-argument constructor is filled once more. Without non-secure
	 * Version, versions are read through the secure channel instead.
	 */
	private boolean rfdiProcessVersion(boolean doWriteInfo) {
		if (hasClass(134, this.classes)) {
			if(versions == null){
				versions = new VersionInfo(controller, this, 0, false);
			}
			if(doReadVersions()) {	            	
			    if (logger.enabled) {
     	 				logger.trace_debug_new("ZWaveDev.java", 1993, 45, "Will  read version info!", new Object[0]);
     	 			}
			    this.fillCacheProcessingClass = 134;
			    this.sender.fireEvent(2105, this.controller, this);
				doWriteInfo |= doVersionsFillCache(doWriteInfo, 0, this.versions);
				if(this.versions.isFillCacheExc()){
					if(this.hasSecureClass(134)){
						versions = new VersionInfo(controller, this, 0);
						doWriteInfo |= doVersionsFillCache(doWriteInfo, 0, this.versions);
					}
				}
				if (logger.enabled) {
     	 				logger.trace_debug_new("ZWaveDev.java", 2012, 45, "Store info needed: %b", Boolean.valueOf(doWriteInfo));
     	 			}
			}
	    		else {
    				if (logger.enabled) {
     	 				logger.trace_debug_new("ZWaveDev.java", 2014, 45, "Will assume that the device has all classes with version 1",
     	 						new Object[0]);
     	 			}
    				this.versions.assumeAllClassessAreVersion1(); 
		    	}
	        if (logger.enabled) {
				logger.trace_debug_new("ZWaveDev.java", 2018, 45, "after versions fillCache", new Object[0]);
			}
			this.zwCCs[0].put(Util.intValueOf(134), this.versions);
		} else {
			doWriteInfo = rfdiProcessSecureVersionForNonSecureCC(doWriteInfo);
		}
		return doWriteInfo;
	}

	private boolean rfdiProcessSecureVersionForNonSecureCC(boolean doWriteInfo) {
		// Version CC is only supported securely: read the versions of the non secure command classes through it
		 if ((this.hasSecureClass(134))) 
	     {  
	        	// The non-secure VersionInfo is reused when present, so earlier cached versions
	        	// are kept.
	        	if(this.versions == null){
	        		this.versions = new VersionInfo(controller, this, 0, false);
	        	}
	        	if(doReadVersions())
	        	{
	        		if (logger.enabled) {
      	 				logger.trace_debug_new("ZWaveDev.java", 2040, 43, "Will  read version info!", new Object[0]);
      	 			}
	  	            this.fillCacheProcessingClass = 134;
	  	            this.sender.fireEvent(2105, this.controller, this);
	  	            doWriteInfo |= doVersionsFillCache(doWriteInfo, 0, this.versions);
	  	            if (logger.enabled) {
	      				logger.trace_debug_new("ZWaveDev.java", 2048, 43, "Store info needed: %b", Boolean.valueOf(doWriteInfo));
	      			}
		        }
		        else {
		        	if (logger.enabled) {
  	 					logger.trace_debug_new("ZWaveDev.java", 2050, 43, "Will assume that the device has all classes with version 1",
  	 							new Object[0]);
  	 				}
		        	this.versions.assumeAllClassessAreVersion1(); 
		        }
		        if (logger.enabled) {
		    		logger.trace_debug_new("ZWaveDev.java", 2054, 43, "after versions fillCache", new Object[0]);
		    	}
		    	this.zwCCs[0].put(Util.intValueOf(134), this.versions);
         }
		return doWriteInfo;
	}

	/**
	 * Registers or reuses the manufacturer provider under 114 and fills it after
	 * Util.waitFor(500L, 100L); fill errors are only logged and the provider stays registered.
	 */
	private void rfdiProcessManufacturerSpecific() {
		if (hasClass(114)) {
			if (this.manufacturerInfo == null) {
				this.manufacturerInfo = ((ManufacturerSpecificInfo)this.zwdev
						.getZWaveCommandClass(114, 0));
				if (this.manufacturerInfo == null) {
					this.manufacturerInfo = new ManufacturerSpecificInfo(this.controller, 
							this, 0, false);
				}
				this.zwCCs[0].put(Util.intValueOf(114), 
				  this.manufacturerInfo);
			}
			try {
				Util.waitFor(500L, 100L);
				fillCacheProcessingClass = 114;
				this.sender.fireEvent(2105, this.controller, this);
				this.manufacturerInfo.fillCache();
			} catch (Exception e) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveDev.java", 2088, 39, e, 
						"error while reading manufacturer info", new Object[0]);
				}
			}
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveDev.java", 2091, 39, 
					"after ManufacturerSpecificInfo.fillCache", new Object[0]);
			}
		}
	}

	/**
	 * Appends 134 to the secure list and re-sorts it, keeping binary searches valid; a null list
	 * is left null.
	 */
	private final void checkAddSecureCCVersion()
	  {
	    if ((this.secureClasses != null) && (!hasSecureClass(134)))
	    {
	    	int[] newSecureClasses = new int[this.secureClasses.length + 1];
	    	System.arraycopy(this.secureClasses, 0, newSecureClasses, 0, this.secureClasses.length);
	    	newSecureClasses[(newSecureClasses.length - 1)] = 134;
	    	Arrays.sort(newSecureClasses);
	    	this.secureClasses = newSecureClasses;
	    }
	  }

	/**
	 * Fills every provider for every listed class on every endpoint map. Version and multichannel
	 * providers are skipped because earlier steps already filled them. A failing provider gets two
	 * attempts: count 0 allows one retry, then -1 stops it and marks the pass unsuccessful.
	 */
	private boolean fillInfosCache(boolean doWriteInfo, int[] cl, HashMap[] ccStruct, int eventType)
	{
		int count = 0;
		boolean success = true;
		if (logger.enabled) {
	  		logger.trace_debug_new("ZWaveDev.java", 2119, 21, "Classes are: %s", cl);
		}
		for (int i = 0; i < cl.length; i++) {
			if (ZWaveDev.logger.enabled) {
	  			logger.trace_debug_new("ZWaveDev.java", 2121, 21, "try to fillcache on CC %d", 
					Integer.valueOf(cl[i]));
			}
			for (int j = 0; j < ccStruct.length; j++) {
				boolean retry = true;
				ClassInfoProvider cip = (ClassInfoProvider)ccStruct[j].get(Util.intValueOf(cl[i]));
				if ((cip != null) && (
					(cip instanceof CCVersion) || 
					(cip instanceof CCMultiChannel))) {
						continue;
				}
				if (cip != null) {
					if (logger.enabled) {
					  logger.trace_debug_new("ZWaveDev.java", 2132, 21, "will call fillcache on %s", cip);
					}
					count = 0;
					fillCacheProcessingClass = cl[i];
					// eventType | 0x800 gives 2105 for 57 and 2106 for 58.
					this.sender.fireEvent(eventType | 0x800, this.controller, this);
					while (retry) {
						try {
							doWriteInfo |= cip.fillCache();
							if (logger.enabled) {
							  logger.trace_debug_new("ZWaveDev.java", 2142, 21, "Successful fillCache for %s", cip);
							}							
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveDev.java", 2143, 21, "Store info needed: %b", doWriteInfo);
							}
							retry = false;
						} catch (Throwable t) {
							retry = count-- >= 0;
							logger.trace_error_new("ZWaveDev.java", 2147, 21, t, "problem with fillCache for %s", cip);
							logger.trace_error_new("ZWaveDev.java", 2148, 21, "Will retry %d more times", Integer.valueOf(count));
							if (!retry) {
							  success = false;
							}
						}
					}
				}
			}
		}
		// Overwritten on every call, so only the last filled side is reflected.
		isAllInfoAvailable = success;
		return doWriteInfo;
	}

	/**
	 * The task waits until the next run(), which executes queued tasks in order and keeps only
	 * those not acknowledged.
	 */
	public void addAssociationTask(AssociationTask associationTask) {
		synchronized (this.associationTasks) {
			if (logger.enabled)
				logger.trace_debug_new("ZWaveDev.java", 3041, 1, "Adding: %s to queue", associationTask);
			this.associationTasks.addElement(associationTask);
		}
	}
}
