package com.ge.dspnet.datariver.send.impl;

import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspnet.datariver.common.util.DataRiverConfigManager;

/**
 * DataSendConfig defines the getters for the data send configuration properties
 *
 */

@Meta.OCD(name = "%dataSend.name")
public interface DataSendConfig {

	/**
	 * Property ids are the keys under which the configuration admin stores each value.
	 */
	public static final String RIVER_NAME_PROP = "com.ge.dspnet.datariver.send.river.name";
	/**
	 * Declared but not used by any attribute in this interface.
	 */
	public static final String RIVER_NAME_ID = "com.ge.dspnet.datariver.send.river.uuid";
	public static final String ROLE_PROP = "com.ge.dspnet.datariver.send.river.role";
	public static final String DOMAIN_ID_PROP = "com.ge.dspnet.datariver.send.domainid";
	public static final String TIMEOUT_PROP = "com.ge.dspnet.datariver.send.timeout";
	public static final String SERVICE_BIND_PORT_PROP = "com.ge.dspnet.datariver.send.bind.port";
	public static final String TARGET_PEER_PROP = "com.ge.dspnet.datariver.send.target.peer";
	public static final String PUBLIC_ADDRESS_PROP = "com.ge.dspnet.datariver.send.public.address";
	public static final String SECURE_TRANSFER_PROP = "com.ge.dspnet.datariver.send.secure.transfer";
	public static final String NETWORK_TYPE_PROP = "com.ge.dspnet.datariver.send.network.type";
	public static final String FILTER_EXPRESSION_PROP = "com.ge.dspnet.datariver.send.filter.expression";
	public static final String FILTER_PARAMETERS_PROP = "com.ge.dspnet.datariver.send.filter.parameters";
	public static final String PROPKEY_CHUNK_SIZE = "com.ge.dspnet.datariver.send.chunksize";
	public static final String PROPKEY_SEND_FROM_DIR = "com.ge.dspnet.datariver.send.search.directory";
	public static final String PROPKEY_USE_ENV_VAR = "com.ge.dspnet.datariver.send.use.environment.variables";

	/**
	 * Method for getting the riverName property. Option keys and default values are specified in this interface
	 * 
	 * @return the riverName value
	 */
	@Meta.AD(name = "%riverName.name", description = "%riverName.description", id = RIVER_NAME_PROP, required = true, deflt = "")
	public String riverName();

	/**
	 * 
	 * Method for getting the riverRole property. Option keys and default values are specified in this interface
	 * 
	 * @return the riverRole value
	 */
	@Meta.AD(name = "%riverRole.name", description = "%riverRole.description", id = ROLE_PROP, required = true, deflt = "M2C")
	public String riverRole();

	/**
	 * 
	 * Method for getting the domainId property. Option keys and default values are specified in this interface
	 * 
	 * @return the domainId value
	 */
	@Meta.AD(name = "%domainId.name", description = "%domainId.description", id = DOMAIN_ID_PROP, required = true, deflt = "0", min = "0")
	public int domainId();

	/**
	 * 
	 * Method for getting the timeout value. Option keys and default values are specified in this interface
	 * 
	 * @return the timeout value
	 */
	@Meta.AD(name = "%timeout.name", description = "%timeout.description", id = TIMEOUT_PROP, required = true, deflt = "30", min = "1")
	public int timeout();

	/**
	 * 
	 * Method for getting the secureTransfer value Option keys and default values are specified in this interface
	 * 
	 * @return the secure transfers value
	 */
	@Meta.AD(name = "%secureTransfer.name", description = "%secureTransfer.description", id = SECURE_TRANSFER_PROP, required = true, deflt = "true")
	public boolean secureTransfer();

	/**
	 * Default "LAN" has to match a NetworkType constant name, or converting the configuration
	 * fails.
	 */
	@Meta.AD(name = "%networkType.name", description = "%networkType.description", id = NETWORK_TYPE_PROP, required = true, deflt = "LAN")
	public DataRiverConfigManager.NetworkType networkType();

	/**
	 * 
	 * Method for getting the bind port value Option keys and default values are specified in this interface
	 * 
	 * @return the bind port value
	 */
	@Meta.AD(name = "%port.name", description = "%port.description", id = SERVICE_BIND_PORT_PROP, required = true, deflt = "9600", min = "0")
	public int bindPort();

	/**
	 * 
	 * Method for getting the initialPeer value Option keys and default values are specified in this interface
	 * 
	 * @return the initialPeer value
	 */
	@Meta.AD(name = "%targetPeer.name", description = "%targetPeer.description", id = TARGET_PEER_PROP, required = false, deflt = "")
	public String initialPeer();

	/**
	 * 
	 * Method for getting the publicAddress value Option keys and default values are specified in this interface
	 * 
	 * @return the publicAddress value
	 */
	@Meta.AD(name = "%publicAddress.name", description = "%publicAddress.description", id = PUBLIC_ADDRESS_PROP, required = false, deflt = "")
	public String publicAddress();

	/**
	 * Optional filter expression; empty by default.
	 */
	@Meta.AD(name = "%filteredExpression.name", description = "%filteredExpression.description", id = FILTER_EXPRESSION_PROP, required = false, deflt = "")
	public String filteredExpression();

	/**
	 * Optional filter parameters, paired with filteredExpression; empty by default.
	 */
	@Meta.AD(name = "%filteredParameter.name", description = "%filteredParameter.description", id = FILTER_PARAMETERS_PROP, required = false, deflt = "")
	public String filteredParameter();

	/**
	 * Default "MEDIUM" has to name a DataSendImpl.ChunkSize constant.
	 */
	@Meta.AD(name = "%chunkSize.name", description = "%chunkSize.description", id = PROPKEY_CHUNK_SIZE, required = true, deflt = "MEDIUM")
	DataSendImpl.ChunkSize chunkSize();

	/**
	 * Defaults to the relative directory "sends", resolved against the process working directory.
	 */
	@Meta.AD(name = "%sendsDirectory.name", description = "%sendsDirectory.description", id = PROPKEY_SEND_FROM_DIR, required = false, deflt = "sends")
	String sendsDirectory();

}
