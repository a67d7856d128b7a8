/*
 * Holds the settings of one data-river send: content metadata, transfer and session ids, the
 * payload as either a stream or a file, the destination river's name, a content category and a
 * timestamp. The class keeps the values and does no checking of them.
 */
package com.ge.dspnet.datariver.common.util;

import com.ge.dspmicro.river.api.IRiverStatusCallback;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/**
 * One request to send content (a stream or a file) or a ping through a data river. Threads waiting for the
 * request to end wait on the object itself.
 */
public class DataRiverRequest {
    /**
     * Has no setter, so it is fixed by the two-argument constructor and stays null after the
     * no-argument one.
     */
    private String contentMimeType;
    private String contentDisposition;
    /**
     * Only read in this class: no constructor or setter assigns it, so getContentDescription
     * returns null.
     */
    private String contentDescription;
    private UUID transferUuid;
    private UUID sessionUuid;
    /**
     * The stream and the file are independent fields. Nothing here keeps only one of them set, so
     * a caller may fill both or neither.
     */
    private InputStream stream;
    private File file;
    private String destinationRiverName;
    private IRiverStatusCallback.ContentCategory contentCategory;
    /**
     * A plain long, so it is 0 until setTimestamp is called.
     */
    private long timestamp;

    public DataRiverRequest() {
    }

    /**
     * The content description and all other fields start null, and the timestamp starts at 0.
     */
    public DataRiverRequest(String contentMimeType, String contentDisposition) {
        this.contentMimeType = contentMimeType;
        this.contentDisposition = contentDisposition;
    }

    public String getContentMimeType() {
        return contentMimeType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public UUID getTransferUuid() {
        return transferUuid;
    }

    public void setTransferUuid(UUID transferUuid) {
        this.transferUuid = transferUuid;
    }

    public UUID getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(UUID sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getDestinationRiverName() {
        return destinationRiverName;
    }

    public void setDestinationRiverName(String destinationRiverName) {
        this.destinationRiverName = destinationRiverName;
    }

    public IRiverStatusCallback.ContentCategory getContentCategory() {
        return contentCategory;
    }

    public void setContentCategory(IRiverStatusCallback.ContentCategory contentCategory) {
        this.contentCategory = contentCategory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
