package com.ge.predixmachine.fcs.commons.config;

import java.nio.file.Path;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.ser.std.ToStringSerializer;

/**
 * One properties file of an include chain: its path and whether it is a configuration file (as
 * opposed to a file that only includes others). Two infos are equal when both parts are.
 */
public class PropertiesFileInfo {

    private final Path filePath;
    private final boolean isConfiguration;

    /**
     * The fields are final, so Jackson fills them through this constructor, with the path read by
     * PathDeserializer.
     */
    @JsonCreator
    public PropertiesFileInfo(@JsonProperty("filePath") @JsonDeserialize(using = PathDeserializer.class) Path filePath,
            @JsonProperty("isConfiguration") boolean isConfiguration) {
        this.filePath = filePath;
        this.isConfiguration = isConfiguration;
    }

    /**
     * Written as the path's toString, so the JSON holds a plain string.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Path getFilePath() {
        return filePath;
    }

    public boolean getIsConfiguration() {
        return isConfiguration;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PropertiesFileInfo)) {
            return false;
        }
        PropertiesFileInfo other = (PropertiesFileInfo) obj;
        // A null path equals only another null path, and the flags must also match.
        return isConfiguration == other.isConfiguration
                && (filePath == null ? other.filePath == null : filePath.equals(other.filePath));
    }

    @Override
    public int hashCode() {
        // Matches equals: equal infos give equal hashes, e.g. a null path with true gives 1.
        return (filePath == null ? 0 : filePath.hashCode()) * 31 + (isConfiguration ? 1 : 0);
    }

    @Override
    public String toString() {
        // Shows only the path, so two unequal infos that differ only in the flag print alike.
        return String.valueOf(filePath);
    }
}
