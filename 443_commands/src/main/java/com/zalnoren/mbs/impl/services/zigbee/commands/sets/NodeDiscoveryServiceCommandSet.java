/*
 * Console commands for node discovery on the currently selected ZigBee coordinator: running a
 * discovery, listing the devices found, removing a device, setting the permit-join time and
 * refreshing a device's discovery data. executeCommand picks a handler first by the command's
 * first character and then by an exact alias match. Each handler checks its parameters with
 * Util.checkParameters, finds the target device through Util.getDevice against the active
 * connection from the coordinator-connection command set, performs the action and prints the
 * outcome to the given writer. The active connection is looked up again on every call, so a change
 * of the selected coordinator takes effect on the next command.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.MessageBuilder;
import com.zalnoren.mbs.impl.services.zigbee.commands.Parser;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZLLFactoryNew;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NetworkManagementServicesImpl;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.ref.Log;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

/**
 * Holds only references passed to the constructor plus a Log, so one instance can serve any number
 * of commands in turn.
 */
public class NodeDiscoveryServiceCommandSet implements CommandSet {
    /**
     * executeCommand compares these arrays by fixed index, so adding, removing or reordering an
     * alias means editing the matching check there too. Every alias must also begin with the
     * character its switch case tests, for example 'd' for both "discoverDevices" and "dd".
     */
    public static final String[] COMMAND_NAMES_DISCOVER_DEVICES = {"discoverDevices", "dd"};
    public static final String[] COMMAND_NAMES_LIST_DEVICES = {"listDevices", "list", "ls"};
    public static final String[] COMMAND_NAMES_REMOVE_DEVICE = {"removeDevice", "rd"};
    public static final String[] COMMAND_NAMES_PERMIT_JOIN = {"permitJoin", "pj"};
    public static final String[] COMMAND_NAMES_REFRESH_DEVICE = {"refreshDevice", "refresh", "rf"};
    
    /**
     * Help entries returned by getCommandsInfo; each parameter array alternates a parameter's
     * syntax with its description, and null means the command takes no parameters.
     */
    private final CommandInfo[] infos = {
        new CommandInfo(COMMAND_NAMES_DISCOVER_DEVICES, "Requests that a device discovery is performed on the selected coordinator.", null),
        new CommandInfo(COMMAND_NAMES_LIST_DEVICES, "Lists the devices found through the last node discovery process on the selected coordinator.",
                new String[] {"[-d]", "Also prints the devices' logical types and device types (if any are got/read successfully)."}),
        new CommandInfo(COMMAND_NAMES_REMOVE_DEVICE, "Triggers Mgmt_Leave_Request to the device.",
                new String[] {"id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of the device to be removed."}),
        new CommandInfo(COMMAND_NAMES_PERMIT_JOIN, "Configures the join time for a router or coordinator. If the id/IEEE address of the coordinator is set the command will be broadcasted.",
                new String[] {"-b", "The permitJoin command is broadcasted. No id parameter in this case.", "id/IEEE address",
                    "The id or IEEE address of the device you want to perform the command on.", "seconds","Number of seconds to allow joining to this device. Range: 0-255. 0 means do not allow new devices to join. 255 - always allow join of new devices."}),
        new CommandInfo(COMMAND_NAMES_REFRESH_DEVICE, "Refreshes the node and service discovery information for the device.",
                new String[] {"id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of the device you want to refresh.",
                "[-ieee]", "Pass this as a parameter if you want to refresh the device's IEEE address.",
                "[-na]", "Pass this as a parameter if you want to refresh the device's network address.",
                "[-n]", "Pass this as a parameter if you want to refresh the device's node descriptor.",
                "[-p]", "Pass this as a parameter if you want to refresh the device's power descriptor.",
                "[-c]", "Pass this as a parameter if you want to refresh the device's complex descriptor.",
                "[-u]", "Pass this as a parameter if you want to refresh the device's user descriptor.",
                "[-e]", "Pass this as a parameter if you want to refresh the device's endpoints.",
                "[-s]", "Pass this as a parameter if you want to refresh the device's simple descriptors.",
                "[-full]", "Pass this as a parameter if you want to fully refresh the selected device."}),
    };
       
