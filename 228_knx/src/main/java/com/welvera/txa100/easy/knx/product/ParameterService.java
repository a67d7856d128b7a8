/*
 * Reads and writes device parameters at individual addresses, singly or as lists, failing with
 * ChannelException.
 */
package com.welvera.txa100.easy.knx.product;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Parameter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

public interface ParameterService {
	public Parameter  readParameter(IndividualAddress deviceUnicastAddress, Parameter parameter) throws ChannelException;
	/**
	 * Needs no device address: it works from an already held propertyValue byte array and the
	 * given parameter list.
	 */
	public List<Parameter> readParameters(byte[] propertyValue, List<Parameter> parameterList) throws ChannelException;
	public void writeParameter(IndividualAddress deviceUnicastAddress, Parameter parameter)throws ChannelException;
	/**
	 * Low-level overload that writes a raw byte block at an interface object index, property id,
	 * offset and element count instead of a Parameter.
	 */
	public void writeParameter(IndividualAddress individualAddressDevice, int interfaceObjectIndex, int propertyValueID, int offset, int numberOfElements, byte[] binaryInformationBlockValue) throws ChannelException;
	public void writeParameters(IndividualAddress deviceUnicastAddress, List<Parameter> parameterList)throws ChannelException;
	/**
	 * Takes a byte code array, an upper byte for a second telegram and a separate list of date
	 * parameters.
	 */
	public void writePrivateParameters(IndividualAddress individualAddressPrivateProduct, byte[] byteCodeArray,
			int upperByteSecondTelegram, List<Parameter> dateParametersList) throws ChannelException;
	
	public String getMediaProperty();
	
	/**
	 * Maps a raw BigInteger value of the given parameter to a BigDecimal.
	 */
	public BigDecimal convertParameterValueForTxaIfNecessary(Parameter parameterConcerned, BigInteger tempValue) throws ChannelException;
}
