package com.welvera.knxng.services.rest.installation;

import com.welvera.knxng.services.installation.exception.InstallationException;

/**
 * REST contract for importing an installation archive; failures surface as InstallationException.
 */
public interface InstallationArchiveRestService {

    /**
     * Import an installation archive.
     *
     * @throws InstallationException Throws exception if error occured during import or validation (installation already exist, etc).
     */
    void importInstallation() throws InstallationException;
}
