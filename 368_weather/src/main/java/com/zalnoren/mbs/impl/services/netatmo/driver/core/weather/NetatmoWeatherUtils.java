/*
 * Turns the JSON replies of the weather API into driver objects: stations with their modules, a
 * flat map of dashboard readings keyed by device id, user profile data, and user unit settings.
 * Each parser walks body to devices to modules, or body to user, and the device and dashboard
 * parsers log a JSONException and return whatever was built before it. parseDashboardData takes a
 * UserUnits value of the kind parseUserUnits returns and sets it on each WeatherDataImpl before
 * init.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.WeatherData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetatmoWeatherUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetatmoWeatherUtils.class.getName());

	/**
	 * Names handed to WeatherDataImpl.init for stations; moduleTypes is the same list plus the
	 * rain and wind names.
	 */
	static final String [] stationTypes = {
			DashboardData.BasicDataType.Temperature.name(),
			DashboardData.BasicDataType.Pressure.name(),
			DashboardData.BasicDataType.Noise.name(),
			WeatherData.WeatherDataType.CO2.name(),
			WeatherData.WeatherDataType.Humidity.name(),
			WeatherData.WeatherDataType.min_temp.name(),
			WeatherData.WeatherDataType.max_temp.name()};
	static final String [] moduleTypes = {
			DashboardData.BasicDataType.Temperature.name(),
			DashboardData.BasicDataType.Pressure.name(),
			DashboardData.BasicDataType.Noise.name(),
			WeatherData.WeatherDataType.CO2.name(),
			WeatherData.WeatherDataType.Humidity.name(),
			WeatherData.WeatherDataType.min_temp.name(),
			WeatherData.WeatherDataType.max_temp.name(),
			WeatherData.WeatherDataType.Rain.name(),
			WeatherData.WeatherDataType.sum_rain_1.name(),
			WeatherData.WeatherDataType.sum_rain_24.name(),
			WeatherData.WeatherDataType.WindAngle.name(),
			WeatherData.WeatherDataType.WindStrength.name(),
			WeatherData.WeatherDataType.GustAngle.name(),
			WeatherData.WeatherDataType.GustStrength.name()};

	// parses stations info
	public static Set<NetatmoDevice> parseDevices(final JSONObject response){
		Set<NetatmoDevice> stations = new LinkedHashSet<>();

		try 	{
			// A missing body or devices key throws here and yields an empty set.
			final JSONArray JSONstations = response.getJSONObject("body").getJSONArray("devices");
			for (int i = 0; i < JSONstations.length(); i++) {
				// for each station create new NetatmoStationImpl object
				NetatmoStationImpl newStation = new NetatmoStationImpl();
				// The station is added before its modules are read, so a failure on its modules
				// leaves it in the set with a partial module list and skips all later stations.
				newStation.init(JSONstations.getJSONObject(i));
				stations.add(newStation);

				// Walks from response again to the same i-th device, so this is the modules array
				// of the station just created.
				final JSONArray JSONmodules = response.getJSONObject("body").getJSONArray("devices").getJSONObject(i).getJSONArray("modules");
				for (int j = 0; j < JSONmodules.length(); j++) {
					// for each module create new NetatmoModuleImpl object
					JSONObject module = JSONmodules.getJSONObject(j);
					NetatmoModuleImpl newModule = new NetatmoModuleImpl();
					// Links the module to its station; the module's getDashboardData stays null
					// until setDD is called on that station.
					newModule.init(module, newStation);
					newStation.addModule(newModule);
				}
			}
		} catch (JSONException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		return stations;
	}

	// parses dashboard info
	public static HashMap<String, DashboardData> parseDashboardData(final JSONObject response, WeatherDataImpl.UserUnits uu){
		// Stations and modules share one map keyed by _id, matching the lookup in
		// getDashboardData.
		HashMap<String, DashboardData> result = new HashMap<>();
		try {
			// BODY
			final JSONObject body = response.getJSONObject("body");
			// DEVICES
			final JSONArray stations = body.getJSONArray("devices");
			final int len = stations.length();
			for (int i = 0; i < len; i++) {
				// STATION
				WeatherDataImpl wData = new WeatherDataImpl();
				wData.setUserUnits(uu);
				JSONObject station;
				String currentId;
				JSONObject moduleData;
				String[] types;
				{
					station = stations.getJSONObject(i);
					currentId = station.getString("_id");
					// optJSONObject gives null when dashboard_data is absent, and that null is
					// passed to init as is.
					moduleData = station.optJSONObject("dashboard_data");
					types = stationTypes;
					wData.init(moduleData, types);
					// Put before the modules are read, so a missing modules array still keeps this
					// station's entry but drops all later devices.
					result.put(currentId, wData);
				}
				// MODULES
				{
					final JSONArray modules = station.getJSONArray("modules");
					final int mlen = modules.length();
					for (int j = 0; j < mlen; j++) {
						wData = new WeatherDataImpl();
						wData.setUserUnits(uu);
						final JSONObject module = modules.getJSONObject(j);
						currentId = module.getString("_id");
						moduleData = module.optJSONObject("dashboard_data");
						types = moduleTypes;
						wData.init(moduleData, types);
						result.put(currentId, wData);
					}
				}
			}
		} catch (JSONException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		return result;
	}

	// parses user info
	public static NetatmoConnect.UserData parseUserData(final JSONObject response){
		NetatmoConnect.UserData result = null;
		final JSONObject body = response.optJSONObject("body");
		if(body!=null){
			final JSONObject user = body.optJSONObject("user");
			if(user!=null){
				final String mail = user.optString("mail");
				final JSONObject adm = user.optJSONObject("administrative");
				// Without an administrative object these three stay null; with it, a missing key
				// gives "" from optString.
				final String regLocale = adm!=null ? adm.optString("reg_locale") : null;
				final String lang = adm!=null ? adm.optString("lang") : null;
				final String country = adm!=null ? adm.optString("country") : null;
				// The anonymous UserData captures the values read above.
				result = new NetatmoConnect.UserData() {
					@Override
					public String getRegLocale() { return regLocale; }

					@Override
					public String getLanguage() { return lang; }

					@Override
					public String getEmail() { return mail; }

					@Override
					public String getCountry() { return country; }
				};
			} else {
				LOGGER.warn("User info is missing!");
			}
		} else {
			LOGGER.warn("Response body is missing!");
		}
		return result;
	}

	// parses info for the user units
	public static WeatherDataImpl.UserUnits parseUserUnits(final JSONObject response){
		// A missing unit field ends the parse, so it and the fields after it keep their defaults
		// (metric, mbar, km/h); null is returned only without an administrative object.
		WeatherDataImpl.UserUnits result = null;
		try {
			final JSONObject adm = response.getJSONObject("body").getJSONObject("user").getJSONObject("administrative");
			result = new WeatherDataImpl.UserUnits();
			result.unit = adm.getInt("unit");
			result.pressureUnit = adm.getInt("pressureunit");
			result.windUnit = adm.getInt("windunit");
			result.feelsLikeAlgo = adm.getInt("feel_like_algo");
		} catch (JSONException e) {
			LOGGER.warn("Parse user units failed!", e);
		}
		return result;
	}
}
