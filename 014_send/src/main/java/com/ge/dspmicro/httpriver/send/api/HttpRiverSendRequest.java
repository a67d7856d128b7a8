package com.ge.dspmicro.httpriver.send.api;

import java.io.InputStream;
import java.util.UUID;

import org.apache.http.entity.ContentType;

/**
 * One piece of content to send through the HTTP river, with its own transfer id and the
 * content type, disposition and description that go with it.
 */
public class HttpRiverSendRequest {

    /**
     * Fixed at construction, so each request has its own id. This is the id send returns.
     */
    private final UUID transferId = UUID.randomUUID();
    private final InputStream stream;
    /**
     * application/octet-stream unless set. Setting null passes null on to the river.
     */
    private ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
    private String contentDisposition;
    private String contentDescription;
    /** File name given to the data part; the river uses a default one when this is null. */
    protected String fileName;

    /**
     * @param stream the data to send; read when the request is sent
     */
    public HttpRiverSendRequest(InputStream stream) {
        this.stream = stream;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public InputStream getStream() {
        return stream;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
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

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    /**
     * No setter exists; only subclasses set this, through the protected field. Otherwise it is
     * null.
     */
    public String getFileName() {
        return fileName;
    }
}
