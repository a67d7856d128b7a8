package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.parser;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Parser;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Activator;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;

import java.io.InputStream;
import java.util.ArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
* Wrapper for the {@link MappingParser} for easy external usage. 
* 
*/
public class MappingParserWrapper implements Parser<ArrayList<XMLMappingData>> {
    
    //parser actually used for the parse
    private MappingParser parser;
    
    //instance of the wrapper
    private static MappingParserWrapper instance;
    
    /**
     * Private so that instances come only from getInstance.
     */
    private MappingParserWrapper() {
        
    }
    
    /**
     * Stops the parser created by the latest parse call; before any parse there is none to stop.
     */
    public void stop() {
        if (parser != null) {
            parser.stop();
        }
    }

    /**
     * Each call replaces the parser field, so stop reaches only the most recent parser, and
     * concurrent parses share that one field.
     */
    public ArrayList<XMLMappingData> parse(Bundle bundle, InputStream stream, String fileName, Version version) throws Exception {
        parser = new MappingParser(bundle, fileName, Activator.getFIHelperOrThrowException());
        return parser.parseXML(stream);
    }
        
    /**
     * Lazy creation without synchronization: two threads racing here can each build an instance.
     */
    public static MappingParserWrapper getInstance() {
        if (instance == null) {
            instance = new MappingParserWrapper();
        }
        return instance;
    }
    
}
