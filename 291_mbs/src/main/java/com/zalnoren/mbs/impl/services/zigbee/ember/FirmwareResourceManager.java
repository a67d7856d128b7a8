package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.util.ref.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Maintains managed collection of the firmware bundle resources.
 */
public class FirmwareResourceManager {

	/** Name of the package manifest's header, which value defines the bundle location of the firmware image to be updated to the device. */
	private static final String FIRMWARE_HEADER = "Ember-Firmware";
	private static final String FIRMWARE_UART_HEADER = "Ember-UART-Firmware";
	private static final String FIRMWARE_SPI_HEADER = "Ember-SPI-Firmware";

	/**
	 * Attributes of a firmware header entry.
	 * Format:
	 * path=resource/firmware_470.0_0.bin;version=470
	 */
	private static final String VERSION_PREFIX = "version=";
	private static final String PATH_PREFIX = "path=";

	/**
	 * Keyed by id(header, secured), so there is at most one active resource per header and secured
	 * flag.
	 */
	private final Map iFirmwareResources; // < id, Resource >
	private final Log log;
	
	public FirmwareResourceManager(BundleContext bc, Log log) {
		this.log = log;
		iFirmwareResources = new HashMap();
		
		// Scans all installed bundles once at construction; later changes come through
		// setFirmwareResources and clean.
		findFirmwareResource(bc);
	}
	
	/**
	 * Reports the currently specified firmware resource's version.
	 * 
	 * @param secured if secured firmware is needed.
	 * @param isSpi if the firmware for an SPI device is needed.
	 * 
	 * @return version or null.
	 */
	String getProvidedFirmwareVersion(boolean secured, boolean isSpi) {
		Resource rs = getProvidedFirmwareResource(secured, isSpi);
		return rs != null ? rs.getVersion() : null;
	}

	/**
	 * Reports the URL of the currently provided firmware resource.
	 * 
	 * @param secured indicates if secure firmware is needed.
	 * @param isSpi if the firmware for an SPI device is needed.
	 * 
	 * @return URL of firmware or null.
	 */
	URL getProvidedFirmware(boolean secured, boolean isSpi) {
		Resource rs = getProvidedFirmwareResource(secured, isSpi);
		return rs != null ? rs.getProvidedFirmware() : null;
	}

	private Resource getProvidedFirmwareResource(boolean secured, boolean isSpi) {
		// try first to find the required firmware for the correct device type
		String header = isSpi ? FIRMWARE_SPI_HEADER : FIRMWARE_UART_HEADER;
		Resource rs = (Resource)iFirmwareResources.get(id(header, secured));
		if (rs == null) {
			// fall back to the generic header
			rs = (Resource)iFirmwareResources.get(id(FIRMWARE_HEADER, secured));
		}
		return rs;
	}

	/**
	 * Clears all firmware image resources for the specified bundle.
	 * 
	 * @param bundle The bundle from which resources were set as firmware images.
	 * @return The removed {@link Resource}s.
	 */
	List clean(Bundle bundle) {
		List changed = new ArrayList();
		synchronized (iFirmwareResources) {
			for (Iterator i = iFirmwareResources.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Resource resource = (Resource) entry.getValue();
				// Matches by symbolic name, so resources from another bundle with the same name
				// are removed too.
				if (resource.isSameProvider(bundle)) {
					this.log.info("Remove active Ember firmware image: " + resource);
					changed.add(resource);
					i.remove();
				}
			}
		}
		return changed;
	}

