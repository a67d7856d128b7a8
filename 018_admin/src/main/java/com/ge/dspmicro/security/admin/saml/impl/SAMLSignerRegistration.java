package com.ge.dspmicro.security.admin.saml.impl;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.impl.Activator;
import com.ge.dspmicro.security.admin.saml.api.ISAMLSigner;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * This class is used to register and activate the SAMLSignerService.
 * 
 * It listens for the loading of SecurityUtilService and creates and register the SAML Signer service   
 *
 */
public class SAMLSignerRegistration implements ServiceListener {


    private static Logger _logger = LoggerFactory.getLogger(SAMLSignerRegistration.class);
    private static final SecurityAdminResources _resources = SecurityAdminResources.getInstance();
    // created after the logger and resources so the constructor can report errors
    private static SAMLSignerRegistration _instance = new SAMLSignerRegistration();
    private BundleContext ctx;
    // signer registrations keyed by the utils service object each signer is bound to
    private final Map<Object, ServiceRegistration<?>> signerRegistrations =
            Collections.synchronizedMap(new IdentityHashMap<Object, ServiceRegistration<?>>());

    /**
     * The single instance is created at class load, so the first call triggers registration; later
     * calls do not register again.
     */
    public static SAMLSignerRegistration getInstance() {
        return _instance;
    }

    
	/**
	 * Expects the bundle of Activator to be started; otherwise getBundleContext returns null and
	 * the next line throws.
	 */
	private SAMLSignerRegistration() {
		ctx = FrameworkUtil.getBundle(Activator.class).getBundleContext();

		try {
			// first see if we can get the service at this time. This will occur if the bundle are started in a specific order
			ServiceReference<?> ref = ctx.getServiceReference(ISecurityUtils.class.getName());
			// With no reference yet, the listener waits for registration; with one, the signer is
			// registered immediately and the listener follows the service's departure.
			if (ref != null) {
				// The service may come from another class loader, so the type is checked before
				// the cast instead of assuming it.
				Object secUtilsObj = ctx.getService(ref);
				if (secUtilsObj instanceof ISecurityUtils) {
					registerSAMLSigner((ISecurityUtils)secUtilsObj);
				} else {
					_logger.error(_resources.getString("SAMLSignerRegistration.type_error"));
				}
			}
			// the listener waits for the service to come online, and follows its departure
			ctx.addServiceListener(this, FrameworkUtil.createFilter("(objectClass=" + ISecurityUtils.class.getName() + ")").toString());
		}
		catch (InvalidSyntaxException e) {
			// Only reached if the filter built from the class name is malformed; the signer is
			// then never registered.
			_logger.error(_resources.getString("SAMLSignerRegistration.error_creating_filter"));
        }
	}
	

	/*
	 * Implements the ServiceListener interface method for receiving service change events. In this case, if
	 * the service is registered then activate the SAML Signer service
	 * 
	 * (non-Javadoc)
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event) {
        
        // REGISTERED and UNREGISTERING are handled; MODIFIED is ignored. A signer is
        // unregistered when its utils service leaves.
        switch(event.getType()) {
	        // if the security admin service is registered then activate the signer
	        case ServiceEvent.REGISTERED:
	        	// Every new ISecurityUtils registration creates and registers another signer, so
	        	// several may exist at once.
	        	Object secUtilServiceObj = ctx.getService(event.getServiceReference());
	            if (!(secUtilServiceObj instanceof ISecurityUtils)) {
	            	_logger.error(_resources.getString("SAMLSignerRegistration.type_error"));
	            }
	            else {
	            	registerSAMLSigner((ISecurityUtils)secUtilServiceObj);
	            }
	            break;
	        case ServiceEvent.UNREGISTERING:
	        	Object departingObj = ctx.getService(event.getServiceReference());
	        	ServiceRegistration<?> signerReg = signerRegistrations.remove(departingObj);
	        	ctx.ungetService(event.getServiceReference());
	        	if (signerReg != null) {
	        		try {
	        			signerReg.unregister();
	        		} catch (IllegalStateException e) {
	        			// already unregistered
	        		}
	        	}
	            break;
	    }
	}
	
	
	/**
	 * This method creates and registers the ISAMLSigner interface
	 * 
	 * @param secUtils the security utils service
	 */
	private void registerSAMLSigner(ISecurityUtils secUtils) {
    	// Each call builds a fresh signer bound to this utils instance's configuration.
    	SAMLSignerServiceImpl signer = new SAMLSignerServiceImpl();
    	signer.setSecurityUtils(secUtils);
    	// register as the interface so others can get access to it
    	signerRegistrations.put(secUtils, ctx.registerService(ISAMLSigner.class.getName(), signer, null));
	}

}
