package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.AttributeConfiguration;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Cluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ClustersManager;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

/**
 * ZigBee Zcl Basic cluster implementation.
 */
public class BasicCluster extends Cluster {

	/** Constant used as identifier for the basic cluster. */
	public static final String ID			= Id(0x0104, 0x0, true);

	/**
	 * Constructor.
	 * 
	 * @param cManager
	 *            The connection manager.
	 * @param bc
	 *            The bundle context.
	 */
	public BasicCluster(ClustersManager cManager, BundleContext bc, Log log) {
		super(cManager, 0x0104, 0x0, true, bc, log);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Parses the attribute declarations and add the configured attributes. The
	 * configured attributes are set as final and read only.
	 */
	public void setSupportedAttributes(String[] attributes) throws ConfigurationException {
		// Replaces all supported attributes: the map is cleared first, so a null or empty array
		// leaves none.
		if (log.getDebug()) {
			log.debug(LOG_PREFIX + "Set supported attributes.", null);
		}
		iSupportedAttributes.clear();
		int ln = attributes == null ? 0 : attributes.length;
		for (int i = 0; i < ln; i++) {
			String attr = attributes[i];
			// Each entry has the form "id=value"; an '=' at index 0 (empty id) or no '=' is
			// rejected, and entries before the bad one stay added.
			int mid = attr.indexOf('=');
			if (mid > 0) {
				addSupportedAttribute(attr.substring(0, mid), attr.substring(mid + 1));
			} else {
				if (log.getDebug()) {
					log.debug(LOG_PREFIX + "Invalid attribute format: " + attr, null);
				}
				throw new ConfigurationException("basic.cluster.attributes", "Invalid attribute format: " + attr, null);
			}
		}
	}

	/**
	 * Adds an attribute value to the attributes declared as supported.
	 * 
	 * @param id
	 *            attribute identifier
	 * @param value
	 *            attribute value
	 * @throws ConfigurationException
	 *             in case of invalid attribute identifier or malformed
	 *             string-encoded attribute type
	 */
	private void addSupportedAttribute(String id, String value) throws ConfigurationException {
		// The value is parsed before the id, so a malformed value fails before the id is checked.
		AttributeConfiguration def = new AttributeConfiguration(value, true);
		try {
			// Integer.valueOf parses decimal only, so an id like "0x0005" is rejected.
			iSupportedAttributes.put(Integer.valueOf(id), def);
			if (log.getDebug()) {
				log.debug(LOG_PREFIX + "Added supported attribute: " + id + " (" + def.getValue() + ")", null);
			}
		} catch (NumberFormatException e) {
			if (log.getDebug()) {
				log.debug(LOG_PREFIX + "Invalid attribute identifier format: " + id, e);
			}
			throw new ConfigurationException("basic.cluster.attributes", "Invalid attribute identifier format: " + id, null);
		}
	}

}
