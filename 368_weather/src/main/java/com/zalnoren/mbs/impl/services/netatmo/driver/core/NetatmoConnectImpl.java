/*
 * Logs in to the Netatmo web API with a user's password and then reads the user data and the
 * weather stations. It also publishes the login state as properties of its OSGi service. login()
 * gets tokens through token(), then calls getuser through call(). call() refreshes an expired
 * token before each API method, and every HTTP exchange goes through request(). Token, scope and
 * user data are shared state guarded by the object's monitor. The service properties are pushed by
 * loggedInChanged() outside that lock after every login or logout. register() must run before
 * property updates take effect, and dispose() logs out and then unregisters.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core;

import com.zalnoren.mbs.impl.services.netatmo.driver.core.weather.NetatmoStationImpl;
import com.zalnoren.mbs.impl.services.netatmo.driver.core.weather.NetatmoWeatherUtils;
import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Netatmo driver: logs in to the Netatmo web API (OAuth2 password grant) at the configured address and
 * reads the user data and the weather stations with their dashboard data. It registers itself as the
 * NetatmoConnect service, whose properties tell the client id, the scope and whether it is logged in.
 */
public class NetatmoConnectImpl implements NetatmoConnect {

	private static final Logger LOG = LoggerFactory.getLogger(NetatmoConnectImpl.class);

	private final String url;
	private final String clientId;
	private final String clientSecret;
	private final String scope;

	/**
	 * Set by register() and cleared by dispose(); while it is null, login changes are not
	 * published.
	 */
	private ServiceRegistration<NetatmoConnect> registration;

	private String accessToken;
	private String refreshToken;
	/** Time (ms) after which the access token is refreshed before use. */
	private long expiresAt;
	/**
	 * Always replaced by a new set, never emptied in place, so a set already returned by
	 * getScope() is not changed by a later login or logout.
	 */
	private Set<Scope> grantedScope = new LinkedHashSet<Scope>();
	private UserData userData;

