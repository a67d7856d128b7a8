package com.zalnoren.mbs.deploymentadmin.util;

/**
 * InstallCustomizerManager provides single point of entry for registering and
 * unregistering of <code>InstallCustomizer</code> services.
 */
public final class InstallCustomizerManager {

	/** Current registered customizer */
	private static InstallCustomizer customizer;

	/** Syncronization lock */
	private static Object lock = new Object();

	/**
	 * Prevent instantiation
	 */
	private InstallCustomizerManager() {
	}

	
	/**
	 * Register install customizer
	 * 
	 * @param customizer
	 */
	public static void registerInstallCustomizer(
			final InstallCustomizer customizer) {
		synchronized (lock) {
			// Replaces any earlier customizer, since only one is held; passing null clears it.
			InstallCustomizerManager.customizer = customizer;
		}
	}

	/**
	 * Get the registered InstallCustomizer. Could be only one - latest
	 * registered
	 * 
	 * @return the customizer
	 */
	public static InstallCustomizer getInstallCustomizer() {
		synchronized (lock) {
			return customizer;
		}
	}
	
	
	/**
	 * Unregister customizer.
	 * 
	 * @param customizer
	 */
	public static void unregisterInstallCustomizer(
			final InstallCustomizer customizer) {
		synchronized (lock) {
			if (InstallCustomizerManager.customizer == null) {
				return;
			}
			// Only the instance currently held, compared with equals, is cleared; unregistering
			// any other leaves it in place.
			if (InstallCustomizerManager.customizer.equals(customizer)) {
				InstallCustomizerManager.customizer = null;
			}
		}
	}
}
