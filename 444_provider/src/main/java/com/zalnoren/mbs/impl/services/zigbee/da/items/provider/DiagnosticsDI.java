/*
 * Gives read access to diagnostic counters without any properties; the two read methods are the
 * only operations. Each Diagnostics.Attribute constant is mapped by getAttributeId to a numeric
 * attribute id, which getAttributeIdentifier turns into an AttributeIdentifier for the inherited
 * readAttribute or readAttributes. Every result is widened to long, and the bulk read returns a
 * map keyed by constant name.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.Diagnostics;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the attributes of the ZigBee Diagnostics cluster.
 */
public class DiagnosticsDI extends AbstractDeviceClassObjectV3 implements Diagnostics, com.zalnoren.mbs.services.zigbee.zcl.haprofile.Diagnostics {
	/**
	 * Protected, so only this package or a subclass can construct one.
	 */
	protected DiagnosticsDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, Log log) {
		super(zbHomeDevice, spiAdminAccess, Diagnostics.class.getName(), null, 2821, log);
	}

	// diagnostics specific

	public long readAttribute(Diagnostics.Attribute attribute) throws IOException {
		// Any numeric attribute type is accepted through Number.longValue. For example, an Integer
		// 7 read back is returned as 7L.
		Number value = (Number) readAttribute(getAttributeIdentifier(getAttributeId(attribute)));
		return value.longValue();
	}

	public Map<String,Long> readAttributes(Diagnostics.Attribute... attributes) throws IOException {
		// Passing a null array, as opposed to no arguments, selects every constant. A call with no
		// arguments arrives as an empty array and reads zero identifiers.
		if(attributes == null) {
			attributes = Diagnostics.Attribute.values();
		}
		// The identifiers keep the order of attributes, so values[i] from the bulk read pairs with
		// attributes[i] below.
		AttributeIdentifier[] ids = new AttributeIdentifier[attributes.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = getAttributeIdentifier(getAttributeId(attributes[i]));
		}
		
		Object[] values = readAttributes(ids);
		Map<String,Long> result = new HashMap<String, Long>();
		for (int i = 0; i < values.length; i++) {
			Number value = (Number) values[i];
			// A missing value is kept as a null entry under its name instead of being dropped. For
			// example, reading MAC_RX_BCAST and CHILD_MOVED might yield {MAC_RX_BCAST=12,
			// CHILD_MOVED=null}.
			Long lValue = value == null ? null : new Long(value.longValue());
			
			// Keys are enum names, so an attribute requested twice ends up as a single entry.
			result.put(attributes[i].name(), lValue);
		}
		
		return result;
	}
	
	// inherited

	public String[] getPropertyNames() {
		return null;
	}

	public String[] getOperationNames() {
		return new String[] { "readAttribute", "readAttributes" };
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}

	// utils
	
	private int getAttributeId(Diagnostics.Attribute attribute) {
		// A fixed table from constant to attribute id; for example, MAC_RX_BCAST gives 256 and
		// NUMBER_OF_RESETS gives 0. A constant not listed reaches the default branch, whose
		// UnsupportedOperationException is unchecked and so escapes readAttribute and
		// readAttributes alongside their IOException.
		switch(attribute) {
		case APS_DECRYPT_FAILURES: return 278;
		case APS_FC_FAILURE: return 275;
		case APS_RX_BCAST: return 262;
		case APS_RX_UCAST: return 264;
		case APS_TX_BCAST: return 263;
		case APS_TX_UCAST_FAIL: return 267;
		case APS_TX_UCAST_RETRY: return 266;
		case APS_TX_UCAST_SUCCESS: return 265;
		case APS_UNAUTHORIZED_KEY: return 276;
		case AVERAGE_MAC_RETRY_PER_APS_MESSAGE_SENT: return 283;
		case CHILD_MOVED: return 273;
		case JOIN_INDICATION: return 272;
		case LAST_MESSAGE_LQI: return 284;
		case LAST_MESSAGE_RSSI: return 285;
		case MAC_RX_BCAST: return 256;
		case MAC_RX_UCAST: return 258;
		case MAC_TX_BCAST: return 257;
		case MAC_TX_UCAST: return 259;
		case MAC_TX_UCAST_FAIL: return 261;
		case MAC_TX_UCAST_RETRY: return 260;
		case NEIGHBOR_ADDED: return 269;
		case NEIGHBOR_REMOVED: return 270;
		case NEIGHBOR_STALE: return 271;
		case NUMBER_OF_RESETS: return 0;
		case NWK_DECRYPT_FAILURES: return 277;
		case NWK_FC_FAILURE: return 274;
		case PACKET_BUFFER_ALLOCATE_FAILURES: return 279;
		case PACKET_VALIDATE_DROP_COUNT: return 282;
		case PERSISTENT_MEMORY_WRITES: return 1;
		case PHYTO_MAC_QUEUE_LIMIT_REACHED: return 281;
		case RELAYED_UCAST: return 280;
		case ROUTE_DISC_INITIATED: return 268;
		
		default:
			throw new UnsupportedOperationException("Not supported attribute: " + attribute.name());
		}
	}
}
