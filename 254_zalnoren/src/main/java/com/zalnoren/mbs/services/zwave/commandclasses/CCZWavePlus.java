/*
 * Describes the Z-Wave Plus Info command class: its class and command identifiers, the role, node
 * and device type codes, and a report holder that is built either from explicit values or from a
 * raw payload. The static ...ToString helpers turn those codes into fixed labels and fall back to
 * an Unknown label for any code without a case. An implementation fetches a report with
 * getZWavePlusInfo, hands back the last one through getCachedZWavePlusInfo, and sends the five
 * fields to a peer with reportZWavePlusInfo.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCZWavePlus extends ZWaveCommandClass {
    /**
     * Command class identifier 0x5E; GET and REPORT below are command identifiers within this
     * class, not class identifiers.
     */
    int COMMAND_CLASS_ZWAVEPLUS_INFO = 0x5E;

    int	GET = 0x01;
    int	REPORT = 0x02;

	/**
	 * Role type codes 0x00-0x07, the full range that roleTypeToString maps to names; they are
	 * matched against the report's roleType byte.
	 */
	int	ROLE_TYPE_CENTRAL_STATIC_CONTROLLER = 0x00;
	int	ROLE_TYPE_SUB_STATIC_CONTROLLER = 0x01;
	int	ROLE_TYPE_PORTABLE_CONTROLLER = 0x02;
	int	ROLE_TYPE_PORTABLE_REPORTING_CONTROLLER = 0x03;
	int	ROLE_TYPE_PORTABLE_SLAVE = 0x04;
	int	ROLE_TYPE_ALWAYS_ON_SLAVE = 0x05;
	int	ROLE_TYPE_SLEEPING_REPORTING_SLAVE = 0x06;
	int	ROLE_TYPE_REACHABLE_SLEEPING_SLAVE = 0x07;

	/**
	 * Node type codes 0x00-0x04, matched by nodeTypeToString against the report's nodeType byte.
	 */
	int	NODE_TYPE_ZWAVEPLUS_NODE = 0x00;
	int	NODE_TYPE_ZWAVEPLUS_FOR_IP_ROUTER = 0x01;
	int	NODE_TYPE_ZWAVEPLUS_FOR_IP_GATEWAY = 0x02;
	int	NODE_TYPE_ZWAVEPLUS_FOR_IP_CLIENT_IP_NODE = 0x03;
	int	NODE_TYPE_ZWAVEPLUS_FOR_IP_CLIENT_ZWAVE_NODE = 0x04;

	/**
	 * Device type codes are 16-bit values; neither report constructor reads them, and only
	 * deviceTypeToString consumes them.
	 */
	int	DEVICE_TYPE_SENSOR_NOTIFICATION                     = 0x0701;
	int	DEVICE_TYPE_ON_OFF_POWER_SWITCH                     = 0x1001;
	int	DEVICE_TYPE_POWER_STRIP                             = 0x1004;
	int	DEVICE_TYPE_SIREN                                   = 0x1005;
	int	DEVICE_TYPE_VALVE_OPEN_CLOSE                        = 0x1006;
	int	DEVICE_TYPE_DISPLAY_SIMPLE                          = 0x0401;
	int	DEVICE_TYPE_DOORLOCK_KEYPAD                         = 0x4003;
	int	DEVICE_TYPE_SUB_ENERGY_METER                        = 0x3101;
	int	DEVICE_TYPE_WHOLE_HOME_METER_SIMPLE                 = 0x3103;
	int	DEVICE_TYPE_SENSOR                                  = 0x2101;
	int	DEVICE_TYPE_LIGHT_DIMMER_SWITCH                     = 0x1101;
	int	DEVICE_TYPE_WINDOW_COVERING_NO_POSITION_ENDPOINT    = 0x1105;
	int	DEVICE_TYPE_WINDOW_COVERING_ENDPOINT_AWARE          = 0x1106;
	int	DEVICE_TYPE_WINDOW_COVERING_POSITION_ENDPOINT_AWARE = 0x1107;
	int	DEVICE_TYPE_WINDOW_FAN_SWITCH                       = 0x1108;
	int	DEVICE_TYPE_REMOTE_CONTROL_MULTIPURPOSE             = 0x0101;
	int	DEVICE_TYPE_REMOTE_CONTROL_AV                       = 0x0104;
	int	DEVICE_TYPE_REMOTE_CONTROL_SIMPLE                   = 0x0106;
	int	DEVICE_TYPE_GATEWAY                                 = 0x0200;
	int	DEVICE_TYPE_CENTRAL_CONTROLLER                      = 0x0201;
	int	DEVICE_TYPE_SET_TOP_BOX                             = 0x0204;
	int	DEVICE_TYPE_TV                                      = 0x0206;
	int	DEVICE_TYPE_SUB_SYSTEM_CONTROLLER                   = 0x0205;
	/**
	 * The trailing underscore keeps the name distinct from DEVICE_TYPE_GATEWAY; both codes, 0x0200
	 * and 0x0207, map to the same "Gateway" label.
	 */
	int	DEVICE_TYPE_GATEWAY_                                = 0x0207;
	int	DEVICE_TYPE_THERMOSTAT_HVAC                         = 0x0806;
	int	DEVICE_TYPE_THERMOSTAT_SETBACK                      = 0x0805;
	int	DEVICE_TYPE_WALL_CONTROLLER                         = 0x1801;

    /**
     * Mutable holder for one info report; all fields are public ints, so callers read and set them
     * directly.
     */
    public static class ZWavePlusInfoReport {
	    public int version;
	    public int roleType;
	    public int nodeType;
	    public int installerIconType;
	    public int userIconType;

	    /**
	     * Takes the same five values that reportZWavePlusInfo accepts; nothing is validated or
	     * masked here.
	     */
	    public ZWavePlusInfoReport(int zwavePlusVersion, int roleType, int nodeType, int installerIconType, int userIconType) {
		    this.version = zwavePlusVersion;
		    this.roleType = roleType;
		    this.nodeType = nodeType;
		    this.installerIconType = installerIconType;
		    this.userIconType = userIconType;
	    }

	    /**
	     * Decodes a payload that starts at the version byte, with bytes 0-2 giving version, role
	     * and node type. The array must hold at least three bytes, or an
	     * ArrayIndexOutOfBoundsException is thrown.
	     */
	    public ZWavePlusInfoReport(byte [] data) {
		    // Masking with 0xFF turns the signed Java byte into 0-255, so a byte 0x85 yields 133
		    // instead of -123.
		    this.version = data[0] & 0xFF;
		    this.roleType = data[1] & 0xFF;
		    this.nodeType = data[2] & 0xFF;

		    // Icon types are optional; with exactly three bytes both stay at their default of 0.
		    if (data.length > 3) {
			// Each icon is two bytes, high byte first: bytes 0x06 and 0x01 give 0x0601 = 1537, and
			// the final 0xFFFF mask keeps the result in 0-65535.
			this.installerIconType = ((((data[3] & 0xFF) << 8) | (data[4] & 0xFF)) & 0xFFFF);
			this.userIconType = ((((data[5] & 0xFF) << 8) | (data[6] & 0xFF)) & 0xFFFF);
		    }
	    }

	    /**
	     * Maps a role code to a fixed label; any value outside 0x00-0x07, including negative ones,
	     * yields "Unknown_Role_Type".
	     */
	    public static final String roleTypeToString(int roleType) {
		    String str;
		    switch (roleType) {
		    case ROLE_TYPE_CENTRAL_STATIC_CONTROLLER:
			    str = "Central_Static_Controller";
			    break;
		    case ROLE_TYPE_SUB_STATIC_CONTROLLER:
			    str = "Sub_Static_Controller";
			    break;
		    case ROLE_TYPE_PORTABLE_CONTROLLER:
			    str = "Portable_Controller";
			    break;
		    case ROLE_TYPE_PORTABLE_REPORTING_CONTROLLER:
			    str = "Portable_Reporting_Controller";
			    break;
		    case ROLE_TYPE_PORTABLE_SLAVE:
			    str = "Portable_Slave";
			    break;
		    case ROLE_TYPE_ALWAYS_ON_SLAVE:
			    str = "Always_On_Slave";
			    break;
		    case ROLE_TYPE_SLEEPING_REPORTING_SLAVE:
			    str = "Sleeping_Reporting_Slave";
			    break;
		    case ROLE_TYPE_REACHABLE_SLEEPING_SLAVE:
			    str = "Reachable_Sleeping_Slave";
			    break;
		    default:
			    str = "Unknown_Role_Type";
			    break;
		    }
		    return str;
	    }

	    /**
	     * The same lookup for node codes 0x00-0x04; anything else yields "Unknown_Node_Type".
	     */
	    public static final String nodeTypeToString(int nodeType) {
		    String str;
		    switch (nodeType) {
		    case NODE_TYPE_ZWAVEPLUS_NODE:
			    str = "ZWavePlus_Node";
			    break;
		    case NODE_TYPE_ZWAVEPLUS_FOR_IP_ROUTER:
			    str = "ZWavePlus_For_IP_Router";
			    break;
		    case NODE_TYPE_ZWAVEPLUS_FOR_IP_GATEWAY:
			    str = "ZWavePlus_For_IP_Gateway";
			    break;
		    case NODE_TYPE_ZWAVEPLUS_FOR_IP_CLIENT_IP_NODE:
			    str = "ZWavePlus_For_IP_Client_IP_Node";
			    break;
		    case NODE_TYPE_ZWAVEPLUS_FOR_IP_CLIENT_ZWAVE_NODE:
			    str = "ZWavePlus_For_IP_Client_ZWave_Node";
			    break;
		    default:
			    str = "Unknown_Node_Type";
			    break;
		    }
		    return str;
	    }

	    /**
	     * Matches the whole 16-bit code, so 0x1001 yields "On_Off_Power_Switch", while 0x10 or
	     * 0x01 alone fall to the default case.
	     */
	    public static final String deviceTypeToString(int devType) {
		    String str;
		    switch (devType) {
		    case DEVICE_TYPE_SENSOR_NOTIFICATION:
			    str = "Sensor_Notification";
			    break;
		    case DEVICE_TYPE_ON_OFF_POWER_SWITCH:
			    str = "On_Off_Power_Switch";
			    break;
		    case DEVICE_TYPE_POWER_STRIP:
			    str = "Power_Strip";
			    break;
		    case DEVICE_TYPE_SIREN:
			    str = "Siren";
			    break;
		    case DEVICE_TYPE_VALVE_OPEN_CLOSE:
			    str = "Valve_Open_Close";
			    break;
		    case DEVICE_TYPE_DISPLAY_SIMPLE:
			    str = "Display_Simple";
			    break;
		    case DEVICE_TYPE_DOORLOCK_KEYPAD:
			    str = "Doorlock_Keypad";
			    break;
		    case DEVICE_TYPE_SUB_ENERGY_METER:
			    str = "Sub_Energy_Meter";
			    break;
		    case DEVICE_TYPE_WHOLE_HOME_METER_SIMPLE:
			    str = "Whole_Home_Meter_Simple";
			    break;
		    case DEVICE_TYPE_SENSOR:
			    str = "Sensor";
			    break;
		    case DEVICE_TYPE_LIGHT_DIMMER_SWITCH:
			    str = "Light_Dimmer_Switch";
			    break;
		    case DEVICE_TYPE_WINDOW_COVERING_NO_POSITION_ENDPOINT:
			    str = "Window_Covering_No_Position_Endpoint";
			    break;
		    case DEVICE_TYPE_WINDOW_COVERING_ENDPOINT_AWARE:
			    str = "Window_Covering_Endpoint_Aware";
			    break;
		    case DEVICE_TYPE_WINDOW_FAN_SWITCH:
			    str = "Window_Fan_Switch";
			    break;
		    case DEVICE_TYPE_REMOTE_CONTROL_MULTIPURPOSE:
			    str = "Remote_Control_Multipurpose";
			    break;
		    case DEVICE_TYPE_REMOTE_CONTROL_AV:
			    str = "Remote_Control_AV";
			    break;
		    case DEVICE_TYPE_REMOTE_CONTROL_SIMPLE:
			    str = "Remote_Control_Simple";
			    break;
		    // Fall-through: both gateway codes share one label.
		    case DEVICE_TYPE_GATEWAY:
		    case DEVICE_TYPE_GATEWAY_:
			    str = "Gateway";
			    break;
		    case DEVICE_TYPE_CENTRAL_CONTROLLER:
			    str = "Central_Controller";
			    break;
		    case DEVICE_TYPE_SET_TOP_BOX:
			    str = "Set_Top_Box";
			    break;
		    case DEVICE_TYPE_SUB_SYSTEM_CONTROLLER:
			    str = "Sub_System_Controller";
			    break;
		    case DEVICE_TYPE_TV:
			    str = "TV";
			    break;
		    case DEVICE_TYPE_THERMOSTAT_HVAC:
			    str = "Thermostat_HVAC";
			    break;
		    case DEVICE_TYPE_THERMOSTAT_SETBACK:
			    str = "Thermostat_Setback";
			    break;
		    case DEVICE_TYPE_WALL_CONTROLLER:
			    str = "Wall_Controller";
			    break;
		    default:
			    str = "Unknown_Device_Type";
			    break;
		    }
		    return str;
	    }
    }

    /**
     * Fetches the report from the remote node; the returned object's codes can be rendered with
     * the static ...ToString helpers above.
     */
    ZWavePlusInfoReport getZWavePlusInfo() throws IOException;

    /**
     * Send ZWave Plus Info Report frame which contains the ZWave Plus version,
     * role type, node type and the installer & user icons
     * @param zwavePlusVersion
     * @param roleType
     * @param nodeType
     * @param installerIconType
     * @param userIconType
     * @throws IOException
     */
    void reportZWavePlusInfo(int zwavePlusVersion, int roleType, int nodeType, int installerIconType, int userIconType) throws IOException;

    /**
     * Getter for the last data received from the remote node (by get ZWavePlus
     * Info() method)
     *
     * @return the last
     *         {@link com.zalnoren.mbs.services.zwave.commandclasses.CCZWavePlus.ZWavePlusInfoReport}
     */
    ZWavePlusInfoReport getCachedZWavePlusInfo();
}
