/*
 * Implements shell commands that manage ZigBee group membership over the active coordinator
 * connection: adding device endpoints to a group, removing a group from its members, and listing
 * group members. executeCommand dispatches each command name or alias to a handler. Each handler
 * builds a Groups cluster (4) frame from ZCL metadata, sends it with a blocking call per device or
 * endpoint, and passes every reply to handleResponse. Two maps hold state between calls:
 * deviceAddresses numbers the discovered devices, and activeGroups collects the Get Group
 * Membership replies. removeGroup runs a silent membership scan first, so it only targets devices
 * found in the group at that moment.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.Parser;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class GroupCommandSet implements CommandSet {

  /**
   * Timeout passed to every sendZigBeeMessageBlocking call in this class.
   */
  private static final long DEFAULT_TIMEOUT = 10000;

  /**
   * Read again on every command rather than cached, so a change of the selected coordinator
   * connection takes effect on the next command.
   */
  private final CoordinatorConnectionCommandSet ccc;

  /**
   * Supplies the Groups cluster command descriptions and is passed to ZCLFrameParser to encode the
   * frame payloads.
   */
  private final ZCLMetaDataService zclMD;

  /**
   * Key is the hex string of a device's IEEE address and value is its Integer position in the
   * discovery array plus one. initializeDeviceList replaces the map on each scan; it supplies the
   * "Device ID" that is printed and that removeGroup passes back to Util.getDevice.
   */
  private Map deviceAddresses = new HashMap();

  /**
   * Key is the decimal string of a group address, e.g. "16" for group 0x0010, and value is a List
   * of member IEEE addresses as hex strings. handleResponse fills it and clearActiveGroups resets
   * it at the start of each scan.
   */
  private Map activeGroups = new HashMap();

  public GroupCommandSet(CoordinatorConnectionCommandSet ccc, ZCLMetaDataService zclMD) {
    this.ccc = ccc;
    this.zclMD = zclMD;
  }

  /**
   * Help entries; each name and alias pair here must match a branch in executeCommand, or the
   * command is listed but never runs.
   */
  private final CommandInfo[] infos = new CommandInfo[] {
      new CommandInfo(new String[] { "addToGroup", "atg" }, "Adds devices to a group.",
          new String[] {
              "groupAddress",
              "A 16 bit integer representing the address of the group.",
              "groupName",
              "A string representing the name of the group.",
              "list of id/IEEEAddress - endpoints pairs",
              "A list of pairs indicating which endpoints should be added to the group. Each pair"
                  + "consists of: 1 id/IEEEAddress; a list of endpoints separated with commas." }
      ),
      new CommandInfo(
          new String[] { "removeGroup", "rg" },
          "Removes the group with the specified address from all devices in the network.",
          new String[] { "groupAddress", "The address of the group." }
      ),
      new CommandInfo(
          new String[] { "getGroupDevices", "ggd" },
          "Lists the devices present in the specified group. If no groupAddress is provided outputs "
              +
              "a list for every active group.", new String[] { "groupAddress",
              "The address of the group." }
      ) };

  public CommandInfo[] getCommandsInfo() {
    return this.infos;
  }

  public void executeCommand(final String command, final String[] params, PrintStream writer) {
    // Dispatch first switches on the first character and then compares the full name or alias, so
    // unknown commands are silently ignored; an empty command makes charAt(0) throw
    // StringIndexOutOfBoundsException.
    switch (command.charAt(0)) {
      case 'a':
        if ("addToGroup".equals(command) || "atg".equals(command)) {
          addToGroup(params, writer);
        }
        break;

      case 'r':
        if ("removeGroup".equals(command) || "rg".equals(command)) {
          removeGroup(params, writer);
        }
        break;

      case 'g':
        if ("getGroupDevices".equals(command) || "ggd".equals(command)) {
          // print is true here so the scan results are written out, unlike the silent scan inside
          // removeGroup.
          getGroupDevices(params, writer, true);
        }
        break;
    }
  }

  /*
   * Adds the listed endpoints of the given devices to the group with the specified address and
   * name.
   */
  private void addToGroup(String[] params, PrintStream writer) {
    // Four parameters is the minimum: group address, group name and one device/endpoint-list pair.
    if (!Util.checkParameters(params, writer, 4, Integer.MAX_VALUE)) {
      return;
    }
    TransmitService transmitService = this.getTransmitService();
    if (transmitService == null) {
      writer.println("No coordinator connection selected or the selected connection disappeared.");
      return;
    }

    int offset = 0;
    // getAddress accepts either a plain integer or a comma-separated two-byte form, and a negative
    // result means it could not parse.
    int networkAddress = this.getAddress(params[offset]);
    if (networkAddress < 0) {
      writer.println("Failed to parse parameter: " + params[offset]);
      return;
    }

    offset++;
    String groupName = params[offset];

    // command 0: Add Group
    CommandDescription cmd = getGroupCommandDescription(0, writer);
    if (cmd == null) {
      writer.print("No meta data found for the specified command.");
      return;
    }

    offset++;
    // Parameters are consumed in pairs, e.g. "atg 5 kitchen 1 1,2 3 8" sends Add Group to
    // endpoints 1 and 2 of device 1 and endpoint 8 of device 3. A failing pair ends the command,
    // but requests for the earlier pairs have already been sent.
    for (int i = offset; i < params.length; i += 2) {
      ZigBeeDevice device =
          Util.getDevice(writer, params[i], this.ccc.getActiveCoordinatorConnection());
      if (device == null) {
        writer.println("Specified "
            + " device not found. Make sure a coordinator is selected and the passed identifier/"
            + "IEEE address is valid. Device id/IEEEAddress: " + params[i]);
        return;
      }

      // The first endpoint of the list is checked with parseIntSave. The list is then split by
      // parseEndpoints, whose Integer.decode throws on a bad token instead of returning -1.
      int endpoint = Parser.parseIntSave(params[i + 1].split(",", -1)[0]);
      if (endpoint == -1) {
        writer.println("Failed to parse parameter: " + params[i + 1]);
        return;
      } else {
        SimpleDescriptor sd = device.getSimpleDescriptor(endpoint);
        if (sd == null) {
          writer.println("Requested descriptor was not read during initialization. "
              + "Try to refresh the device. " + "Device id"
              + "/IEEEAddress: " + params[i] + " Endpoint: " + params[i + 1]);
          return;
        }

        ZCLFrame zclFrame = null;

        try {
          // The device's string encodings, when present, govern how the group name is encoded;
          // without an internal descriptor both stay null.
          InternalDescriptor iDescriptor = device.getInternalDescriptor();
          String octetStringEncoding = null;
          String charStringEncoding = null;

          if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
          }

          // The frame carries the group id and group name, and it is built once per device and
          // reused for every endpoint in that device's list.
          zclFrame =
              ZCLFrameParser.createZCLFrame(this.zclMD, cmd, new Object[] { new Integer(
                  networkAddress), groupName }, 1,
                  octetStringEncoding, charStringEncoding);
        } catch (ZigBeeException e1) {
          writer.println("Exception occured while executing the command: " + e1.getMessage());
          return;
        }

        int profileID = sd.getApplicationProfileId();
        // The profile comes from the descriptor of the first endpoint in params[i + 1]. It is then
        // reused for every endpoint in the list.
        int[] endpoints = this.parseEndpoints(params[i + 1]);
        for (int j = 0; j < endpoints.length; j++) {
          ZigBeeMessage zbRequest =
              new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(),
                  endpoints[j], profileID, 4, zclFrame, 1);

          try {
            // Each endpoint gets its own blocking send; the reply goes to handleResponse, which
            // prints the Add Group status, and an exception is printed while the loop continues
            // with the next endpoint.
            this.handleResponse(transmitService.sendZigBeeMessageBlocking(zbRequest,
                DEFAULT_TIMEOUT), writer);
          } catch (ZigBeeException e) {
            writer.println("Exception occured while executing the command: " + e.getMessage());
          }
        }
      }
    }
  }

  /*
   * Parses a comma separated string and extracts the endpoints in it.
   */
  private int[] parseEndpoints(String text) {
    // StringTokenizer skips empty tokens, so "1,,2" yields [1, 2], and countTokens sizes the array
    // exactly. A bad token makes parseInt throw NumberFormatException out of this method.
    StringTokenizer tokenizer = new StringTokenizer(text, ",");
    int[] result = new int[tokenizer.countTokens()];
    int index = 0;
    while (tokenizer.hasMoreTokens()) {
      result[index++] = parseInt(tokenizer.nextToken());
    }
    return result;
  }

  /**
   * Converts this <code>String</code> to an <code>Integer</code>.
   * 
   * @param text Text from which to extract the <code>Integer</code>
   * @return Text converted to integer
   * @exception NumberFormatException if this <code>String</code> does not contain a potentially
   *            <code>Integer</code> value.
   */
  static public int parseInt(String text) {
    // Integer.decode accepts decimal, hex with 0x, 0X or #, and octal with a leading 0, so "0x0A"
    // gives 10 and "010" gives 8; null text throws NullPointerException.
    Integer result = Integer.decode(text);
    if (result != null) {
      return result.intValue();
    } else {
      throw new NumberFormatException();
    }
  }

  /*
   * Removes the group with the specified address from all devices in the network.
   */
  private void removeGroup(String[] params, PrintStream writer) {
    // Exactly one parameter, the group address, is accepted.
    if (!Util.checkParameters(params, writer, 1, 1)) {
      return;
    }
    TransmitService transmitService = this.getTransmitService();
    if (transmitService == null) {
      writer.println("No coordinator connection selected or the selected connection disappeared.");
      return;
    }
    int offset = 0;
    int intNetworkAddress = this.getAddress(params[offset]);
    if (intNetworkAddress < 0) {
      writer.println("Failed to parse parameter: " + params[offset]);
      return;
    }
    // A silent rescan rebuilds deviceAddresses and activeGroups so the member list below reflects
    // the network as it is now.
    this.getGroupDevices(new String[0], writer, false);
    // command 3: Remove Group
    CommandDescription cmd =
        getGroupCommandDescription(3, writer);
    if (cmd == null) {
      writer.print("No meta data found for the specified command.");
      return;
    }
    ZCLFrame zclFrame = null;
    try {
      // Remove Group carries only the group id, so no string encodings are needed and both are
      // passed as null.
      zclFrame =
          ZCLFrameParser.createZCLFrame(this.zclMD, cmd,
              new Object[] { new Integer(intNetworkAddress) },
              1, null, null);
    } catch (ZigBeeException e1) {
      writer.println("Exception occured while executing the command: " + e1.getMessage());
    }
    // The key is built in the same decimal form handleResponse uses, so group 0x0010 is looked up
    // as "16".
    List matchingDevices = (List) this.activeGroups.get(Integer.toString(intNetworkAddress));
    if (matchingDevices == null) {
      writer.println("No devices in group.");
      return;
    }

    for (int i = 0; i < matchingDevices.size(); i++) {
      // A member's IEEE address is mapped to its numeric device id, and that id string is what
      // Util.getDevice resolves. The first member that cannot be resolved ends the command, so the
      // members after it get no request.
      ZigBeeDevice device = Util.getDevice(writer,
          this.deviceAddresses.get(matchingDevices.get(i)).toString(),
          this.ccc.getActiveCoordinatorConnection());

      if (device == null) {
        writer
            .println(" device not found. Make sure a coordinator is selected "
                + "and the passed identifier/IEEE address is valid. "
                + "Device ID/IEEEAddress: " + matchingDevices.get(i));
        return;
      }

      int[] endpoints = device.getActiveEndpoints();
      if (endpoints == null) {
        writer
            .println("The device's list of active endpoints was not read during "
                + "initialization. Try to refresh the device. "
                + "Device ID/IEEEAddress: " + matchingDevices.get(i));
        return;
      }

      // The profile for the request is taken from the descriptor of the device's first active
      // endpoint.
      SimpleDescriptor sd = device.getSimpleDescriptor(endpoints[0]);
      if (sd == null) {
        writer.println("Requested descriptor was not read during initialization. "
            + "Try to refresh the device. Device ID/IEEEAddress: "
            + matchingDevices.get(i) + " Endpoint: "
            + endpoints[0]);
        return;
      }
      int profileID = sd.getApplicationProfileId();
      // Endpoint 255 is the ZigBee broadcast endpoint, so one message reaches every endpoint on
      // the device.
      ZigBeeMessage zbRequest =
          new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(),
              255, profileID, 4,
              zclFrame, 1);
      try {
        this.handleResponse(transmitService.sendZigBeeMessageBlocking(zbRequest, DEFAULT_TIMEOUT),
            writer);
      } catch (ZigBeeException e) {
        writer.println("Exception occured while executing the command: " + e.getMessage());
      }
    }
  }

  /*
   * Lists all devices present in the specified group. If not parameter is passed prints a list for
   * all active groups found in the network.
   */
  private void getGroupDevices(String[] params, PrintStream writer, boolean print) {
    // command 2: Get Group Membership
    CommandDescription cmd = getGroupCommandDescription(2,
        writer);
    if (cmd == null) {
      writer.print("No meta data found for the specified command.");
      return;
    }
    TransmitService transmitService = this.getTransmitService();
    if (transmitService == null) {
      writer.println("No coordinator connection selected or the selected connection disappeared.");
      return;
    }
    NodeDiscoveryService nodeDiscoveryService = getNodeDiscoveryService();
    if (nodeDiscoveryService == null) {
      writer.println("No coordinator connection selected or the selected connection disappeared.");
      return;
    }
    ZigBeeDevice[] devices = nodeDiscoveryService.getDevices();

    // Both maps are rebuilt before any request is sent, so activeGroups holds only the replies
    // from this scan.
    this.initializeDeviceList(nodeDiscoveryService);
    this.clearActiveGroups();

    ZCLFrame zclFrame = null;
    try {
      // A Get Group Membership request with a group count of 0 and an empty list asks each device
      // for every group it belongs to.
      zclFrame =
          ZCLFrameParser.createZCLFrame(this.zclMD, cmd, new Object[] { new Integer(0),
              new Object[0] }, 1, null, null);
    } catch (ZigBeeException e1) {
      writer.println("Exception occured while executing the command: " + e1.getMessage());
    }
    // A device without read endpoints or descriptors is skipped, and the scan goes on with the
    // next device.
    for (int i = 0; i < devices.length; i++) {
      int[] endpoints = devices[i].getActiveEndpoints();
      if (endpoints == null) {
        writer
            .println("The device's list of active endpoints was not read during "
                + "initialization. Try to refresh the device."
                + "Device IEEEAddress: "
                + ByteUtils.bytesToHexString(devices[i].getIEEEAddress()));
        continue;
      }

      SimpleDescriptor sd = devices[i].getSimpleDescriptor(endpoints[0]);
      if (sd == null) {
        writer
            .println("Requested descriptor was not read during initialization. "
                + "Try to refresh the device."
                + "Device IEEEAddress: "
                + ByteUtils.bytesToHexString(devices[i].getIEEEAddress()));
        continue;
      }

      // only devices supporting the Groups cluster (4) are queried
      int[] inputClusters = sd.getInputClusterList();
      if (inputClusters == null
          || !ByteUtils.contains(4, inputClusters)) {
        continue;
      }

      // As in removeGroup, the profile of the first active endpoint is used and the request is
      // addressed to the broadcast endpoint 255.
      int profileID = sd.getApplicationProfileId();
      ZigBeeMessage zbRequest =
          new ZigBeeMessageImpl(devices[i].getIEEEAddress(), devices[i].getNetworkAddress(),
              255, profileID, 4,
              zclFrame, 1);

      try {
        this.handleResponse(transmitService.sendZigBeeMessageBlocking(zbRequest, DEFAULT_TIMEOUT),
            writer);
      } catch (ZigBeeException e) {
        writer.println("Exception occured while executing the command: " + e.getMessage());
      }
    }

    // activeGroups stays empty when no queried device reported at least one group.
    if (this.activeGroups.isEmpty()) {
      writer.println("No devices in groups.");
      return;
    }
    String groupAddress = "";
    // A single parameter filters the listing; it is turned into the same decimal form as the keys,
    // and a parse failure gives "-1", which matches no key, so nothing is listed.
    if (params.length == 1) {
      groupAddress = Integer.toString(this.getAddress(params[0]));
    }
    if (print) {
      // Keys are copied out of a HashMap, so groups are listed in no fixed order.
      List keyList = new ArrayList(this.activeGroups.keySet());
      for (int i = 0; i < keyList.size(); i++) {
        if (params.length != 1 || groupAddress.equals(keyList.get(i))) {
          // The header shows the address as two big-endian bytes in hex plus its decimal key, e.g.
          // key "258" gives the bytes 0x01 and 0x02.
          writer.println("Listing devices in Group with address "
              + ByteUtils.bytesToHexString(new byte[] {
                  (byte) (Parser.parseInt(keyList.get(i).toString()) >>> 8),
                  (byte) Parser.parseInt(keyList.get(i).toString()) })
              + "(int value: " + keyList.get(i) + "): ");
          List tempList = (List) this.activeGroups.get(keyList.get(i));

          for (int j = 0; j < tempList.size(); j++) {
            writer.println("Device ID: " + this.deviceAddresses.get(tempList.get(j))
                + " Device IEEEAddress: " + tempList.get(j));
          }
        }
      }
    }
  }

  private CommandDescription getGroupCommandDescription(int commandID, PrintStream writer) {
    // All three commands are looked up in the server section's received commands of the general
    // Groups cluster, since the devices receive them as servers.
    ClusterDescription cd =
        zclMD.getGeneralClusterDescription(4,
            Integer.MAX_VALUE);
    if (cd == null) {
      writer.println("No meta data found for the specified cluster."
          + "Cluster ID: " + 4);
      return null;
    }
    ClusterSectionDescription csd = cd.getServerSectionDescription();
    CommandDescription cmd = null;
    if (csd != null) {
      cmd = csd.getReceivedCommandDescription(commandID);
    }
    if (cmd == null) {
      writer.println("No meta data found for the specified command. Command ID: " + commandID);
      return null;
    }
    return cmd;
  }

  /**
   * Ids are the discovery array position plus one, so the third device listed gets id 3.
   */
  private void initializeDeviceList(NodeDiscoveryService nodeDiscoveryService) {
    ZigBeeDevice[] devices = nodeDiscoveryService.getDevices();
    this.deviceAddresses = new HashMap();
    for (int i = 0; i < devices.length; i++) {
      this.deviceAddresses.put(ByteUtils.bytesToHexString(devices[i].getIEEEAddress()), new Integer(
          (i + 1)));
    }
  }

  private void clearActiveGroups() {
    // A new map is assigned rather than clearing the old one, so lists already read from the old
    // map are left untouched.
    this.activeGroups = new HashMap();
  }

  private void handleResponse(ZigBeeMessage zbResponse, PrintStream writer) {
    // A null response is ignored, and only replies from cluster 4 are handled; other command
    // identifiers fall through the switch with no output.
    if (zbResponse == null) {
      return;
    }

    if (zbResponse.getClusterId() == 4) {
      switch (((ZCLFrame) zbResponse.getFrame()).getCommandIdentifier()) {
        case 2: {
          byte[] payload = ((ZCLFrame) zbResponse.getFrame()).getZCLPayload();
          // The Get Group Membership reply has a capacity byte, a group-count byte, then two-byte
          // group ids; four bytes is the smallest payload that holds one id.
          if (payload.length < 4) {
            return;
          }
          // The count byte bounds the loop and each id is little-endian, e.g. payload 05 01 10 00
          // gives one group 0x0010 stored under key "16" with this device added to its list.
          for (int i = 2; i < 2 + 2 * (0xFF & payload[1]); i += 2) {
            String temp =
                Integer.toString((payload[i + 1] & 0xFF) << 8 | (payload[i] & 0xFF));
            List tempList;
            if (this.activeGroups.containsKey(temp)) {
              tempList = (List) this.activeGroups.get(temp);
            } else {
              tempList = new ArrayList();
            }
            tempList.add(ByteUtils.bytesToHexString(zbResponse.getIEEEAddress()));
            this.activeGroups.put(temp, tempList);
          }
          break;
        }
        case 0: {
          // The first payload byte is the status, and it is printed through ZDOStatusEnumeration.
          byte[] payload = ((ZCLFrame) zbResponse.getFrame()).getZCLPayload();
          writer.println("Device with IEEEAddress: "
              + ByteUtils.bytesToHexString(zbResponse.getIEEEAddress()) + " responded with "
              + ZDOStatusEnumeration.getString(0xFF & payload[0]) + " to Add Group request");
          break;
        }
        case 3: {
          byte[] payload = ((ZCLFrame) zbResponse.getFrame()).getZCLPayload();
          // A status is printed only when it is zero; any other status produces no output.
          if ((0xFF & payload[0]) == 0) {
            writer.println("Device with IEEEAddress: "
                + ByteUtils.bytesToHexString(zbResponse.getIEEEAddress()) + " responded with "
                + ZDOStatusEnumeration.getString(0xFF & payload[0]) + " to Remove Group request");
          }
          break;
        }
      }
    }
  }

  private TransmitService getTransmitService() {
    // Returns null when no coordinator connection is selected, and each caller prints a message
    // and stops.
    CoordinatorConnection cc = this.ccc.getActiveCoordinatorConnection();
    if (cc == null) {
      return null;
    }
    return cc.getTransmitService();
  }

  private NodeDiscoveryService getNodeDiscoveryService() {
    // Same null contract as getTransmitService, but for the discovery service that getGroupDevices
    // needs.
    CoordinatorConnection cc = this.ccc.getActiveCoordinatorConnection();
    if (cc == null) {
      return null;
    }
    return cc.getNodeDiscoveryService();
  }

  private int getAddress(String value) {
    int address;
    // A comma selects the two-byte form, with the first byte as the high byte, e.g. bytes 0x01 and
    // 0x02 give 258; a failed parse in either form yields -1.
    if (value.indexOf(',') != -1) {
      byte[] byteNetworkAddress = Parser.parseAddressSave(value, 2);
      if (byteNetworkAddress != null) {
        address = (byteNetworkAddress[0] & 0xFF) << 8 | (byteNetworkAddress[1] & 0xFF);
      } else {
        address = -1;
      }
    } else {
      address = Parser.parseIntSave(value);
    }
    return address;
  }

}
