/*
 * Stand-in for the Netatmo cloud (an outside server, which the Netatmo driver reaches over HTTP): a plain HTTP
 * server on 127.0.0.1 that answers the calls the driver makes, the OAuth2 token (password and refresh grants),
 * the user data and the station data, for one account with one weather station (no modules) and its readings.
 * Start: java -cp target/classes standin.netatmo.NetatmoCloud [port [user password]] (18095, user@example.com,
 * netatmo by default); the client is the one of conf/cm/common/mbs.netatmo.driver.properties.
 */
package standin.netatmo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The cloud on 127.0.0.1 at a given port; POST /oauth2/token, /api/getuser and /api/getstationsdata (form
 * bodies, as the driver sends them) are answered with JSON.
 */
public class NetatmoCloud implements Runnable {

	public static final String CLIENT_ID = "gateway";
	public static final String CLIENT_SECRET = "gateway-secret";
	public static final String STATION_ID = "70:ee:50:00:00:01";
	public static final String STATION_NAME = "Home";
	/** The station's indoor temperature in °C. */
	public static final double TEMPERATURE = 21.5;

	private final ServerSocket server;
	private final String user;
	private final String password;
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();

	public NetatmoCloud(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "stand-in Netatmo cloud " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		NetatmoCloud cloud = new NetatmoCloud(args.length > 0 ? Integer.parseInt(args[0]) : 18095,
				args.length > 2 ? args[1] : "user@example.com", args.length > 2 ? args[2] : "netatmo");
		System.out.println("Netatmo cloud on http://127.0.0.1:" + cloud.server.getLocalPort() + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				String[] request = readLine(in).split(" ");
				int length = 0;
				for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				byte[] body = new byte[length];
				for (int n = 0; n < length;) {
					int r = in.read(body, n, length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				String path = request.length > 1 ? request[1] : "";
				int q = path.indexOf('?');
				Map<String, String> form = parse(new String(body, "UTF-8") + (q < 0 ? "" : "&" + path.substring(q + 1)));
				answer(s.getOutputStream(), q < 0 ? path : path.substring(0, q), form);
			} catch (IOException | RuntimeException e) {
				// closed, or a client that went away: go on until the server is closed
			}
		}
	}

	private synchronized void answer(OutputStream out, String path, Map<String, String> form) throws IOException {
		if ("/oauth2/token".equals(path)) {
			if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
				send(out, 400, "{\"error\":\"invalid_client\"}");
			} else if ("password".equals(form.get("grant_type")) && user.equals(form.get("username"))
					&& password.equals(form.get("password"))
					|| "refresh_token".equals(form.get("grant_type")) && refreshTokens.remove(form.get("refresh_token"))) {
				String access = UUID.randomUUID().toString();
				String refresh = UUID.randomUUID().toString();
				// Access tokens are never removed from this set, so each one stays valid for as
				// long as this cloud runs. This differs from the real cloud, whose access tokens
				// stop working once the expires_in time (10800 seconds in this answer) has passed.
				accessTokens.add(access);
				refreshTokens.add(refresh);
				String scope = form.containsKey("scope") ? form.get("scope") : "read_station";
				send(out, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
						+ "\",\"expires_in\":10800,\"scope\":[\"" + scope.trim().replace(" ", "\",\"") + "\"]}");
			} else {
				send(out, 400, "{\"error\":\"invalid_grant\"}");
			}
		} else if (!"/api/getuser".equals(path) && !"/api/getstationsdata".equals(path)) {
			send(out, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
		} else if (!accessTokens.contains(form.get("access_token"))) {
			send(out, 403, "{\"error\":{\"code\":2,\"message\":\"Invalid access token\"}}");
		} else {
			// The station's readings are fixed values, and only time_utc follows the clock. The
			// real cloud instead reports what the station last measured.
			long now = System.currentTimeMillis() / 1000;
			String userJson = "{\"mail\":\"" + user + "\",\"administrative\":{\"country\":\"FR\",\"lang\":\"fr\","
					+ "\"reg_locale\":\"fr-FR\",\"unit\":0,\"windunit\":0,\"pressureunit\":0,\"feel_like_algo\":0}}";
			String body = "/api/getuser".equals(path) ? "{\"user\":" + userJson + "}"
					: "{\"devices\":[{\"_id\":\"" + STATION_ID + "\",\"station_name\":\"" + STATION_NAME
							+ "\",\"module_name\":\"Indoor\",\"type\":\"NAMain\",\"firmware\":140,\"wifi_status\":60,"
							+ "\"co2_calibrating\":false,\"last_setup\":1500000000,\"last_upgrade\":1500000000,"
							+ "\"dashboard_data\":{\"time_utc\":" + now + ",\"Temperature\":" + TEMPERATURE
							+ ",\"CO2\":550,\"Humidity\":45,\"Noise\":38,\"Pressure\":1015.2,\"min_temp\":19.8,"
							+ "\"max_temp\":22.1},\"modules\":[]}],\"user\":" + userJson + "}";
			send(out, 200, "{\"body\":" + body + ",\"status\":\"ok\",\"time_server\":" + now + "}");
		}
	}

	private static void send(OutputStream out, int code, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		out.write(("HTTP/1.0 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json"
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}
}
