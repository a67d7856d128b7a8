/*
 * Known installation file types, each tied to its file extension without a leading dot.
 */
package com.welvera.knxng.services.rest.installation.impl;

import com.welvera.knxng.services.installation.exception.InstallationException;

public enum InstallationFileTypeEnum {
    TXA("txa"),
    TXH("txh");

    private String fileExtension;

    InstallationFileTypeEnum(final String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Matching ignores case, so "TXH" and "txh" both give TXH; any other value, null included,
     * raises an InstallationException.
     */
    public static InstallationFileTypeEnum getEnum(final String fileExtension) throws InstallationException {
        for (InstallationFileTypeEnum type : values()) {
            if (type.getFileExtension().equalsIgnoreCase(fileExtension)) {
                return type;
            }
        }
        throw new InstallationException("Unknown installation file extension: '" + fileExtension + "'");
    }
}
