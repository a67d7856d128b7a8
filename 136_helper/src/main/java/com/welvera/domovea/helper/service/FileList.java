package com.welvera.domovea.helper.service;

/**
 * Description plus a set of file paths, read from a JSON descriptor.
 */
public interface FileList {

    /**
     * @return File list description
     */
    String getDescription();

    /**
     * @return Paths of the file to act onto
     */
    String[] getPaths();
}
