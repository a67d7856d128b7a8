/*
 * Metatype configuration that is read when the web-app resources are registered. Its two
 * attributes set the alias prefix for each app and choose whether the resources get a
 * permission-checking HttpContext.
 */
package com.hg.osgi.fwk.clients.webapp.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "WebApp registration configuration", 
                       description = "The different properties to configure the WebApp registration")
public @interface WebAppRegistrationConfig {
    
    /**
     * The value is joined directly to app.name, so "/" plus "shop" gives the alias "/shop".
     */
    @AttributeDefinition(name = "Base url",
                         description = "The url where the http resources are registered.")
    String baseUrl() default "/";

    @AttributeDefinition(name = "Enable Http Permissions",
                         description = "True the Http permissions are enabled, False otherwise.")
    boolean enableHttpPermissions() default true;

}
