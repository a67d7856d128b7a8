/*
 * Wraps a DDS data sample and reaches its metadata through reflection. The constructor finds the
 * sample's UmfMetaInformation-typed public field and keeps that field's value. Each getter and
 * setter then looks up a declared field by name on that value's runtime class. UUIDs are stored
 * there as strings and the version as an int, and reflection failures are wrapped in
 * CoreException.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IMetaInformation;

import java.lang.reflect.Field;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of dynamic class inspection for MetaInformation requirements
 * through JAVA reflection
 */
public class MetaInformationDDS implements IMetaInformation {
    private static Logger _logger = LoggerFactory.getLogger(MetaInformationDDS.class);
    private static final String META_INFORMATION_CLASS = "UmfMetaInformation";
    private static final String STREAM_ID_FIELD = "streamId";
    private static final String META_VERSION_FIELD = "metadataVersion";
    private static final String ENDPOINT_ID_FIELD = "endpointId";
    private Object dataObject;
    private Object umfMetaInformation;

    public MetaInformationDDS(Object dataObject) throws CoreException
    {

        if (dataObject == null) {
            throw new CoreException("Object was null.");
        }

        this.dataObject = dataObject;

        try {
            // Use dynamic inspection
            Class<?> typeClazz = dataObject.getClass();
            // getFields returns only public fields, including inherited ones, so a private
            // metadata field is never found.
            Field[] fields = typeClazz.getFields();
            
            // Walk through each field of this class
            Object umfField = null;
            for (Field theField : fields) {
                // If the field is a UmfMetaInformation class then use it.
                if (theField.getType().getSimpleName().equals(META_INFORMATION_CLASS)) {
                    umfField = theField.get(dataObject);
                    if (_logger.isDebugEnabled())
                    {
                    	_logger.debug("Data object " + META_INFORMATION_CLASS + " found =" + umfField);
                    }
                    break;
                }
            }
            
            // if the object does not contain a umfMetaInformation class, throw an exception
            if (umfField == null) {
                // A matching field whose value is null is treated the same as having no such
                // field.
                throw new CoreException("Object does not contain a " + META_INFORMATION_CLASS + " class.");
            }
            this.umfMetaInformation = umfField;
        }
        catch (SecurityException | IllegalAccessException | IllegalArgumentException ex) {
            throw new CoreException("Unable to filter object for " + META_INFORMATION_CLASS + " class", ex);
        }

    }

    /**
     * @return the dataObject
     */
    @Override
    public Object getDataObject()
    {
        return dataObject;
    }

    @Override
    public String toString()
    {
        // The output depends on the metadata object's own toString.
        return ("MetaInformation " + this.umfMetaInformation);
    }

    @Override
    public UUID getStreamId() throws CoreException
    {
        try {
            Class<?> metaInfoClass = this.umfMetaInformation.getClass();
            Field streamField;
            // getDeclaredField searches only the runtime class, not its superclasses, and no
            // setAccessible call is made, so a non-public field fails with IllegalAccessException.
            streamField = metaInfoClass.getDeclaredField(STREAM_ID_FIELD);
            // The field must hold a String, since the cast is unchecked; an unparsable string is
            // wrapped as a CoreException, so a stream id stored as "" by setStreamId(null) fails
            // here.
            return UUID.fromString((String) streamField.get(this.umfMetaInformation));
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            throw new CoreException("Unable to find field " + STREAM_ID_FIELD + " in " + umfMetaInformation, ex);
        }
    }

    @Override
    public void setStreamId(UUID streamId) throws CoreException
    {
        try {
            Class<?> metaInfoClass = this.umfMetaInformation.getClass();
            Field streamField;
            streamField = metaInfoClass.getDeclaredField(STREAM_ID_FIELD);
            // A null UUID is stored as an empty string, not as null.
            streamField.set(this.umfMetaInformation, streamId != null ? streamId.toString() : "");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            throw new CoreException("Unable to find field " + STREAM_ID_FIELD + " in " + umfMetaInformation, ex);
        }
    }

    @Override
    public int getMetadataVersion() throws CoreException
    {
        try {
            Class<?> metaInfoClass = this.umfMetaInformation.getClass();
            Field metaField;
            metaField = metaInfoClass.getDeclaredField(META_VERSION_FIELD);
            // getInt also accepts byte, short and char fields through widening; any other type
            // raises IllegalArgumentException, which is wrapped in CoreException.
            return metaField.getInt(this.umfMetaInformation);
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            throw new CoreException("Unable to find field " + META_VERSION_FIELD + " in " + umfMetaInformation, ex);
        }
    }

    @Override
    public void setMetadataVersion(int metadataVersion) throws CoreException
    {
        try {
            Class<?> metaInfoClass = this.umfMetaInformation.getClass();
            Field metaField;
            metaField = metaInfoClass.getDeclaredField(META_VERSION_FIELD);
            // The field must accept an int through widening (int, long, float or double);
            // otherwise the call fails and the error is wrapped in CoreException.
            metaField.setInt(this.umfMetaInformation, metadataVersion);
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            throw new CoreException("Unable to find field " + META_VERSION_FIELD + " in " + umfMetaInformation, ex);
        }
    }

    @Override
    public UUID getEndpointId() throws CoreException
    {
        try {
            Class<?> metaInfoClass = this.umfMetaInformation.getClass();
            Field endpointField;
            endpointField = metaInfoClass.getDeclaredField(ENDPOINT_ID_FIELD);
            // The same rules apply as for the stream id: the value must be a String in UUID
            // format, or a CoreException is thrown.
            return UUID.fromString((String) endpointField.get(this.umfMetaInformation));
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            throw new CoreException("Unable to find field " + ENDPOINT_ID_FIELD + " in " + umfMetaInformation, ex);
        }
    }

    @Override
    public void setEndpointId(UUID endpointId) throws CoreException
    {
        try {
            Class<?> metaInfoClass = this.umfMetaInformation.getClass();
            Field endpointField;
            endpointField = metaInfoClass.getDeclaredField(ENDPOINT_ID_FIELD);
            // A null endpoint id is written as "", which getEndpointId later rejects with a
            // CoreException.
            endpointField.set(this.umfMetaInformation, endpointId != null ? endpointId.toString() : "");
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            throw new CoreException("Unable to find field " + ENDPOINT_ID_FIELD + " in " + umfMetaInformation, ex);
        }
    }
}
