package com.zalnoren.mbs.impl.services.da.config.parser;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Parser;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;

import java.io.InputStream;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * ConfigParser wrapper that provides parsing of device configurations.
 */
public class ParserWrapper implements Parser<List<DeviceConfiguration>> {

    /**
     * Replaced on every parse, so stop affects only the parser of the latest call.
     */
    private ConfigParser parser;
    private static ParserWrapper instance;

    private ParserWrapper() {
        // singleton
    }

    @Override
    public void stop() {
        // The parser is only created in parse, so it may still be null if called before any parse.
        if (parser != null) {
            parser.stop();
        }
    }

    /**
     * Parses the provided config file and builds a {@link DeviceConfiguration} hierarchy.
     *
     * @param fileName The file name of the parsed config.
     * @param fileVersion The version found in the file.
     * @return The parsed device configurations.
     */
    @Override
    public List<DeviceConfiguration> parse(Bundle bundle, InputStream stream, String fileName, Version fileVersion)
            throws Exception {
        // A new parser per call carries the file name and version of that file only; concurrent
        // calls overwrite this field.
        parser = new ConfigParser(fileName, fileVersion);
        return parser.parseXML(stream);
    }

    /**
     * Lazy creation without synchronization; concurrent first calls may create separate instances.
     */
    public static ParserWrapper getInstance() {
        if (instance == null) {
            instance = new ParserWrapper();
        }

        return instance;
    }
}
