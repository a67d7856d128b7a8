package com.zalnoren.mbs.services.deploymentadmin;

import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

public interface ExtendedDeploymentAdmin extends DeploymentAdmin {
  
  /**
   * These values are case-sensitive. BUNDLE_LOCATION_KEY is "Location" and DP_LOCATION is
   * "dp_location", so the two keys must not be swapped.
   */
  public static final String PACKAGE_TYPE = "PACKAGE_TYPE";
  
  public static final String OSGI_DP = "OSGi.DP";
  
  public static final String OSGI_BUNDLE = "OSGi.bundle";
  
  public static final String FOLDER_NAME = "folderName";
  
  public static final String BUNDLE_LOCATION_KEY = "Location";
  
  public static final String DP_LOCATION = "dp_location";
  
  /**
   * Overload of DeploymentAdmin.installDeploymentPackage with an extra headers dictionary.
   * Failures are reported as DeploymentException.
   */
  DeploymentPackage installDeploymentPackage(InputStream jar, Dictionary headers) throws DeploymentException;
  
  /**
   * Retrieves in an array all installed deployment packages or only those matching the 
   * provided filter criteria
   * @param filter A dictionary with the criteria used to filter deployment packages
   * @return array of all installed deployment packages or only those matching the 
   * provided filter criteria
   */
  DeploymentPackage[] listDeploymentPackages(Dictionary filter);
  
  /**
   * Gets the deployment package to which a bundle belongs.
   * @param bundle The bundle whose deployment package should be returned.
   * @return The deployment package to which the bundle belongs. If the provided 
   * Bundle object is not part of any deployment package <code>null</code> is returned.
   */
  DeploymentPackage getDeploymentPackage(Bundle bundle);
  
  /**
   * Gets the deployment package whose symbolic name corresponds to the provided symbolic 
   * name parameter.
   * @param symbolicName The symbolic name of the deployment package.
   * @param wildCard If the parameter has a 'true' value then the method returns a deployment 
   * package whose symbolic name contains the provided symbolic name argument as a substring. 
   * 
   * @return The deployment package whose symbolic name corresponds to the provided symbolic 
   * name parameter or <code>null</code> if the symbolic name cannot be found.
   */
  DeploymentPackage getDeploymentPackage(String symbolicName, boolean wildCard);
  
  /**
   * This returns a two-level array. Callers should allow for null or empty results at either
   * level, because this contract does not fix them.
   */
  String[][] getSigners(DeploymentPackage dp);
  
  /**
   * Retrieves the currently installing deployment package.
   * @return the currently installing deployment package
   */
  DeploymentPackage getInstallingPackage();
  
  /**
   * Returns in a dictionary the currently passed install properties
   * @return the currently passed install properties
   */
  Dictionary getCurrentInstallProperties();

}
