package com.hg.osgi.fwk.cloud.accesstoken.rest;

import com.hg.osgi.fwk.cloud.accesstoken.AccessTokenAdmin;
import com.hg.osgi.fwk.cloud.accesstoken.exceptions.AccessTokenException;
import com.hg.osgi.fwk.cloud.accesstoken.rest.dto.TokenDTO;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

//A path in the servlet space for which the REST service is registered under whiteboard model
@Path("/API/cloud/accesstokens")
@Component(
  // The component becomes active as soon as it's configured (no need of further activation)
  immediate=true,
  // Ignore 'Configuration Admin' needs (component active just after minimal 'deps' are met)
  configurationPolicy=ConfigurationPolicy.IGNORE,
  property=  {"javax.ws.rs:Boolean=true", "WebAppConfig.Category=REST", "WebAppConfig.FrontAlias=AccessToken", "WebAppConfig.Name=Access Token REST service"},
  service=Object.class)
public class AccessTokenRestService {

	// Mandatory static reference: the component activates only after an AccessTokenAdmin is bound,
	// so accessToken is set before any request is served.
	@Reference
  protected void setAccessToken(AccessTokenAdmin accessToken) {
	    this.accessToken = accessToken;
	}
  AccessTokenAdmin accessToken;
  
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public TokenDTO createOrUpdateToken(Map<String,String> info) throws AccessTokenException {
	  // Rejects a null or empty body before calling the admin service. The exception is returned
	  // to the client as a 400.
	  if(info == null || info.isEmpty())
		  throw new AccessTokenException("The properties cannot be null or empty, need at least deviceId.");
	  
	  // Only emptiness is checked here; whether deviceId is present is left to create.
	  return new TokenDTO(accessToken.create(info));//return a token
  }
}
