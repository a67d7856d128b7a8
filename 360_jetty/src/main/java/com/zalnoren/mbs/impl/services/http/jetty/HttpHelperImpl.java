/*
 * Implements HttpHelper on top of an HttpServiceRuntime, and only getAliases and getMimeType give
 * answers; the other methods throw UnsupportedOperationException. getAliases walks the runtime DTO
 * for every servlet context. For each servlet and resource it collects the first pattern together
 * with the id of the bundle that registered it. That id comes from a lookup of the DTO's service
 * id through the bundle context.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.MimeTypes;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.runtime.HttpServiceRuntime;
import org.osgi.service.http.runtime.dto.ResourceDTO;
import org.osgi.service.http.runtime.dto.ServletContextDTO;
import org.osgi.service.http.runtime.dto.ServletDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelperImpl implements HttpHelper{
	private static final Logger  LOGGER = LoggerFactory.getLogger(HttpHelperImpl.class);
	private final HttpServiceRuntime runtime;
	private final BundleContext bc;

	public HttpHelperImpl(final BundleContext bc, final HttpServiceRuntime httpServiceRuntime) {
		this.bc = bc;
		this.runtime = httpServiceRuntime;
	}
	
	@Override
	public AliasProperties[] getAliases() {
		// The runtime DTO and the service lookups run with this bundle's permissions.
		return AccessController.doPrivileged(new PrivilegedAction<AliasProperties[]>() {

			@Override
			public AliasProperties[] run() {
				final ServletContextDTO[] servletsDTOs = runtime.getRuntimeDTO().servletContextDTOs;
				// A HashSet drops entries that AliasPropertiesImpl considers equal.
				Set<AliasProperties> result = new HashSet<>();
				for (int i = 0; i < servletsDTOs.length; i++) {
					final ServletContextDTO dto = servletsDTOs[i];
					addServletAliasProperties(result, dto.servletDTOs);
					addResourceAliasProperties(result, dto.resourceDTOs);
				}
				// A runtime with no contexts yields an empty array.
				return result.toArray(new AliasProperties[result.size()]);
			}
		});
	}

	@Override
	public byte[] getHttpOutput(byte[] httpInput) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void process(InputStream is, OutputStream os, boolean isSecure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void process(InputStream is, OutputStream os, boolean isSecure,
			boolean useCallerPrivileges) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void process(Socket socket, boolean isSecure) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRedirectPage(String page) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRedirectPage() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMimeType(String resource) {
		// Looks up Jetty's built-in extension table, which gives null for an extension it does not
		// know.
		return MimeTypes.getDefaultMimeByExtension(resource);
	}

	@Override
	public HttpSession createSession(String userName) {
		throw new UnsupportedOperationException();
	}

	private void addServletAliasProperties(final Collection<AliasProperties> result, final ServletDTO[] servletDTOs){
		for(ServletDTO dto : servletDTOs){
			final long bundleId = getBundleId(dto.serviceId);
			// Only the first pattern is reported; a servlet with patterns "/a" and "/b" appears as
			// "/a", and one with no patterns is skipped.
			if(dto.patterns != null && dto.patterns.length > 0){
				result.add(new AliasPropertiesImpl(bundleId, dto.patterns[0]));
			}
		}
	}

	private void addResourceAliasProperties(final Collection<AliasProperties> result, final ResourceDTO[] resourceDTOs){
		for(ResourceDTO dto : resourceDTOs){
			final long bundleId = getBundleId(dto.serviceId);
			if(dto.patterns != null && dto.patterns.length > 0){
				// Resource entries also carry the resource prefix.
				result.add(new AliasPropertiesImpl(bundleId, dto.patterns[0], dto.prefix));
			}
		}
	}

	private long getBundleId(long serviceId){
		// A negative id such as -42 is looked up as 42.
		serviceId = Math.abs(serviceId);
		String serviceFilter = "(service.id="+serviceId+")"; 
		try {
			// A null class name matches services of any class.
			ServiceReference<?>[] references = this.bc.getAllServiceReferences(null, serviceFilter);
			// Zero or several matches yield -1 instead of a bundle id.
			if(references == null || references.length != 1){
				LOGGER.warn("Expected one referecnce for service with ID {}, but found {}!",
						Long.valueOf(serviceId), Integer.valueOf(references != null ? references.length : 0));
				return -1;
			}
			return references[0].getBundle().getBundleId();
		} catch (InvalidSyntaxException ex) {//not happening
			LOGGER.error("Invalid service filter: {}!",serviceFilter, ex);
			return -1;
		}
	}
}
