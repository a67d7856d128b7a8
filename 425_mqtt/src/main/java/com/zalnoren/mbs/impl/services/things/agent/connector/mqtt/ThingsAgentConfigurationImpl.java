/*
 * Holds the MQTT connector's broker URL, username and password, which OSGi Configuration Admin
 * refreshes through updated() and callers read through the three accessors. Each update looks up
 * the "url", "username" and "password" properties and converts them to strings, passing the static
 * defaults to the conversion. A null dictionary resets all three to the defaults, and before the
 * first update every accessor returns null.
 */
package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class ThingsAgentConfigurationImpl implements ManagedService, ThingsAgentConfiguration {
	private String url;
	private static String urlDefault =  "tcp://ctrhost:1883";

	private String username;
	private static String usernameDefault =  null;

	private String password;
	private static String passwordDefault =  null;

	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		if(properties != null) {
			Object _url = Configurable.get( "url", properties, true);
			String __url = Configurable.STRING.convert(_url, urlDefault);

			Object _username = Configurable.get( "username", properties, false);
			String __username = Configurable.STRING.convert(_username, usernameDefault);

			Object _password = Configurable.get( "password", properties, false);
			String __password = Configurable.STRING.convert(_password, passwordDefault);

			// Fields are assigned only after all three lookups and conversions finish, so if any
			// of them throws, the previous settings stay in place.
			this.url = __url;
			this.username = __username;
			this.password = __password;

		} else {
			this.url = urlDefault;
			this.username = usernameDefault;
			this.password = passwordDefault;
		}
	}

	@Override
	public String url() {
		return url;
	}

	@Override
	public String username() {
		return username;
	}

	@Override
	public String password() {
		return password;
	}

}
