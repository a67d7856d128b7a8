package com.zalnoren.mbs.services.mdns;

import java.util.Map;

/**
 * Describes a DNS-SD service: its instance name, its type (e.g. "_http._tcp") and its TXT record.
 */
public class ServiceDescriptor {

	/** the service instance name */
	protected String name;

	/** the service type, without domain */
	protected String type;

	/** the TXT record key/value pairs, may be null */
	protected Map<String, String> txtRecord;

	public ServiceDescriptor(String name, String type, Map<String, String> txtRecord) {
		this.name = name;
		this.type = type;
		this.txtRecord = txtRecord;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getTxtRecord() {
		return txtRecord;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServiceDescriptor)) {
			return false;
		}
		ServiceDescriptor d = (ServiceDescriptor) o;
		return eq(name, d.name) && eq(type, d.type) && eq(txtRecord, d.txtRecord);
	}

	@Override
	public int hashCode() {
		// txtRecord is left out, but equal descriptors still hash alike because equals needs equal
		// name and type.
		return (name == null ? 0 : name.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
	}

	@Override
	public String toString() {
		return "ServiceDescriptor[name=" + name + ", type=" + type + ", txt=" + txtRecord + "]";
	}

	/**
	 * Null-safe equality, also used by ServiceInstance.equals.
	 */
	static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
