/*
 * Builds a fresh table on every call that maps integer tracer codes to the text shown for them,
 * stored in the int-keyed hash map from the util package. Code 0 and code -256 carry the component
 * name and its activator name, codes 1 to 28 carry event messages, and codes 100 to 113 carry
 * timing messages from the start sequence.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * Describes tracer codes and map them to names.
 */
public class TracerMap {

    public static HashIntObjNS getMap() {
        // Forty-two codes are put below, and each uses a distinct key, so no entry overwrites
        // another.
        HashIntObjNS map = new HashIntObjNS(44);

        // Both naming entries share this name, so code -256 reads "HTTP Activator".
        final String COMPONENT_NAME = "HTTP";
        map.put(0, COMPONENT_NAME);
        map.put(-256, COMPONENT_NAME + " Activator");

        map.put(1, "Error while closing out.");
        map.put(2, "New request should be serviced. Request URI is");
        map.put(3, "Problem while cleaning forgotton POSTed bytes.");
        map.put(4, "Will close the connection from");
        map.put(5, "Status Line and headers for");
        map.put(6, "HttpException while parsing a request at connection");
        map.put(7, "Update for Plain Server received!");
        map.put(8, "Update for Secure Server received!");
        map.put(9, "New connection");
        map.put(10, "Error while closing socket!");
        map.put(11, "Timeout for connection has expired. Closing socket");
        map.put(12, "Read new request line");
        map.put(13, "Request line");
        map.put(14, "Request Headers");
        map.put(15, "[JDK12] First Certificate");
        map.put(16, "[ZalnoRen Crypt] First Certificate");
        map.put(17, "Resource registered at");
        map.put(18, "Servlet registered at");
        map.put(19, "Alias unregistered");
        map.put(20, "Request for");
        map.put(21, "Charset to for decoding posted or query data. Default is ISO8859_1");
        map.put(22, "IO Error while finishing response for URI");
        map.put(23, "Problem while making answer to request");
        map.put(24, "Error while making answer at connection");
        map.put(25, "Session counter mismatch! Will invalidate session with id");
        map.put(26, "Failed to decode cookie value");
        map.put(27, "Failed to encrypt session id");
        map.put(28, "Session will be not marked accessed, id");
        
        // Timing texts end with a space after "took", so text joined straight after them stays
        // apart from that word. Codes 101 and 106 get no entry, and putting 111 after 112 does not
        // change lookups by key.
        map.put(100, "[BEGIN - start method] Creating Log instance took ");
        map.put(102, "Reading some system properties took ");
        map.put(103, "Creating HttpServiceFactory took ");
        map.put(104, "Registering HttpService took ");
        map.put(105, "Creating HttpHelperImpl and registering HttpHelper took ");
        map.put(107, "Creating ServerManager took ");
        map.put(108, "Registering ManagedService with PLAIN_PID took ");
        map.put(109, "Registering ManagedService with COMMON_PID took ");
        map.put(110, "Creating and registering HttpPluggable commands took ");
        map.put(112, "Updating props took ");
        map.put(111, "Waiting to obtain configuration took ");
        map.put(113, "[END - start method] HTTPActivator.start() method executed for ");

        // Each call returns a new map, so changes a caller makes to it do not reach later calls.
        return map;
    }
    
    public static HashIntObjNS getStarts() {
        return null;
    }
}
