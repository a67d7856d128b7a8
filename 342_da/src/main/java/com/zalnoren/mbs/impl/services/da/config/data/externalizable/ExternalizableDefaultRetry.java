/*
 * A shared retry placeholder that converts to the default ConfigurationRetryImpl instance;
 * ExternalizableDeviceConfiguration starts from it, so a retry left out of the stream still
 * resolves to the default.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.model.ConfigurationRetryImpl;
import com.zalnoren.mbs.services.da.config.ConfigurationRetry;

/**
 * Default Externalizable Retry
 */
public class ExternalizableDefaultRetry extends ExternalizableRetry {
	
	private static ExternalizableDefaultRetry externalizableDefaultRetry;
	
	private ExternalizableDefaultRetry() {
		super();
	}

	@Override
	public ConfigurationRetry convert() {
		return ConfigurationRetryImpl.getDefaultInstance();
	}
	
	public static ExternalizableDefaultRetry getDefaultRetry() {
		// Created on the first request and returned on every later call.
		if (externalizableDefaultRetry == null) {
			externalizableDefaultRetry = new ExternalizableDefaultRetry();
		}
		return externalizableDefaultRetry;
	}
}
