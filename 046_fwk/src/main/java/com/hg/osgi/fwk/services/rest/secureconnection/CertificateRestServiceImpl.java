/*
 * REST resource under /API/network/certificate that forwards each call to the bound HttpsAdmin.
 * GET returns the certificate summary as JSON, GET /publickey returns the exported key as plain
 * text, and POST /reset triggers an admin reset and answers 200 with an empty body.
 */
package com.hg.osgi.fwk.services.rest.secureconnection;

import com.hg.osgi.fwk.rest.secureconnection.dto.CertificateDTO;
import com.hg.osgi.fwk.services.secureconnection.HttpsAdmin;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/API/network/certificate")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Property(name = "javax.ws.rs", boolValue = true)
public class CertificateRestServiceImpl {

	@Reference
	HttpsAdmin httpsAdmin;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public CertificateDTO getCertificate() {
		// When getCertificateData returns null, the DTO comes back with all fields null.
		return new CertificateDTO(httpsAdmin.getCertificateData());
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/publickey")
	public String getPublicKey() {
		return httpsAdmin.exportPublicKey();
	}

	@POST
	@Path("/reset")
	public Response reset() {
		httpsAdmin.reset();
		return Response.ok().build();
	}

	protected void bindHttpsAdmin(HttpsAdmin httpsAdmin) {
		this.httpsAdmin = httpsAdmin;
	}

	/**
	 * Clears the field only if the departing service is the one held, so a replacement bound
	 * before the old one is unbound stays in place.
	 */
	protected void unbindHttpsAdmin(HttpsAdmin httpsAdmin) {
		if (this.httpsAdmin == httpsAdmin) {
			this.httpsAdmin = null;
		}
	}

}
