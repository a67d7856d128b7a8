/*
 * Tracks FunctionalItem services registered under one given class whose device.uid property equals
 * the configured item's device uid. When the configured item is in read-status mode, each newly
 * tracked service gets its no-argument readStatus method called. That call goes through the first
 * device class that the service is an instance of and that succeeds. DeviceManager supplies those
 * classes for the item's type and adapter.
 */
package com.welvera.domovea.devices.services.impl;

import com.welvera.domovea.devices.functional.impl.AbstractCommonDeviceFunctionalImpl;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceClassTracker extends ServiceTracker<FunctionalItem, FunctionalItem> {
	private final AbstractCommonDeviceFunctionalImpl confItem;
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	public DeviceClassTracker(final BundleContext pContext, final AbstractCommonDeviceFunctionalImpl pConfItem, final String pFilterClass) throws InvalidSyntaxException {
		// Example: class "a.B" and uid "dev1" give the filter
		// (&(objectClass=a.B)(device.uid=dev1)).
		super(pContext, pContext.createFilter(createFilterString(pFilterClass, pConfItem.getDeviceUid())), null);
		confItem = pConfItem;
	}

	@Override
	public FunctionalItem addingService(final ServiceReference<FunctionalItem> reference) {
		final FunctionalItem item = super.addingService(reference);
		// Outside read-status mode the service is tracked without any reflective call.
		if (confItem.isInReadStatusMode()) {
			Set<Class<?>> dcoClasses = findDeviceClasses();
			for (Class<?> dcoClass : dcoClasses) {
				// A null item matches no class. A failed call is logged and the next matching
				// class is tried. The item is returned, and so tracked, in every case.
				if (dcoClass.isInstance(item)) {
					try {
						Method readStatusMethod = dcoClass.getMethod("readStatus");
						readStatusMethod.invoke(item);
						return item;
					} catch (SecurityException| IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						logger.error("Impossible to call readStatus() method of class [{}]", dcoClass, e);
					} catch (NoSuchMethodException | NoSuchMethodError e) {
						logger.warn("No method readStatus() on DCO [{}]", dcoClass, e);
					}
				}
			}
			return item;
		}
		else
		{
			return item;
		}
	}

	private Set<Class<?>> findDeviceClasses() {
		final String deviceType = confItem.getDeviceType();
		final String deviceAdapter = confItem.getDeviceAdapter();

		// The set drops duplicate classes, but it gives them no order, so when several classes
		// match, which is tried first is not fixed. The set stays empty if the lambda never runs.
		Set<Class<?>> dcoClasses = new HashSet<>();
		FIUtils.withServiceByClass(DeviceManager.class, context, s -> {
			final List<DeviceClassWithPrefix> deviceClasses = s.getDeviceClasses(deviceType, deviceAdapter);
			for (DeviceClassWithPrefix dcoClassWithPrefix : deviceClasses) {
				dcoClasses.add(dcoClassWithPrefix.getDeviceClass());
			}
		});
		return dcoClasses;
	}

	private static String createFilterString(final String filterClass, final String deviceUID) {
		final StringBuilder filter = new StringBuilder();
		// Both values are inserted as given, so characters with meaning in a filter would make
		// createFilter throw InvalidSyntaxException in the constructor.
		filter.append("(&(").append(Constants.OBJECTCLASS).append("=").append(filterClass).append(")")
		.append("(").append("device.uid").append("=").append(deviceUID).append("))");
		return filter.toString();
	}
}
