package org.slf4j.impl;

import com.zalnoren.mbs.impl.services.slf4j.logger.MDCAdapterImpl;

import org.slf4j.spi.MDCAdapter;

/**
 * Binds {@link org.slf4j.MDC} to the {@link MDCAdapterImpl} of the log service, as
 * {@link StaticLoggerBinder} binds the logger factory.
 */
public class StaticMDCBinder {

	public static final StaticMDCBinder SINGLETON = new StaticMDCBinder();

	private StaticMDCBinder() {
	}

	public static final StaticMDCBinder getSingleton() {
		return SINGLETON;
	}

	/**
	 * A new adapter on each call; org.slf4j.MDC calls this once and keeps the result.
	 */
	public MDCAdapter getMDCA() {
		return new MDCAdapterImpl();
	}

	public String getMDCAdapterClassStr() {
		return MDCAdapterImpl.class.getName();
	}
}
