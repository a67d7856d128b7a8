package com.zalnoren.mbs.impl.services.da.common.loader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Loads the API of the holder class.
 *
 * @param <G> The holder class.
 * @param <D> The device class generic data.
 */
public interface ApiLoader<G, D extends DeviceClassData>
{
	/**
	 * Gets the generating data for the holder.
	 *
	 * @return The generating data for the holder.
	 */
	public GeneratingData getGeneratingData();

	/**
	 * Generates a DeviceAccess holder class implementing the provided method.
	 *
	 * @param method The device class method.
	 * @param dcIface The device class interface.
	 * @param loader The class loader of the device class bundle.
	 * @return The generated DeviceAccess holder class.
	 */
	public byte[] generateClass(Method method, String dcIface, BundleDeviceClassLoader loader)
	throws ClassNotFoundException, IllegalAccessException, InvocationTargetException;

    /**
	 * Creates indexes for the methods of the holder.
	 *
	 * @param dco The holder object.
	 * @param dcIface The complete device class.
     * @param dcInternal The internal device class information.
	 */
	public void createIndexes(G dco, String dcIface, DeviceClassInternal<D> dcInternal);

	/**
	 * Removes the indexes for the methods of the holder.
	 *
	 * @param dcIface The device class name.
	 */
	public void removeIndexes(String dcIface);
}
