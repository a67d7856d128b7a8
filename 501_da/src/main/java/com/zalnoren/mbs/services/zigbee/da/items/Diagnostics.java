package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ZigBee diagnostics functional item.
 */
@Item
@Name("Diagnostics")
@Description("Provides functionalities to retrieve device diagnostic information.")
@Version("1.0.0")
@ProviderType
public interface Diagnostics extends FunctionalItem {

	/**
	 * The readAttribute operation name.
	 */
	String OPERATION_READ_ATTRIBUTE = "readAttribute";

	/**
	 * The readAttributes operation name.
	 */
	String OPERATION_READ_ATTRIBUTES = "readAttributes";

	/**
	 * The attribute identifiers.
	 *
	 */
	enum Attribute {
		/**
		 * The constant names are the keys of the map returned by readAttributes, so renaming one
		 * changes that map's keys.
		 */
		NUMBER_OF_RESETS,
		PERSISTENT_MEMORY_WRITES,
		MAC_RX_BCAST,
		MAC_TX_BCAST,
		MAC_RX_UCAST,
		MAC_TX_UCAST,
		MAC_TX_UCAST_RETRY,
		MAC_TX_UCAST_FAIL,
		APS_RX_BCAST,
		APS_TX_BCAST,
		APS_RX_UCAST,
		APS_TX_UCAST_SUCCESS,
		APS_TX_UCAST_RETRY,
		APS_TX_UCAST_FAIL,
		ROUTE_DISC_INITIATED,
		NEIGHBOR_ADDED,
		NEIGHBOR_REMOVED,
		NEIGHBOR_STALE,
		JOIN_INDICATION,
		CHILD_MOVED,
		NWK_FC_FAILURE,
		APS_FC_FAILURE,
		APS_UNAUTHORIZED_KEY,
		NWK_DECRYPT_FAILURES,
		APS_DECRYPT_FAILURES,
		PACKET_BUFFER_ALLOCATE_FAILURES,
		RELAYED_UCAST,
		PHYTO_MAC_QUEUE_LIMIT_REACHED,
		PACKET_VALIDATE_DROP_COUNT,
		/**
		 * Unlike the other constants, this one and the two after it describe ratios or the last
		 * received message rather than running counts.
		 */
		AVERAGE_MAC_RETRY_PER_APS_MESSAGE_SENT,
		LAST_MESSAGE_LQI,
		LAST_MESSAGE_RSSI
	}

	/**
	 * Reads single diagnostic attribute.
	 *
	 * @param attribute
	 *            the attribute
	 * @return the value of the attribute
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Reads single diagnostic attribute.")
	long readAttribute(
			@Description("The attribute identifier.")
			Attribute attribute) throws IOException;

	/**
	 * Reads multiple diagnostic attributes.
	 *
	 * @param attributes
	 *            the attributes
	 * @return a map between the attributes identifiers and their values
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	@Operation
	@Description("Reads multiple diagnostic attributes.")
	Map<String, Long> readAttributes(
			@Description("The attributes identifiers.")
			Attribute... attributes) throws IOException;
}
