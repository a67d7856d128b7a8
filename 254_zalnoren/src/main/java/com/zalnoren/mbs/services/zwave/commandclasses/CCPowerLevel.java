package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Proxy interface for Power Level Command Class (version 1).
 * The purpose of this {@link ZWaveCommandClass} is to test for a successful Z-Wave transmission
 * between two nodes.
 * It is only supported for NON secure mode of communication.
 */
@SuppressWarnings("javadoc")
@ProviderType
public interface CCPowerLevel extends ZWaveCommandClass {

  /**
   * Command class identifier for Power Level, 0x73 (115).
   */
  public static final int COMMAND_CLASS_POWERLEVEL = 0x73;

  /**
   * This interface implements only version 1 of the command class.
   */
  public static final int VERSION = 0x01;

  /* POWERLEVEL Set */
  public static final int SET = 0x01;

  /* POWERLEVEL Get */
  public static final int GET = 0x02;

  /* POWERLEVEL Report */
  public static final int REPORT = 0x03;

  /* Test NODE Set command */
  public static final int TEST_NODE_SET = 0x04;

  /* Test NODE Get command */
  public static final int TEST_NODE_GET = 0x05;

  /* Test NODE Report command */
  public static final int TEST_NODE_REPORT = 0x06;


  /* Test NODE Report command reply */
  /**
   * The source or the destination node does not exist in the controller memory.
   */
  public static final int TEST_NODE_REPORT_ZW_TEST_NOT_A_NODEID = 0x00;

  /**
   * Shares the value 0x00 with ZW_TEST_NOT_A_NODEID, so a report status of 0 cannot tell these two
   * cases apart.
   */
  public static final int TEST_NODE_REPORT_ZW_TEST_FAILED = 0x00;

  /**
   * These values match the FAILED, SUCCESS and IN_PROGRESS codes noted on
   * TestNodePowerLevelReport.resultStatus.
   */
  public static final int TEST_NODE_REPORT_ZW_TEST_SUCCESS = 0x01;

  /**
   * The test is still running. Callers should poll again rather than treat this status as a final
   * result.
   */
  public static final int TEST_NODE_REPORT_ZW_TEST_INPROGRESS = 0x02;


  /* Power Level values */
  public static final int LEVEL_NORMAL_POWER = 0x00;

  /**
   * Each step lowers output by 1 dBm below normal power, relative to the device's maximum, for
   * example 0x05 is 5 dBm lower. The valid range is 0 to 9.
   */
  public static final int LEVEL_MINUS_1_DBM = 0x01;

  public static final int LEVEL_MINUS_2_DBM = 0x02;

  public static final int LEVEL_MINUS_3_DBM = 0x03;

  public static final int LEVEL_MINUS_4_DBM = 0x04;

  public static final int LEVEL_MINUS_5_DBM = 0x05;

  public static final int LEVEL_MINUS_6_DBM = 0x06;

  public static final int LEVEL_MINUS_7_DBM = 0x07;

  public static final int LEVEL_MINUS_8_DBM = 0x08;

  /**
   * This is the lowest level. setPowerLevel documents 0 to 9 as the only valid values.
   */
  public static final int LEVEL_MINUS_9_DBM = 0x09;


  /**
   * The Powerlevel Set Command is used to instruct a node to output power at the specified level
   * for the timeout period mentioned. After the set timeout value expires the node goes back to
   * normal power level.
   *
   * This command MUST only be used in non-secure mode.
   *
   * @param powerLevel Requested Power Level to be set. Valid values are 0-9. Power levels mentioned
   *        above are always relative to the device's maximum operating power. The default power
   *        level is 0 (Normal Power).
   *
   * @param timeout Requested timeout period in seconds.
   * @throws IOException if IO problem occurred during the transmission of the cc command
   */
  public void setPowerLevel(int powerLevel, int timeout) throws IOException;


