/*
 * Looks up message text in the WebSocketServerResources bundle through one lazily created shared
 * instance. When the bundle failed to load or a key is absent, it logs the problem and returns the
 * key itself, so callers always get a printable string. The varargs overload uses that text as a
 * MessageFormat pattern.
 */
package com.ge.dspmicro.wsserver;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Resources {
	private static final String BUNDLE = "WebSocketServerResources";
	private static Logger _logger = LoggerFactory.getLogger(Resources.class);
    private static Resources _resource;
	
    protected Resources(){
    	try {
        	resources = ResourceBundle.getBundle(BUNDLE);
    	}catch(MissingResourceException ee) {
    		_logger.error("Missing Resource Bundle "+BUNDLE,ee);
    	}
    }

    public static Resources getInstance(){
    	if (_resource == null){
    		_resource = new Resources();
    	}
    	return _resource;
        
    }
    
    private ResourceBundle resources;   

    
    public ResourceBundle getResourceBundle(){
        return resources;
    }

    public String getString(String key){

    	if (resources == null){
    		_logger.error("Missing Resource Bundle "+BUNDLE);
    		return key;
    	}

	try {
        return resources.getString(key);
	}
	catch(MissingResourceException ee) {
    		_logger.warn("Missing resource key="+key);
	}

	return key;
    } 

    public String getString(String key, Object... args){
        // A missing key becomes the pattern, so getString("a.b", 5) yields "a.b" unchanged because
        // it has no {0} placeholder.
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }
    
}