    /**
     * Source of the active CoordinatorConnection; it may return null when no coordinator is
     * selected, and every handler allows for that.
     */
    private final CoordinatorConnectionCommandSet ccc;
    
    private final BundleContext bc;
    /**
     * Used to build the detailed device listing and passed to the Light Link reset in
     * removeDevice.
     */
    private final ZCLMetaDataService zclMD;
    /**
     * Created from the bundle context in the constructor and handed only to the Light Link factory
     * when a device is removed.
     */
    private final Log log;
    
    public NodeDiscoveryServiceCommandSet(BundleContext bc, CoordinatorConnectionCommandSet ccc, ZCLMetaDataService zclMD) {
        this.bc = bc;
        this.ccc = ccc;
        this.zclMD = zclMD;
        
        this.log = new Log(bc);
    }
    
    public CommandInfo[] getCommandsInfo() {
        return infos;
    }
    
    /**
     * A name that matches no alias, or a first character with no case, falls through without
     * output, so unknown commands are silently ignored here.
     */
    public void executeCommand(String command, String[] params, PrintStream writer) {
        switch (command.charAt(0)) {
        case 'd':
            if (COMMAND_NAMES_DISCOVER_DEVICES[0].equals(command) || COMMAND_NAMES_DISCOVER_DEVICES[1].equals(command)) {
                discoverDevices(params, writer);
            }
            break;
        case 'l':
            if (COMMAND_NAMES_LIST_DEVICES[0].equals(command) || COMMAND_NAMES_LIST_DEVICES[1].equals(command) 
                    || COMMAND_NAMES_LIST_DEVICES[2].equals(command)) {
                listDevices(params, writer);
            }
            break;
        case 'r':
            if (COMMAND_NAMES_REMOVE_DEVICE[0].equals(command) || COMMAND_NAMES_REMOVE_DEVICE[1].equals(command)) {
                removeDevice(params, writer);
            }
            // Both 'r' commands share one case; their alias sets do not overlap, so at most one of
            // the two handlers runs for a given name.
            if (COMMAND_NAMES_REFRESH_DEVICE[0].equals(command) || COMMAND_NAMES_REFRESH_DEVICE[1].equals(command) 
                    || COMMAND_NAMES_REFRESH_DEVICE[2].equals(command)) {
                refreshDevice(params, writer);
            }
            break;
        case 'p':
            if (COMMAND_NAMES_PERMIT_JOIN[0].equals(command) || COMMAND_NAMES_PERMIT_JOIN[1].equals(command)) {
                permitJoin(params, writer);
            }
            break;
        }
    }
    
