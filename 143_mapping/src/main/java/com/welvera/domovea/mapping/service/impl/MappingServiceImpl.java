/*
 * Provides the mapping lookups as an OSGi Declarative Services component, which starts a
 * MappingExtenderBundleTracker on activation and closes it on deactivation. Each V1-to-V2 query
 * gets the cached device mapping from the tracker and delegates to it. As a result a
 * MappingUnmarshalException surfaces when no bundle has supplied a mapping file or parsing fails.
 * ETS lookups are passed straight to the tracker.
 */
package com.welvera.domovea.mapping.service.impl;

import com.welvera.domovea.mapping.ets.EtsDeviceMapping;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.exception.MappingV1FactoryException;
import com.welvera.domovea.mapping.impl.JAXBDomoveaMapping;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.info.DeviceInfoV2;
import com.welvera.domovea.mapping.info.DeviceOperationInfoV2;
import com.welvera.domovea.mapping.info.impl.DeviceInfoV1Impl;
import com.welvera.domovea.mapping.info.impl.DeviceInfoV2Factory;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.mapping.v1.device.DeviceMapping;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = MappingService.class)
public class MappingServiceImpl implements MappingService {
	
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Created in activate and set back to null in deactivate; every lookup dereferences it, so
	 * lookups rely on activate having run.
	 */
	private MappingExtenderBundleTracker mappingExtenderBundleTracker;
	
	public MappingServiceImpl() {	
	}
	
	@Activate
	protected void activate(ComponentContext cc) {
		logger.debug("[Mapping Service] activating.");

		mappingExtenderBundleTracker = new MappingExtenderBundleTracker(cc.getBundleContext());
		// open() makes the tracker call addingBundle for bundles already in a matching state, so
		// existing mapping bundles are recorded before the service logs that it is active.
		mappingExtenderBundleTracker.open();
			
		logger.info("[Mapping Service] activated.");
	}

	@Deactivate
    protected void deactivate() {
		logger.debug("[Mapping Service] deactivating.");

		if (mappingExtenderBundleTracker != null) {
			mappingExtenderBundleTracker.close();
			// Dropping the reference after close makes a repeated deactivate skip the close.
			mappingExtenderBundleTracker = null;
		}

		logger.info("[Mapping Service] deactivated.");
    }
	
	@Override
	public DeviceInfoV1 createDeviceInfoV1() {
		// Needs no mapping data and works even before any mapping bundle is present.
		return new DeviceInfoV1Impl();
	}
	
	@Override
	public String getMeasureDataTypeByTypeV1(int type) throws MappingUnmarshalException {
		return getExtensionMapping().getMeasureDataTypeByTypeV1(type);
	}

	@Override
	public DeviceInfoV2 getDeviceInfoV2(DeviceInfoV1 infoV1) throws MappingUnmarshalException {
		
		DeviceInfoV2 infoV2 = null;
		
		// Returns null in three cases: null input, no mapping for the type/usage pair, or a
		// factory failure; only MappingUnmarshalException from loading the mapping propagates.
		if (infoV1 != null){
			
			DeviceMapping deviceMapping = getExtensionMapping().getDeviceMappingByIdV1(infoV1.getType(), infoV1.getUsage());

			if(deviceMapping != null){

				try {
					
					infoV2 = DeviceInfoV2Factory.createWithInfoV1AndMapping(infoV1, deviceMapping);
				} catch (MappingV1FactoryException e) {
					// The factory exception is logged at info level and swallowed, leaving infoV2
					// null.
					logger.info("[Mapping Service] Create DeviceInfoV2 Exception :'"+e);
				}			
			} else {
				logger.info("[Mapping Service] getDeviceInfoV2() type '"+infoV1.getType()+"' / usage '"+infoV1.getUsage()+"' UNKNOWN");				
			}
		} else {
			logger.info("[Mapping Service] getDeviceInfoV2() ERROR (infoV1 == NULL)");
		}
		
		return infoV2;
	}

	private JAXBDomoveaMapping getExtensionMapping() throws MappingUnmarshalException {
		// The first call parses the device mapping file; later calls reuse the tracker's cached
		// object.
		return mappingExtenderBundleTracker.getExtensionMapping();
	}

	/**
	 * Returns null when no ETS bundle is tracked or it has no file for this product reference.
	 */
	public EtsDeviceMapping getEtsDeviceMapping(String productRefId) throws MappingUnmarshalException {
		return mappingExtenderBundleTracker.getEtsDeviceMapping(productRefId);
	}

	@Override
	public String getTranslationKeysV2(String idV1) throws MappingUnmarshalException {
		return getExtensionMapping().getTranslationKeysV2(idV1);
	}

	@Override
	public String getCurrencyCodeV2(String currencyCodeV1) throws MappingUnmarshalException {
		return getExtensionMapping().getCurrencyCodeV2(currencyCodeV1);
	}
	
	@Override
	public String getPropertyV2(String typeV1, String propertyV1) throws MappingUnmarshalException {
		return getExtensionMapping().getPropertyV2(typeV1, propertyV1);
	}
	
	@Override
	public DeviceOperationInfoV2 getOperationV2(String typeV1, String operationV1, String parameterV1) throws MappingUnmarshalException {
		return getExtensionMapping().getOperationV2(typeV1, operationV1, parameterV1);
	}
}
