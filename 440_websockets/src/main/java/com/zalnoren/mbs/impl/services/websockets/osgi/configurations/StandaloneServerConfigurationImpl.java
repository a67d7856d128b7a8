/*
 * Holds one set of standalone server settings as a ManagedService. updated reads each key from the
 * dictionary and converts it with the matching Configurable converter, passing the static default
 * as the fallback; a null dictionary resets every field to its default. The accessors then answer
 * the StandaloneServerConfiguration interface from these fields.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class StandaloneServerConfigurationImpl implements ManagedService, StandaloneServerConfiguration{
	
	private int port;
	/**
	 * These defaults mirror the deflt values declared on StandaloneServerConfiguration.
	 */
	private static int portDefault= 8082;
	private String filter;
	private static String filterDefault= null;
	private int soTimeout;
	private static int soTimeoutDefault= 60;
	private int backlog;
	private static int backlogDefault= 100;
	private String host;
	private static String hostDefault= null;
	private String scope;
	private static String scopeDefault= null;
	private boolean restart;
	private static boolean restartDefault= false;
	private boolean stopConnectedWebSockets;
	private static boolean stopConnectedWebSocketsDefault= false;
	
	public StandaloneServerConfigurationImpl(){ }
	
	@Override
	public void updated(Dictionary properties) throws ConfigurationException{
		if(properties != null){
			// port is the only key looked up with true as the third argument; every other key
			// passes false.
			Object portProperty= Configurable.get("port", properties, true);
			int portValue= Configurable.INTEGER.convert(portProperty, new Integer(portDefault)).intValue();
			// Only port gets a range check here; the soTimeout and backlog minimums are not
			// enforced in this method.
			Configurable.assertRange("port", portValue, (double)1025, (double)65535);
	
			Object filterProperty= Configurable.get("filter", properties, false);
			String filterValue= Configurable.STRING.convert(filterProperty, filterDefault);
	
			Object soTimeoutProperty= Configurable.get("soTimeout", properties, false);
			int soTimeoutValue= Configurable.INTEGER.convert(soTimeoutProperty, new Integer(soTimeoutDefault)).intValue();
	
			Object backlogProperty= Configurable.get("backlog", properties, false);
			int backlogValue= Configurable.INTEGER.convert(backlogProperty, new Integer(backlogDefault)).intValue();
	
			Object hostProperty= Configurable.get("host", properties, false);
			String hostValue= Configurable.STRING.convert(hostProperty, hostDefault);
	
			Object scopeProperty= Configurable.get("scope", properties, false);
			String scopeValue= Configurable.STRING.convert(scopeProperty, scopeDefault);
	
			Object restartProperty= Configurable.get("restart", properties, false);
			boolean restartValue= Configurable.BOOLEAN.convert(restartProperty, new Boolean(restartDefault)).booleanValue();
	
			Object stopConnectedWebSocketsProperty= Configurable.get("stopConnectedWebSockets", properties, false);
			boolean stopConnectedWebSocketsValue= Configurable.BOOLEAN.convert(stopConnectedWebSocketsProperty, new Boolean(stopConnectedWebSocketsDefault)).booleanValue();
	
			// Fields are assigned only after every conversion and the port check have run, so an
			// exception leaves all the previous values in place.
			this.port = portValue;
			this.filter = filterValue;
			this.soTimeout= soTimeoutValue;
			this.backlog= backlogValue;
			this.host = hostValue;
			this.scope = scopeValue;
			this.restart= restartValue;
			this.stopConnectedWebSockets = stopConnectedWebSocketsValue;
		}
		else{
			// Without a dictionary each field is reset, for example port back to 8082 and
			// soTimeout back to 60.
			this.port= portDefault;
			this.filter= filterDefault;
			this.soTimeout= soTimeoutDefault;
			this.backlog= backlogDefault;
			this.host= hostDefault;
			this.scope= scopeDefault;
			this.restart= restartDefault;
			this.stopConnectedWebSockets= stopConnectedWebSocketsDefault;
		}
	}
public int port(){
return this.port;
}
public String filter(){
return this.filter;
}
public int soTimeout(){
return this.soTimeout;
}
public int backlog(){
return this.backlog;
}
public String host(){
return this.host;
}
public String scope(){
return this.scope;
}
public boolean restart(){
return this.restart;
}
public boolean stopConnectedWebSockets(){
return this.stopConnectedWebSockets;
}
}
