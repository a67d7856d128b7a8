/*
 * JAX-RS resource at /v1/system/installations for listing, reading, adding, copying, updating,
 * deleting, opening and exporting installations, and for reading the bus status. Each endpoint
 * delegates to the bound InstallationManagerAdmin and converts between Installation entities and
 * InstallationDTOs with one InstallationMapper instance. The methods add no error handling of
 * their own. An InstallationException from the manager propagates to InstallationExceptionMapper,
 * which chooses the HTTP status. The by-id and list GET endpoints carry @ETagCache.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.rest.installation.dto.InstallationDTO;
import com.welvera.knxng.rest.installation.dto.StatusInstallationOnBusDTO;
import com.welvera.knxng.rest.installation.mapper.InstallationMapper;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.utils.InstallationFileNameUtils;
import com.welvera.knxng.services.rest.installation.InstallationRestService;
import com.hg.osgi.fwk.jaxrsconnector.header.ETagCache;

import java.io.File;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/system/installations")
@Component(immediate = true)
@Properties({@Property(name = "javax.ws.rs", boolValue = true),
             @Property(name = "WebAppConfig.Category", value = "REST"),
             @Property(name = "WebAppConfig.FrontAlias", value = "/v1/system/installations"),
             @Property(name = "WebAppConfig.Name", value = "REST locations")})
@Service
public class InstallationRestServiceImpl
        implements InstallationRestService {

    @Reference
    private InstallationManagerAdmin installationManagerAdmin;

    // One mapper instance serves every request handled by this component.
    private final InstallationMapper installationMapper = new InstallationMapper();

    @GET
    @ETagCache
    @Path(value = "/{id}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public InstallationDTO getInstallation(@PathParam(value = "id") final Long id)
            throws InstallationException {
        // The manager looks the installation up by id; a not-found exception from it reaches the
        // exception mapper, which answers 404.
        return installationMapper.installationToInstallationDTO(installationManagerAdmin.getInstallationById(id));
    }

    @GET
    @ETagCache
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public List<InstallationDTO> getInstallations(@QueryParam(value = "id") final List<Long> ids) {
        // Ids come from repeated "id" query parameters, e.g. ?id=1&id=3 gives [1, 3]; how that
        // list is filtered, including when it is empty, is left to the manager.
        return installationMapper.installationsToInstallationDTOs(installationManagerAdmin.getInstallations(
                ids));
    }

    @GET
    @Path(value = "/current")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public InstallationDTO getCurrentInstallation()
            throws InstallationException {
        return installationMapper.installationToInstallationDTO(installationManagerAdmin.getCurrentInstallation());
    }

    @POST
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public InstallationDTO addInstallation(final InstallationDTO installationDTO)
            throws InstallationException {
        // The DTO is converted first, and the response is built from the installation the manager
        // returns, not from the request body.
        Installation installation = installationMapper.installationDTOToInstallation(installationDTO);
        return installationMapper.installationToInstallationDTO(installationManagerAdmin.addInstallation(installation));
    }

    @POST
    @Path(value = "/{id}/copy")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public InstallationDTO copyInstallation(@PathParam(value = "id") final Long id)
            throws InstallationException {
        return installationMapper.installationToInstallationDTO(installationManagerAdmin.copyInstallationById(id));
    }

    @PUT
    @Path(value = "/{id}")
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public InstallationDTO updateInstallation(@PathParam(value = "id") final Long id, final InstallationDTO installationDTO)
            throws InstallationException {
        Installation installation = installationMapper.installationDTOToInstallation(installationDTO);
        // The path id overrides any id carried in the body, so PUT /5 always targets installation
        // 5.
        installation.setId(id);

        return installationMapper.installationToInstallationDTO(installationManagerAdmin.updateInstallation(installation, false));
    }

    @DELETE
    @Path(value = "/{id}")
    @Override
    public void deleteInstallation(@PathParam(value = "id") final Long id)
            throws InstallationException {
        installationManagerAdmin.deleteInstallationById(id);
    }

    @POST
    @Path(value = "/{id}/open")
    @Override
    public void openInstallation(@PathParam(value = "id") final Long id)
            throws InstallationException {
        installationManagerAdmin.open(id);
    }

    // The installation is looked up first, so a bad id fails before any export. The manager then
    // writes the export and returns its path, and the download name comes from
    // InstallationFileNameUtils with the ".txa" extension.
    @POST
    @Path(value = "/{id}/exporthttp")
    @Produces(value = MediaType.APPLICATION_OCTET_STREAM)
    @Override
    public Response exportHttp(@PathParam(value = "id") final Long id)
            throws InstallationException {
        // Get the installation to export
        Installation installationToExport = installationManagerAdmin.getInstallationById(id);

        // export the installation
        java.nio.file.Path filePath = installationManagerAdmin.exportHttp(installationToExport);

        // Get installation file name
        String fileName = InstallationFileNameUtils.getInstallationFileName(installationToExport, ".txa");

        // Return the Response for the exported file name
        return getResponse(filePath, fileName).build();
    }

    // A null path yields 204 No Content with no body. Otherwise the answer is 200 with the file as
    // the entity, plus a Content-Disposition header asking the client to save it as an attachment
    // named fileName.
    private ResponseBuilder getResponse(final java.nio.file.Path filePath,
                                        final String fileName) {
        if (filePath != null) {
            // The anonymous subclass keeps the generic type File at runtime, so JAX-RS can pick a
            // writer for a File entity.
            GenericEntity<File> entity = new GenericEntity<File>(filePath.toFile()) {
            };
            ResponseBuilder responseBuilder = Response.ok(entity);
            responseBuilder.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            return responseBuilder;
        }
        return Response.noContent();
    }

    // The USB export is done entirely by the manager, and the endpoint returns no body.
    @POST
    @Path(value = "/{id}/exportusb")
    @Override
    public void exportUSB(@PathParam(value = "id") final Long id)
            throws InstallationException {
        // export the installation
        installationManagerAdmin.exportUsb(id);

    }

    @GET
    @Path(value = "/iscurrentonbus")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public StatusInstallationOnBusDTO isCurrentInstallationOnBus() {
        // The manager's bus status is reduced to its integer value in the DTO.
        StatusInstallationOnBusDTO result = new StatusInstallationOnBusDTO();
        result.setCurrentInstallationOnBus(installationManagerAdmin.getCurrentInstallationOnBus().getIntValue());
        return result;
    }

    @SuppressWarnings("unused")
    protected void bindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
        this.installationManagerAdmin = installationManagerAdmin;
    }

    @SuppressWarnings("unused")
    protected void unbindInstallationManagerAdmin(final InstallationManagerAdmin admin) {
        // Only the currently bound manager is cleared, so a late unbind does not remove a
        // replacement.
        if (this.installationManagerAdmin == admin) {
            this.installationManagerAdmin = null;
        }
    }
}