	/**
	 * Searches all active firmware resources that might be provided by the active bundles.
	 * 
	 * @param bc The system bundle context.
	 * @return changed {@link Resource}s.
	 */
	List findFirmwareResource(BundleContext bc) {
		List changes = new ArrayList();
		Bundle bundles[] = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			changes.addAll(setFirmwareResources(bundles[i]));
		}
		return changes;
	}

	/**
	 * Sets all resources of the specified bundle as firmware images.
	 * 
	 * @param bundle The bundle to search for firmware images.
	 * @return The added {@link Resource}s.
	 */
	List setFirmwareResources(Bundle bundle) {
		List changes = new ArrayList();
		Dictionary headers = bundle.getHeaders();
		
		Enumeration iHeaders = headers.keys();
		while (iHeaders.hasMoreElements()) {
			String header = (String) iHeaders.nextElement();
			
			if (!FIRMWARE_HEADER.equals(header) && !FIRMWARE_SPI_HEADER.equals(header) && !FIRMWARE_UART_HEADER.equals(header)) {
				continue;
			}

			// the header holds comma separated entries, each as follows:
			// Ember-Firmware: path=resource/firmware_470.0_0.bin;version=470
			String[] resources = splitUsingTokenizer((String)headers.get(header), ",");
			for (int i = 0; i < resources.length; i++) {
				Resource resource = setFirmwareResource(bundle, header, resources[i].trim());
				// NB: if resource == null the tracked one is still the old one. I.e. there are no changes
				if (resource != null) {
					changes.add(resource);
				}
			}
		}
		return changes;
	}

	private static String[] splitUsingTokenizer(
						String subject, String delimiters) {
		StringTokenizer strTkn = new StringTokenizer(subject, delimiters);
		// The initial capacity is only a sizing hint; the token count is at most the string
		// length.
		ArrayList<String> arrLis = new ArrayList<String>(subject.length());

		while(strTkn.hasMoreTokens()) {
				arrLis.add(strTkn.nextToken());
		}

		return arrLis.toArray(new String[0]);
	}

	/**
	 * Sets the specified firmware header entry as available resource.
	 * 
	 * @param bundle	The bundle which firmware to be tracked.
	 * @param header 	The manifest header holding the entry.
	 * @param resource 	The header entry with the firmware path and version.
	 * 
	 * @return The added {@link Resource} or null if the entry is invalid or a firmware with the same id is already active.
	 */
	private Resource setFirmwareResource(Bundle bundle, String header, String resource) {
		int iVersionPrefix = resource.indexOf(VERSION_PREFIX);
		// Requires "version=" after position 0, so an entry starting with the version attribute is
		// rejected.
		if (iVersionPrefix > 0) {
			// Everything after "version=" is the version, so version must be the last attribute.
			String version = resource.substring(iVersionPrefix + VERSION_PREFIX.length());
			int iPathPrefix = resource.indexOf(PATH_PREFIX);
			// The first ';' ends the path, so path must come before version; e.g.
			// "path=a.bin;version=470" gives path "a.bin" and version "470".
			int iPathEnd = resource.indexOf(';');
			if ( (iPathPrefix >= 0) && (iPathEnd > iPathPrefix)) {
				String path = resource.substring(iPathPrefix + PATH_PREFIX.length(), iPathEnd);
				Resource firmware = new Resource(bundle, header, path, version);
				if (this.log.getDebug()) {
					this.log.debug("Tracked firmware resource: " + firmware , null);
				}
				
				// only one resource per id can exist at a moment
				synchronized (iFirmwareResources) {
					// The first registered resource for an id wins; later bundles with the same id
					// are ignored until clean removes it.
					if (iFirmwareResources.containsKey(firmware.getId())) {
						// the already tracked resource stays active
						return null;
					}
					iFirmwareResources.put(firmware.getId(), firmware);
					this.log.info("Set active Ember firmware image: " + firmware);
				}
				return firmware;
			}
		}
		return null;
	}

	/**
	 * Checks if bundle's manifest has defined firmware image path header.
	 * 
	 * @param bundle The bundle to check
	 * 
	 * @return true if bundle holds Ember firmware resources.
	 */
	public static boolean isFirmwareHolder(Bundle bundle) {
		Dictionary headers = bundle.getHeaders();
		return headers.get(FIRMWARE_HEADER) != null || headers.get(FIRMWARE_SPI_HEADER) != null || headers.get(FIRMWARE_UART_HEADER) != null;
	}
	
	public static boolean isSecuredVersion(String version) {
		// A version ending in 'S' marks secured firmware, e.g. "470S".
		return version != null && version.length() > 0 && (version.charAt(version.length() - 1) == 'S');
	}

	private static String id(String header, boolean isSecure) {
		// e.g. secured with the SPI header gives "true-Ember-SPI-Firmware".
		return isSecure + "-" + header;
	}
	
	public class Resource {
		private final Bundle provider;
		private final String header;
		private final String path;
		private final String version;
		private final boolean secured;
		private final String id;

		public Resource(Bundle provider, String header, String path, String version) {
			this.provider = provider;
			this.header = header;
			this.path = path;
			this.version = version;
			this.secured = isSecuredVersion(version);
			this.id = id(header, secured);
		}

		boolean isSecured() {
			return this.secured;
		}
		
		Bundle getProvider() {
			return this.provider;
		}

		String getPath() {
			return this.path;
		}

		String getVersion() {
			return this.version;
		}

		/** @return the firmware resource's URL or null if not available (e.g. not active or not yet resolved) */
		URL getProvidedFirmware() {
			return this.version != null && this.provider != null && this.path != null ? this.provider.getResource(this.path) : null;
		}
		
		boolean isSameProvider(Bundle bundle) {
			return this.provider.getSymbolicName().equals(bundle.getSymbolicName());
		}

		boolean isForUpdate(EmberCoordinatorConnection cca) {
			String firmwareVersion = (String)cca.getConnectionProperties().get("firmwareVersion");
			if (firmwareVersion == null) {
				return true; // no firmware, so for updating!
			}
			if (firmwareVersion.indexOf("SIMULATION") != -1) {
				return false; // simulator isn't updatable
			}
			Resource iResource = getProvidedFirmwareResource(isSecuredVersion(firmwareVersion), cca.useSPI);
			// Update only when this resource is the one currently chosen for the device and its
			// version differs from the installed one.
			return (iResource != null && iResource.getId().equals(id) && !firmwareVersion.equals(this.version));
		}
		
		String getId() {
			return this.id;
		}

		public int hashCode() {
			// Consistent with equals: provider symbolic name, path and version; header is not part
			// of identity.
			return Objects.hash(this.provider.getSymbolicName(), this.path, this.version); 
		}

		public boolean equals(Object obj) {
			if (obj instanceof Resource) {
				Resource r = (Resource)obj;
				return isSameProvider(r.provider) && this.path.equals(r.path) && this.version.equals(r.version);
			}
			return false;
		}

		public String toString() {
			return this.header + " " + this.path + " (" + this.version + ")";
		}
	}
}
