/*
 * Publishes one object class definition as an OSGi service under both the MetaTypeProvider and
 * ControlUnitFactory interfaces, keyed by the definition's PID and a version string. close removes
 * the definition's container from the shared AttributeDefinitionsFactory, and also removes the
 * service registration if register has run. Metatype lookups answer only for the held definition's
 * ID, and every ControlUnitFactory method here either does nothing or returns null.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import java.util.Properties;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class MetatypeProviderBase implements MetaTypeProvider, ControlUnitFactory {

	private final ObjectClassDefinitionImpl ocd;
	private final String version;
	private final AttributeDefinitionsFactory adFactory;
	private ServiceRegistration serviceRegistration;

	protected MetatypeProviderBase(ObjectClassDefinitionImpl ocd, String version, AttributeDefinitionsFactory adFactory) {
		this.ocd = ocd;
		this.version = version;
		this.adFactory = adFactory;
	}

	public void register(BundleContext bc) {
		Properties properties = new Properties();
		// The same PID fills service.pid and both type keys, and ObjectClassDefinitionImpl.getID
		// returns that same pid, so getObjectClassDefinition matches the ID these properties
		// advertise.
		properties.put("service.pid", ocd.getPID());
		// For Java MBS Control Unit
		properties.put("mbs.control.type", ocd.getPID());
		properties.put("mbs.control.version", version);
		// For metatype agent
		properties.put("metadata.type", ocd.getPID());
		properties.put("metadata.version", version);
		// Properties is a Hashtable and therefore a Dictionary, which the cast passes to
		// registerService; this one object is published under both interface names.
		serviceRegistration = bc.registerService(new String[] { MetaTypeProvider.class.getName(), ControlUnitFactory.class.getName() }, this, (java.util.Dictionary) properties);
	}

	public void close() {
		// This runs on every call, even when register never ran; only the service unregister below
		// is guarded.
		adFactory.unregisterContainer(ocd.getID());
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			// Clearing the field makes a second close skip unregister instead of calling it on a
			// registration that was already removed.
			serviceRegistration = null;
		}
	}
	
	// MetaTypeProvider

	public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
		// The locale is ignored; a null or unknown id yields null.
		if (ocd.getID().equals(id)) {
			return ocd;
		}
		return null;
	}

	public String[] getLocales() {
		return new String[] { "en" };
	}

	// ControlUnitFactory

	public void setControlUnitCallback(CUAdminCallback adminCallback) { }

	public ControlUnit getControlUnit(String controlUnitID) {
		return null;
	}

	public String[] getControlUnits(String parentControlUnitType, String parentControlUnitID) {
		return null;
	}

	public String[] listControlUnits() {
		return null;
	}

	public String[] findControlUnits(String finderID, Object arguments) throws Exception {
		return null;
	}

	public String[] getParents(String childControlUnitID, String parentControlUnitType) {
		return null;
	}

	public Object queryStateVariable(String controlUnitID, String stateVariableID) {
		return null;
	}

	public Object invokeAction(String controlUnitID, String actionID, Object arguments) throws Exception {
		return null;
	}

	public String createControlUnit(String constructorID, Object arguments) throws Exception {
		return null;
	}

	public void destroyControlUnit(String controlUnitID) throws Exception { }
}
