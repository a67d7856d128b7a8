/*
 * Marker interface with no methods; InstallationArchiveRestServiceImpl implements it.
 */
package com.welvera.knxng.services.rest.installation.impl;

public interface FileUploadService {
  
}
