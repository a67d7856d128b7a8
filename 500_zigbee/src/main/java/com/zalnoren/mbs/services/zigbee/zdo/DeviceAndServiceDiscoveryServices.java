/*
 * Declares request and response pairs for ZDO discovery and binding. Each get…Payload method turns
 * addresses and options into the bytes of one request. The parse method for the same request turns
 * the reply's payload into a typed response, whose status and source network address come from
 * BaseResponse.
 */
package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The ZDO device and service discovery services: build the request payloads and parse the responses
 * of address, descriptor, endpoint, match and bind requests.
 */
public interface DeviceAndServiceDiscoveryServices {

	byte[] getActiveEndpointsRequestPayload(byte[] networkAddress);

	byte[] getComplexDescriptionRequestPayload(byte[] networkAddress);

	/**
	 * With isExtendedRequestType set, the reply also lists associated devices, starting at
	 * startIndex; AddressResponse.getAssociatedDevicesList returns them.
	 */
	byte[] getIEEEAddressRequestPayload(byte[] nwkAddress, boolean isExtendedRequestType, int startIndex);

	byte[] getMatchDescriptionRequestPayload(byte[] networkAddress, int profileId, int[] inClusterList, int[] outClusterList);

	byte[] getNWKAddressRequestPayload(byte[] IEEEAddress, boolean isExtendedRequestType, int startIndex);

	byte[] getNodeDescriptorRequestPayload(byte[] networkAddress);

	byte[] getPowerDescriptionRequestPayload(byte[] networkAddress);

	byte[] getSimpleDescriptorRequestPayload(byte[] networkAddress, int endpoint);

	byte[] getUserDescriptorRequestPayload(byte[] networkAddress);

	ActiveEndpointResponse parseActiveEndpointResponse(byte[] payload);

	ComplexDescriptorResponse parseComplexDescriptorResponse(byte[] payload);

	AddressResponse parseIEEEAddressResponse(byte[] payload);

	MatchDescriptionResponse parseMatchDescriptionResponse(byte[] payload);

	AddressResponse parseNWKAddressResponse(byte[] payload);

	NodeDescriptorResponse parseNodeDescriptorResponse(byte[] payload);

	PowerDescriptorResponse parsePowerDescriptorResponse(byte[] payload);

	SimpleDescriptorResponse parseSimpleDescriptorResponse(byte[] payload);

	UserDescriptorResponse parseUserDescriptorResponse(byte[] payload);

	/**
	 * bindingMode is read as in BindingEntry: 1 takes a 2-byte group destAddr, and 3 takes an
	 * 8-byte IEEE destAddr plus destEp.
	 */
	byte[] getBindRequestPayload(byte[] srcIEEEAddr, int srcEp, int clusterId, int bindingMode, byte[] destAddr, int destEp);

	byte[] getReplaceDeviceRequestPayload(byte[] oldIEEEAddr, int oldEp, byte[] newIEEEAddr, int newEp);

	byte[] getUnbindRequestPayload(byte[] srcIEEEAddr, int srcEp, int clusterId, int destAddrMode, byte[] destAddr, int destEp);

	/**
	 * Bind, replace and unbind replies hold only a status and a network address, so all three
	 * share BaseResponse.
	 */
	BaseResponse parseBindResponse(byte[] payload);

	BaseResponse parseReplaceDeviceResponse(byte[] payload);

	BaseResponse parseUnbindResponse(byte[] payload);
}
