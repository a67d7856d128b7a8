/*
 * Exposes a Z-Wave device's protection command class (version 2) as a device item that reads and
 * sets the local and RF protection states, lists the supported states, and publishes changes as
 * "state" property events. init fetches the command class, registers this object as a listener for
 * command id 3, and tries to load the supported-state sets. If that load fails, the getters retry
 * it later. doInitialRead or doFakeInitialRead stores one first result or exception under fsync's
 * flag, and the next getState hands it out once before later calls query the device again. poll,
 * doGetAfterSet and incoming messages all funnel through propertyStateChanged.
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
import com.zalnoren.mbs.services.zwave.da.items.ProtectionV2;
import com.zalnoren.mbs.services.zwave.da.items.data.ProtectionV2State;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Implementation of ZWave version 2 protection command class.
 */
@ZWaveCommandClassId(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveRequiredCommandClasses(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveProtectionV2 extends ZWaveMetaDeviceClass implements ProtectionV2, MessageListener {
  
  /** ManagedLoggerV2 to be used for any logging. */
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProtectionV2.class);

  /** Command class API. */
  private com.zalnoren.mbs.services.zwave.commandclasses.CCProtection ccProtection;

  /** Internal variable holding the result of the first state query. */
  private ProtectionV2State firstState = null;

  /** Internal variable holding an exception which occurred during the first state query. */
  private IOException firstException = null;

  /** State flag for the first state query. */
  private boolean isFirstReportGet = false;

  /** Synchronization object for access to the firstState/firstException/isFirstReportGet variables. */
  private final Object fsync = new Object();

  /** Set of integers holding the supported local states. It's lazy loaded. */
  private Set<Integer> supportedLocalStates;

  /** Set of integers holding the supported RF states. It's lazy loaded. */
  private Set<Integer> supportedRFStates;

  /**
   * {@inheritDoc}
   */
  public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
      ZWaveUnsupportedDeviceException {

    // Runs before the steps below, which use the inherited zwNetAccess and getCommandClass.
    super.init(zWaveNetworkAccess);

    if (logger.enabled) {
      logger.trace_debug_new("ZWaveProtectionV2.java", 60, 8, "Initializing - ZWaveProtectionV2", new Object[0]);
    }

    ccProtection = (com.zalnoren.mbs.services.zwave.commandclasses.CCProtection) getCommandClass(CCProtection.COMMAND_CLASS_PROTECTION);
    // The configuration is built from the listener channels, 117 and command id 3, the same
    // command id that messagesReceived accepts.
    msgListenerConfig = new MessageListenerConfiguration(
        getMessageListenerChannels(), 117, new int[] { 3 });
    zwNetAccess.setListener(this, msgListenerConfig);

    // A failure here does not abort init; the supported-state fields stay null, so
    // getSupportedLocalStates and getSupportedRFStates retry the load on their next call.
    try {
      initSupportedStates();
    } catch (IOException e) {
      // Ignored for this stage.
      if (logger.enabled) {
        logger.trace_debug_new("ZWaveProtectionV2.java", 76, 8, e, "Problem while initializing supported states",
            new Object[0]);
      }
    }

  }

  /**
   * {@inheritDoc}
   */
  public void doInitialRead() {
    try {
      // Queries the device once; the early return skips the catch, but the finally block still
      // raises the flag.
      com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2 firstReport = (com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2) ccProtection.getState();
      firstState = new ProtectionV2State(firstReport.localProtectionState,
          firstReport.rfProtectionState);

      if (logger.enabled) {
        logger.trace_debug_new("ZWaveProtectionV2.java", 87, 3, "local_State: %d, RF_State: %d", new Object[] {
            Integer.valueOf(firstReport.localProtectionState),
            Integer.valueOf(firstReport.rfProtectionState) });
      }
      return;
    } catch (IOException ioe) {
      // Kept so that the next getState rethrows this exception instead of querying the device.
      firstException = ioe;
    } finally {
      // Set in finally so that getState receives either outcome, a cached state or a cached
      // exception.
      isFirstReportGet = true;
    }

  }

  /**
   * {@inheritDoc}
   */
  public void doFakeInitialRead() {
    // For a sleeping device no query is made; the next getState throws this exception once, and
    // later calls query the device.
    firstException = new IOException("Fake initial read Exception for sleeping device.");
    isFirstReportGet = true;
  }

  /**
   * {@inheritDoc}
   */
  protected void doGetAfterSet(int cmd, int version) throws Exception {
    // Re-reads the state after a set and publishes it as a "state" event.
    com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2 report = (com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2) ccProtection
        .getState();
    propertyStateChanged(report);
  }

  /**
   * {@inheritDoc}
   */
  public void poll() throws Exception {
    // Only non-plus devices are polled; for plus devices poll does nothing.
    if (!zwNetAccess.getDevice().isPlus()) {
      if (logger.enabled) {
        logger.trace_debug_new("ZWaveProtectionV2.java", 114, 11, "DeviceClass: %s",
            new Object[] { getDeviceClassInterface() });
      }
      com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2 report = (com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2) ccProtection
          .getState();
      propertyStateChanged(report);
    }
  }

  /**
   * {@inheritDoc}
   */
  public Class<?> getDeviceClassInterface() {
    return ProtectionV2.class;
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

      // Only command id 3 of the protection class is handled; any other message is just logged.
      if (msg.getCmdClass() == CCProtection.COMMAND_CLASS_PROTECTION
          && msg.getCmdId() == 3) {
        byte[] params = msg.getParameters();
        // Only two-byte payloads are parsed; for example, a three-byte or null payload produces no
        // event and no log entry.
        if (params != null && params.length == 2) {
          propertyStateChanged(new com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2(
              params));
        }

      } else {
        if (logger.enabled) {
          logger.trace_debug_new("ZWaveProtectionV2.java", 149, 10,
              "Unexpected message with CC: %d, command id: %d, received by listener: %s",
              new Object[] { Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this });
        }
      }

    }
  }

  /**
   * {@inheritDoc}
   */
  public ProtectionV2State getState() throws IOException {
    // The unlocked check keeps later calls off the lock, and the re-check inside the lock lets
    // exactly one caller consume the cached result.
    if (isFirstReportGet) {
      synchronized (fsync) {
        if (isFirstReportGet) {
          try {
            if (firstException != null) {
              // The cached exception is thrown once; the finally block still clears it.
              throw firstException;
            }

            if (logger.enabled) {
              logger.trace_debug_new("ZWaveProtectionV2.java", 164, 5, "Will return cached state %s ",
                  new Object[] { firstState });
            }
            return firstState;

          } finally {
            // Clearing happens whether the block returns or throws, so the cached result is served
            // at most once. For example, after doInitialRead, a first getState returns firstState
            // and a second getState queries the device.
            isFirstReportGet = false;
            firstException = null;
            firstState = null;
          }
        }
      }
    }

    // Normal path: a live query converted into a new state object.
    com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2 report = (com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2) ccProtection
        .getState();
    ProtectionV2State state = new ProtectionV2State(report.localProtectionState,
        report.rfProtectionState);

    if (logger.enabled) {
      logger.trace_debug_new("ZWaveProtectionV2.java", 178, 5, "Local_State: %d, RF_State: %d",
          new Object[] { Integer.valueOf(report.localProtectionState),
              Integer.valueOf(report.rfProtectionState) });
    }

    return state;
  }

  /**
   * {@inheritDoc}
   */
  public void setState(ProtectionV2State state) throws IOException {
    // Rejects bad input before anything is sent to the device.
    validateInput(state);

    // After the set, getAfterSet is called, and the re-read state is then published by
    // doGetAfterSet.
    ccProtection.setState(state.getLocal(), state.getRF());
    getAfterSet();
  }

  /**
   * Initializes the sets of integers representing the supported states.
   * 
   * @throws IOException
   *           if something goes wrong.
   */
  private void initSupportedStates() throws IOException {
    // Local states
    com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.SupportedProtectionReport suppProtReport = ccProtection.getCachedSupportedProtection();
    // The cached supported report is preferred, and the device is only asked when no cached report
    // exists.
    if (suppProtReport == null) {
      suppProtReport = ccProtection.getSupportedProtection();
    }
    int[] localStates = com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.SupportedProtectionReport.parseSupportedStates(suppProtReport.localProtectionStates);
    Set<Integer> res = Util.intArrayToSetOfIntegers(localStates);
    // A null result stays null, so the lazy getters try the load again; a non-null set is wrapped
    // read-only.
    this.supportedLocalStates = res != null ? Collections.unmodifiableSet(res) : null;

    // RF states
    int[] rfStates = com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.SupportedProtectionReport.parseSupportedStates(suppProtReport.rfProtectionStates);
    // The RF set is filled from the same report as the local set.
    res = Util.intArrayToSetOfIntegers(rfStates);
    this.supportedRFStates = res != null ? Collections.unmodifiableSet(res) : null;
  }

  /**
   * {@inheritDoc}
   */
  public Set<Integer> getSupportedLocalStates() throws IOException {
    // Lazy load; this fills both sets even though only the local set is requested.
    if (supportedLocalStates == null) {
      initSupportedStates();
    }
    return supportedLocalStates;
  }

  /**
   * {@inheritDoc}
   */
  public Set<Integer> getSupportedRFStates() throws IOException {
    if (supportedRFStates == null) {
      initSupportedStates();
    }
    return supportedRFStates;
  }

  /**
   * Generates an event with the new state.
   * 
   * @param report
   *          the protection report.
   */
  private void propertyStateChanged(
      com.zalnoren.mbs.services.zwave.commandclasses.CCProtection.ProtectionReportV2 report) {
    ProtectionV2State state = new ProtectionV2State(report.localProtectionState, report.rfProtectionState);
    // Every state change, from polling, re-reading or incoming messages, is published under the
    // property name "state".
    zwNetAccess.deviceClassObjectPropertyChanged("state", state);
  }

  /**
   * Helper method responsible for input validation.
   * 
   * @param protectionState
   *          the state to validate
   */
  private void validateInput(ProtectionV2State protectionState) {
    if (protectionState == null) {
      throw new IllegalArgumentException("The state cannot be null!");
    }
    // Each component must lie in 0..2. For example, local 1 with RF 3 is rejected before any
    // message is sent.
    if (protectionState.getLocal() < 0 || protectionState.getLocal() > 2 || protectionState.getRF() < 0
        || protectionState.getRF() > 2) {
      throw new IllegalArgumentException("Invalid local or RF protection state!");
    }
  }

}
