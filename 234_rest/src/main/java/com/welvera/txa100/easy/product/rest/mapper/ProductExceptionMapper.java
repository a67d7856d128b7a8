/*
 * Turns a ProductException thrown by a REST resource into an HTTP response. It logs the exception
 * at warn level under a fresh random UUID and returns that UUID as the plain-text body, so an id a
 * client reports can be matched to the log entry. getStatus picks the status: not-found or
 * already-exists codes give 400, any other or missing code gives 500.
 */
package com.welvera.txa100.easy.product.rest.mapper;

import com.welvera.easy.product.exception.ProductException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;

import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper between {@code ProductException} and {@code Response}.
 */
@Provider
@Component
@Service
@Property(name = "Publish", value = "true")
public class ProductExceptionMapper implements ExceptionMapper<ProductException> {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * {@inheritDoc}
	 */
    @Override
	public Response toResponse(final ProductException e) {
	    final UUID randomUUID = UUID.randomUUID();
		// The UUID fills the single placeholder, and slf4j logs the trailing exception argument
		// with its stack trace.
		this.logger.warn("Problem with Product REST API: {}", randomUUID.toString(), e);
		return Response
					   .status(this.getStatus(e))
					   .type("text/plain")
					   .entity(randomUUID.toString())
					   .build();
	  }

	/**
	 * Return HTTP status code from product exception.
	 *
	 * @param e
	 *            the exception.
	 * @return the HTTP status code.
	 */
	private Status getStatus(final ProductException e) {
		// The null check comes first so the equals calls below cannot throw on an exception built
		// without a code.
		if (e.getExceptionCode() == null) {
			return Status.INTERNAL_SERVER_ERROR;
		} else if (e.getExceptionCode().equals(ConfigurationExceptionCode.ENTITY_NOT_FOUND)
				|| e.getExceptionCode().equals(ConfigurationExceptionCode.ENTITY_EXISTS)) {
			return Status.BAD_REQUEST;
		} else {
			return Status.INTERNAL_SERVER_ERROR;
		}
	}

}
