/*
 * Owns the RTSP proxy's lifetime and serves the lookups its client handlers need. open starts OSGi
 * service trackers for SimpleLogin and CamerasManager, then opens an RTSPConfig that is given this
 * manager. configurationUpdated replaces any running proxy with a new one on the configured ports
 * and rebuilds the UDP port pool. close tears down the proxy, the config and the trackers in that
 * order. Camera lookups return null and logins return false when the tracked service is absent.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.net.URL;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Manage RTSP proxies.
 */
public class RTSPProxyManager {

	private BundleContext bc;
	private ServiceTracker cameraTracker;
	private ServiceTracker simpleLoginTracker;
	private RTSPConfig config;
	private RTSPProxy proxy;
	private PortManager portManager;
	PolicyInvoker policyInvoker;
	
	public RTSPProxyManager(BundleContext bc) {
		this.bc = bc;
		policyInvoker = new PolicyInvoker();
		policyInvoker.initPolicyInvoker(bc);
	}

	public void open() {
		if (Logger.isDebugOn()) {
			Logger.debug("Open RTSP Proxy manager.");
		}
		simpleLoginTracker = new ServiceTracker(this.bc, SimpleLogin.class.getName(), null);
		simpleLoginTracker.open();
		cameraTracker = new ServiceTracker(this.bc, CamerasManager.class.getName(), null);
		cameraTracker.open();
		config = new RTSPConfig(this.bc, this);
		config.open();
	}

	public void close() {
		if (Logger.isDebugOn()) {
			Logger.debug("Close RTSP Proxy manager.");
		}
		if (proxy != null) {
			proxy.close();
			proxy = null;
		}
		if (config != null) {
			config.close();
			config = null;
		}
		if (cameraTracker != null) {
			cameraTracker.close();
			cameraTracker = null;
		}
		if (simpleLoginTracker != null) {
			simpleLoginTracker.close();
		}
		policyInvoker.deInitPolicyInvoker();
	}

	/**
	 * The old proxy is closed before the new one binds, so the same port can be taken again. A
	 * failed open is only logged, and the UDP port pool is still rebuilt.
	 */
	protected void configurationUpdated() {
		if (proxy != null) {
			proxy.close();
		}
		proxy = new RTSPProxy(this);
		try {
			// proxyStarted receives the port actually bound, which is the secondary one when the
			// primary was busy.
			proxy.open(config.getPort(), config.getSecondaryPort());
			config.proxyStarted(proxy.getProxyPort());
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
		//reset port manager here
		portManager = new PortManager(config.getMinUDPPortRange(), config.getMaxUDPPortRange());
	}

	protected Camera getCamera(long cameraId) {
		if (cameraTracker == null) {
			return null;
		}
		CamerasManager camerasManager = (CamerasManager) cameraTracker.getService();
		if (camerasManager == null) {
			return null;
		}
		try {
			return camerasManager.getCamera(cameraId);
		} catch (Exception e) {
			Logger.error("Failed to get camera with id: " + cameraId);
			return null;
		}
	}
	
	protected URL getCameraURL(Camera camera, Map props) throws Exception {
		// Throws when the camera has no VideoControl; props go unchanged to getVideoURL.
		VideoControl control = (VideoControl) CameraUtil.getCameraControl(camera, VideoControl.class);
		if (control == null) {
			throw new Exception("Camera does not support video.");
		}
		return control.getVideoURL(props);
	}

	protected int getFreeUDPPort() throws Exception {
		return portManager.getUDPPort();
	}
	
	/**
	 * Returns the port to the current pool, which is replaced by a new PortManager on every
	 * configuration update.
	 */
	protected void releaseUDPPort(int port) {
		if (portManager != null) {
			portManager.releaseUDPPort(port);
		}
	}
	
	
	/**
	 * A user counts as authenticated only when SimpleLogin.login returns a non-null Authorization.
	 * A missing service or any exception yields false, and the exception is logged only when debug
	 * is on.
	 */
	public boolean isUserAuthenticated(String username, String password) {
		try {
			SimpleLogin simpleLogin = (SimpleLogin) simpleLoginTracker.getService();
			if (simpleLogin == null) {
				return false;
			}

			Authorization auth = simpleLogin.login(username, password);
			return (auth != null);
		} catch (Exception e) {
			if (Logger.isDebugOn()) {
				Logger.debug("Cannot authenticate user " + username, e);
			}
		}
		return false;
	}

}