    /**
     * Expects the device id or IEEE address first, then one or more flags, each of which adds a
     * bit to a refresh mask. For example "-n -s" gives 0x04 | 0x80 = 0x84, and "-full" sets
     * 0xffff, which includes every single-flag bit. Repeating a flag changes nothing because OR is
     * idempotent.
     */
    private void refreshDevice(String[] params, PrintStream writer) {
        if (!Util.checkParameters(params, writer, 2, 9)) {
            return;
        }
        // The device is resolved before any flag is checked, so an unknown device is reported even
        // when the flags are also invalid.
        ZigBeeDevice device = Util.getDevice(writer, params[0], this.ccc.getActiveCoordinatorConnection()); 
        if (device == null) {
            writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
            return;
        }
        
        int mask = 0;
        for (int i = 1; i < params.length; i++) {
            // Rejecting strings shorter than two characters also guards the charAt(1) call below.
            // Any bad flag ends the command before device.refresh, so nothing is refreshed when
            // even one flag is wrong.
            if (params[i].length() < 2 || params[i].charAt(0) != '-') {
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            }
            // The second character narrows the choice and an exact equals check then confirms it.
            // The break inside each if leaves the switch and moves on to the next flag, while an
            // unmatched string falls through to the error and return.
            switch (params[i].charAt(1)) {
            case 'f':
                if ("-full".equals(params[i])) {
                    mask |= 0xffff;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            case 'i':
                if ("-ieee".equals(params[i])) {
                    mask |= 0x01;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            // The 'n' case covers two flags: "-n" selects the node descriptor (0x04) and "-na" the
            // network address (0x02).
            case 'n':
                if ("-n".equals(params[i])) {
                    mask |= 0x04;
                    break;
                }
                if ("-na".equals(params[i])) {
                    mask |= 0x02;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            case 'p':
                if ("-p".equals(params[i])) {
                    mask |= 0x08;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            case 'c':
                if ("-c".equals(params[i])) {
                    mask |= 0x10;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            case 'u':
                if ("-u".equals(params[i])) {
                    mask |= 0x20;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            case 'e':
                if ("-e".equals(params[i])) {
                    mask |= 0x40;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            case 's':
                if ("-s".equals(params[i])) {
                    mask |= 0x80;
                    break;
                }
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            default:
                writer.println("The passed parameter could not be recognized: " + params[i]);
                return;
            }
        }
        
        // All the selected parts are refreshed in one call with the combined mask, and the success
        // line is printed only when no ZigBeeException is thrown.
        try {
            device.refresh(mask);
        } catch (ZigBeeException e) {
            writer.println("Error occured while refreshing: " + e.getMessage());
            return;
        }
        
        writer.println("Successfully refreshed the device.");
    }
    
    /**
     * Takes exactly two parameters: a target (either "-b" or a device id or IEEE address) and the
     * join time in seconds.
     */
    private void permitJoin(String[] params, PrintStream writer) {
        if (!Util.checkParameters(params, writer, 2, 2)) {
            return;
        }

        ZigBeeDevice device = null;
        // Only the exact string "-b" selects broadcast mode; anything else is treated as a device
        // identifier.
        boolean isBroadcast = "-b".equals(params[0]);
        if(!isBroadcast) {
            device = Util.getDevice(writer, params[0], this.ccc.getActiveCoordinatorConnection());
            if (device == null) {
                writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
                return;
            }
        }
        int duration = 0;
        try {
            duration = Parser.parseInt(params[1]);
        } catch (NumberFormatException nfe) {
            writer.println("Failed to parse parameter: " + params[1]);
            writer.println("Please specify a valid join duration period.");
            return;
        }
        // Limits the value to 0–255 as the help text states; "300", for example, is refused before
        // anything is sent.
        if (duration < 0 || duration > 255) {
            writer.println("Please specify a valid join duration period.");
            return;
        }
        try {
            if (!isBroadcast) {
                device.permitJoining(duration);
                // When the target device has the 16-bit coordinator address, the same duration is
                // broadcast as well, so a command aimed at the coordinator opens or closes joining
                // across the network.
                if (ByteUtils.match(Constants._16_BIT_COORDINATOR_ADDRESS, device.getNetworkAddress())) {
                    permitJoiningBroadcast(this.ccc.getActiveCoordinatorConnection(), duration);
                }
            } else {
                // The broadcast form first applies the duration to the coordinator, found by its
                // 16-bit coordinator address, and then broadcasts. If no connection is selected or
                // no device has that address, the user is told and nothing is sent.
                NodeDiscoveryService service = getService();
                ZigBeeDevice coord = service == null ? null : service.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
                if (coord == null) {
                    writer.println("No coordinator connection selected or the coordinator has not been discovered yet.");
                    return;
                }
                coord.permitJoining(duration);
                permitJoiningBroadcast(this.ccc.getActiveCoordinatorConnection(), duration);
            }
        } catch (ZigBeeException e) {
            // A failure from either the device call or the broadcast skips the success message. If
            // the device call has already succeeded, it is not undone.
            writer.println("Exception occured while executing the command: " + e.getMessage());
            return;
        }
        
        writer.println("Permit join duration set successfully.");
    }
    
    /**
     * Builds a Mgmt_Permit_Joining_Req payload for the given seconds, wraps it in a ZDO frame with
     * the next frame id from ZigBeeUtils, and sends it to the 16-bit broadcast address through the
     * connection's transmit service.
     */
    private void permitJoiningBroadcast(CoordinatorConnection cc, int seconds) throws ZigBeeException {
        byte[] permitJoinPayload = NetworkManagementServicesImpl.getInstance().getMgmt_Permit_Joining_Req_Payload(seconds, true);
        ZDOFrameImpl impl = new ZDOFrameImpl(permitJoinPayload, ZigBeeUtils.getNextFrameId());
        ZigBeeMessage message = new ZigBeeMessageImpl(null, Constants._16_BIT_BROADCAST_ADDRESS, 0, 0, 0,
                54, impl, 4);
        cc.getTransmitService().sendZigBeeMessage(message, null);
    }
    
    /**
     * Takes exactly one parameter, the device id or IEEE address. Success prints nothing; only a
     * lookup failure or an exception produces output.
     */
    private void removeDevice(String[] params, PrintStream writer) {
        if (!Util.checkParameters(params, writer, 1, 1)) {
            return;
        }

        ZigBeeDevice device = Util.getDevice(writer, params[0], this.ccc.getActiveCoordinatorConnection());
        if (device == null) {
            writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
            return;
        }
        // reset Light Link devices before removing them
        if (ZLLFactoryNew.isLightLink(device)) {
            // The Light Link reset needs the connection's transmit service, so it is skipped when
            // no connection is active. The removal below is still attempted in that case.
            CoordinatorConnection cc = this.ccc.getActiveCoordinatorConnection();
            if (cc != null) {
                new ZLLFactoryNew(device.getIEEEAddress(), cc.getTransmitService(), zclMD, bc, log).reset();
            }
        }
        try {
            device.remove();
        } catch (ZigBeeException e) {
            writer.println("Exception occured while executing the command: " + e.getMessage());
            return;
        }
    }
    
    /**
     * Accepts either no parameter or "-d" alone. Any other single parameter is rejected before the
     * connection is checked.
     */
    private void listDevices(String[] params, PrintStream writer) {
        if (!Util.checkParameters(params, writer, 0, 1)) {
            return;
        }
        boolean detailed = false;
        // The null checks let a call with no parameter array count as the plain, non-detailed
        // listing.
        if (params != null && params.length > 0 && "-d".equals(params[0])) {
            detailed = true;
        } else if (params != null && params.length > 0) {
            writer.println("The passed parameter could not be recognized: " + params[0]);
            return;
        }
        
        NodeDiscoveryService service = getService();
        if (service == null) {
            writer.println("No coordinator connection selected or the selected connection disappeared.");
            return;
        }
        
        ZigBeeDevice[] devices = service.getDevices();
        // A null array and an empty array are handled the same way, with a hint to run a discovery
        // first.
        if (devices == null || devices.length == 0) {
            writer.println("No discovered devices. Try doing a node discovery.");
            return;
        }
        
        // The detailed form also uses the ZCL metadata service to show logical and device types.
        writer.println(detailed ? MessageBuilder.buildDetailedDevicesString(devices, this.zclMD) : MessageBuilder.buildDevicesString(devices));
    }
    
    /**
     * Accepts no parameters. The confirmation line is printed before the connection is checked, so
     * the user sees it even when the command then reports that no coordinator is selected.
     */
    private void discoverDevices(String params[], PrintStream writer) {
        if (!Util.checkParameters(params, writer, 0, 0)) {
            return;
        }
        writer.println("Requested device discovery to be performed on the selected coordinator.");
        
        NodeDiscoveryService ns = getService();
        if (ns != null) {
            try {
                // Only errors thrown by this call are reported here; the command prints nothing
                // more after it returns.
                ns.discoverDevices();
            } catch (ZigBeeException zbe) {
                writer.println("Exception occured while executing the command: " + zbe.getMessage());
            }
        } else {
            writer.println("No coordinator connection selected or the selected connection disappeared.");
        }
    }
    
    /**
     * Returns null when no coordinator connection is active; otherwise it returns whatever that
     * connection gives for its node discovery service, which callers also check for null.
     */
    private NodeDiscoveryService getService() {
        CoordinatorConnection cc = this.ccc.getActiveCoordinatorConnection();
        if (cc == null) {
            return null;
        }
        return cc.getNodeDiscoveryService();
    }

}
