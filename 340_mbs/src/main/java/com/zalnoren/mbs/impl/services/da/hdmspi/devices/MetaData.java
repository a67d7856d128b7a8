package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.metadata.util.MetaDataUtility;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.welnetra.services.metatype.MetaDataListener;
import org.welnetra.services.metatype.MetaDataManager;
import org.welnetra.services.metatype.MetaDataPlugin;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class is Meta data plugin
 * 
 */
public class MetaData implements MetaDataPlugin, MetaDataListener, ServiceTrackerCustomizer<MetaDataManager, MetaDataManager> {
	/**
	 * This type is used both as the plugin registration property and as the listener filter, so
	 * the two stay in step.
	 */
	private static String[] TYPES = new String[] {"HomeDevice-MetaData"};

	private BundleContext bc;

	private ServiceTracker<MetaDataManager, MetaDataManager> metaDataManagerTracker;

	private MetaDataManager metaDataManager;

	private HashMap<String, Map<String, Map<String, Object>>> metaData;

	private HashMap<String, Boolean> metaDataModifier;

	private ServiceRegistration pluginReg;

	private Object metaDataLock;

	private boolean isClosed;

	public MetaData(BundleContext bc) {
		this.bc = bc;
		metaDataLock = new Object();
		isClosed = false;
		metaDataManagerTracker = new ServiceTracker<>(bc, MetaDataManager.class.getName(), this);
	}

	public void init() {
		Hashtable<String, Object> props = new Hashtable<String, Object>(1, 1.0f);
		props.put("MetaData", TYPES);
		// The tracker opens before the plugin registers, so a manager that is already present is
		// bound before lookups begin.
		metaDataManagerTracker.open();
		pluginReg = bc.registerService(MetaDataPlugin.class.getName(), this, props);
	}

	public void close() {
		// The flag is checked and set under the lock, so only the first call to close() goes on to
		// unregister.
		synchronized (metaDataLock) {
			if (isClosed) {
				return;
			}
			isClosed = true;
		}

		if (pluginReg != null) {
			try {
				pluginReg.unregister();
			} catch (IllegalStateException e) {
				// ignore
			}
			pluginReg = null;
		}
		metaDataManagerTracker.close();
	}

	public MetaDataManager addingService(ServiceReference<MetaDataManager> reference) {
		MetaDataManager metaDataManager;
		try {
			metaDataManager = bc.getService(reference);
		} catch (IllegalStateException ex) {
			return null;
		}
		if (metaDataManager == null) {
			return null;
		}
		synchronized (metaDataLock) {
			this.metaDataManager = metaDataManager;
			// Each new manager starts with empty caches, so no metadata is carried over from an
			// earlier manager.
			metaData = new HashMap<String, Map<String, Map<String, Object>>>(16, 1.0f);
			metaDataModifier = new HashMap<String, Boolean>(16, 1.0f);
		}
		// The listener is added outside the lock, so the manager's callbacks cannot deadlock on
		// metaDataLock.
		metaDataManager.addMetaDataListener(this, TYPES);

		return metaDataManager;
	}

	public void modifiedService(ServiceReference<MetaDataManager> reference, MetaDataManager service) {
	}

	/**
	 * The caches are dropped together with the manager. Later lookups then return null until a new
	 * manager is bound.
	 */
	public void removedService(ServiceReference<MetaDataManager> reference, MetaDataManager service) {
		try {
			bc.ungetService(reference);
		} catch (IllegalStateException ex) {
			// can be bundle is stopping
		}
		MetaDataManager metaDataManager;
		synchronized (metaDataLock) {
			metaDataManager = this.metaDataManager;
			this.metaDataManager = null;
			this.metaData = null;
			this.metaDataModifier = null;
		}
		if (metaDataManager != null) {
			metaDataManager.removeMetaDataListener(this);
		}
	}

	public void metaDataChanged(int event, long bundleID, String type, String pid, String version, int sourceType) {
		synchronized (metaDataLock) {
			if (metaData == null) {
				return;
			}
			// Any change to a pid drops its cached entry. Removing the modifier mark also stops a
			// lookup that is still running from caching stale data.
			metaData.remove(pid);
			metaDataModifier.remove(pid);
		}
	}

	/**
	 * This method gets the property metadata, with specified name and dcType
	 * of selected device. Parameters. Param dcName Name of the home device descriptor
	 * where property is present. Param dcType Type of the home device descriptor where the
	 * property is present or <code>null</code> if it is not supported. Param property Property name. Returns metadata or <code>null</code> if such metadata does not
	 * exist.
	 */
	public Map<String, Object> getPropertyMetaData(String dcName, String dcType, String property) {
		return getMetaData(dcName, dcType, property);
	}

