package com.zalnoren.mbs.services.cameras.control;

/**
 * Holds information about local or remote storage location available to store
 * recorded data. Has required "pid" property that uniquely identify this
 * storage, "type" property that is the RecordStorageService class name and
 * optional "description".
 *
 */
public interface RecordStorageInfo {
    
    /**
     * Get the pid of the storage service
     * @return the pid of the storage service
     */
    public String getPID();

    /**
     * Get the type of the storage service
     * @return the type of the storage service
     */
    public String getType();

    /**
     * Get the description of the storage service
     * @return The description of the storage service
     */
    public String getDescription();
}
