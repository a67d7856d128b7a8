package com.welvera.txa100.easy.channel.rest.mapper;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;

import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class ChannelExceptionMapper implements ExceptionMapper<ChannelException> {

    /** le logger */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(ChannelException e) {
        // The random id is the only link between the client's response body and the logged stack
        // trace, so the same value must go to both.
        UUID randomUUID = UUID.randomUUID();
        // The exception is passed after the placeholder argument, so SLF4J logs its stack trace
        // rather than formatting it into the message.
        logger.warn("Problem with Link REST API: {}", randomUUID.toString(), e);
        return Response.status(getStatus(e)).type(MediaType.TEXT_PLAIN).entity(randomUUID.toString()).build();
    }

    /**
     * A partir d'un type d'exception retourne un status http.
     * 
     * @param e  exception
     * @return une status http
     */
    private Response.Status getStatus(ChannelException e) {
        // Any exception without a code, or with a code other than PARAMETER_NOT_FOUND, becomes a
        // 500. The channel manager also throws the persistence codes (ENTITY_NOT_FOUND...).
        Response.Status result = Response.Status.INTERNAL_SERVER_ERROR;
        if (e.getExceptionCode() instanceof ChannelExceptionCode) {
            switch ((ChannelExceptionCode) e.getExceptionCode()) {
                case PARAMETER_NOT_FOUND:
                    result = Response.Status.BAD_REQUEST;
                    break;

                default:
                    break;
            }
        }
        return result;
    }
}
