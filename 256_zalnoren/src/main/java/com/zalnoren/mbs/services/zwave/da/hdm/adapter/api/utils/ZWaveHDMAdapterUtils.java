package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/**
 * Represents some helper static methods for adapting
 */
@LogSource
public final class ZWaveHDMAdapterUtils {

	/**
	 * Looks up a command class first at the given endpoint (if it is not the root) and, if it is not found there,
	 * at the root endpoint.
	 *
	 * @param <T> command class
	 * @param commandClassId the cc
	 * @param zwd ZWaveDevice
	 * @param isSecure whether the secure command class is looked up first
	 * @param dep 0 for root else endpoint index
	 * @return given command class, secure or not, from the endpoint or the root
	 */
	public static final <T extends ZWaveCommandClass> T getCommandClassDeepSearch(int commandClassId, ZWaveDevice zwd, boolean isSecure, int dep) {
		T toRet = null;
		// Endpoint 0 is the root, so a root lookup is done only once, by the fallback below.
		if (dep != 0) {
			toRet = getCommandClassSecurityPrioritySearch(commandClassId, zwd, isSecure, dep);
		}
		// Fallback to the root covers command classes an endpoint does not expose itself; null
		// only when neither has it.
		if (toRet == null) {
			toRet = getCommandClassSecurityPrioritySearch(commandClassId, zwd, isSecure, 0);
		}
		return toRet;
	}

	/**
	 * Searches for a command class, looking up first the secure or the non secure one according to the given
	 * security priority indicator, then the other.
	 * @param <T> command class
	 * @param commandClassId the cc
	 * @param zwd ZWaveDevice
	 * @param isSecure whether the secure command class is looked up first
	 * @param endpoint 0 for root else endpoint index
	 * @return the desired Command Class instance
	 */
	public static final <T extends ZWaveCommandClass> T getCommandClassSecurityPrioritySearch(int commandClassId, ZWaveDevice zwd, boolean isSecure,
			int endpoint) {
		T toRet = null;
		// Both variants are always tried; isSecure only decides which one wins when a device
		// exposes both.
		if (isSecure) {
			// Unchecked cast: a wrong T is not caught here but fails later where the result is
			// used as T.
			toRet = (T)zwd.getSecureZWaveCommandClass(commandClassId, endpoint);
			if (toRet == null) {
				toRet = (T)zwd.getZWaveCommandClass(commandClassId, endpoint);
			}
		} else {
			toRet = (T)zwd.getZWaveCommandClass(commandClassId, endpoint);
			if (toRet == null) {
				toRet = (T)zwd.getSecureZWaveCommandClass(commandClassId, endpoint);
			}
		}
		return toRet;
	}
}
