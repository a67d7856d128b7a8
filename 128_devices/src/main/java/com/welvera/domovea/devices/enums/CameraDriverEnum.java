package com.welvera.domovea.devices.enums;

/**
 * Enumeration which contains the available driver like ONVIF or GENERIC
 */
public enum CameraDriverEnum {
	/**
	 * Zalnoren value for ONVIF
	 */
	ONVIF("ONVIF", "ONVIF(v1.02)"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Zalnoren value for Generic driver
	 */
	GENERIC("GENERIC", "Generic(1.0)");	//$NON-NLS-1$//$NON-NLS-2$

	/**
	 * Name stored and matched by getEnumFromName; toString also returns it.
	 */
	private final String driverName;
	/**
	 * Attribute string carries a version suffix, so it differs from the name and is matched by
	 * getEnumFromAttribute.
	 */
	private final String driverAttribute;

	private CameraDriverEnum(String pDriverName, String pDriverAttribute) {
		driverName = pDriverName;
		driverAttribute = pDriverAttribute;
	}

	/**
	 * 
	 * @return the camera driver name in Zalnoren
	 */
	public String getDriverName() {
		return driverName;
	}

	/**
	 * 
	 * @return the camera driver attribute in Zalnoren
	 */
	public String getDriverAttribute() {
		return driverAttribute;
	}

	/**
	 * Compares if an driver name matches an enum CameraDriverEnum
	 * 
	 * @param pDriverName the name of a driver to compare
	 * @return true if the enum CameraDriverEnum correspond to a given driver name
	 */
	public boolean equalsName(String pDriverName) {
		// Match is case-sensitive, unlike getEnumFromName, which ignores case. A null argument
		// gives false.
		return pDriverName == null ? false : this.driverName.equals(pDriverName);
	}

	/**
	 * Compares if an driver attribute matches an enum CameraDriverEnum
	 * 
	 * @param pDriverAttribute the name of a driver to compare
	 * @return true if the enum CameraDriverEnum correspond to a given driver
	 *         attribute
	 */
	public boolean equalsAttribute(String pDriverAttribute) {
		return (pDriverAttribute == null) ? false : this.driverAttribute.equals(pDriverAttribute);
	}

	/**
	 * Returns a camera driver enum alement from a Zalnoren driver name
	 * 
	 * @param pName the zalnoren driver name
	 * @return a CameraDriverEnum that corresponds to the given Zalnoren value, null
	 *         if not found
	 */
	public static CameraDriverEnum getEnumFromName(String pName) {
		// Null and unknown names both give null, so callers must check the result before use.
		if (pName != null) {
			for (CameraDriverEnum enumMember : CameraDriverEnum.values()) {
				if (pName.equalsIgnoreCase(enumMember.getDriverName())) {
					return enumMember;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a camera driver enum alement from a Zalnoren driver attribute
	 * 
	 * @param pAttribute the zalnoren driver attribute
	 * @return a CameraDriverEnum that corresponds to the given Zalnoren value, null
	 *         if not found
	 */
	public static CameraDriverEnum getEnumFromAttribute(String pAttribute) {
		// Case-insensitive match on the full attribute, version suffix included, so "onvif(v1.02)"
		// matches ONVIF but "ONVIF" alone does not.
		if (pAttribute != null) {
			for (CameraDriverEnum enumMember : CameraDriverEnum.values()) {
				if (pAttribute.equalsIgnoreCase(enumMember.getDriverAttribute())) {
					return enumMember;
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the driver name, so string concatenation and logging show the name rather than
		// the constant identifier.
		return getDriverName();
	}

}
