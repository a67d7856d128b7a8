/*
 * Channel marked as a device at construction that never carries a function: it has no function
 * parameter and no user function id.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

public final class DeviceChannel extends AbstractBasicChannel {

	private static final long serialVersionUID = 2444034232774479756L;

	public DeviceChannel(Long id) {
		super(id);
		setDevice(true);
	}

	@Override
	public Parameter getFunctionParameter() {
		return null;
	}

	@Override
	public Integer getUserFunctionId() {
		return null;
	}

	@Override
	public boolean hasAFunction() {
		return false;
	}

	@Override
	public Channel copy() {
		// Copies by a toMap/fromMap round trip under the same id; on PersistenceException it logs
		// and still returns the partly filled copy.
		DeviceChannel copy = new DeviceChannel(id);
		try {
			copy.fromMap(toMap());
		} catch (PersistenceException e) {
			logger.error("error while cloning device channel", e);
		}
		return copy;
	}
	
}
