/*
 * Grants an HTTP request only if the default context's own check passes and a policy service is
 * present. It then maps the session's remote user to role identities and checks a
 * RemoteServicePermission on the request URI with action WS. The activator's default context and
 * policy service are read on every call, so requests are refused while either is absent. On
 * success the identities become current, and the context may be recorded with ACCAdmin. No
 * resources or MIME types are supplied.
 */
package com.zalnoren.mbs.impl.services.policy.http.context;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.RemoteServicePermission;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.IOException;
import java.net.URL;
import java.security.AccessControlContext;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

class PolicyHttpContext implements HttpContext {
	
	Activator activator;
	
	ACCAdmin accAdmin;
	
	PolicyHttpContext( Activator activator )
	{
		this.activator = activator;
		// Copied once at construction; a later change to the activator's field is not seen here.
		this.accAdmin = activator.accAdmin;
	}

	@Override
	public boolean handleSecurity(
			HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		// Read into locals so a concurrent removal cannot null them partway through the check.
		HttpContext defCtx = activator.defaultCtx;
		PolicyAdmin pa = activator.pa;
		
		if( defCtx != null 
				&& defCtx.handleSecurity(request, response) 
				&& pa != null )
		{
			//check the policy for the specific user and request
			String user = (String) request.getSession().getAttribute( HttpContext.REMOTE_USER );
			// An unauthenticated session means refusal.
			if( user == null ) 
			{
				return false;
			}

			try
			{
				List<Identity> identities = pa.findIdentities( user ,
						Activator.ID_TYPE_ROLE , 
						null );
				
				if( identities == null || identities.size() == 0)
				{
					return false;
				}

				AccessControlContext acc = pa.getComplexACC( identities );					
				// checkPermission throws on denial; the catch below turns that into false.
				acc.checkPermission( new RemoteServicePermission( request.getRequestURI() ,
						Activator.ACTION ) );
				
				pa.updateCurrentIdentities(identities);

				//register the access control context with the ACC Admin service
				if (accAdmin != null) {
					String securityId = null;
					// The first identity of the role type supplies the security id; if none
					// matches, nothing is recorded but access is still granted.
					for (Identity id : identities) {
						if (id.getType().equals(Activator.ID_TYPE_ROLE)) {
							securityId = id.getUID();
							break;
						}
					}
					if (securityId != null) {
						accAdmin.addSecurityId(securityId, acc);
					}
				}
				
				return true;
			}
			catch( Throwable pe )
			{
				pe.printStackTrace();
				Activator.LOG.warn( "Error checking policy for {}" , user , pe);
				return false;
			}
			
		}

		return false;
	}

	@Override
	public URL getResource(String name) {
		return null;
	}

	@Override
	public String getMimeType(String name) {
		return null;
	}

}
