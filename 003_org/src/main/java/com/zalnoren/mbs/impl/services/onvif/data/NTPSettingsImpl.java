/*
 * Holds an NTP configuration: a flag for whether it comes from DHCP, plus lists of DHCP-supplied
 * and manually set hosts. The static helpers convert network host lists between the SOAP schema
 * and the NetworkHost type. They dispatch on the address type, so exactly one address field is
 * read or written per host.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.NTPSettings;
import com.zalnoren.mbs.services.onvif.data.NetworkHost;

import java.util.ArrayList;
import java.util.List;

import org.pellatec.ver10.schema.NetworkHostType;

/**
 * A concrete implementation of the {@link NTPSettings}
 * interface which holds information about the NTP configuration. 
 */
public class NTPSettingsImpl implements NTPSettings {

	private boolean isFromDHCP;
	private List<NetworkHost> dhcpList;
	private List<NetworkHost> manualList;
	
	public NTPSettingsImpl(boolean isFromDHCP, List<NetworkHost> dhcpList, List<NetworkHost> manualList) {
		this.isFromDHCP = isFromDHCP;
		this.dhcpList = dhcpList;
		this.manualList = manualList;
	}

	public boolean isFromDHCP() {
		return this.isFromDHCP;
	}
	
	public List<NetworkHost> getNTPFromDHCP() {
		return this.dhcpList;
	}
	
	public List<NetworkHost> getNTPManual() {
		return this.manualList;
	}

	/**
	 * A null list maps to null and an empty list to an empty list. An entry whose type matches no
	 * case comes through as a null element instead of being skipped.
	 */
	public static List<NetworkHost> fromSoap(List<org.pellatec.ver10.schema.NetworkHost> soapHosts) {
		if (soapHosts == null) {
			return null;
		}

		List<NetworkHost> hosts = new ArrayList<>();
		for (org.pellatec.ver10.schema.NetworkHost soapHost : soapHosts) {
			hosts.add(NTPSettingsImpl.fromSoap(soapHost));
		}
		
		return hosts;
	}
	
	private static NetworkHost fromSoap(org.pellatec.ver10.schema.NetworkHost soapHost) {
		// Reads only the address field that matches the declared type. For example, type I_PV_4
		// reads getIPv4Address and ignores the DNS and IPv6 fields.
		switch (soapHost.getType()) {
		case DNS:
			return new NetworkHost(NetworkHost.AddressType.DNS, soapHost.getDNSname());
		case I_PV_4:
			return new NetworkHost(NetworkHost.AddressType.IP_V4, soapHost.getIPv4Address());
		case I_PV_6:
			return new NetworkHost(NetworkHost.AddressType.IP_V6, soapHost.getIPv6Address());
		}
		
		return null;
	}
	
	/**
	 * Varargs input: a null array gives null, and a call with no arguments gives an empty list.
	 */
	public static List<org.pellatec.ver10.schema.NetworkHost> toSoap(NetworkHost... hosts) {
		if (hosts == null) {
			return null;
		}
		
		List<org.pellatec.ver10.schema.NetworkHost> soapHosts = new ArrayList<>();
		for (NetworkHost host : hosts) {
			soapHosts.add(toSoap(host));
		}
		
		return soapHosts;
	}

	private static org.pellatec.ver10.schema.NetworkHost toSoap(NetworkHost host) {
		org.pellatec.ver10.schema.NetworkHost soapHost = new org.pellatec.ver10.schema.NetworkHost();
		
		// Sets both the type tag and the one matching address field, so each SOAP host carries a
		// single address.
		switch (host.getAddressType()) {
		case DNS:
			soapHost.setType(NetworkHostType.DNS);
			soapHost.setDNSname(host.getAddress());
			break;
		case IP_V4:
			soapHost.setType(NetworkHostType.I_PV_4);
			soapHost.setIPv4Address(host.getAddress());
			break;
		case IP_V6:
			soapHost.setType(NetworkHostType.I_PV_6);
			soapHost.setIPv6Address(host.getAddress());
			break;
		}
		
		return soapHost;
	}
}
