/*
 * Maps an int operation code to one configuration-admin call, so the call can be passed to code
 * that takes a PrivilegedDispatcher. Arguments a1 to a3 are cast by position to the types each
 * call expects.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.security.PrivilegedDispatcher;

/**
 * PrivilegedDispatcher for configuration admin operations.
 */
class PD implements PrivilegedDispatcher {
 	static final int CREATE_FC  	= 0;
 	static final int GET_C 			= 1;
 	static final int GET_C_1 		= 2;
 	static final int DEL			= 3;
 	static final int SET_BL			= 4;
 	
 	PD() {}
  
  	public Object dispatchPrivileged(int type, Object a1, Object a2, Object a3, Object a4) throws Exception {
	    switch (type) {
	      case CREATE_FC: return ConfigurationAdminImpl.createFactoryConfiguration0((String) a1, (String) a2);
	      
	      case GET_C: return ConfigurationAdminImpl.getConfig((String) a1, (String) a2, (String) a3);
	      
	      case GET_C_1: return ConfigurationAdminImpl.getConfiguration0((String) a1, (String) a2, (ConfigurationImpl) a3);
	      
	      // DEL and SET_BL act on the ConfigurationImpl in a1 and return null, as does any unknown
	      // code.
	      case DEL: ((ConfigurationImpl) a1).delete0(); break;
	      
	      case SET_BL: ((ConfigurationImpl) a1).setBundleLocation0((String) a2);
	    }
	    return null;
  	}
}
