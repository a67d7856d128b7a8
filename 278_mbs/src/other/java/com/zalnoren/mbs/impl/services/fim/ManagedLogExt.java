/*
 * Abstract log that registers itself as an OSGi ManagedService under the given pid and applies
 * configuration to its log level, print level and per-property debug flags. Updates arrive in
 * updated, which may route through BaseSecurity, then updatedSecure applies log.level first
 * because that level gates every boolean debug property. On the first update, framework properties
 * named after the bundle's symbolic name can override the stored levels; the merged dictionary is
 * kept and written back to ConfigurationAdmin later from the timer callback. Subclasses supply the
 * message header and the lookup, creation and reset of per-property log objects.
 */
package com.zalnoren.mbs.impl.services.fim;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public abstract class ManagedLogExt extends Log implements ManagedService, TimerListener, PrivilegedDispatcher {
	private static final String LOG_LEVEL_ID = "log.level";
	private static final String LOG_PRINT_LEVEL_ID = "log.print.level";

	private final String pid;
	private ServiceRegistration serviceReg;
	private boolean isInitial;
	private Dictionary updatingProps;

	/**
	 * Log objects are set up before registration, since registering is what lets
	 * ConfigurationAdmin start calling updated.
	 */
	public ManagedLogExt(final BundleContext bc, final String pid) {
		super(bc);
		this.pid = pid;
		this.isInitial = true;
		this.updatingProps = null;
		initLogObjects();

		// The service.pid entry binds this registration to the configuration stored under the same
		// pid.
		final Hashtable props = new Hashtable(1, 1);
		props.put("service.pid", pid);
		this.serviceReg = bc.registerService(ManagedService.class.getName(), this, props);
	}

	@Override
	public void close() {
		super.close();
		if (serviceReg != null) {
			serviceReg.unregister();
			serviceReg = null;
		}
		updatingProps = null;
		TimerRef.removeListener(this, -1);
	}

	/**
	 * With security active the update is handed to BaseSecurity with this object as dispatcher;
	 * otherwise updatedSecure runs directly.
	 */
	public void updated(final Dictionary<String, ?> properties) throws ConfigurationException {
		if (BaseSecurity.hasSecurity()) {
			BaseSecurity.privilegedConfiguration(this, properties);
		} else {
			updatedSecure(properties);
		}
	}

	public void updatedSecure(final Dictionary props) throws ConfigurationException {
		// Debug states are cleared before the null check, so a deleted configuration leaves every
		// property with debug off.
		clearPropertiesDebugState();
		if (props == null) return;

		final BundleContext bc = this.bc;
		// On the first update, if framework properties change the levels, this update is skipped;
		// the merged dictionary is pushed by timer and comes back as a new update.
		if (isInitial && (bc != null) && isConfigUpdated(bc, props)) {
			return;
		}

		ServiceReference ref = null;
		MetaTypeProviderExtern provider = null;

		try {
			// Any missing link in the metatype chain leaves attributes null, and debug properties
			// then use their raw keys as display names.
			ref = (bc == null) ? null : bc.getServiceReference(MetaDataManager.class.getName());
			final MetaDataManager metaDataManager = (ref == null) ? null : (MetaDataManager) bc.getService(ref);
			provider = (metaDataManager == null) ? null : metaDataManager.getAggregatedMetaTypeProvider(pid);
			final ObjectClassDefinition ocd = (provider == null) ? null : provider.getObjectClassDefinition(pid, null);
			final AttributeDefinition[] attributes = (ocd == null)
					? null
					: ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

			// get log.level.
			final boolean hasDebug = setLogLevel(props.get(LOG_LEVEL_ID));

			// set configuration properties debug states:
			final Enumeration en = props.keys();

			// log.level has already been applied through setLogLevel, which throws
			// ConfigurationException unless the value is an Integer.
			while (en.hasMoreElements()) {
				final String property = (String) en.nextElement();
				final Object value = props.get(property);

				if ("service.pid".equals(property) || LOG_LEVEL_ID.equals(property)) {
					continue;
				}

				if (LOG_PRINT_LEVEL_ID.equals(property)) {
					setPrintLevel(value);
					continue;
				}

				// Values that are not Boolean are ignored there.
				setDebugProperty(property, value, hasDebug, attributes);
			}
		} catch (IllegalStateException ex) {
		} catch (ConfigurationException ex) {
			throw ex;
		} catch (Throwable t) {
			// Other failures are wrapped with their cause; an IllegalStateException, as from a
			// bundle context that is no longer valid, is swallowed.
			throw new ConfigurationException(null, t.getMessage(), t);
		} finally {
			// The metadata service is released even after a failure, and errors from releasing it
			// are ignored.
			if (ref != null) try {
				bc.ungetService(ref);
			} catch (Throwable t) {}
		}
	}

	/** @return true if the configuration is being replaced by the levels from the framework properties. */
	private boolean isConfigUpdated(final BundleContext bc, final Dictionary props) throws ConfigurationException {
		Integer logLevelObject;
		Integer logPrintLevelObject;

		try {
			final Bundle b = bc.getBundle();
			final String name = (b == null) ? null : b.getSymbolicName();
			// Without a symbolic name isInitial stays true, so this check repeats on the next
			// update.
			if (name == null) {
				return false;
			}
			logLevelObject = PropertyUtils.getInteger(bc, name + ".logLevel", null);
			logPrintLevelObject = PropertyUtils.getInteger(bc, name + ".logPrintLevel", null);
		} catch (IllegalStateException ex) {
			// The update is dropped without scheduling any write-back.
			return true;
		} catch (Throwable t) {
			throw new ConfigurationException(null, t.getMessage(), t);
		}

		isInitial = false;
		boolean isUpdated = false;

		// Example: framework logLevel 3, stored log.level 2 gives isUpdated true and 3 is written;
		// no framework value and no stored value fills in getLogLevel(); a stored value alone is
		// kept.
		if (logLevelObject != null) {
			isUpdated = !logLevelObject.equals(props.get(LOG_LEVEL_ID));
		} else if (props.get(LOG_LEVEL_ID) == null) {
			isUpdated = true;
			logLevelObject = new Integer(getLogLevel());
		}

		if (logPrintLevelObject != null) {
			// Integer.equals means a stored Long with the same number still counts as different.
			isUpdated = isUpdated || !logPrintLevelObject.equals(props.get(LOG_PRINT_LEVEL_ID));
		} else if (props.get(LOG_PRINT_LEVEL_ID) == null) {
			isUpdated = true;
			logPrintLevelObject = new Integer(getPrintLevel());
		}

		if (isUpdated) {
			if (logLevelObject != null) {
				props.put(LOG_LEVEL_ID, logLevelObject);
			}
			if (logPrintLevelObject != null) {
				props.put(LOG_PRINT_LEVEL_ID, logPrintLevelObject);
			}
			updatingProps = props;
			// The dictionary is changed in place and written back from timer instead of inside
			// this callback.
			TimerRef.addNotifyListener(this, 5, 0, 1L, -1);
		}

		return isUpdated;
	}

	public void timer(final int event) {
		// The field is read once so a concurrent close clearing it cannot cause a null dereference
		// below.
		final Dictionary updatingProps = this.updatingProps;
		if ((bc == null) || (updatingProps == null)) {
			return;
		}

		try {
			final ServiceReference ref = bc.getServiceReference(ConfigurationAdmin.class.getName());
			final ConfigurationAdmin admin = (ref == null) ? null : (ConfigurationAdmin) bc.getService(ref);
			if (admin == null) {
				if (getDebug()) {
					debug("ConfigurationAdmin is not available", null);
				}
				return;
			};

			final Configuration config = admin.getConfiguration(pid);
			config.update(updatingProps);
		} catch (Throwable t) {
			error(t.getMessage(), t);
		}
	}

	/**
	 * Returns true only for level 4; at any other level every Boolean property ends with debug
	 * off.
	 */
	private boolean setLogLevel(final Object value) throws ConfigurationException {
		if (!(value instanceof Integer)) {
			throw new ConfigurationException(LOG_LEVEL_ID, "The value must be instance of Integer");
		}

		final int logLevel = ((Integer) value).intValue();
		setLogLevel(logLevel);
		return (4 == logLevel);
	}

	private void setPrintLevel(final Object value) throws ConfigurationException {
		if (!(value instanceof Integer)) {
			throw new ConfigurationException(LOG_PRINT_LEVEL_ID, "The value must be instance of Integer");
		}

		setPrintLevel(((Integer) value).intValue());
	}

	private void setDebugProperty(final String property, final Object value, final boolean hasDebug,
			final AttributeDefinition[] attributes) throws ConfigurationException {
		if (!(value instanceof Boolean)) {
			return;
		}

		// The display name comes from the metatype attribute whose ID matches the key. Example:
		// with log.level 3, "foo"=true still sets debug false.
		String name = property;
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i].getID().equals(property)) {
					name = attributes[i].getName();
					break;
				}
			}
		}

		getProp(property, name).setDebug(hasDebug && ((Boolean) value).booleanValue());
	}

	/**
	 * Each log method prefixes the message through the log object's formatMessage.
	 */
	public void logError(final ManagedLogObject logObject, final String message, final Throwable t) {
		error(logObject.formatMessage(message), t);
	}

	public void logWarning(final ManagedLogObject logObject, final String message, final Throwable t) {
		warning(logObject.formatMessage(message), t);
	}

	public void logInfo(final ManagedLogObject logObject, final String message) {
		info(logObject.formatMessage(message));
	}

	public void logDebug(final ManagedLogObject logObject, final String message, final Throwable t) {
		// Debug output also needs that object's own debug flag.
		if (logObject.hasDebug()) {
			debug(logObject.formatMessage(message), t);
		}
	}

	/**
	 * A null display name is passed here, unlike getProp, which supplies the metatype name.
	 */
	public ManagedLogObject createLogObject(final String id) {
		return new ManagedLogObject(id, null, getLogHeader());
	}

	/**
	 * An existing object is reused and only has its prefix refreshed with the current header and
	 * name.
	 */
	private ManagedLogObject getProp(final String id, final String name) {
		ManagedLogObject logObject = getLogObject(id);

		if (logObject == null) {
			logObject = new ManagedLogObject(id, name, getLogHeader());
		} else {
			logObject.setDisplayMsgPrefix(getLogHeader(), name);
		}
		return logObject;
	}

	protected abstract String getLogHeader();
	protected abstract ManagedLogObject getLogObject(String id);
	protected abstract void initLogObjects();
	protected abstract void clearPropertiesDebugState();
}
