/*
 * Converts between DDS IDL messages and FCS data. An EndpointRegistration becomes a Properties set
 * holding its id, friendly name, each match criterion, and a template path built from the scrubbed
 * criterion values. An EndpointConfiguration is built for a create, update, delete or error
 * operation, carrying a file name and either the file's bytes or a serialized error Properties.
 * getScanFileName is the shared scrubber that makes criterion values usable as path segments.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.internal.FcsConfigOperationType;
import com.ge.dspnet.umf.core.api.internal.IFcsHelper;
import com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfiguration;
import com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.OperationType;
import com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointProperty;
import com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointRegistration;
import com.lornevex.dds.infrastructure.ByteSeq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Implementation of IFcsHelper for DDS.
 *
 */
public class FcsHelperDDS implements IFcsHelper
{
    @Override
    public Properties getFcsPropertiesFromMessage(Object registrationMessage) throws CoreException
    {
        if (registrationMessage instanceof EndpointRegistration)
        {
            EndpointRegistration reg = (EndpointRegistration) registrationMessage;
            Properties props = new Properties();
            StringBuilder sb = new StringBuilder();

            // Properties is a Hashtable and rejects null values, so umfId, friendlyName and every
            // criterion name and value must be non-null.
            props.put("fcs.registration.umfId", reg.umfId);
            props.put("fcs.registration.friendly.name", reg.friendlyName);
            
            // Set the template path and all key criteria
            for ( int i = 0;  i < reg.matchCriteria.size(); i++ )
            {
            	// build file path
            	EndpointProperty endProp = ((EndpointProperty)reg.matchCriteria.get(i));
            	// Each criterion is also stored under its own name, so a criterion named like one
            	// of the fcs.registration keys would overwrite that entry.
            	props.put(   endProp.name, endProp.value );
            	// Only the last path segment of the value is kept and scrubbed; for example,
            	// criteria "pump" and "rev:2" give "pump/rev_2/" when the separator is '/', always
            	// with a trailing separator.
            	sb.append(this.getScanFileName(endProp.value));
            	sb.append(File.separatorChar);
            }

            // Save the template path
            if ( sb.length() > 0 )
            {
            	props.put("fcs.registration.template.path", sb.toString());
            }
            else
            {
            	// When there are no match criteria, the literal "default" is used as the template
            	// path.
            	props.put("fcs.registration.template.path", "default");

            }

            return props;
        }
        else
        {
            // A null message also lands here, because instanceof is false for null.
            throw new CoreException("Expected " + EndpointRegistration.class + " but got " + registrationMessage);
        }
    }
    @Override
    public Object getConfigurationMessage(UUID umfId, FcsConfigOperationType type, Path path, Properties error) throws CoreException
    {
    	// Passing null bytes makes CREATE and UPDATE read their content from the path.
    	return getConfigurationMessage(umfId, type, path, null, error);
    }
    @Override
    public Object getConfigurationMessage(UUID umfId, FcsConfigOperationType type, Path path, byte[] configAsBytes, Properties error) throws CoreException
    {

        EndpointConfiguration config = new EndpointConfiguration();

        boolean readFile = false;
        config.umfId = umfId.toString();
        // A null type throws NullPointerException from the switch; the default case only catches
        // enum constants that are not listed.
        switch (type)
        {
            case CREATE:
                config.operation = OperationType.FCS_CREATE;
                readFile = true;
                break;
            case UPDATE:
                config.operation = OperationType.FCS_UPDATE;
                readFile = true;
                break;
            // DELETE and ERROR never set readFile, so they never carry file content.
            case DELETE:
                config.operation = OperationType.FCS_DELETE;
                break;
            case ERROR:
                config.operation = OperationType.FCS_ERROR;
                break;
            default:
                throw new CoreException("Operation type " + type + " not recognized.");
        }
        if (path != null )
        {
            // Only the file name is sent, not its directory.
            config.fileName = path.getFileName().toString();
            if (readFile)
            {
            	// If the contents is already provided in a byte array, use it otherwise read the file
                if (configAsBytes != null)
                {
                    // Bytes the caller supplies take priority over the disk, so the file need not
                    // exist for CREATE or UPDATE.
                    config.content = new ByteSeq(configAsBytes);
                }
                else
                {
                    try
                    {
                        config.content = new ByteSeq(Files.readAllBytes(path));
                    } 
                    catch (IOException ex)
                    {
                        throw new CoreException("Failed to read " + path + ". File may have been deleted in a future event.", ex);
                    }
                }
            }
        }
        else if ( type == FcsConfigOperationType.ERROR )
        {
            if (error != null)
            {
                // the error is a Properties list stored as the message content
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
                {
                    // The error Properties is serialized in the standard key=value text format,
                    // which the receiver must parse with Properties.load.
                    error.store(bos, null);
                    config.content = new ByteSeq(bos.toByteArray());
                }
                catch (IOException ex)
                {
                    throw new CoreException("Failed to read " + path + ". File may have been deleted in a future event.", ex);
                }
            }
        }

        // Fields that were not set keep the defaults of EndpointConfiguration.
        return config;
    }


	/**
	 * given a string, this method will create a filename by scrubbing any illegal
	 * characters from the filename and replacing them with an underscore(_)
	 *
     * @param fileName The file name to scrub and return the new file name.
	 * @return scrubbed file name;
	 */
	protected String getScanFileName( String fileName )
	{
		// A null input passes through as null, so the caller appends the text "null" to the
		// template path.
		if ( fileName == null )
		{
			return null;
		}

		boolean bFirstCharacter = true;
		StringBuffer strBuf = new StringBuffer();
		File theFile = new File(fileName);
		// File.getName drops any directory part first; for example, "../a b?.txt" is reduced to "a
		// b?.txt" and then becomes "a b_.txt".
		char[] chars = theFile.getName().toCharArray();
		
		for (int i = 0, length=chars.length; i < length; i++) 
		{
			switch (chars[i]) 
			{
			    case '"':
			    case '*':
			    case '\\':
			    case '<':
			    case '>':
			    case '?':
			    case '|':
			    case '/':
			    case ':':
			    case '#':
			    case '$':
			    case '%':
			    case '&':
			    case '!':
			    case '@':
			    case '=':
			    case '\'':
			    case ';':
			    case '\t':
			    case ',':
			    case '(':
			    case ')':
					// Each listed character is replaced by exactly one underscore, so the output
					// length always equals the length of the input name.
					strBuf.append("_");
					break;
			    default:
			    	if (bFirstCharacter && chars[i] == '.') 
			    	{
			    		// A leading dot is replaced so the result is never a hidden or relative
			    		// name; for example, ".cfg" becomes "_cfg", while "a.cfg" keeps its dot.
			    		strBuf.append("_");
				    } 
			    	else if ( chars[i] > 127)
			    	{
			    		// Any character above 127 (non-ASCII) becomes an underscore; for example,
			    		// "é" becomes "_".
			    		strBuf.append("_");
			    	}
			    	else
			    	{
			    		strBuf.append(chars[i]);
			    	}
			    
				    break;
			}
			
			// This is cleared after the first character whatever that character was, so only
			// position zero receives the dot rule.
			bFirstCharacter = false;
		}
		
		return strBuf.toString();
	}


}
