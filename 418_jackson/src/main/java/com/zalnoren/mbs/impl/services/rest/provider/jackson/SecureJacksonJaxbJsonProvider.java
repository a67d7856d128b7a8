/*
 * Extends Jackson's JAXB-aware JSON provider so reads and writes run through PrivilegedRunner with
 * this object as dispatcher when a security manager is installed, and directly otherwise. Both
 * paths reach readFromInternal or writeToInternal: readFrom and writeTo pack their arguments into
 * an Object array with an operation code, and dispatchPrivileged unpacks it by index. Reading
 * buffers the body so a parse failure can be logged with its bytes; writing logs ErrorDescription
 * entities and failures. isWriteable also accepts ErrorDescription types for any media type.
 */
package com.zalnoren.mbs.impl.services.rest.provider.jackson;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.zalnoren.mbs.services.rest.error.ErrorDescription;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Consumes("*/*")
@Produces("*/*")
public class SecureJacksonJaxbJsonProvider extends JacksonJaxbJsonProvider implements PrivilegedDispatcher {

    /**
     * Operation codes for dispatchPrivileged; each selects the parameter layout packed by readFrom
     * or writeTo.
     */
    private static final int READ_OBJECT = 0;
    private static final int WRITE_OBJECT = 1;

    /**
     * Prefix of the IOException message used when a checked exception other than IOException
     * escapes reading or writing.
     */
    private static final String WRAPPED_EXCEPTION = "Thrown an IOException wrapping the following real checked Exception: ";
    private final static Logger LOG = LoggerFactory.getLogger(SecureJacksonJaxbJsonProvider.class);

    /**
     * Error descriptions are written (as JSON) for any media type, also the text/plain or
     * application/octet-stream that a request without an Accept header gets.
     */
    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
            final MediaType mediaType) {
        return super.isWriteable(type, genericType, annotations, mediaType) || ErrorDescription.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(final Object t, final Class<?> rawType, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType,
            final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException {
        try {
            if (System.getSecurityManager() != null) {
                // Packs seven arguments in the order dispatchPrivileged unpacks them for
                // WRITE_OBJECT; changing one side requires changing the other.
                PrivilegedRunner.doPrivileged(null, this, WRITE_OBJECT, new Object[] { t, rawType, genericType,
                        annotations, mediaType, httpHeaders, entityStream });
            } else {
                writeToInternal(t, rawType, genericType, annotations, mediaType, httpHeaders, entityStream);
            }
        } catch (Exception e) {
            // IOException and RuntimeException pass through unchanged; any other checked
            // exception, say one of class X, becomes an IOException whose message is
            // WRAPPED_EXCEPTION followed by X's class name, with X as cause, so the method keeps
            // its declared throws clause.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new IOException(WRAPPED_EXCEPTION + e.getClass().getName(), e);
            }
        }
    }

    @Override
    public Object readFrom(final Class<Object> rawType, final Type genericType, final Annotation[] annotations,
            final MediaType mediaType, final MultivaluedMap<String, String> httpHeaders,
            final InputStream entityStream) throws IOException {
        try {
            if (System.getSecurityManager() != null) {
                // Six arguments, entityStream at index 5, as READ_OBJECT expects.
                return PrivilegedRunner.doPrivileged(null, this, READ_OBJECT, new Object[] { rawType, genericType,
                        annotations, mediaType, httpHeaders, entityStream });
            } else {
                return readFromInternal(rawType, genericType, annotations, mediaType, httpHeaders, entityStream);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new IOException(WRAPPED_EXCEPTION + e.getClass().getName(), e);
            }
        }
    }

    /**
     * Reads the whole request body into memory first, so the raw bytes are still available to log
     * if Jackson fails to parse them; memory use grows with body size.
     */
    private Object readFromInternal(Class<Object> rawType, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws Exception {
        if (entityStream == null) {
            throw new IllegalArgumentException("The entityStream argument cannot be null");
        }
        InputStream inputStream = null;
        byte[] toByteArray = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // An empty body gives a zero-length array and an empty stream, which the parent reader
            // then handles.
            IOUtils.copy(entityStream, baos);
            toByteArray = baos.toByteArray();
            inputStream = new ByteArrayInputStream(toByteArray);
        } catch (Exception e) {
            LOG.error("Unexpected exception occurred while trying to save the stream!");
            throw e;
        }
        try {
            // The parent reads the in-memory copy, since the original stream is already drained.
            return super.readFrom(rawType, genericType, annotations, mediaType, httpHeaders, inputStream);
        } catch (Exception exc) {
            ErrorDescriptionUtils.logReadFromJsonException(toByteArray, exc, LOG);
            throw exc;
        }
    }

    /**
     * Unpacks the Object array by fixed index; the layouts must match those built in readFrom and
     * writeTo, or a cast or index error occurs.
     */
    @SuppressWarnings("unchecked")
    public Object dispatchPrivileged(int type, Object payload, Object second, Object third, Object fourth)
            throws Exception {
        Object[] params = (Object[]) payload;

        switch (type) {
        case READ_OBJECT:
            Class<Object> rawType = (Class<Object>) params[0];
            Type genericType = (Type) params[1];
            Annotation[] annotations = (Annotation[]) params[2];
            MediaType mediaType = (MediaType) params[3];
            MultivaluedMap<String, String> httpHeaders = (MultivaluedMap<String, String>) params[4];
            InputStream entityStream = (InputStream) params[5];

            return readFromInternal(rawType, genericType, annotations, mediaType, httpHeaders, entityStream);
        case WRITE_OBJECT:
            Object t = params[0];
            rawType = (Class<Object>) params[1];
            genericType = (Type) params[2];
            annotations = (Annotation[]) params[3];
            mediaType = (MediaType) params[4];
            MultivaluedMap<String, Object> objHttpHeaders = (MultivaluedMap<String, Object>) params[5];
            OutputStream outputStream = (OutputStream) params[6];

            writeToInternal(t, rawType, genericType, annotations, mediaType, objHttpHeaders, outputStream);
            return null;
        }

        // An unknown type code only logs and returns null, so a read would yield null.
        LOG.error("Wrong 'type' parameter of dispatchPrivileged(...) method!");
        return null;
    }

    /**
     * Rejects a null entity, logs ErrorDescription entities before writing, logs any serialization
     * failure with the object and rethrows it, and closes the output stream in every case.
     */
    private void writeToInternal(Object obj, Class<?> rawType, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws Exception {
        if (obj == null) {
            // IllegalArgumentException is a RuntimeException, so writeTo rethrows it unwrapped.
            throw new IllegalArgumentException("The obj parameter cannot be null");
        }

        if (obj instanceof ErrorDescription) {
            ErrorDescriptionUtils.logErrorDescription((ErrorDescription) obj, LOG);
        }
        try {
            super.writeTo(obj, rawType, genericType, annotations, mediaType, httpHeaders, entityStream);
        } catch (Exception exc) {
            ErrorDescriptionUtils.logWriteToJsonException(obj, exc, LOG);
            throw exc;
        } finally {
            // The stream is closed even after a successful write, and an error on close is
            // discarded so it cannot replace the outcome of the write.
            if (entityStream != null) {
                try {
                    entityStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
