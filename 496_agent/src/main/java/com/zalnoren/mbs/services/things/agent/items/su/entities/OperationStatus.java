/*
 * Immutable snapshot of a software management operation's state, returned by
 * SoftwareUpdatable.getLastOperation and getLastFailedOperation. It ties a correlation id to a
 * Status value, the affected module and software, an int progress, and a message and status code.
 * The constructor assigns every argument as given, so no range is enforced on progress and any
 * reference field may be null.
 */
package com.zalnoren.mbs.services.things.agent.items.su.entities;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Holds the status of the software management operation.
 *
 */
@Version("2.0.0")
public class OperationStatus {

    private final String correlationId;

    private final Status status;

    private final SoftwareModuleId softwareModule;

    private final List<DependencyDescription> software;

    private final int progress;

    private final String message;

    private final String statusCode;

    /**
     * The listed names follow parameter order, so any added field needs a matching entry at the
     * same position.
     */
    @Constructor({ "correlationId", "status", "softwareModule", "software", "progress", "message", "statusCode" })
    public OperationStatus(final String correlationId, final Status status, final SoftwareModuleId softwareModule,
                           final List<DependencyDescription> software, final int progress, final String message,
                           final String statusCode) {
        this.correlationId = correlationId;
        this.status = status;
        this.softwareModule = softwareModule;
        this.software = software;
        this.progress = progress;
        this.message = message;
        this.statusCode = statusCode;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public Status getStatus() {
        return status;
    }

    public SoftwareModuleId getSoftwareModule() {
        return softwareModule;
    }

    public List<DependencyDescription> getSoftware() {
        return software;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Steps of an operation's lifecycle: in-progress states for downloading, installing, removing
     * and canceling, each with a _WAITING variant, followed by outcome values such as DOWNLOADED,
     * INSTALLED, REMOVED, CANCEL_REJECTED and the FINISHED_ results.
     */
    public enum Status {

        STARTED,

        DOWNLOADING,

        DOWNLOADING_WAITING,

        DOWNLOADED,

        INSTALLING,

        INSTALLING_WAITING,

        INSTALLED,

        REMOVING,

        REMOVING_WAITING,

        REMOVED,

        CANCELING,

        CANCELING_WAITING,

        CANCEL_REJECTED,

        FINISHED_CANCELED,

        FINISHED_ERROR,

        FINISHED_SUCCESS,

        FINISHED_WARNING,

        FINISHED_REJECTED
    }
}
