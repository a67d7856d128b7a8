/*
 * Lets callers search, read and edit a camera's stream profiles through plain string maps.
 * listStreamProfiles rewrites the caller's filter keys into "profile."-prefixed keys with
 * prepareMatchingProperties before calling StreamProfilesControl.list. getStreamProfile flattens a
 * StreamProfile into a map with profileToDeviceMap. updateStreamProfile fetches the profile,
 * copies map entries onto it with deviceToProfile and writes it back. A CameraException goes to
 * updateHomeDeviceStatus and is not rethrown, which leaves a null result; a null or unknown
 * profile name raises IOException instead.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.control.StreamProfilesControl;
import com.zalnoren.mbs.services.cameras.da.items.ProfilesProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProfilesProviderImpl extends CameraMetaDeviceClass implements ProfilesProvider {
	StreamProfilesControl cameraControl;

	/**
	 * cameraID is accepted but not stored.
	 */
	public ProfilesProviderImpl (StreamProfilesControl cameraControl, long cameraID, CameraFIMProvider cameraFIMProvider) {
		super (cameraFIMProvider);
		this.cameraControl = cameraControl;
	}

	/**
	 * Moves one entry from source to target under a new key. Every caller here passes the same map
	 * as both source and target, and the old key is removed before the new one is put. A missing
	 * key leaves the maps unchanged.
	 */
	static private void putMatchingProperty (Map<String, String> source, String sourceKey, Map<String, String> target, String targetKey) {
		Object obj = source.remove (sourceKey);
		if (obj == null)
			return;

		target.put (targetKey, obj.toString ());
	}

	public String[] listStreamProfiles (Map<String, String> props) throws IOException {
		String[] profileList = null;
		try {
			// A null or empty props map reaches list as null. An IllegalArgumentException from a
			// bad resolution escapes this method, because only CameraException is caught.
			profileList = cameraControl.list (prepareMatchingProperties (props));
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return profileList;
	}

	public Map<String, String> getStreamProfile (String profileName) throws IOException {
		if(profileName == null) throw new IOException("Ivalid profile name");

		Map<String, String> settings = null;
		try {
			StreamProfile profile = cameraControl.getProfile (profileName);
			// This IOException is not a CameraException, so it escapes the catch and reaches the
			// caller.
			if (profile == null)
				throw new IOException ("Unknown profile with name: " + profileName);

			settings = profileToDeviceMap (profile);
		} catch (CameraException  ce) {
			updateHomeDeviceStatus (ce);
		}
		return settings;
	}

	public void updateStreamProfile (String profileName, Map<String, String> settings) throws IOException {
		if(profileName == null) throw new IOException("Ivalid profile name");

		try {
			StreamProfile profile = cameraControl.getProfile (profileName);
			if (profile == null)
				throw new IOException ("Unknown profile with name: " + profileName);

			// Only the keys that deviceToProfile reads are applied; every other field goes back to
			// the camera as it was fetched.
			deviceToProfile (profile, settings);
			cameraControl.updateProfile (profile);
		} catch (CameraException  ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public String getDeviceClass () {
		return ProfilesProvider.class.getName ();
	}

	public String[] getOperationNames () {
		return new String[] {"listStreamProfiles", "getStreamProfile", "updateStreamProfile",};
	}

	/**
	 * Copies props so the caller's map is left untouched. It splits "resolution" into width and
	 * height and renames the six known keys with the "profile." prefix; any other key passes
	 * through unchanged.
	 */
	private Map<String, String> prepareMatchingProperties (Map<String, String> props) {
		if (props == null || props.size () == 0)
			return null;

		Map<String, String> matchingProps = new HashMap<String, String> (props);

		String resolution = matchingProps.remove ("resolution");
		if (resolution != null) {
			// Splits at the first "x": "640x480" gives width "640" and height "480". A value with
			// no "x", or one ending in "x", throws IllegalArgumentException; a value starting with
			// "x" gives an empty width.
			int index = resolution.indexOf ("x");
			if (index == -1 || index == resolution.length () - 1)
				throw new IllegalArgumentException ("Invalid resolution: " + resolution);

			String width = resolution.substring (0, index);
			String height = resolution.substring (index + 1, resolution.length ());

			matchingProps.put ("profile.width", width);
			matchingProps.put ("profile.height", height);
		}

		// Example: {"fps":"25"} ends up as {"profile.fps":"25"}.
		putMatchingProperty (matchingProps, "type", matchingProps, "profile.type");
		putMatchingProperty (matchingProps, "encoding", matchingProps, "profile.encoding");
		putMatchingProperty (matchingProps, "fps", matchingProps, "profile.fps");
		putMatchingProperty (matchingProps, "bitrate", matchingProps, "profile.bitrate");
		putMatchingProperty (matchingProps, "quality", matchingProps, "profile.quality");
		putMatchingProperty (matchingProps, "compression", matchingProps, "profile.compression");

		return matchingProps;
	}

	/**
	 * Copies each non-null profile field under its plain key, so the map holds only fields that
	 * are set; a profile with every field null yields an empty map.
	 */
	private Map<String, String> profileToDeviceMap (StreamProfile streamProfile) {
		Map<String, String> deviceMap = new HashMap<String, String> ();
		String value = null;

		//name
		value = streamProfile.getName ();
		if (value != null)
			deviceMap.put ("name", value);

		//type
		value = streamProfile.getType ();
		if (value != null)
			deviceMap.put ("type", value);

		//encoding
		value = streamProfile.getEncoding ();
		if (value != null)
			deviceMap.put ("encoding", value);

		//resolution
		value = streamProfile.getResolution ();
		if (value != null)
			deviceMap.put ("resolution", value);

		//fps
		value = streamProfile.getFPS ();
		if (value != null)
			deviceMap.put ("fps", value);

		//bitrate
		value = streamProfile.getBitrate ();
		if (value != null)
			deviceMap.put ("bitrate", value);

		//quality
		value = streamProfile.getQuality ();
		if (value != null)
			deviceMap.put ("quality", value);

		//compression
		value = streamProfile.getCompression ();
		if (value != null)
			deviceMap.put ("compression", value);

		return deviceMap;
	}

	/**
	 * Does the reverse of profileToDeviceMap for six fields. Name and type are never read from
	 * settings, so they cannot be changed here. A null settings map, or a missing key, leaves the
	 * field as it is.
	 */
	private void deviceToProfile (StreamProfile streamProfile, Map<String, String> settings) {
		if (settings == null)
			return;

		String value = null;

		//encoding
		value = settings.get ("encoding");
		if (value != null)
			streamProfile.setEncoding (value);

		//resolution
		value = settings.get ("resolution");
		if (value != null)
			streamProfile.setResolution (value);

		//fps
		value = settings.get ("fps");
		if (value != null)
			streamProfile.setFPS (value);

		//bitrate
		value = settings.get ("bitrate");
		if (value != null)
			streamProfile.setBitrate (value);

		//quality
		value = settings.get ("quality");
		if (value != null)
			streamProfile.setQuality (value);

		//compression
		value = settings.get ("compression");
		if (value != null)
			streamProfile.setCompression (value);
	}
}
