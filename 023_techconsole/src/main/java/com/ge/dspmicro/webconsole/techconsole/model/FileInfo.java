package com.ge.dspmicro.webconsole.techconsole.model;

/**
 * Name, size in bytes and time (milliseconds since 1970) of a file the technician console lists,
 * uploads or deletes.
 */
public class FileInfo {

    private String fileName;
    /**
     * Bytes and timestamp read 0 until set. The timestamp uses the same unit as File.lastModified.
     */
    private long bytes;
    private long timestamp;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
