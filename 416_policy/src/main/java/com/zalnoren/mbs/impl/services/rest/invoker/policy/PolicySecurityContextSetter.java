/*
 * Request filter that, at priority 2000 (the value of Priorities.AUTHORIZATION), replaces each
 * request's security context with a PolicySecurityContext backed by this filter's PolicyAdmin.
 */
package com.zalnoren.mbs.impl.services.rest.invoker.policy;

import com.zalnoren.mbs.services.policy.PolicyAdmin;

import java.io.IOException;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(2000)
public class PolicySecurityContextSetter implements ContainerRequestFilter {

    @Context
    HttpServletRequest request;
    PolicyAdmin policyAdmin;
    /**
     * When false, filter returns early and leaves the request's existing security context in
     * place.
     */
    boolean isOpen = true;

    public PolicySecurityContextSetter(PolicyAdmin policyAdmin) {
        this.policyAdmin = policyAdmin;
    }

    @Override
    public synchronized void filter(ContainerRequestContext requestContext) throws IOException {
        if (! isOpen) {
            return;
        }
        // The context keeps a reference to this filter, so it reads request and policyAdmin at the
        // moment it is queried.
        final PolicySecurityContext securityContext = new PolicySecurityContext(this);
        requestContext.setSecurityContext(securityContext);
    }
}
