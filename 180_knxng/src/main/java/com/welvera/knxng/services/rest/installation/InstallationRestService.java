package com.welvera.knxng.services.rest.installation;

import com.welvera.knxng.rest.installation.dto.InstallationDTO;
import com.welvera.knxng.rest.installation.dto.StatusInstallationOnBusDTO;
import com.welvera.knxng.services.installation.exception.InstallationException;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * REST contract for installation management; every InstallationException is turned into an HTTP
 * status by the exception mapper.
 */
public interface InstallationRestService {

    /**
     * Return a list of installation.
     *
     * @param ids The liste of installations IDs.
     * @return a list of installation.
     */
    List<InstallationDTO> getInstallations(List<Long> ids);

    /**
     * Return the installation with the given id.
     *
     * @param id Installation ID
     * @return The installation with the given id.
     * @throws InstallationException Throws exception if the installation does not exist.
     */
    InstallationDTO getInstallation(Long id) throws InstallationException;

    /**
     * @return The installation currently in use.
     * @throws InstallationException Throws exception if no installation is currently in use.
     */
    InstallationDTO getCurrentInstallation() throws InstallationException;

    /**
     * Create a new installation.
     *
     * @param installationDTO The installation to be created.
     * @return The installation that has been created.
     * @throws InstallationException Throws exception if installation already exists.
     */
    InstallationDTO addInstallation(InstallationDTO installationDTO)
            throws InstallationException;

    /**
     * Duplicate an existing installation.
     *
     * @param id Installation ID
     * @return The new installation.
     * @throws InstallationException Throws exception if the installation cannot be copied.
     */
    InstallationDTO copyInstallation(Long id) throws InstallationException;

    /**
     * Update an existing installation.
     *
     * @param id              The Id of the installation to be updated.
     * @param installationDTO The installation with data to be updated.
     * @return The installation that has been updated.
     * @throws InstallationException Throws exception if installation does not exist.
     */
    InstallationDTO updateInstallation(Long id, InstallationDTO installationDTO)
            throws InstallationException;

    /**
     * Delete the installation with the given id.
     *
     * @param id Installation ID to delete
     * @throws InstallationException Throws exception if installation does not exists or is currently in use.
     */
    void deleteInstallation(Long id) throws InstallationException;

    /**
     * Open the installation with the given id and close the installation in use.
     *
     * @param id Installation ID to open
     * @throws InstallationException Throws exception if installation does not exists.
     */
    void openInstallation(Long id) throws InstallationException;

    /**
     * Export the installation on HTTP.
     *
     * @param id Installation ID to export
     * @return The installation file to download.
     * @throws InstallationException Throws exception if installation does not exists.
     */
    Response exportHttp(Long id) throws InstallationException;

    /**
     * Export the installation on USB.
     *
     * @param id Installation ID to export
     * @throws InstallationException Throws exception if installation does not exists.
     */
    void exportUSB(Long id) throws InstallationException;

    /**
     * @return The status installation labels in the KNX bus.
     */
    StatusInstallationOnBusDTO isCurrentInstallationOnBus();
}
