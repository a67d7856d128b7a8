package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.util.ref.Log;

import java.net.URL;
import java.util.Objects;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Class to store data about the firmware resource provided by the bundles deployed in the
 * framework.
 */
public class FirmwareResourceManager {

	/** Manifest header to check if a bundle provides firmware resource. */
	private static final String FIRMWARE_HEADER = "Telegesis-Firmware";

	/** String for the version. */
	private static final String VERSION_PREFIX = "version=";
	/** String for the path. */
	private static final String PATH_PREFIX = "path=";

	/** The logging utility. */
	private final Log log;

	/** The firmware resource. */
	protected Resource iFirmwareResource;

	/** The firmware resource for coordinator with secured firmware. */
	protected Resource iFirmwareResourceSecured;

	/**
	 * Equality and hash use the provider's symbolic name, path and version, so two bundles with
	 * one symbolic name count as one provider.
	 */
	public static class Resource {
		private final Bundle provider;
		private final String path;
		private final String version;
		private final boolean secured;

		public Resource(Bundle provider, String path, String version) {
			this.provider = provider;
			this.path = path;
			this.version = version;
			this.secured = isSecuredVersion(version);
		}
		boolean isSecured() {
			return secured;
		}

		Bundle getProvider() {
			return provider;
		}

		String getPath() {
			return path;
		}

		String getVersion() {
			return version;
		}

		URL getProvidedFirmware() {
			// Null when any part is missing, not only when the bundle lacks the path.
			return version == null||provider==null||path==null? null: provider.getResource(path);
		}

		/**
		 * Checks the given bundle is the provider of the resource. Be aware the
		 * symbolic-name of the bundle and not the whole bundle compare is checked.
		 */
		boolean isSameProvider(final Bundle bundle) {
			return provider.getSymbolicName().equals(bundle.getSymbolicName());
		}

		boolean isForUpdate(CoordinatorConnectionAccess cca) {
			final String firmwareVersion = (String) cca.getConnectionProperties().get("firmwareVersion");
			// Unknown firmware always counts as needing an update.
			if (firmwareVersion == null) {
				// no firmware info for the connection
				return true;
			} else if (firmwareVersion.contains("SIMULATION")) {
				// no updates for simulation
				return false;
			}
			// update only to a different version with the same secured feature
			return secured == isSecuredVersion(firmwareVersion) && !firmwareVersion.equals(version);
		}

		@Override
		public int hashCode() {
			return Objects.hash(provider.getSymbolicName(), path, version);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Resource) {
				Resource r = (Resource) obj;
				return  isSameProvider(r.provider) && path.equals(r.path) && version.equals(r.version);
			}
			return false;
		}

