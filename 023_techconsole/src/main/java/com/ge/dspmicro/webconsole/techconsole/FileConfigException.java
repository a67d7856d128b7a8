package com.ge.dspmicro.webconsole.techconsole;

/**
 * A technician console error about one file (a bad name, folder or content), carrying that
 * file's name so the reply can say which file failed.
 */
public class FileConfigException extends TechConsoleException {

    private static final long serialVersionUID = 1L;

    private final String fileName;

    /**
     * The file name is kept apart from the message, so a reply can report it whatever the message
     * text says.
     */
    public FileConfigException(String fileName, String message, Throwable cause) {
        super(message, cause);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
