/*
 * Lookup contract for mapping data. It creates V1 device info and converts V1 device info to V2.
 * It also resolves V1 measure data types, ETS device mappings by product id, and V2 translation
 * keys, properties, operations and currency codes.
 */
package com.welvera.domovea.mapping.service;

import com.welvera.domovea.mapping.ets.EtsDeviceMapping;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.info.DeviceInfoV2;
import com.welvera.domovea.mapping.info.DeviceOperationInfoV2;

public interface MappingService {

	DeviceInfoV1 createDeviceInfoV1();

	DeviceInfoV2 getDeviceInfoV2(DeviceInfoV1 deviceInfoV1) throws MappingUnmarshalException;

	String getMeasureDataTypeByTypeV1(int type) throws MappingUnmarshalException;

	EtsDeviceMapping getEtsDeviceMapping(String productId) throws MappingUnmarshalException;

	String getTranslationKeysV2(String type) throws MappingUnmarshalException;

	String getPropertyV2(String type, String cmd) throws MappingUnmarshalException;

	/**
	 * Takes a V2 type, a command and that command's parameter, and returns the operation data as a
	 * DeviceOperationInfoV2.
	 */
	DeviceOperationInfoV2 getOperationV2(String type, String cmd, String cmdParameter) throws MappingUnmarshalException;

	String getCurrencyCodeV2(String currencyType) throws MappingUnmarshalException;

}
