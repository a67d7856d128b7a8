/*
 * Holds the state of one proxied RTSP session between a client and a camera's RTSP server. The
 * constructor derives the client-facing Content-Base and the rewritten server URL. It also picks
 * the camera credentials and port, and creates the single proxy request used for the server
 * connection. Callers register transports and TCP interleaved sockets; openTrasports then starts
 * them all, and closeTransports or close tears them down. The session ID and the server
 * Content-Base are stored in normalized form.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.mbs.services.cameras.Camera;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class RTSPSession {
	public static final int STATE_INIT = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_PLAY = 2;
	
	
	/**
	 * Indexed by the STATE_ constants in toString, so state must stay within 0 to 2.
	 */
	private static final String[] STATES = {
		"INIT", "READY", "PLAY"
	};
	
	private int state;
	
	private String clientInfo;
	private Camera camera;
	
	private String username = null;		// Optional: camera credentials
	private String password = null;
	
	private URL sourceURL;				// URL from which the proxy will redirect the request to RTSP server
	private String sourcePath;  		// Path for setting the Content-Base
	private String sourceQuery;
	private String sourceContentBase;	// String like 'rtsp://hostname:554/path'
	
	private URL targetURL;				// URL of the actual RTSP server
	private String targetPath;  		// Path for proxing to RTSP server
	private String targetQuery;
	private String targetContentBase;
	
	private String session;				// RTSP Session header sent by the RTSP server
	/**
	 * RTSPTransport entries added by addProxyTransport and emptied by closeTransports.
	 */
	private ArrayList proxyTransports;
	
	private RTSPProxyRequest proxyRequest;
	
	private boolean closed;
	
	private RTSPClientHandler clientHandler;
	
	/**
	 * Each handler is created on the first socket added on its side and shared by later ones. It
	 * is set back to null when transports close.
	 */
	private TCPInterleavedHandler sourceTCPHandler;
	private TCPInterleavedHandler targetTCPHandler;
	
	public RTSPSession(RTSPClientHandler clientHandler, String clientInfo, Camera camera, URL sourceURL, URL targetURL){
		
		this.clientHandler = clientHandler;
		
		this.clientInfo = clientInfo;
		this.sourceURL = sourceURL;
		this.camera = camera;		
		
		// Initialize username and password and optionaly override the RTSP port
		Map cameraProperties = camera.getProperties();
		int cameraRTSPPort = -1;
		if (cameraProperties != null){
			username = (String) cameraProperties.get("user");
			password = (String) cameraProperties.get("password");
					
			try{
				Object rtspPortObj = cameraProperties.get("rtsp.port");
				if (rtspPortObj != null){
					if (rtspPortObj instanceof Number){
						cameraRTSPPort = ((Number)rtspPortObj).intValue();
					}else if (rtspPortObj instanceof String){
						cameraRTSPPort = Integer.parseInt((String) rtspPortObj);
					}else{
						cameraRTSPPort = Integer.parseInt(rtspPortObj.toString());
					}
				}
			}catch(Exception e){
			}
		}
		
		String sourceHost = sourceURL.getHost();
		int sourcePort = sourceURL.getPort();
		String sourcePath =  sourceURL.getPath();		
		String sourceQuery = sourceURL.getQuery();
		// The client-facing base is the scheme, the host, the port only when the URL names one,
		// and the path, without the query.
		StringBuilder sb = new StringBuilder();
		sb.append("rtsp://").append(sourceHost);
		if (sourcePort != -1){
			sb.append(":").append(sourcePort);
		}
		if (sourcePath != null){
			sb.append(sourcePath);
		}		
		this.sourcePath = sourcePath;
		this.sourceQuery = sourceQuery;
		this.sourceContentBase = sb.toString();
		
		String targetHost = targetURL.getHost();
		int targetPort = targetURL.getPort();
		String targetPath =  targetURL.getPath();
		String targetQuery = targetURL.getQuery();
		
		if (cameraRTSPPort != -1){
			targetPort = cameraRTSPPort;
		}else if (targetPort == -1){
			targetPort = 554;
		}
		StringBuilder tb = new StringBuilder();
		tb.append("rtsp://").append(targetHost).append(":").append(targetPort);
		if (targetPath != null){
			tb.append(targetPath);
		}
		if (targetQuery != null){
			tb.append("?").append(targetQuery);
		}
		this.targetURL = null;
		try{
			this.targetURL = new URL(tb.toString());
		}catch(Exception e){}
		this.targetPath = targetPath;
		this.targetQuery = targetQuery;
		
		// The proxy request connects to the rebuilt URL's host and port with the camera
		// credentials. It is kept for the session's life and reopened on demand by
		// openRTSPProxyRequest.
		proxyRequest = new RTSPProxyRequest(this.targetURL.getHost(), this.targetURL.getPort(), username, password, this);
		proxyTransports = new ArrayList();	
		state = STATE_INIT;
		closed = false;
	}
	
	public RTSPClientHandler getClientHandler(){
		return clientHandler;
	}
	
	public RTSPProxyRequest openRTSPProxyRequest() throws Exception {
		// Only a closed request is reopened, so repeated calls reuse one connection.
		if (proxyRequest.isClosed()){
			proxyRequest.open();
		}
		return proxyRequest;
	}
	
	public RTSPProxyRequest getRTSPProxyRequest(){
		return proxyRequest;
	}
	
	// State related methods
	
	public int getState(){
		return state;
	}
	
	public void setState(int state){
		this.state = state;
	}
	
	public void close(){
		// Closing is one-way: later calls return at once.
		if (closed){
			return;
		}
		if (Logger.isDebugOn()){
			Logger.debug("Close session: " + session);
		}
		closed = true;		
		// Transports are closed first, then the server connection, and the state returns to INIT.
		closeTransports();	
		proxyRequest.close();
		state = STATE_INIT;
	}
	
	public Camera getCamera(){
		return camera;
	}
	
	// Credentials related methods
	
	public String getUsername(){
		return username;
	}
	
	public String getPassword(){
		return password;
	}
	
	
	// URL related methods
	
	public URL getTargetURL(){
		return targetURL;
	}
	
	public String getTargetPath(){
		return targetPath;
	}
	
	public String getTargetQuery(){
		return targetQuery;
	}
	
	public String getTargetContentBase(){
		return targetContentBase;
	}
	
	public void setTargetContentBase(String targetContentBase){
		if (targetContentBase != null){
			URL contentBaseURL = null;
			try{
				StringBuilder sb = new StringBuilder();
				sb.append("rtsp://").append(targetURL.getHost()).append(":").append(targetURL.getPort());
				contentBaseURL = new URL(targetContentBase);
				String contentPath =  contentBaseURL.getFile();
				if (contentPath != null){
					sb.append(contentPath);				
				}
				this.targetContentBase = sb.toString();
			}catch(Exception e){
				e.printStackTrace();
				this.targetContentBase = null;
			}
		}else{
			this.targetContentBase = null;
		}
	}
	
	public URL getSourceURL(){
		return sourceURL;
	}
	
	public String getSourcePath(){
		return sourcePath;
	}
	
	public String getSourceQuery(){
		return sourceQuery;
	}
	
	public String getSourceContentBase(){
		return sourceContentBase;
	}
	
	// Session related methods
	
	public String getSession(){
		return session;
	}
	
	public void setSession(String session){
		if (session != null){
			// Drops the parameters after the first semicolon, so 12345678;timeout=60 is stored as
			// 12345678.
			int index = session.indexOf(";");
			if (index != -1){
				session = session.substring(0, index);
			}
		}
		this.session = session;
	}
	
	
	// Transport methods
	
	public void addProxyTransport(RTSPTransport transport){
		proxyTransports.add(transport);
	}
	
	public void openTrasports() throws Exception{
		RTSPTransport transport = null;
		try{
			// Transports open in list order. Then the client-side TCP handler is handed to the
			// client handler, and finally the server-side handler is attached to the proxy request
			// and TCP playing starts.
			for (int i=0; i < proxyTransports.size(); i++){
				transport = (RTSPTransport) proxyTransports.get(i);
				if (Logger.isDebugOn()){
					Logger.debug("Session: " + this.session + " Open proxy transport: " + transport);
				}
				transport.open();
			}
			if (sourceTCPHandler != null){
				sourceTCPHandler.open();
				clientHandler.setTCPInterleavedHandler(sourceTCPHandler);
			}
			if (targetTCPHandler != null){
				targetTCPHandler.open();
				if (proxyRequest != null){
					proxyRequest.setTCPInterleavedHandler(targetTCPHandler);
					proxyRequest.startTCPPlaying();
				}
			}
		}catch(Exception e){
			// Any failure tears down all transports and handlers, opened or not, before the
			// exception is rethrown.
			closeTransports();
			throw e;
		}
	}
	
	public void closeTransports(){
		RTSPTransport transport = null;
		for (int i=0; i < proxyTransports.size(); i++){
			// Each close is tried separately; a failure is only logged in debug mode, and the loop
			// continues.
			try{
				transport = (RTSPTransport) proxyTransports.get(i);
				if (Logger.isDebugOn()){
					Logger.debug("Session: " + this.session + " Close proxy transport: " + transport);
				}
				transport.close();
			}catch(Exception e){
				if (Logger.isDebugOn()){
					Logger.debug("Session: " + this.session + " Failed to close proxy transport: " + transport, e);
				}
			}
		}
		// After clearing, transports must be added again before a later openTrasports.
		proxyTransports.clear();
		if (targetTCPHandler != null){
			// The server-side handler is closed before the proxy request drops it and stops TCP
			// playing. The client-side handler is detached from the client handler before it
			// closes.
			targetTCPHandler.close();
			if (proxyRequest != null){
				proxyRequest.setTCPInterleavedHandler(null);
				proxyRequest.stopTCPPlaying();
			}
			targetTCPHandler = null;
		}
		if (sourceTCPHandler != null){
			clientHandler.setTCPInterleavedHandler(null);
			sourceTCPHandler.close();
			sourceTCPHandler = null;
		}
	}
	
	/**
	 * Registers a TCP interleaved socket on the RTSP server side.
	 * @param tcpSocket
	 */
	public void addTargetTCPSocket(RTSPProxySocketTCP tcpSocket){
		if (targetTCPHandler == null){
			targetTCPHandler = new TCPInterleavedHandler(this);
		}
		targetTCPHandler.addRTSPProxySocketTCP(tcpSocket);
	}
	
	/**
	 * Registers a TCP interleaved socket on the client side.
	 * @param tcpSocket
	 */
	public void addSourceTCPSocket(RTSPProxySocketTCP tcpSocket){
		if (sourceTCPHandler == null){
			sourceTCPHandler = new TCPInterleavedHandler(this);
		}
		sourceTCPHandler.addRTSPProxySocketTCP(tcpSocket);
	}
	
	
	public String toString(){		
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n");
		sb.append(" client: ").append(this.clientInfo).append("\r\n");
		sb.append(" state: ").append(STATES[this.state]).append("\r\n");
		sb.append(" camera: ").append(this.camera.getCameraID()).append("\r\n");
		sb.append(" username: ").append(this.username).append("\r\n");
		// The password is masked: it prints **** when set and null otherwise.
		sb.append(" password: ").append(this.password != null ? "****" : null).append("\r\n");
		sb.append(" session: ").append(this.session).append("\r\n");
		sb.append(" sourceURL: ").append(this.sourceURL).append("\r\n");
		sb.append(" sourcePath: ").append(this.sourcePath).append("\r\n");
		sb.append(" sourceQuery: ").append(this.sourceQuery).append("\r\n");
		sb.append(" sourceContentBase: ").append(this.sourceContentBase).append("\r\n");
		sb.append(" targetURL: ").append(this.targetURL).append("\r\n");
		sb.append(" targetPath: ").append(this.targetPath).append("\r\n");	
		sb.append(" targetQuery: ").append(this.targetQuery).append("\r\n");
		sb.append(" targetContentBase: ").append(this.targetContentBase).append("\r\n");
		sb.append(" transports: ").append(this.proxyTransports).append("\r\n");
		return sb.toString();
	}
}
