package com.welvera.txa100.knx.communication.coupler;

import java.util.Objects;

/**
 * Four routing flags for the coupler's RF side; value type with equality on all four.
 */
public class RfFilter {

	private boolean systemBroadcastAllowed;
	private boolean p2pBroadcastRouted;
	private boolean groupMulticastRoute;
	private boolean localizationMode;

	/**
	 * Constructor
	 *
	 * @param systemBroadcastAllowed  If true Broadcast messages (SW
	 * Installer) are routed or reframed over RF.<br>
	 * If false Broadcast messages are NOT routed.<br>
	 * IP Broadcast to LAN+WAN Multicast to RF are reframed to Broadcast
	 * frames and routed to RF over SW Installer
	 * @param p2pBroadcastRouted  If true P2P Broadcast messages are routed to
	 * RF.<br>
	 * If false P2P Broadcast messages are blocked.
	 * @param groupMulticastRoute  If true KNX Multicast Group Requests are
	 * reframed over RF, only PID_TRANSLATION_MODE determines, if the corresponding
	 * telegram will be routed or not.<br>
	 * If false no KNX Multicast Group Requests are reframed to RF, except for the
	 * PID_Translation which can be sent all the time (see system description for
	 * filtering details).
	 * @param localizationMode  LocalizationMode = true: Range Test and HomeAssistant
	 * Broadcasts are routed, Request and Response Byte-per-Byte discovery broadcasts
	 * are repeatedly sent every ~500 milliseconds
	 */
	public RfFilter(boolean systemBroadcastAllowed, boolean p2pBroadcastRouted, boolean groupMulticastRoute, boolean localizationMode) {
		this.systemBroadcastAllowed = systemBroadcastAllowed;
		this.p2pBroadcastRouted = p2pBroadcastRouted;
		this.groupMulticastRoute = groupMulticastRoute;
		this.localizationMode = localizationMode;
	}

	public boolean isSystemBroadcastAllowed() {
		return systemBroadcastAllowed;
	}

	public boolean isP2pBroadcastRouted() {
		return p2pBroadcastRouted;
	}

	public boolean isGroupMulticastRoute() {
		return groupMulticastRoute;
	}

	public boolean isLocalizationMode() {
		return localizationMode;
	}

	/**
	 * Hash and equals both use all four flags so equal filters collide in hashed sets.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(groupMulticastRoute, localizationMode, p2pBroadcastRouted, systemBroadcastAllowed);
	}

	@Override
	public boolean equals(Object obj) {
		// Exact class match, so a subclass instance never equals an RfFilter.
		if (obj == null || getClass() != obj.getClass())
			return false;

		RfFilter other = (RfFilter) obj;
		return other.groupMulticastRoute == groupMulticastRoute && other.localizationMode == localizationMode
			&& other.p2pBroadcastRouted == p2pBroadcastRouted && other.systemBroadcastAllowed == systemBroadcastAllowed;
	}
}
