/*
 * Metatype-annotated configuration with four boolean switches, each defaulting to true. They
 * govern registration of the request filter, the HTTP error handler, the default HttpContext and
 * the login servlet. It extends ManagedService so an implementation can receive configuration
 * updates.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD( name = "Http Extender Configuration" )
public interface HttpExtenderConfiguration extends ManagedService {

	@Meta.AD( cardinality = 0, type = Meta.Type.Boolean, deflt = "true", description = "Controls the RequestFilter service registration" )
	boolean registerRequestFilter();

	@Meta.AD( cardinality = 0, type = Meta.Type.Boolean, deflt = "true", description = "Controls the HttpErrorHandler service registration" )
	boolean registerHttpErrorHandler();

	@Meta.AD( cardinality = 0, type = Meta.Type.Boolean, deflt = "true", description = "Controls the Default HttpContext service registration" )
	boolean registerDefaultHttpContext();

	@Meta.AD( cardinality = 0, type = Meta.Type.Boolean, deflt = "true", description = "Controls the Login Servlet registration" )
	boolean registerLoginServlet();
}
