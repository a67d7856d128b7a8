/*
 * Defines a session with the Netatmo service: login takes a username and password, and the same
 * object then reports login state, devices, granted scopes, client id and account data, with
 * logout and dispose to end it. The constants name service properties for the scope, client id and
 * login state.
 */
package com.zalnoren.mbs.services.netatmo.driver.api;

import java.io.IOException;
import java.util.Set;

public interface NetatmoConnect {

	// Service properties
	
	public static final String SERVICE_PARAMETER_NAME_SCOPE = "svc.prm.scope";
	
	public static final String SERVICE_PARAMETER_NAME_CLIENT_ID = "svc.prm.client.id";
	
	public static final String SERVICE_PARAMETER_LOGGED_IN = "svc.prm.logged.in";

	interface UserData {

		String getEmail();

		String getCountry();

		String getLanguage();

		String getRegLocale();

	}

	enum Scope {

		READ_STATION("read_station"),

		READ_HOMECOACH("read_homecoach"),

		READ_THERMOSTAT("read_thermostat"),

		WRITE_THERMOSTAT("write_thermostat"),

		READ_CAMERA("read_camera"),

		WRITE_CAMERA("write_camera"),

		ACCESS_CAMERA("Access_camera"),

		READ_PRESENCE("read_presence"),

		ACCESS_PRESENCE("Access_presence");

		private final String string;

		private Scope(String string) {
			this.string = string;
		}

		/**
		 * Returns the lower-case wire name given in the constructor, which can differ from name().
		 */
		public final String string() {
			return this.string;
		}

	}

	void login(String username, String password) throws IOException;

	void logout();

	boolean isLoggedIn();
	
	/**
	 * Throws IOException, as login does.
	 */
	Set<NetatmoDevice> getDevices() throws IOException;
	
	Set<Scope> getScope();
	
	String getClientId();
	
	void dispose();

	UserData getUserData();

}
