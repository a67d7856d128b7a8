package com.zalnoren.mbs.impl.services.fim.permissions;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Provider
// After the general policy filter (2000), so that this context, which also checks the items, is the one set.
@Priority(2001)
@Component(service = ContainerRequestFilter.class)
public class RequestFilterImpl implements ContainerRequestFilter
{
	@Context
	private HttpServletRequest request;
	private PolicyAdmin policyAdmin;
	private ACCAdmin accAdmin;
	/**
	 * Concurrent map because items are added and removed by the dynamic reference while requests
	 * read it.
	 */
	private Map<String,FunctionalItem> items = new ConcurrentHashMap<>();
	
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException
	{
		// A new context per request binds the injected request to the shared item map and admin
		// services.
		PolicySecurityContext securityContext = new PolicySecurityContext(request, policyAdmin, accAdmin, items);
		requestContext.setSecurityContext(securityContext);
	}
	
	@Reference
	void setPolicyAdmin(PolicyAdmin policyAdmin) 
	{
		this.policyAdmin = policyAdmin;
	}
	@Reference
	void setACCAdmin(ACCAdmin accAdmin) 
	{
		this.accAdmin = accAdmin;
	}
	
	/**
	 * Dynamic multiple reference: items come and go at runtime and are keyed by UID, so a later
	 * item with the same UID replaces the earlier one.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void setFunctionalItem(FunctionalItem item)
	{
		items.put(item.getUID(), item);
	}
	
	void unsetFunctionalItem(FunctionalItem item)
	{
		// Removal is by UID only, so it also drops a different item that has since been registered
		// under the same UID.
		items.remove(item.getUID());
	}
}
