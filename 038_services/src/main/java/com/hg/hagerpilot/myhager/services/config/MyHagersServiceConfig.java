/*
 * OSGi metatype definition of the settings that MyWelveraServiceImpl reads on activation and on
 * every change: a base URI, credentials, an origin and path suffixes for the endpoints. Each
 * endpoint URL is the base URI followed directly by its suffix.
 */
package com.hg.hagerpilot.myhager.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "MyHagersServiceConfig", description = "Configuration object used to parameter the MyWelveraService")
public @interface MyHagersServiceConfig {

	@AttributeDefinition(name = "myproducthub.baseuri", description = "MyProductHub base uri.")
	String myProductHubBaseURI() default "https://integ-api.iot-platform.example";

	/**
	 * Joined with the password as "login:password" and Base64-encoded into the Basic Authorization
	 * header.
	 */
	@AttributeDefinition(name = "myproducthub.login", description = "MyProductHub login.")
	String myProductHubLogin();

	/**
	 * Written into any HasOriginRequest whose origin is still null when it is sent.
	 */
	@AttributeDefinition(name = "myproducthub.origin", description = "MyProductHub Application origin.")
	String myProductHubOrigin();

	@AttributeDefinition(name = "myproducthub.password", description = "MyProductHub password.")
	String myProductHubPassword();

	@AttributeDefinition(name = "myproducthub.iotlogin.suffix", description = "MyProductHub IoT Login URI suffixe.")
	String myProductHubIoTLoginURISuffixe();

	@AttributeDefinition(name = "myproducthub.revoke.suffix", description = "MyProductHub revoke suffixe.")
	String myProductHubIoTRevokeURISuffixe();

	@AttributeDefinition(name = "myproducthub.addservice.suffix", description = "MyProductHub add service suffixe.")
	String myProductHubIoTAddServiceURISuffixe();
	
	@AttributeDefinition(name = "myproducthub.register.suffix", description = "MyProductHub register suffixe.")
	String myProductHubIoTRegisterURISuffixe();
	
	/**
	 * Serial numbers are resolved relative to this URL, so a trailing slash matters:
	 * ".../handover/" with "SN1" gives ".../handover/SN1", while ".../handover" gives ".../SN1".
	 */
	@AttributeDefinition(name = "myproducthub.preparehandover.suffix", description = "MyProductHub prepare handover suffixe.")
	String myProductHubIoTPrepareHandoverURISuffixe();
	
	@AttributeDefinition(name = "myproducthub.finalizehandover.suffix", description = "MyProductHub finalize handover suffixe.")
	String myProductHubIoTFinalizeHandoverURISuffixe();
	
	@AttributeDefinition(name = "myproducthub.setinfo.suffix", description = "MyProductHub set info suffixe.")
	String myProductHubIoTSetInfoURISuffixe();
	
	@AttributeDefinition(name = "myproducthub.mailingaccountcreation.suffix", description = "MyProductHub mailing account creation suffixe.")
	String myProductHubIoTAccountCreationURISuffixe();

}
