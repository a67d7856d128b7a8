package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The names of the ZDO clusters (the ZDP commands), as the ZigBee specification numbers them. A
 * response's cluster id is its request's with bit 15 set.
 */
public class ZDOClusterNames {

	/**
	 * @param clusterId a ZDO cluster id
	 * @return the command's name, e.g. "Node_Desc_req" for 0x0002 and "Node_Desc_rsp" for 0x8002, or
	 *         "Unknown_0x...." for an id the specification does not name
	 */
	public static String getClusterName(int clusterId) {
		String name;
		// Bit 15 marks a response, so masking it off gives a request and its response one shared
		// base name.
		switch (clusterId & 0x7FFF) {
		case 0x0000: name = "NWK_addr"; break;
		case 0x0001: name = "IEEE_addr"; break;
		case 0x0002: name = "Node_Desc"; break;
		case 0x0003: name = "Power_Desc"; break;
		case 0x0004: name = "Simple_Desc"; break;
		case 0x0005: name = "Active_EP"; break;
		case 0x0006: name = "Match_Desc"; break;
		case 0x0010: name = "Complex_Desc"; break;
		case 0x0011: name = "User_Desc"; break;
		case 0x0013:
			// Device_annce has no response, so 0x8013 is reported as unknown.
			return clusterId == 0x0013 ? "Device_annce" : unknown(clusterId);
		case 0x0014: name = "User_Desc_set"; break;
		case 0x0021: name = "Bind"; break;
		case 0x0022: name = "Unbind"; break;
		case 0x0031: name = "Mgmt_Lqi"; break;
		case 0x0032: name = "Mgmt_Rtg"; break;
		case 0x0033: name = "Mgmt_Bind"; break;
		case 0x0034: name = "Mgmt_Leave"; break;
		case 0x0036: name = "Mgmt_Permit_Joining"; break;
		case 0x0038: name = "Mgmt_NWK_Update"; break;
		default:
			return unknown(clusterId);
		}
		// These two responses have names of their own rather than the base name plus _rsp.
		if (clusterId == 0x8014) {
			return "User_Desc_conf";
		}
		if (clusterId == 0x8038) {
			return "Mgmt_NWK_Update_notify";
		}
		// User_Desc_set takes no _req suffix.
		if (clusterId == 0x0014) {
			return name;
		}
		// For example, 0x8021 gives "Bind_rsp" and 0x0021 gives "Bind_req".
		return name + ((clusterId & 0x8000) != 0 ? "_rsp" : "_req");
	}

	private static String unknown(int clusterId) {
		// Integer.toHexString drops leading zeros, so 0x0007 gives "Unknown_0x7".
		return "Unknown_0x" + Integer.toHexString(clusterId).toUpperCase();
	}
}
