/*
 * Exposes the exclusive-control part of protection command class version 2, which reads and sets
 * the node id holding exclusive control and publishes it as "nodeId" property events. init needs
 * the supported-protection report. If the report cannot be obtained, init throws an
 * insufficient-information exception; if the report lacks the exclusiveControl flag, it throws an
 * unsupported-device exception. Only capable devices therefore get the listener for command id 8.
 * doInitialRead and doFakeInitialRead store a first id or exception that getNodeId hands out once,
 * after which it queries the device live. setNodeId, poll, doGetAfterSet and incoming messages all
 * publish "nodeId".
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCProtection;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.ProtectionV2ExclusiveControl;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

/**
 * Implementation of the exclusive control part of ZWave protection command class version 2.
 */
@ZWaveCommandClassId(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveRequiredCommandClasses(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveProtectionV2ExclusiveControl extends ZWaveMetaDeviceClass implements
    ProtectionV2ExclusiveControl, MessageListener {

  /** ManagedLoggerV2 to be used for any logging. */
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
      ZWaveProtectionV2ExclusiveControl.class);

  /**
   * Internal variable holding an exception which occurred during the first get id.
   */
  private IOException firstGetIdException = null;

  /** Synchronization object for access to the firstId/firstGetIdException/isFirstGetId variables. */
  private final Object sync = new Object();

  /**
   * State flag for the first get id.
   */
  private boolean isFirstGetId = false;

  /**
   * Internal variable holding the result of the first get id.
   */
  private int firstId = -1;

  /** Command class API. */
  private com.zalnoren.mbs.services.zwave.commandclasses.CCProtection ccProtection;

  /**
   * {@inheritDoc}
   */
  public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
      ZWaveUnsupportedDeviceException {
    // Runs first because the inherited zwNetAccess and getCommandClass are used below.
    super.init(zWaveNetworkAccess);

    if (logger.enabled) {
      logger.trace_debug_new("ZWaveProtectionV2ExclusiveControl.java", 56, 6,
          "Initializing - ZWaveProtectionV2ExclusiveControl", new Object[0]);
    }

    ccProtection = (com.zalnoren.mbs.services.zwave.commandclasses.CCProtection) getCommandClass(CCProtection.COMMAND_CLASS_PROTECTION);
    // The cached report is tried first, and the device is only queried when the cache is empty.
    com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.SupportedProtectionReport suppProtReport = ccProtection.getCachedSupportedProtection();

    try {
      if (suppProtReport == null) {
        suppProtReport = ccProtection.getSupportedProtection();
        if (suppProtReport == null) {
          // A null report from the query is handled like an IOException, with a new IOException
          // supplied as the cause.
          throw new ZWaveInsufficientInformationException(this, zWaveNetworkAccess, new IOException(),
              "Could not get protection supported report.", new Object[0]);
        }
      }
    } catch (IOException e) {
      throw new ZWaveInsufficientInformationException(this, zWaveNetworkAccess, e,
          "Could not get protection supported report.", new Object[0]);
    }

    // Devices whose report lacks the exclusive-control capability are rejected here, before any
    // listener is registered.
    if (!suppProtReport.exclusiveControl) {
      // The device does not have the capability.
      throw new ZWaveUnsupportedDeviceException(this, zWaveNetworkAccess, null, "Unsupported device",
          new Object[0]);
    }

    // Listens on command id 8, the only command id that messagesReceived handles.
    msgListenerConfig = new MessageListenerConfiguration(
        getMessageListenerChannels(), 117, new int[] { 8 });
    zwNetAccess.setListener(this, msgListenerConfig);
  }

  /**
   * {@inheritDoc}
   */
  public int getNodeId() throws IOException {
    // Unlocked check first, then a re-check under sync, so only one caller consumes the cached
    // first result.
    if (isFirstGetId) {
      synchronized (sync) {
        if (isFirstGetId) {
          try {
            if (firstGetIdException != null) {
              throw firstGetIdException;
            }
            return firstId;
          } finally {
            firstGetIdException = null;
            isFirstGetId = false;
            firstId = -1;
          }
        }
      }
    }

    // Normal path: a live query for the node id.
    int nodeId = ccProtection.getExclusiveControl();

    return nodeId;
  }

  /**
   * {@inheritDoc}
   */
  public void setNodeId(int nodeId) throws IOException {
    // Accepts 0 through 234 inclusive. For example, 235 or -1 throws before any message is sent.
    if (nodeId < 0 || nodeId > 234) {
      throw new IllegalArgumentException("Invalid node id!");
    }

    ccProtection.setExclusiveControl(nodeId);
    // The re-read id is published through doGetAfterSet.
    getAfterSet();
  }

  /**
   * {@inheritDoc}
   */
  public void doInitialRead() {
    try {
      // On success the id is stored; on failure firstId keeps -1, and the finally block raises the
      // flag in both cases.
      firstId = ccProtection.getExclusiveControl();
      return;
    } catch (IOException ioe) {
      firstGetIdException = ioe;
    } finally {
      isFirstGetId = true;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void doFakeInitialRead() {
    // For a sleeping device no query is made; the next getNodeId throws this exception once.
    firstGetIdException = new IOException("Fake initial read Exception for sleeping device.");
    isFirstGetId = true;
  }

  /**
   * {@inheritDoc}
   */
  protected void doGetAfterSet(int cmd, int version) throws Exception {
    int nodeId = ccProtection.getExclusiveControl();
    // Publishes the id re-read after a set.
    zwNetAccess.deviceClassObjectPropertyChanged("nodeId", new Integer(nodeId));
  }

  /**
   * {@inheritDoc}
   */
  public void poll() throws Exception {
    // Only non-plus devices are polled.
    if (!zwNetAccess.getDevice().isPlus()) {
      if (logger.enabled) {
        logger.trace_debug_new("ZWaveProtectionV2ExclusiveControl.java", 160, 8, "DeviceClass: %s",
            new Object[] { getDeviceClassInterface() });
      }
      int exclCtrlNodeId = ccProtection.getExclusiveControl();
      zwNetAccess.deviceClassObjectPropertyChanged("nodeId", new Integer(exclCtrlNodeId));
    }
  }

  /**
   * {@inheritDoc}
   */
  public Class<?> getDeviceClassInterface() {
    return ProtectionV2ExclusiveControl.class;
  }

  /**
   * {@inheritDoc}
   */
  public void processWakeUp() {

  }

  /**
   * {@inheritDoc}
   */
  public void processNIF() {

  }

  /**
   * {@inheritDoc}
   */
  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    for (ZWaveMessage msg : messages) {

      if (msg.getCmdClass() == CCProtection.COMMAND_CLASS_PROTECTION
          && msg.getCmdId() == 8) {
        byte[] params = msg.getParameters();
        if (params != null) {
          // The mask turns the signed first byte into 0..255. For example, byte -56 becomes node
          // id 200.
          zwNetAccess.deviceClassObjectPropertyChanged("nodeId", new Integer(params[0] & 0xFF));
        } else {
          // This warning is logged without checking logger.enabled.
          logger.trace_warning_new("ZWaveProtectionV2ExclusiveControl.java", 194, 7,
              "ZWaveMessage with null parameters received: %s", new Object[] { msg });
        }
      } else {
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveProtectionV2ExclusiveControl.java", 197, 7,
              "Unexpected message with CC: %d, command id: %d, received by listener: %s",
              new Object[] { Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this });
        }
      }
    }
  }
}
