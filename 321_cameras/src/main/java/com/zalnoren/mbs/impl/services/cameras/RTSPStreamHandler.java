/*
 * Registers an RTSP URL stream handler that never opens a connection and always returns null.
 */
package com.zalnoren.mbs.impl.services.cameras;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class RTSPStreamHandler extends AbstractURLStreamHandlerService {
	public RTSPStreamHandler(){
	}

	public URLConnection openConnection(URL u) throws IOException {
		//dummy handler: no connection is opened here
		return null;
	}	
}