	/**
	 * @param url the address of the Netatmo web API, e.g. http://127.0.0.1:18095
	 * @param scope the scopes asked for at login, separated by spaces
	 */
	public NetatmoConnectImpl(String url, String clientId, String clientSecret, String scope) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.scope = scope;
	}

	void register(BundleContext bc) {
		// The properties are taken at registration time, so a service registered before login
		// shows logged-in as false.
		registration = bc.registerService(NetatmoConnect.class, this, properties());
	}

	private Hashtable<String, Object> properties() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(SERVICE_PARAMETER_NAME_CLIENT_ID, clientId);
		props.put(SERVICE_PARAMETER_NAME_SCOPE, scope);
		props.put(SERVICE_PARAMETER_LOGGED_IN, Boolean.valueOf(isLoggedIn()));
		return props;
	}

	/** Tells the service's users (the adapter) of a changed login. */
	private void loggedInChanged() {
		// A local copy is taken so that a concurrent dispose() nulling the field cannot cause a
		// NullPointerException between the check and the call.
		ServiceRegistration<NetatmoConnect> reg = registration;
		if (reg != null) {
			try {
				reg.setProperties(properties());
			} catch (IllegalStateException e) {
				// unregistered meanwhile
			}
		}
	}

	@Override
	public void login(String username, String password) throws IOException {
		try {
			synchronized (this) {
				// Clearing the token first means a failed token request leaves the driver logged
				// out rather than on the previous user's token.
				accessToken = null;
				token("grant_type=password&username=" + encode(username) + "&password=" + encode(password)
						+ "&scope=" + encode(scope));
				try {
					// getuser is the first call with the new token, and its failure clears the
					// token again, so isLoggedIn() is true only after it succeeds.
					userData = NetatmoWeatherUtils.parseUserData(call("/api/getuser"));
				} catch (IOException e) {
					accessToken = null;
					throw e;
				}
			}
		} finally {
			// Runs on success and on failure, outside the lock, so the published logged-in flag
			// follows the state that login left behind.
			loggedInChanged();
		}
		LOG.info("Logged in to Netatmo as " + username);
	}

	/** Asks the token endpoint for an access token with the client's credentials and the given grant. */
	private void token(String grant) throws IOException {
		JSONObject answer = request("/oauth2/token", grant + "&client_id=" + encode(clientId)
				+ "&client_secret=" + encode(clientSecret));
		try {
			accessToken = answer.getString("access_token");
			refreshToken = answer.optString("refresh_token", null);
			// expires_in is in seconds and defaults to 10800 (3 h); for example expires_in 3600
			// gives now + 3,600,000 ms.
			expiresAt = System.currentTimeMillis() + answer.optLong("expires_in", 10800) * 1000L;
			grantedScope = new LinkedHashSet<Scope>();
			JSONArray granted = answer.optJSONArray("scope");
			for (Scope s : Scope.values()) {
				// With a "scope" array in the answer, a scope counts when it is listed there.
				// Otherwise the requested scope string is padded with spaces so only whole words
				// match: requested "a b" becomes " a b ", which contains " b " but not " ab ".
				if (granted != null ? granted.toList().contains(s.string()) : (" " + scope + " ").contains(" " + s.string() + " ")) {
					grantedScope.add(s);
				}
			}
		} catch (JSONException e) {
			// Only access_token is required, since getString throws when it is missing; the other
			// fields fall back to defaults.
			throw new IOException("Netatmo token answer without access token: " + answer);
		}
	}

	@Override
	public void logout() {
		synchronized (this) {
			accessToken = null;
			refreshToken = null;
			userData = null;
			grantedScope = new LinkedHashSet<Scope>();
		}
		loggedInChanged();
	}

	@Override
	public synchronized boolean isLoggedIn() {
		return accessToken != null;
	}

	@Override
	public synchronized Set<NetatmoDevice> getDevices() throws IOException {
		// Synchronized so a token refresh inside call() cannot race with login or logout.
		JSONObject answer = call("/api/getstationsdata");
		Set<NetatmoDevice> devices = NetatmoWeatherUtils.parseDevices(answer);
		Map<String, DashboardData> dd = NetatmoWeatherUtils.parseDashboardData(answer, NetatmoWeatherUtils.parseUserUnits(answer));
		for (NetatmoDevice device : devices) {
			((NetatmoStationImpl) device).setDD(dd);
		}
		return devices;
	}

	@Override
	public synchronized Set<Scope> getScope() {
		return grantedScope;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public void dispose() {
		// Logging out first publishes logged-in false before the service goes away; nulling the
		// field stops later property updates.
		logout();
		ServiceRegistration<NetatmoConnect> reg = registration;
		registration = null;
		if (reg != null) {
			try {
				reg.unregister();
			} catch (IllegalStateException e) {
				// already unregistered
			}
		}
	}

	@Override
	public synchronized UserData getUserData() {
		return userData;
	}

	/** Calls an API method with the access token, refreshing the token first when it has expired. */
	private JSONObject call(String method) throws IOException {
		// Callers in this class hold the monitor (login, getDevices), so the token fields are read
		// consistently.
		if (accessToken == null) {
			throw new IOException("Not logged in to Netatmo");
		}
		// Without a refresh token an expired access token is still sent, and the API's rejection
		// comes back as an IOException from request().
		if (System.currentTimeMillis() > expiresAt && refreshToken != null) {
			token("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
		}
		return request(method, "access_token=" + encode(accessToken));
	}

	/** POSTs a form to the API and answers its JSON; an HTTP error is an IOException with the API's error. */
	private JSONObject request(String path, String form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int code = con.getResponseCode();
			// For codes of 400 and above the error stream carries the API's error text. It can be
			// null, which the check below handles with an empty body.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			String text = body.toString("UTF-8");
			if (code >= 400) {
				throw new IOException("Netatmo " + path + " answered " + code + ": " + text);
			}
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IOException("Netatmo " + path + " answered no JSON", e);
		} finally {
			con.disconnect();
		}
	}

	private static String encode(String value) throws IOException {
		// A null value is sent as an empty parameter.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