  /**
   * The Powerlevel Get Command is used to get the current power level configuration.
   *
   * This command MUST NOT be used in secure mode.
   *
   * @return PowerLevelReport.
   * @throws IOException if IO problem occurred during the transmission of the cc command
   */
  public PowerLevelReport getPowerLevel() throws IOException;

  /**
   * The Powerlevel Test Node Set Command is used for Transmit RF power level test operation. The
   * command is used instruct a target node (TestNodeId) to send specified number (FrameCount)
   * Powerlevel Test Node Report Command test frames to the source Z-Wave Association Group grouping
   * identifier (#1) at output power level specified in the command.
   *
   * TestNodeId = 0x00 value MUST be ignored by the node, since it is an invalid Node ID value, and
   * TestNodeId = 0xFF value MUST be ignored by the node, since it is a broadcast value.
   *
   * This command MUST NOT be used in secure mode.
   *
   * @param testNodeId Test node ID.
   * @param powerLevel Power level to be set.
   * @param frameCount Frame counter.
   * @throws IOException if IO problem occurred during the transmission of the cc command
   */
  public void setTestNodePowerLevel(final int testNodeId,
      final int powerLevel, final int frameCount) throws IOException;

  /**
   * The Powerlevel Test Node Get Command is used to get the test node id and the result of the
   * test in non secure mode. This command MUST NOT be used in secure mode.
   *
   * @return Test node power level(testNodeId, resultStatus, ackFramesCount) report or null if test
   *         node command has been not initiated.
   * @throws IOException if IO problem occurred during the transmission of the cc command
   */
  public TestNodePowerLevelReport getTestNodePowerLevel() throws IOException;

  /**
   * Container for (power level,time out) result from Power Level Get command
   */
  public class PowerLevelReport {

    /**
     * The values are stored as given, with no range check. The timeout is in seconds.
     */
    public PowerLevelReport(int powerLevel, int timeout) {
      this.powerLevel = powerLevel;
      this.timeout = timeout;
    }

    @java.lang.Override
    public String toString() {
      // StringBuffer is used here only to build a local string.
      StringBuffer buff = new StringBuffer();
      buff.append("powerLevel: ").append(powerLevel);
      buff.append(", timeout: ").append(timeout);
      return buff.toString();
    }

    /**
     * The fields are public and mutable, so callers can change a report after it is built.
     */
    public int powerLevel;
    public int timeout;
  }

  /**
   * Container for Powerlevel Test Node Report result from Powerlevel Test Node Get command
   */
  public class TestNodePowerLevelReport {

    /**
     * Builds a report from values that have already been decoded.
     */
    public TestNodePowerLevelReport(int testNodeId, int resultStatus, int ackFramesCount) {
      this.testNodeId = testNodeId;
      this.resultStatus = resultStatus;
      this.ackFramesCount = ackFramesCount;
    }

    /**
     * Reads a raw report payload: byte 0 is the node ID, byte 1 is the status, and bytes 2 and 3
     * hold a big-endian count. At least 4 bytes are required, otherwise an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public TestNodePowerLevelReport(byte[] data) {
      // The mask with 0xFF reads the bytes as unsigned, so 0xE8 becomes 232 rather than -24.
      this.testNodeId = data[0] & 0xFF;
      this.resultStatus = data[1] & 0xFF;
      // The high byte comes first. For example, data[2]=0x01 and data[3]=0x2C give 0x012C = 300
      // frames.
      this.ackFramesCount = ((0xFF & data[2]) << 8);
      this.ackFramesCount |= (0xFF & data[3]);
    }

    @java.lang.Override
    public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append("testNodeId: ").append(testNodeId);
      buff.append(", result: ").append(resultStatus);
      buff.append(", ACK Frames Count= ").append(ackFramesCount);

      return buff.toString();
    }

    public int testNodeId;
    public int resultStatus; // FAILED=0x00 SUCCESS=0x01 IN_PROGRESS=0x02
    /**
     * The count of acknowledged frames, from 0 to 65535.
     */
    public int ackFramesCount;
  }
}
