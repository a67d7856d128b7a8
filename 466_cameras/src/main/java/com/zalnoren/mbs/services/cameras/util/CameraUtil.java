package com.zalnoren.mbs.services.cameras.util;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.util.encode.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

/**
 * Utility class
 */
public final class CameraUtil implements CameraConstants {
    /** Type for Image */
    public static final int IMAGE  = 0x01;
    /** Type for Video */	
    public static final int VIDEO  = 0x02;
    /** Type for Video record */
    public static final int RECORD = 0x04;

    /**
     * Defining private constructor as all methods are static.
     */
    private CameraUtil() {
    }
    
    /**
     * Retrieve the Camera Control object with the given type, 
     * if the given camera has such control.
     * 
     * @param camera the camera to search
     * @param control the type of the control
     * @return the matching control, or null if there is none
     */
    public static CameraControl getCameraControl(Camera camera, Class control) {
        // A CameraException from getControls is treated the same as having no matching control.
        try {
            CameraControl [] controls = camera.getControls();
            if (controls != null) {
                for (int i = 0; i < controls.length; i ++) {
                    Class current = controls[i].getClass();
                    // The first control whose class is the given type or a subtype of it is
                    // returned.
                    if (current != null && control.isAssignableFrom(current)) {
                        return controls[i];
                    }
                }
                return null;
            }
            return null;
        } catch (CameraException e) {}
        return null;
    }
    
    /**
     * utility method to create url object
     * it take care of 'port' paramter if it's = -1,
     */
    public static URL createURI(String protocol, String host, int port, String file)
        throws IOException {
        
        if(port == -1) {
            return new URL(protocol, host, file);
        } else {
            return new URL(protocol, host, port, file);
        }
    }
    
    /**
     * utility method to create url object from camera
     * it take care of 'port' paramter if it's = -1,
     * this paramter is taken from camera properties
     */
    public static URL createURI(Camera camera, String file) 
        throws IOException {
    	
	    // The address is checked up front so that missing configuration surfaces as an IOException
	    // rather than a NullPointerException or an odd result from the helpers below.
	    Map properties = camera.getProperties();
	    if(properties == null) {
		    throw new IOException("Missing camera address!");
	    }
		String address = (String) properties.get("address");
		if(address == null || address.length() == 0) {
			throw new IOException("Missing camera address!");
		}
		
		String protocol = getCameraHTTPProtocol(camera);
		String host = getCameraHost(camera);
		int port = getCameraHTTPPort(camera);
		
        return createURI(protocol, host, port, file);
    }
    /********************** Helper methods *******************************/
    
    public static URLConnection openConnection(Camera camera, URL url) 
        throws IOException {
    	Map props = camera.getProperties();
    	String user = (String) props.get("user");
    	String password = (String) props.get("password");
    	// Without both user and password no Authorization header is sent.
    	String authorizationBase64 = encodeBase64(user, password);

		URLConnection conn = url.openConnection();
		if(conn == null) {
			throw new IOException("URLConnection cannot be established for URL : " + url);
		}
		if (authorizationBase64 != null) {
			conn.setRequestProperty("Authorization", "Basic "
					+ authorizationBase64);
		}
		return conn;
    }
    
    public static String encodeBase64(String username, String password) {
    	if(username != null &&  password != null) {
    		return encodeBase64(username + ':' + password);
    	}
    	return null;
    }
    
    public static String encodeBase64(String value) {
    	if(value == null) {
    		return null;
    	}
		// value.getBytes() uses the platform default charset, so non-ASCII credentials encode
		// differently across platforms.
		byte [] encoded = Base64.encode(value.getBytes(), -1);
		return new String(encoded, 0, encoded.length);
    }
    
