package com.zalnoren.mbs.impl.services.mdns.jmdns;

import com.zalnoren.mbs.services.mdns.ServiceDescriptor;

import java.util.Map;

/**
 * Implementation of {@link ServiceDescriptor}.
 * This implementation exposes to its clients functionality to adjust its internal state as needed.
 *
 */
public class ServiceDescriptorImpl extends ServiceDescriptor {

	/**
	 * The new descriptor has the same name and type and starts with the given descriptor's TXT
	 * record map.
	 */
	public ServiceDescriptorImpl(final ServiceDescriptor descriptor) {
		this(descriptor.getName(), descriptor.getType(), descriptor.getTxtRecord());
	}

	public ServiceDescriptorImpl(final String name, final String type, final Map<String, String> txtRecord) {
		super(name, type, txtRecord);
	}

	/**
	 * This replaces the TXT record by reference, so later changes to that map show up here.
	 */
	void setTxtRecord(Map<String, String> newTxtRexord) {
		this.txtRecord = newTxtRexord;
	}

}
