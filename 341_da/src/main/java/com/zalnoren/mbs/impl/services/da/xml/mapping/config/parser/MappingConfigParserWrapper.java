package com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Parser;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfiguratorImpl;

import java.io.InputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Singleton wrapper class for {@link MappingConfigParser}. A new parser is created for every
 * parsed file.
 *
 */
public class MappingConfigParserWrapper implements Parser<MappingConfiguratorImpl> {
    //The real parser
    private MappingConfigParser parser;

    //The singleton instance
    private static MappingConfigParserWrapper instance;
    
    private MappingConfigParserWrapper()
    {
    	//Hide default constructor
    }

	@Override
	public void stop() {
		// The parser is only created in parse, so it may still be null if called before any parse.
		if (parser != null) {
			parser.stop();
		}
	}

	@Override
	public MappingConfiguratorImpl parse(Bundle bundle, InputStream stream, String fileName, Version version) throws Exception 
	{
		// A new parser per file keeps the file name in error messages correct; the field holds
		// only the last one, so stop reaches only that parser.
		parser = new MappingConfigParser(fileName);
        MappingConfiguratorImpl mappingConfig = parser.parseXML(stream);
        return mappingConfig;
	}
	
	public static MappingConfigParserWrapper getInstance()
	{
		// Lazy creation without synchronization; concurrent first calls can create more than one
		// instance.
		if(instance == null)
		{
			instance = new MappingConfigParserWrapper();
		}
		
		return instance;
	}
}
