/*
 * Watches OSGi bundles that are active or uninstalled, records the mapping resources their
 * manifest headers point to, and parses those resources into JAXB objects on demand. When a bundle
 * is added, the file named by its Domovea header becomes the device mapping URL, and a bundle
 * carrying the ETS header becomes the source of per-product ETS files. Removing such a bundle
 * clears these slots. Each slot holds one value, so the last bundle seen replaces any earlier one.
 * getExtensionMapping parses the device mapping once and caches it, while getEtsDeviceMapping
 * parses a file on every call; both use unmarshalXmlFile and wrap failures in
 * MappingUnmarshalException.
 */
package com.welvera.domovea.mapping.service.impl;

import com.welvera.domovea.mapping.ets.EtsDeviceMapping;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.impl.JAXBDomoveaMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Dictionary;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingExtenderBundleTracker extends BundleTracker<String> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MappingExtenderBundleTracker.class);	
	/**
	 * Manifest header whose value is a resource path inside the declaring bundle; that path is
	 * resolved with Bundle.getResource.
	 */
	private static final String BUNDLE_MANIFEST_DOMOVEA_HEADER = "Domovea-MappingDomovea-Extension";
	/**
	 * Only the presence of this header matters for locating files, since ETS files are looked up
	 * by product reference; its value is returned to the tracker as the customization object.
	 */
	private static final String BUNDLE_MANIFEST_ETS_HEADER = "Domovea-MappingEts-Extension";
	
	
	/**
	 * Device mapping URL from the most recently added bundle whose Domovea header resolved to a
	 * resource; null before any such bundle and after its removal.
	 */
	private URL urlFile = null;
	private Bundle etsExtender = null;
	/**
	 * Cache for the parsed device mapping; null until the first successful parse.
	 */
	private JAXBDomoveaMapping extensionMapping = null;


	public MappingExtenderBundleTracker(BundleContext context) {
		// With a null customizer, BundleTracker calls this object's own callbacks; bundles are
		// tracked while ACTIVE or UNINSTALLED, and leaving both states triggers removedBundle.
		super(context, Bundle.ACTIVE | Bundle.UNINSTALLED, null);
	}

	@Override
	 public String addingBundle(Bundle bundle, BundleEvent event) {
		// BundleTracker tracks the bundle only when this is non-null, so later modified and
		// removed callbacks arrive only for bundles that carry the ETS header.
		return handleAddingBundle(bundle);
	}
	
	@Override
	public void removedBundle(Bundle bundle, BundleEvent event, String headerOldValue) {
		handleRemovedBundle(bundle);
		super.removedBundle(bundle, event, headerOldValue);
	}
	
	@Override
	public void modifiedBundle(Bundle bundle, BundleEvent event, String headerOldValue) {
		// Removal runs before re-adding so that header values changed on the bundle replace the
		// old slots; in the reverse order the fresh values would be cleared straight away.
		handleRemovedBundle(bundle);	
		handleAddingBundle(bundle);
		super.modifiedBundle(bundle, event, headerOldValue);
	}	
	
	private String handleAddingBundle(Bundle bundle){
		Dictionary<String, String> headers = bundle.getHeaders();
		String filename = headers.get(BUNDLE_MANIFEST_DOMOVEA_HEADER);
		
		URL fileResourceUrl;
		// A header whose resource cannot be found leaves urlFile at its previous value.
		if (filename != null) {			
			fileResourceUrl = bundle.getResource(filename);
			if(fileResourceUrl != null) {
				urlFile = fileResourceUrl;
			}		
		}
		else {
			LOGGER.trace("[MappingExtender] Bundle added, but not an extension for this extender");
		}

		filename = headers.get(BUNDLE_MANIFEST_ETS_HEADER);
		if (filename != null) {
			etsExtender = bundle;
		}
		else {
			LOGGER.trace("[MappingExtender] Bundle added, but not an extension for this extender");
		}
		
		// Returns the ETS header value, or null for bundles without it, which is what decides
		// tracking.
		return filename;
	}
	
	private void handleRemovedBundle(Bundle bundle){
		Dictionary<String, String> headers = bundle.getHeaders();
		String filenameDevice = headers.get(BUNDLE_MANIFEST_DOMOVEA_HEADER);
		
		if (filenameDevice != null) {
			URL fileResourceUrlDevices = bundle.getResource(filenameDevice);
			if(fileResourceUrlDevices != null) {
				// Cleared whenever the removed bundle declares a resolvable Domovea file, whether
				// or not urlFile came from that bundle.
				urlFile = null;
			}		
		}
		
		String filenameEts = headers.get(BUNDLE_MANIFEST_ETS_HEADER);
		if (filenameEts != null ) {
			// Likewise cleared for any bundle with the ETS header, not only the one stored in
			// etsExtender.
			etsExtender = null;
		}
	}

	public JAXBDomoveaMapping getExtensionMapping() throws MappingUnmarshalException {
		// A failed parse leaves the cache null, so the next call tries again.
		if (extensionMapping == null) {
			LOGGER.debug("Open migration mapping file.");
			try {
				// When no device-mapping bundle has been seen, getFileDevice() returns null and
				// the lookup fails with a mapping exception.
				URL fileDevice = getFileDevice();
				if (fileDevice == null) {
					throw new IOException("No device mapping file available.");
				}
				extensionMapping = unmarshalXmlFile(fileDevice, JAXBDomoveaMapping.class);
			} catch (IOException | JAXBException e) {
				throw new MappingUnmarshalException(e);
			}
		}
		return extensionMapping;
	}

	public EtsDeviceMapping getEtsDeviceMapping(String productRefId) throws MappingUnmarshalException {
		EtsDeviceMapping result = null;

		if (etsExtender != null) {
			// For example productRefId "M123" looks up "/M123.xml" in the ETS bundle; a missing
			// file returns null rather than throwing.
			URL url = etsExtender.getResource("/" + productRefId + ".xml");
			if(url != null) {
				try {		
					result = unmarshalXmlFile(url, EtsDeviceMapping.class);
				} catch (IOException | JAXBException e) {
					throw new MappingUnmarshalException(e);
				}
			} 
		}
		else {
			LOGGER.warn("No ets extender available.");
		}
		return result;
	}

	private <T> T unmarshalXmlFile(URL url, Class<T> clazz) throws IOException, JAXBException {
		InputStream stream = url.openStream();

		JAXBContext jaxbContextDatabase = JAXBContext.newInstance(clazz);						
		Unmarshaller unmarshallerDatabase = jaxbContextDatabase.createUnmarshaller();
		Reader reader = new InputStreamReader(stream);
		// External entities are not resolved while parsing the mapping files
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader;
		try {
			xmlReader = xmlInputFactory.createXMLStreamReader(reader);
		} catch (XMLStreamException e) {
			// Wrapped as IOException so the callers' single catch turns it into
			// MappingUnmarshalException.
			throw new IOException(e);
		}
		// clazz.cast throws ClassCastException if the root object has another type; that exception
		// is not converted to MappingUnmarshalException.
		T result = clazz.cast(unmarshallerDatabase.unmarshal(xmlReader));

		stream.close();
		return result;
	}
	
	private URL getFileDevice() {
		return urlFile;
	}
}
