/*
 * Provides an application as an OSGi service that is created immediately at startup. On activation
 * it keeps the component context and calls the inherited loadData, then get hands back the
 * inherited application field. It reports no capabilities, and restart, reset and isAlive all
 * throw UnsupportedOperationException.
 */
package com.welvera.txa100.application.version.impl;

import com.hg.osgi.fwk.services.applicationcapability.AbstractFileApplicationProvider;
import com.hg.osgi.fwk.services.applicationcapability.Application;
import com.hg.osgi.fwk.services.applicationcapability.Capability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service
public class ApplicationTxa100ProviderImpl extends AbstractFileApplicationProvider {

	@Activate
	@Override
	protected void activate(ComponentContext ctx) {
		// The context is stored before loadData runs, so the inherited field is already set during
		// loading.
		this.ctx = ctx;
		loadData();
	}

	@Override
	public Application get() {
		return application;
	}

	@Override
	public List<Capability> getCapabilities(Map<String, String> serverConnectionInfo) {
		// The server connection info is ignored, and each call returns a new empty list.
		return new ArrayList<Capability>();
	}

	@Override
	public void restart() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAlive() {
		// Throws instead of returning false, so callers checking liveness must catch the
		// exception.
		throw new UnsupportedOperationException();
	}

}