    public static void copyStream(InputStream is, OutputStream os) 
        throws IOException {
        
        byte [] buffer = new byte[2048];
        int read;
        while( (read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }    
    
    public static String getCameraHost(Camera camera) {
		String address = (String) camera.getProperties().get("address");
		if(address == null) {
			return null;
		}
		int begin = address.indexOf("://");
		// Without "://" begin becomes -3 so begin + 3 is 0 and the host starts at the first
		// character.
		begin = (begin == -1) ? -3 : begin;
		int end = address.lastIndexOf(':');
		end = ((end == -1) || (begin == end)) ? address.length() : end;
		return address.substring(begin + 3, end);
    }
    
    /**
     * returns -1 if port is not specified in camera address property
     */
    public static int getCameraHTTPPort(Camera camera) {
    	Map cameraProperties = camera.getProperties();
    	if(cameraProperties == null) {
    		return -1;
    	}
		String address = (String) cameraProperties.get("address");
		if(address == null) {
			return -1;
		}
		int begin = address.lastIndexOf(':');
		// Both are -1 when the address has no colon at all, and equal when the only colon is the
		// one in "://"; in either case there is no port.
		if(begin == address.indexOf("://")) {
			//no port
			return -1;
		}
		try {
			return Integer.parseInt(address.substring(begin + 1));
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Invalid format for property address : " + address);
		}
    }

    public static String getCameraHTTPProtocol(Camera camera) {
		String address = (String) camera.getProperties().get("address");
		// The address is dereferenced with no null check, so a camera without an address fails
		// here with NullPointerException.
		int end = address.indexOf("://");
		if(end == -1) {
			return "http";
		}
		String prot = address.substring(0, end);
		// Only http and https are accepted as schemes; any other prefix before "://" is rejected.
		if(!"http".equals(prot) && ! "https".equals(prot)) {
			throw new IllegalArgumentException("Invalid format for property address : " + address);
		}
		return prot;
    }
    
    /********************** Parameters typing methods *******************************/
    
    public static int getRTSPPort(Camera camera) {
    	Map cameraProperties = camera.getProperties();
    	if(cameraProperties == null) {
    		// 554 is used when the property is absent or unparsable; a non-Integer Number goes
    		// through its toString, so e.g. a Long parses but a Double fails.
    		return 554;
    	}
    	Object rtspPort = cameraProperties.get("rtsp.port");
    	if(rtspPort == null) {
    		return 554;
    	}
    	if(rtspPort instanceof Integer) {
    		return ((Integer)rtspPort).intValue();
    	}
    	try {
    		return Integer.parseInt(rtspPort.toString());
    	} catch(NumberFormatException nfe) {
    		return 554;
    	}
    }
    
    /**
     * Typify the string parameters in the camera parameters map. 
     * !!! Note: Some of the methods don't take care for null or empty values ( they don't check this )
     * they are intended for internal use only and care must be taken when they are modified.
     * 
     * @param parameters the parameters to be typified
     * @param type the type defines what keys are likely to be in the parameters map
     * @return the typified parameters
     */
    public static Map typifyParameters(Map parameters, int type) {
        if (null != parameters) {
            // IMAGE
            if ((type & IMAGE) != 0) {
                typifyImageParameters(parameters);
            }
            // VIDEO
            if ((type & VIDEO) != 0) {
                typifyVideoParameters(parameters);
            }
            // RECORDING
            if ((type & RECORD) != 0) {
                typifyRecordingParameters(parameters);
            }
        }
        return parameters;
    }
    
    private static void typifyImageParameters(Map parameters) {
        asInt(parameters, "width");
        asInt(parameters, "height");
    }
    
    private static void typifyVideoParameters(Map parameters) {
        asInt(parameters, "width");
        asInt(parameters, "height");
        asInt(parameters, "fps");
        asInt(parameters, "bitrate");
        asInt(parameters, "quality");
            
        String value = null;
        if((value  = (String) parameters.get("segment.duration")) != null) {
            // Must be a String here; a value already typed as Long makes this cast throw
            // ClassCastException.
            parameters.put("segment.duration", new Long(value));
        } 
    }

    private static void typifyRecordingParameters(Map parameters) {
        String value = null;
        if((value = (String) parameters.get("record.duration")) != null) {
            parameters.put("record.duration", new Long(value));
        }
        asInt(parameters, "record.type");
    }
    
    /**
     * Numbers of another type are narrowed to Integer; a non-numeric String throws
     * NumberFormatException; absent keys are left alone.
     */
    private static void asInt(Map parameters, String key) {
        Object value = parameters.get(key);
        if(!(value instanceof Integer) && value instanceof Number) {
            value = new Integer(((Number) value).intValue());
            parameters.put(key, value);
        } else if(value instanceof String) {
            value = new Integer((String) value);
            parameters.put(key, value);
        }
    }
    
    /********************** Streams specific methods  *******************************/
    
    /**
     * Constructs a new URL with the protocol and the port from the given URL
     * and with host name and port according the information provided in the given
     * camera.
     * 
     * @param camera the camera providing host and port
     * @param cameraURL the URL to be modified
     * @return the modified URL
     * @throws MalformedURLException
     */
    public static URL modifyCameraURL(Camera camera, URL cameraURL) throws MalformedURLException {
        if (cameraURL == null) {
            throw new IllegalArgumentException("Invalid url! Must not be null");
        }
        String cameraHost = getCameraHost(camera);
        String protocol = cameraURL.getProtocol();
        int port = cameraURL.getPort();
        String uri = cameraURL.getFile();
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append("://").append(cameraHost);
        if("rtsp".equals(protocol)) {
            //for rtsp get the rtsp port
            int rtspPort = port;
            // A camera "rtsp.port" property overrides the port in the given URL; -1 means neither
            // sets one, and the scheme default applies.
            int cameraRTSPPort = getCameraRTSPPort(camera);
            if(cameraRTSPPort != -1) {
                rtspPort = cameraRTSPPort;
            }
            if(rtspPort != -1) {
                sb.append(':').append(rtspPort);
            }
        } else {
            //get the http port
            int httpPort = port;
            // The port from the camera address overrides the URL's own port for non-RTSP schemes.
            int cameraHTTPPort = getCameraHTTPPort(camera);
            if(cameraHTTPPort != -1) {
                httpPort = cameraHTTPPort;
            }
            if(httpPort != -1) {
                sb.append(':').append(httpPort);
            }
        }
        // append the file, if any
        if (uri != null) {
            sb.append(uri);
        }
        return new URL(sb.toString());
    }
    
    /**
     * @param camera the camera providing host and port
     * @param cameraURL the URL to be modified
     * @return the modified URL
     * @throws MalformedURLException
     */
    public static URL modifyCameraURL(Camera camera, String cameraURL) throws MalformedURLException {
        if (cameraURL == null) {
            throw new IllegalArgumentException("Invalid url! Must not be null!");
        }
        URL url  = null;
        try {
        	url = new URL(cameraURL);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid url: " + cameraURL);
        }
        return modifyCameraURL(camera, url);
    }
    
    /**
     * @param camera the camera
     * @return the RTSP port from the given camera, or -1 if it is missing.
     */
    private static int getCameraRTSPPort(Camera camera) {
        Map cameraProperties = camera.getProperties();
        if (cameraProperties == null) {
            return -1;
        }
        Object rtspPort = cameraProperties.get("rtsp.port");
        if (rtspPort == null) {
            return -1;
        }
        if(rtspPort instanceof Number) {
            return ((Number)rtspPort).intValue();
        }
        try {
            return Integer.parseInt(rtspPort.toString());
        } catch(NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * @param camera the camera
     * @param streamProfilesList the list to be searched
     * @param properties the properties to be searched for
     * @return an array containing all stream profiles from the given profiles list that match the
     *         given properties, or null if no profiles were found.
     */
    public static StreamProfile[] getMatchingStreamProfiles(Camera camera, List streamProfilesList, Map properties) {
        if (streamProfilesList == null || streamProfilesList.isEmpty()) {
            return null;
        }
        if (properties == null || properties.isEmpty()) {
            // A null filter returns every profile in the list as an array.
            return getStreamProfilesByLDAPFilter(streamProfilesList, null);
        }

        // The "profile" key is removed from the caller's map, so the map is changed by this call;
        // a name match wins over all other criteria.
        String profileName = (String) properties.remove("profile");
        if (profileName != null) {
            StreamProfile streamProfile = getStreamProfileByName(streamProfilesList, profileName);
            return streamProfile != null ?
                    new StreamProfile[] { streamProfile } : null;
        }

        String filter = buildStreamProfilesLDAPFilter(properties);
        return getStreamProfilesByLDAPFilter(streamProfilesList, filter);
    }

    /**
     * @param streamProfilesList the list to be searched
     * @param profileName the name of the stream profile to search for
     * @return the StreamProfile object that has the given name
     */
    public static StreamProfile getStreamProfileByName(List streamProfilesList, String profileName) {
        if (streamProfilesList == null) {
            return null;
        }
        if (profileName == null) {
            return null;
        }

        for (int i = 0; i < streamProfilesList.size(); i ++) {
            StreamProfile profile = (StreamProfile)streamProfilesList.get(i);
            if (profileName.equals(profile.getName())) {
                return profile;
            }
        }
        return null;
    }

    public static void push(InputStream is, OutputStream os, int bufferSize) throws IOException {
        byte [] buffer = new byte [bufferSize];
        BufferedInputStream bis = new BufferedInputStream(is);

        int read = 0;
        // Every chunk is flushed at once so that live data reaches the receiver without waiting
        // for the buffer to fill.
        while ((read = bis.read(buffer, 0, bufferSize)) != -1) {
            os.write(buffer, 0, read);
            os.flush();
        }
    }
    
    private static StreamProfile[] getStreamProfilesByLDAPFilter(List streamProfilesList, String filter) {
        if (streamProfilesList == null || streamProfilesList.isEmpty()) {
            return null;
        }

        List list = null;
        if (filter != null) {
            list = new ArrayList();
            Filter ldapFilter = null;
            try {
                // Any parse failure is rethrown as IllegalArgumentException naming the filter
                // text.
                ldapFilter = FrameworkUtil.createFilter(filter);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid LDAP filter: " + filter);
            }

            for (int i = 0; i < streamProfilesList.size(); i ++) {
                StreamProfile profile = (StreamProfile)streamProfilesList.get(i);
                if (ldapFilter.match(getDictionary(profile.getProperties()))) {
                    list.add(profile);
                }
            }
        } else {
            list = streamProfilesList;
        }

        if (list.isEmpty()) {
            return null;
        }
        StreamProfile [] profiles = new StreamProfile[list.size()];
        for (int i = 0; i < list.size(); i ++) {
            profiles[i] = (StreamProfile)list.get(i);
        }
        return profiles;
    }
    
    /**
     * Matching keys are removed from the given map. Plain keys such as "width" are copied after
     * the "profile." keys into the same target key, so they override them. E.g. {width=640,
     * fps=25} yields "(&(profile.width=640)(profile.fps=25))" in HashMap order.
     */
    private static String buildStreamProfilesLDAPFilter(Map props) {
        if (props == null || props.isEmpty()) {
            return null;
        }

        // move the matching parameters out of the given properties,
        // mapped to the stream profile property keys
        Map profileMatchingProps = new HashMap();
        putMatchingProperty(props, "profile.name", profileMatchingProps, "profile.name");
        putMatchingProperty(props, "profile.type", profileMatchingProps, "profile.type");
        putMatchingProperty(props, "profile.encoding", profileMatchingProps, "profile.encoding");
        putMatchingProperty(props, "profile.width", profileMatchingProps, "profile.width");
        putMatchingProperty(props, "profile.height", profileMatchingProps, "profile.height");
        putMatchingProperty(props, "profile.fps", profileMatchingProps, "profile.fps");
        putMatchingProperty(props, "profile.bitrate", profileMatchingProps, "profile.bitrate");
        putMatchingProperty(props, "profile.quality", profileMatchingProps, "profile.quality");
        putMatchingProperty(props, "profile.compression", profileMatchingProps, "profile.compression");

        putMatchingProperty(props, "video.format", profileMatchingProps, "profile.encoding");
        putMatchingProperty(props, "width", profileMatchingProps, "profile.width");
        putMatchingProperty(props, "height", profileMatchingProps, "profile.height");
        putMatchingProperty(props, "fps", profileMatchingProps, "profile.fps");
        putMatchingProperty(props, "bitrate", profileMatchingProps, "profile.bitrate");
        putMatchingProperty(props, "quality", profileMatchingProps, "profile.quality");

        if (profileMatchingProps.isEmpty()) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        // A single condition is emitted bare, since the LDAP "&" operator is only needed to join
        // two or more.
        boolean multiple = profileMatchingProps.size() > 1;
        if (multiple) {
            sb.append("(&");
        }
        Iterator iter = profileMatchingProps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            // Values are appended as their toString with no escaping, so characters meaningful in
            // LDAP filters change the filter.
            sb.append('(').append(entry.getKey()).append('=').append(entry.getValue()).append(')');
        }
        if (multiple) {
            sb.append(')');
        }
        return sb.toString();
    }
    
    private static void putMatchingProperty(Map source, String sourceKey, Map target, String targetKey) {
        Object obj = source.remove(sourceKey);
        if (obj == null) {
            return;
        }
        target.put(targetKey, obj.toString());
    }
    
    private static Dictionary getDictionary(Map properties) {
        // Dictionary is an abstract class, so this branch only matches a map class that also
        // extends Dictionary, such as Hashtable; other maps are copied.
        if (properties instanceof Dictionary) {
            return (Dictionary)properties;
        }
        Hashtable table = new Hashtable(properties.size(), 1);
        table.putAll(properties);
        return table;
    }
}
