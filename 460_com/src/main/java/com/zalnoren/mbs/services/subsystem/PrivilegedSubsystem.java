package com.zalnoren.mbs.services.subsystem;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.osgi.service.subsystem.Subsystem;

/**
 * Group of actions on a {@link Subsystem subsystem} which require a special AdminPermission.
 * 
 *
 */
public interface PrivilegedSubsystem {
	
	/**
	 * Installs a new Subsystem from a given InputStream.
	 * 
	 * @param location the location of the new subsystem
	 * @param subsystemDeploymentArchive the content of the new subsystem
	 * @return the new Subsystem.
	 */
	Subsystem performInstall(String location, InputStream subsystemDeploymentArchive);
	
	/**
	 * starts the subsystem
	 * 
	 */
	void performStart();
	
	/**
	 * stops the subsystem
	 * 
	 */
	void performStop();
	
	/**
	 * uninstalls the subsystem
	 * 
	 */
	void performUninstall();
	
	/**
	 * retrieves the headers
	 * 
	 * @return the headers
	 */
	Map<String, String> performGetHeaders(Locale locale);

}
