package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Contains information of driver elements.
 */
@ConsumerType
public interface DriverElementInfo
{

	/**
	 * Type of driver element that has the value 0 represents OSGi bundle.
	 * 
	 */
	public static final int TYPE_OSGI_BUNDLE = 0;

	/**
	 * Type of driver element that has the value 1 represents OS driver.
	 * 
	 */
	public static final int TYPE_OS_DRIVER = 1;

	/**
	 * @deprecated replaced with {@link #TYPE_RM_APP}
	 * 
	 */
	@Deprecated
	public static final int TYPE_MPRM_APP = 2;

	/**
	 * Type of driver element that has the value 2 represents Remote Management
	 * application.
	 * 
	 */
	public static final int TYPE_RM_APP = 2;

	/**
	 * @return String object that is unique identification of the driver
	 *         element. Must not be null.
	 */
	public String getUID();

	/**
	 * @return String object that is the required version of the driver element
	 *         given during descriptor creation.
	 */
	public String getRequiredVersion();

	/**
	 * @return String object that is the runtime/installed version (could be
	 *         obtained from the Peripheral Drivers Repository) for the driver
	 *         element.
	 */
	public String getRuntimeVersion();

	/**
	 * @return integer value that is the type of the driver element. This value
	 *         can be: TYPE_OSGI_BUNDLE, TYPE_OS_DRIVER, TYPE_RM_APP.
	 */
	public int getType();

	/**
	 * @return String object that is the vendor of the driver element.
	 */
	public String getVendor();

}
