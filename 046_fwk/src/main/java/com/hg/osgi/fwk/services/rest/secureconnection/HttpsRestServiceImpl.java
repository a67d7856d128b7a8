/*
 * REST resource under /API/network/https that reads and changes the HTTPS state through the bound
 * HttpsAdmin. GET builds an HttpsDTO from the current enabled and redirect flags. PUT hands the
 * requested flags to the ThreadPoolManager, so the HTTP call returns before the change is applied.
 * Both references are set and cleared by their bind/unbind pairs.
 */
package com.hg.osgi.fwk.services.rest.secureconnection;

import com.hg.osgi.fwk.rest.secureconnection.dto.HttpsDTO;
import com.hg.osgi.fwk.services.secureconnection.HttpsAdmin;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/API/network/https")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Property(name = "javax.ws.rs", boolValue = true)
public class HttpsRestServiceImpl {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	HttpsAdmin httpsAdmin;

	@Reference
	ThreadPoolManager threadPoolManager;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public HttpsDTO getHttps() {
		logger.debug("getHttps rest method called.");
		return new HttpsDTO(httpsAdmin.isHttpsServiceEnabled(), httpsAdmin.isHttpRedirected());
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void setHttps(final HttpsDTO https) {
		logger.debug("setHttps rest method called.");
		// An absent body changes nothing, and the void method still ends in a success response.
		if (https == null) {
			logger.debug("setHttps parameter is null, return");
			return;
		}

		// The change runs on a pool thread, so the PUT reply says nothing about whether it
		// succeeded. The service state is applied before the redirect flag.
		threadPoolManager.execute(new Runnable() {

			@Override
			public void run() {
				httpsAdmin.setHttpsServiceState(https.isEnabled());
				httpsAdmin.redirectHttp(https.isHttpRedirected());
			}

		}, "Thread for https admin requests");
	}

	protected void bindHttpsAdmin(HttpsAdmin httpsAdmin) {
		this.httpsAdmin = httpsAdmin;
	}

	protected void unbindHttpsAdmin(HttpsAdmin httpsAdmin) {
		if (this.httpsAdmin == httpsAdmin) {
			this.httpsAdmin = null;
		}
	}

	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	/**
	 * Uses the same identity check as unbindHttpsAdmin: only the instance currently held is
	 * cleared.
	 */
	protected void unbindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		if (this.threadPoolManager == threadPoolManager) {
			this.threadPoolManager = null;
		}

	}

}
