/*
 * Wraps a JAX-RS Response so that reading or buffering the entity runs inside
 * AccessController.doPrivileged, with the permissions of this class's protection domain instead of
 * those of every caller on the stack. Status, header, link, cookie and metadata getters,
 * getEntity, hasEntity and close pass straight through to the wrapped response. Extending Response
 * lets the wrapper stand wherever a Response is expected.
 */
package com.zalnoren.mbs.services.rest.client.jersey;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Response decorator: reading and buffering the entity, which runs the message body readers of
 * other bundles, is done with this bundle's privileges; every other call goes to the wrapped
 * response.
 */
public class SecureResponse extends Response {
	private final Response response;

	public SecureResponse(Response response) {
		this.response = response;
	}

	@Override
	public int getStatus() {
		return response.getStatus();
	}

	@Override
	public StatusType getStatusInfo() {
		return response.getStatusInfo();
	}

	@Override
	public Object getEntity() {
		// Not privileged: it returns what the wrapped response already holds, without reading the
		// stream.
		return response.getEntity();
	}

	@Override
	public <T> T readEntity(final Class<T> entityType) {
		// doPrivileged stops the permission walk at this frame, so callers of readEntity need no
		// permissions of their own for the reading. Runtime exceptions from the reader pass
		// through unchanged.
		return AccessController.doPrivileged(new PrivilegedAction<T>() {
			public T run() {
				return response.readEntity(entityType);
			}
		});
	}

	@Override
	public <T> T readEntity(final GenericType<T> entityType) {
		// Same as the Class form, for generic entity types such as a List of some element type.
		return AccessController.doPrivileged(new PrivilegedAction<T>() {
			public T run() {
				return response.readEntity(entityType);
			}
		});
	}

	@Override
	public <T> T readEntity(final Class<T> entityType, final Annotation[] annotations) {
		// The annotations are passed on to the wrapped response unchanged, together with the type.
		return AccessController.doPrivileged(new PrivilegedAction<T>() {
			public T run() {
				return response.readEntity(entityType, annotations);
			}
		});
	}

	@Override
	public <T> T readEntity(final GenericType<T> entityType, final Annotation[] annotations) {
		return AccessController.doPrivileged(new PrivilegedAction<T>() {
			public T run() {
				return response.readEntity(entityType, annotations);
			}
		});
	}

	@Override
	public boolean hasEntity() {
		return response.hasEntity();
	}

	@Override
	public boolean bufferEntity() {
		// The boolean is boxed to fit PrivilegedAction and unboxed on return; it is the wrapped
		// response's answer as to whether the entity was buffered.
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				return Boolean.valueOf(response.bufferEntity());
			}
		}).booleanValue();
	}

	@Override
	public void close() {
		// Closing runs without a privileged block.
		response.close();
	}

	@Override
	public MediaType getMediaType() {
		return response.getMediaType();
	}

	@Override
	public Locale getLanguage() {
		return response.getLanguage();
	}

	@Override
	public int getLength() {
		return response.getLength();
	}

	@Override
	public Set<String> getAllowedMethods() {
		return response.getAllowedMethods();
	}

	@Override
	public Map<String, NewCookie> getCookies() {
		return response.getCookies();
	}

	@Override
	public EntityTag getEntityTag() {
		return response.getEntityTag();
	}

	@Override
	public Date getDate() {
		return response.getDate();
	}

	@Override
	public Date getLastModified() {
		return response.getLastModified();
	}

	@Override
	public URI getLocation() {
		return response.getLocation();
	}

	@Override
	public Set<Link> getLinks() {
		return response.getLinks();
	}

	@Override
	public boolean hasLink(String relation) {
		return response.hasLink(relation);
	}

	@Override
	public Link getLink(String relation) {
		return response.getLink(relation);
	}

	@Override
	public Link.Builder getLinkBuilder(String relation) {
		return response.getLinkBuilder(relation);
	}

	@Override
	public MultivaluedMap<String, Object> getMetadata() {
		return response.getMetadata();
	}

	@Override
	public MultivaluedMap<String, String> getStringHeaders() {
		return response.getStringHeaders();
	}

	@Override
	public String getHeaderString(String name) {
		return response.getHeaderString(name);
	}
}
