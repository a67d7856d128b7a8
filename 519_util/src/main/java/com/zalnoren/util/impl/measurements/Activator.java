package com.zalnoren.util.impl.measurements;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.measurements.Measurements;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the {@link Measurements} service (also as a {@link BenchmarkCollector}) on start and
 * unregisters it on stop.
 */
public class Activator implements BundleActivator {

	private ServiceRegistration<?> reg;

	public void start(BundleContext context) throws Exception {
		reg = context.registerService(new String[] { Measurements.class.getName(),
				BenchmarkCollector.class.getName() }, new MeasurementsImpl(), null);
	}

	public void stop(BundleContext context) throws Exception {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}
}