		@Override
		public String toString() {
			return path + " (" + version + ")";
		}
	}
	
	/**
	 * Creates the manager and collects the firmware resources of the deployed bundles.
	 * 
	 * @param bc
	 *            The bundle context.
	 * @param log
	 *            The logging utility.
	 */
	public FirmwareResourceManager(final BundleContext bc, final Log log) {
		this.log = log;
		findFirmwareResource(bc);
	}
	
	/**
	 * Gets the version of the firmware resource that is provided by the deployed bundles.
	 * 
	 * @return The version of the firmware resource or null if no firmware resource is provided.
	 */
	String getProvidedFirmwareVersion(final boolean secured) {
		Resource rs = secured ?  iFirmwareResourceSecured : iFirmwareResource;
		return rs != null ? rs.getVersion() : null;
	}
	
	/**
	 * Gets the firmware resource that is provided by the deployed bundles.
	 * 
	 * @return The URL of the firmware resource or null if no firmware resource is provided.
	 */
	 URL getProvidedFirmware(final boolean secured) {
		Resource rs = secured ?  iFirmwareResourceSecured : iFirmwareResource;
		return rs != null ? rs.getProvidedFirmware() : null;
	}
	
	/**
	 * Clean the internal resource descriptions if provider bundle goes inactive.
	 * 
	 * @param bundle
	 *            - a bundle.
	 * @return a int mask that describe the change. 0x01 - standard images effected. 0x02 - secured images effected
	 *         0x00 - no effect
	 */
	int clean(final Bundle bundle) {
		int changed = 0;
		if (iFirmwareResource != null && iFirmwareResource.isSameProvider(bundle)) {
			log.info("Remove active Telegesis firmware image: " + iFirmwareResource);		
			iFirmwareResource = null;
			changed |= 0x01;
		}

		if (iFirmwareResourceSecured != null && iFirmwareResourceSecured.isSameProvider(bundle)) {
			log.info("Remove active Telegesis firmware image (secured): " + iFirmwareResourceSecured);		
			iFirmwareResourceSecured = null;
			changed |= 0x02;
		}

		return changed;
	}

	
	/**
	 * Iterates through all deployed bundles and stores version and path for the firmware resource
	 * provided by them.
	 * 
	 * @param bc
	 *            The bundle context.
	 * @return a int mask that describe the change. 0x01 - standard images effected. 0x02 - secured images effected.
	 *         0x00 - no effect
	 */
	int findFirmwareResource(final BundleContext bc) {
		int changes = 0;
		final Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++)
			changes |= setFirmwareResources(bundles[i]);
		return changes;
	}

	/**
	 * Manifest may provide just one or many Telegesis-Firmware declaration directives. Collect all
	 * of them.
	 */
	int setFirmwareResources(final Bundle bundle) {
		int changes = 0;
		final String sFirmwareHeader = bundle.getHeaders().get(FIRMWARE_HEADER);
		if (sFirmwareHeader != null) { // bundle provides firmware resource
			final String[] resources = sFirmwareHeader.split(",");
			for (int i = 0; i < resources.length; i++)
				changes |= setFirmwareResource(bundle, resources[i]);
		}
		return changes;
	}

	/**
	 * Stores information about the version and path of the firmware resource. The method will be
	 * called once for each declared firmware resource.
	 * 
	 * @param bundle
	 *            The bundle that provides firmware resource.
	 * @returns a int mask that describe the change. 0x01 - standard images effected. 0x02 - secured images effected.
	 *          0x00 - no effect
	 */
	private int setFirmwareResource(final Bundle bundle, final String header) {
		
		final String resource = removeWhitespaceChars(header.trim());
		final int iVersionPrefix = resource.indexOf(VERSION_PREFIX);
		// Needs "version=" after index 0, so an entry beginning with it is skipped; the version
		// runs to the end of the entry.
		if (iVersionPrefix > 0) {
			final String version = resource.substring(iVersionPrefix + VERSION_PREFIX.length());
			final int iPathPrefix = resource.indexOf(PATH_PREFIX);
			final int iPathEnd = resource.indexOf(';');
			// The path ends at the first ';', which must come after "path="; for
			// "path=fw.ebl;version=1.2S" the path is "fw.ebl" and the version "1.2S", secured.
			if (iPathPrefix >= 0 && iPathEnd > iPathPrefix) {
				String path = resource.substring(iPathPrefix + PATH_PREFIX.length(), iPathEnd);
				
				// store the firmware resource
				Resource firmware = new Resource(bundle, path, version); 
				if (log.getDebug())
					log.debug("Tracked firmware resource: " + firmware, null);

				// only the first found image of each kind becomes active
				if (firmware.isSecured()) {
					if (iFirmwareResourceSecured == null) {
						iFirmwareResourceSecured = firmware;
						log.info("Set active Telegesis firmware image (secured): " + firmware);
						return 0x02;
					}
				} else if (iFirmwareResource == null) {
					iFirmwareResource = firmware;
					log.info("Set active Telegesis firmware image: " + firmware);
					return 0x01;
				}
			}
		}
		return 0;
	}
	

	/**
	 * Strips folded manifest line breaks (CR, the char before LF, and a space after CR LF) from
	 * the whole entry.
	 */
	private String removeWhitespaceChars(final String resource) {
		final int idx = resource.indexOf('\r');
		if (idx == -1)
			return resource;
		final StringBuilder buffer = new StringBuilder();
		final char[] chars = resource.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\r' || i + 1 < chars.length && chars[i + 1] == '\n'
					|| chars[i] == ' ' && i >= 2 && chars[i - 1] == '\n' && chars[i - 2] == '\r')
				continue;
			buffer.append(chars[i]);
		}
		return buffer.toString();
	}

	/**
	 * Utility function to check if the given {@link Bundle} provides firmware resource.
	 * 
	 * @param bundle
	 *            A bundle.
	 * @return true if the {@link Bundle} provides firmware resource. false if the
	 *         {@link Bundle} does not provide firmware resource.
	 */
	public static boolean isFirmwareHolder(final Bundle bundle) {
		return bundle.getHeaders().get(FIRMWARE_HEADER) != null;
	}

	/**
	 * Utility function to check if the given version is for secured firmware.
	 * 
	 * @param version
	 *            Version string.
	 * @return true if the version is secured. false if the version is not secured.
	 */
	public static boolean isSecuredVersion(final String version) {
		// A version is secured when its last character is 'S'.
		return version != null && version.length() > 0 && version.charAt(version.length() - 1) == 'S';
	}
}
