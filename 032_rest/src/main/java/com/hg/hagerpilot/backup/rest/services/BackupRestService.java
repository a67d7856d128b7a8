package com.hg.hagerpilot.backup.rest.services;

import com.hg.hagerpilot.backup.descriptors.BackupDescriptor;
import com.hg.hagerpilot.backup.exceptions.BackupServiceException;
import com.hg.hagerpilot.backup.services.BackupService;

import java.io.File;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API that allow to launch backups and retrieve the backup archive, list
 * backups and restore them.
 */
@Component(property = {
                        "javax.ws.rs:Boolean=true",
                        "WebAppConfig.Category=REST",
                        "WebAppConfig.FrontAlias=Backup",
                        "WebAppConfig.Name=Backup REST service"
}, service = Object.class, immediate = true, configurationPolicy = ConfigurationPolicy.IGNORE)
@Path("/API/backup")
public class BackupRestService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** The {@link BackupService} service */
    private BackupService backupService;

    /**
     * Sets the backup service instance.
     *
     * @param backupService The backup service instance to set
     */
    @Reference
    protected void setBackupService(BackupService backupService) {
        this.backupService = backupService;
    }

    /**
     * Call {@link BackupService#backup()} to get archive that contains all
     * backup files
     *
     * @return Response which contains backup archive instance, or NOT_FOUND if
     *         no archive was produced.
     * @throws BackupServiceException if the backup cannot be performed.
     */
    @POST
    @Path("/backup")
    @Produces({ MediaType.APPLICATION_OCTET_STREAM })
    public Response backup() throws BackupServiceException {
        logger.debug("Backup starting by REST API.");

        // Runs the whole backup inside the request, so the response is only sent once the archive
        // has been produced.
        String filePath = backupService.backup();
        File resource = (filePath != null) ? new File(filePath) : null;

        // A null path from the service is the only case mapped to NOT_FOUND; a path to a file that
        // does not exist still goes on to the OK response.
        if (resource == null) {
            return Response.status(Status.NOT_FOUND).entity("Media not found").build();
        }

        ResponseBuilder response = Response.ok(resource, MediaType.APPLICATION_OCTET_STREAM);
        // The file name is sent unquoted, so a name containing spaces or semicolons may be cut
        // short by the client.
        response.header("Content-Disposition", "attachment; filename=" + resource.getName());

        logger.debug("Backup finished by REST API.");

        return response.build();
    }

    /**
     * Call {@link BackupService#updateRestorePoint()} to create restore point.
     *
     * @return Response with HTTP status OK.
     * @throws BackupServiceException if the restore point cannot be performed.
     */
    @POST
    @Path("/updaterestorepoint")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response updateRestorePoint() throws BackupServiceException {
        logger.debug("Updating restore point by REST API.");

        backupService.updateRestorePoint();

        logger.debug("Restore point finished by REST API.");

        return Response.ok().build();
    }

    /**
     * Call {@link BackupService#getBackups()} to get backup descriptors.
     *
     * @return Backup descriptors list.
     * @throws BackupServiceException if the backup operation fails.
     */
    @GET
    @Path("/getbackups")
    @Produces({ MediaType.APPLICATION_JSON })
    public List<BackupDescriptor> getBackups() throws BackupServiceException {
        logger.debug("Get backup descriptors by REST API.");

        return backupService.getBackups();
    }

    /**
     * Call {@link BackupService#restoreResourceBackup(String)} to restore
     * backup by folder UID.
     *
     * @param uidResource The backup folder UID.
     * @return Response with HTTP status OK.
     * @throws BackupServiceException if the restore operation fails.
     */
    @POST
    @Path("/restore/{uid}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response restore(@PathParam("uid") String uidResource) throws BackupServiceException {
        logger.debug("Restoring by REST API.");

        // The UID from the path is passed on unchecked; an unknown UID is left to the service,
        // whose exception becomes a 400 response.
        backupService.restoreResourceBackup(uidResource);

        logger.debug("Restore finished by REST API.");

        return Response.ok().build();
    }

    /**
     * Checks if is a backup running.
     *
     * @return true, if there is a backup running, otherwise false.
     */
    @GET
    @Path("/isbackuprunning")
    public boolean isBackupRunning() {
        return backupService.isBackupRunning();
    }

    /**
     * Checks if is a restore running.
     *
     * @return true, if there is a restoring running, otherwise false.
     */
    @GET
    @Path("/isrestorerunning")
    public boolean isRestoreRunning() {
        return backupService.isRestoreRunning();
    }

    /**
     * Checks if is busy. Shorthand for
     * {@link BackupRestService#isBackupRunning()} and
     * {@link BackupRestService#isRestoreRunning()}
     *
     * @return true, if it is busy, otherwise false.
     */
    @GET
    @Path("/isbusy")
    public boolean isBusy() {
        // Two separate calls, so the state can change between them; the result reflects each check
        // at its own moment, not one atomic snapshot.
        return backupService.isBackupRunning() || backupService.isRestoreRunning();
    }
}
