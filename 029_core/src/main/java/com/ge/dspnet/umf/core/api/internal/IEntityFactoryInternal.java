/*
 * Factory for internal UMF objects: metadata from edge data, FCS endpoint registration, the FCS
 * registration and configuration topics, an FCS helper, and DataRiver controllers.
 * Config-to-bundle binding is also done here. Its users get these objects without naming concrete
 * classes.
 */
package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IMetaInformation;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.TransportType;

import java.util.Set;

/**
 * Construction interface for UMF entities
 */
public interface IEntityFactoryInternal {

    IMetaInformation getMetaInformation(Object edgeData) throws CoreException;

    IEndpointRegistration getEndpointRegistration(IEndpointConfig endpointConfig);
    
    /**
     * Both FCS topic methods take the same parameters: domain, endpoint config, the discovery and
     * transfer transport sets, a timeout and a deadline timeout, both in seconds.
     */
    ITopic getFcsRegistrationTopic(int domainId,IEndpointConfig endpointConfig,Set<TransportType> discoveryTransports,Set<TransportType> transferTransports, int timeOutSeconds, int deadlineTimoutSeconds);
    
    ITopic getFcsConfigurationTopic(int domainId, IEndpointConfig endpointConfig, Set<TransportType> discoveryTransports, Set<TransportType> transferTransports, int timeOutSeconds, int deadlineTimeOutSeconds);
    
    IFcsHelper getFcsHelper();

	boolean bindConfigurationToBundle(String fcsEndpointId, String bundleName);
	
	/**
	 * Receives a DataRiverControllerParameters object, so any field the caller left unset arrives
	 * as null, 0 or false.
	 */
	IDataRiverController getDataRiverController(DataRiverControllerParameters  controllerParams);
}
