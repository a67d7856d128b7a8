/*
 * Immutable value describing one artifact of a software module: its file name, size in a long,
 * download links and checksums. Instances are built through the constructor marked with
 * @Constructor, whose name list gives the property name for each parameter by position; the fields
 * are final, so their references cannot be reassigned, but the maps are kept as passed rather than
 * copied.
 */
package com.zalnoren.mbs.services.things.agent.items.su.actions;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.things.agent.items.su.entities.Links;

import java.util.Map;

public class SoftwareArtifactAction {
    private final String              filename;
    private final Map<String, Links>  download;
    private final Map<String, String> checksums;
    private final long                size;

    /**
     * These names must stay in the same order as the parameters (filename, size, download,
     * checksums), even though the fields are declared in a different order.
     */
    @Constructor({"filename", "size", "download", "checksums"})
    public SoftwareArtifactAction(String filename, long size, Map<String, Links> download,
                                  Map<String, String> checksums) {
        this.filename = filename;
        this.size = size;
        this.download = download;
        this.checksums = checksums;
    }

    public String getFilename() {
        return filename;
    }

    public Map<String, Links> getDownload() {
        return download;
    }

    public Map<String, String> getChecksums() {
        return checksums;
    }

    public long getSize() { return size; }

    public enum Protocol {
        HTTP,
        HTTPS,
        FTP,
        SFTP;
    }

    public enum Hash {
        SHA1,
        MD5,
        SHA256;
    }
}
