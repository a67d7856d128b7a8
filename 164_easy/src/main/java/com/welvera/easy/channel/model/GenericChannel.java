/*
 * Channel whose function lives in one optional Parameter. setFunction stores the value as text and
 * records the user function id, and getAjs reads the value back as an integer. copy duplicates the
 * channel by passing its toMap output to a new instance's fromMap.
 */
package com.welvera.easy.channel.model;

import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

public class GenericChannel extends AbstractBasicChannel {

	private Parameter functionParameter; 

	public GenericChannel(Long id) {
		super(id);
		subunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
	}

	/**
	 * Both checks run before anything is changed, so a rejected call leaves the user function id
	 * and the parameter value as they were; for example, 5 is stored as "5".
	 */
	public void setFunction(Integer functionValue, int userFunctionId) throws ChannelException {
		if (functionValue == null) {
			throw new ChannelException("No value to set to function parameter", ChannelExceptionCode.PARAMETER_ERROR);
		}
		if (functionParameter == null) {
			throw new ChannelException("No function parameter in  channel", ChannelExceptionCode.PARAMETER_ERROR);
		}
		setUserFunctionId(userFunctionId);
		functionParameter.setValue(functionValue.toString());
	}

	/**
	 * The function is set first; if that throws, the subunit keeps its old value. Passing a null
	 * userFunctionId fails when it is unboxed.
	 */
	public void setFunction(Integer functionValue, Integer userFunctionId,Integer subunit) throws ChannelException {
		this.setFunction(functionValue, userFunctionId.intValue());
		this.setSubunit(subunit);
	}

	@Override
	public Parameter getFunctionParameter() {
		return this.functionParameter;
	}

	public void setFunctionParameter(Parameter functionParameter){
		this.functionParameter = functionParameter;
	}

	@Override
	public boolean isGenericChannel() {
		return true;
	}

	/**
	 * Gives 0 when there is no function parameter or it has no value; otherwise it converts the
	 * stored value to an int.
	 */
	public Integer getAjs() {
		Integer currentAjs = 0;
		if (functionParameter != null && functionParameter.getValue() != null) {
			currentAjs = functionParameter.getValue().intValue();
		}
		return currentAjs;
	}

	/**
	 * True only for a user function id greater than zero; 0 or a negative id means no function.
	 */
	@Override
	public boolean hasAFunction() {
		return getUserFunctionId().intValue() > 0;
	}

	@Override
	public Channel copy() {
		// If the map round-trip throws, the error is logged and the copy is returned anyway,
		// holding only what the constructor and any partly applied fromMap set.
		GenericChannel copy = new GenericChannel(this.id);
		try {
			copy.fromMap(this.toMap());
		} catch (PersistenceException e) {
			logger.error("error while cloning device channel" , e);
		}
		return copy;
	}

}