	/**
	 * This method gets the operation metadata, with specified name and type of
	 * selected device. Parameters. Param dcName Name of the home device descriptor, where
	 * specified operation is present. Param dcType Type of the specified home device descriptor, where
	 * specified operation is present or <code>null</code> if it is not supported. Param operation Operation name. Returns metadata or <code>null</code> if such metadata
	 * does not exist.
	 */
	public Map<String, String> getOperationMetaData(String dcName, String dcType, String operation) {
		Map<String, Object> data = getMetaData(dcName, dcType, operation);
		return MetaDataUtility.getStringStringMetaData(data);
	}

	/**
	 * This is a helper function that tries to get MetaDataProvider through the
	 * MetaDataManager.
	 * 
	 * @param dcName Name of the home device descriptor, where requested attribute is present.
	 * Param dcType Type of the home device descriptor, where requested attribute is present.
	 * Param attribute Name of the requested attribute.
	 * 
	 * @return metatada for specified attribute or <code>null</code> if such metadata does not exists.
	 */
	private Map<String, Object> getMetaData(String dcName, String dcType, String attribute) {
		Map<String, Map<String, Object>> data = getMetaData(dcName, dcType);
		return (data == null) ? null : data.get(attribute);
	}

	/**
	 * This is a helper function that tries to get MetaDataProvider through the
	 * MetaDataManager. Use cache to save the metatada.
	 * 
	 * @param dcName
	 *            Name of the home device descriptor, where requested attribute is present.
	 * @param dcType
	 *            Type of the home device descriptor, where requested attribute is present.
	 * 
	 * @return metatada for specified pid or <code>null</code> if such metadata does not exists.
	 */
	private Map<String, Map<String, Object>> getMetaData(String dcName, String dcType) {
		boolean hasDCType = dcType != null;
		// For example, dcName "light" with dcType "dimmer" gives the pid "light.dimmer".
		String pid = hasDCType ? (dcName + '.' + dcType) : dcName;
		synchronized (metaDataLock) {
			if (metaData == null) {
				return null;
			}
			Map<String, Map<String, Object>> data = metaData.get(pid);
			if (data != null) {
				return data;
			}
			// The mark shows that a lookup for this pid is running; the result is cached only if
			// the mark is still there when the lookup ends.
			metaDataModifier.put(pid, Boolean.TRUE);
		}

		// The provider is queried outside the lock, so a slow lookup does not block other callers
		// or listener events.
		Map<String, Map<String, Object>> data = getMetaData(pid, hasDCType);
		if (data == null) {
			if (!hasDCType) {
				return null;
			}
			// try without device type at the end
			pid = dcName;

			synchronized (metaDataLock) {
				if (metaData == null) {
					return null;
				}
				data = metaData.get(pid);
				if (data != null) {
					return data;
				}
				metaDataModifier.put(pid, Boolean.TRUE);
			}

			data = getMetaData(pid, false);
			if (data == null) {
				return null;
			}
		}

		synchronized (metaDataLock) {
			if (metaData == null) {
				return data;
			}
			// If metaDataChanged removed the mark during the lookup, the result is returned but
			// not cached.
			if (metaDataModifier.remove(pid) != null) {
					metaData.put(pid, data);
			}
			return data;
		}
	}

	/**
	 * @param pid Name of the home device descriptor.
	 * Param hasDCType True if pid is: dcName + '.' + dcType;
	 * @return metatada for specified pid or <code>null</code> if such metadata does not exists.
	 */
	private Map<String, Map<String, Object>> getMetaData(String pid, boolean hasDCType) {
		// The field is read once into a local, so a concurrent removedService cannot null it
		// partway through this method.
		MetaDataManager metaDataManager = this.metaDataManager;
		if (metaDataManager == null) {
			return null;
		}
		try {
			long bundle = metaDataManager.getProvidingBundle(pid);
			// A value of -1 means no bundle provides this pid. With a type suffix, null lets the
			// caller fall back; without one, an empty map is returned and cached.
			if (bundle == -1) {
				if (hasDCType) {
					return null;
				}
				return CommonUtility.emptyMap();
			}

			MetaTypeProviderExtern aggregatedMetaTypeProvider = metaDataManager.getAggregatedMetaTypeProvider(pid);
			ObjectClassDefinition ocd = (aggregatedMetaTypeProvider == null) ? null
					: ((MetaTypeProvider) aggregatedMetaTypeProvider)
							.getObjectClassDefinition(pid, null);

			Map<String, Map<String, Object>> data = (ocd == null) ? null : MetaDataUtility.getMetaData(ocd);
			// A pid that has a provider but no usable definition yields an empty map, so it is not
			// queried again.
			return (data == null) ? CommonUtility.emptyMap() : data;
		} catch (Throwable t) {
			HDMSpiLog.errorDevices("Cannot parse metadata of pid '" + pid + '\'', t);
			return null;
		}
	}

	public boolean processed(String type) {
		return true;
	}
}
