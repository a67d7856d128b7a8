package com.zalnoren.mbs.services.peripheral;

/**
 * Provides information about elements of a driver.
 */
public class DefaultDriverElementInfo implements DriverElementInfo
{

	private String uID;
	private String vendor;
	private String requiredVersion;
	private String runtimeVersion;
	private int type;

	/**
	 * All strings start null and type starts at 0, which equals TYPE_OSGI_BUNDLE.
	 */
	public DefaultDriverElementInfo()
	{

	}

	/**
	 * Leaves runtimeVersion null; it is filled in separately through setRuntimeVersion.
	 */
	public DefaultDriverElementInfo(String uID, String vendor,
			String requiredVersion, int type)
	{

		this.uID = uID;
		this.vendor = vendor;
		this.requiredVersion = requiredVersion;
		this.type = type;
	}

	public String getRequiredVersion()
	{
		return requiredVersion;
	}

	public String getRuntimeVersion()
	{
		return runtimeVersion;
	}

	public int getType()
	{
		return type;
	}

	public String getUID()
	{
		return uID;
	}

	public String getVendor()
	{
		return vendor;
	}

	/**
	 * Set unique identification of the driver element.
	 * 
	 * @param uID
	 *            will be unique identification for the driver element.
	 * @see #getUID()
	 */
	public void setUID(String uID)
	{
		this.uID = uID;
	}

	/**
	 * Set the required version for the driver element.
	 * 
	 * @param requiredVersion
	 *            will be the required version for the driver element.
	 * @see #getRequiredVersion()
	 */
	public void setRequiredVersion(String requiredVersion)
	{
		this.requiredVersion = requiredVersion;
	}

	/**
	 * Set the runtime version for the driver element.
	 * 
	 * @param runtimeVersion
	 *            will be the runtime version for the driver element.
	 * @see #getRuntimeVersion()
	 */
	public void setRuntimeVersion(String runtimeVersion)
	{
		this.runtimeVersion = runtimeVersion;
	}

	/**
	 * Set the type of the driver element.
	 * 
	 * @param type
	 *            will be the type of the driver element.
	 * @see #getType()
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Set the vendor of the driver element.
	 * 
	 * @param vendor
	 *            will be the vendor for the driver element.
	 * @see #getVendor()
	 */
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}

	/**
	 * Returns a <code>String</code> object representing this driver element
	 * info.
	 * 
	 * @return a string representation of the object
	 */
	public String toString()
	{
		// TYPE_MPRM_APP shares the value 2 with TYPE_RM_APP, so it prints as RM_APPLICATION. Any
		// other value prints UNKNOWN. The result always ends with a newline.
		return "DriverElementInfo: " + "UID=" + uID + ", " + "Vendor="
				+ vendor + ", " + "RequiredVersion=" + requiredVersion + ", "
				+ "RuntimeVersion=" + getRuntimeVersion() + ", " + "Type="
				+ (type == TYPE_RM_APP ? "RM_APPLICATION"
						: (type == TYPE_OSGI_BUNDLE ? "OSGI_BUNDLE"
								: (type == TYPE_OS_DRIVER ? "OS_DRIVER"
										: "UNKNOWN")))
				+ '\n';
	}

}
