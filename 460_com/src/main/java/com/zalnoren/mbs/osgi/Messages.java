/*
 * Holds NLS message constants: the bundle name and a pattern whose {0} is a class and {1} its
 * properties.
 */
package com.zalnoren.mbs.osgi;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.osgi.messages";

	public static final String LOCALE = "";

  public static final String CANNOT_CREATE_CONFIGURATION = "Cannot create configuration for class {0} with properties {1}.";
  
	private Messages() {
	}

}
