/*
 * JAX-RS resource at /v1/system/installationarchives that lists installation archive files and
 * imports one of them as a new installation. Listing and the import lookup both read the current
 * archives from the InstallationFileManager, and the import then hands the matching archive entity
 * to InstallationManagerAdmin. An import request names an archive only by file name and path. It
 * is rejected unless that pair matches an archive the file manager currently reports. Both
 * services are set through the bind methods.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.rest.installation.dto.InstallationArchiveDTO;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/system/installationarchives")
@Component(immediate = true)
@Properties({@Property(name = "javax.ws.rs", boolValue = true),
             @Property(name = "WebAppConfig.Category", value = "REST"),
             @Property(name = "WebAppConfig.FrontAlias", value = "/v1/system/installationarchives"),
             @Property(name = "WebAppConfig.Name", value = "REST locations")})
@Service
public class InstallationArchiveRestServiceImpl implements FileUploadService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private InstallationManagerAdmin installationManagerAdmin;

    @Reference
    private InstallationFileManager installSwitcherService;

    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    public List<InstallationArchiveDTO> getInstallationArchives() throws InstallationException {
        // Each archive becomes one DTO, in the same order, and its last-modification time is
        // turned into a string by DateTimeMapper. An empty list from the manager gives an empty
        // JSON array.
        List<InstallationArchive> installationArchives = this.installSwitcherService.getAvailableInstallationArchives();
        List<InstallationArchiveDTO> installationArchivesDTO = new ArrayList<InstallationArchiveDTO>();
        for (InstallationArchive installationArchive : installationArchives) {
            installationArchivesDTO.add(new InstallationArchiveDTO(installationArchive.getFileName(),
                                                                   installationArchive.getFilePath(),
                                                                   DateTimeMapper.asString(installationArchive.getLastModification()),
                                                                   installationArchive.getExtension()));
        }
        return installationArchivesDTO;
    }

    @POST
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Path("/import")
    public void importInstallationArchive(InstallationArchiveDTO installationArchiveDTO)
            throws InstallationException {
        // A missing body is reported as an InstallationValidationException, the type
        // InstallationExceptionMapper maps to 400 Bad Request.
        if (installationArchiveDTO == null) {
            this.logger.error("InstallationArchiveRestServiceImpl: try to import a null installation.");
            throw new InstallationValidationException("The installation can not be null for an import operation.");
        }
        // The archive passed on is the server's own entity found by findAvailableArchive, not one
        // built from the request body.
        this.installationManagerAdmin.addInstallationFromArchiveFile(findAvailableArchive(installationArchiveDTO));
    }

    // Searches the archives currently listed and returns the first whose file name and path both
    // equal the request's; Objects.equals lets either side be null. Example: a request with name
    // "a.txa" and path "/usb" matches only an archive with both values, while an archive named
    // "a.txa" under "/tmp" is skipped.
    private InstallationArchive findAvailableArchive(final InstallationArchiveDTO installationArchiveDTO)
            throws InstallationException {
        for (InstallationArchive archive : this.installSwitcherService.getAvailableInstallationArchives()) {
            if (Objects.equals(archive.getFileName(), installationArchiveDTO.getFileName())
                    && Objects.equals(archive.getFilePath(), installationArchiveDTO.getFilePath())) {
                return archive;
            }
        }
        // With no match the request is reported as a validation error, so the client gets 400
        // rather than a server error.
        this.logger.error("InstallationArchiveRestServiceImpl: try to import an unknown installation archive.");
        throw new InstallationValidationException("The installation archive is not one of the available archives.");
    }

    @SuppressWarnings("unused")
    protected void bindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
        this.installationManagerAdmin = installationManagerAdmin;
    }

    @SuppressWarnings("unused")
    protected void unbindInstallationManagerAdmin(final InstallationManagerAdmin admin) {
        // Only the currently bound service is cleared, so a late unbind does not drop a
        // replacement.
        if (installationManagerAdmin == admin) {
            this.installationManagerAdmin = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindInstallSwitcherService(final InstallationFileManager installSwitcherService) {
        this.installSwitcherService = installSwitcherService;
    }

    @SuppressWarnings("unused")
    protected void unbindInstallSwitcherService(final InstallationFileManager manager) {
        if (installSwitcherService == manager) {
            this.installSwitcherService = null;
        }
    }
}
