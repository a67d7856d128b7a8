/*
 * Exposes one device's connection state by delegating each query to the OnvifDeviceImpl it wraps.
 * A device counts as trusted only when its certificates are trusted and the verification plugins
 * have approved it, while acceptance reflects the user's choice made through acceptUntrusted and
 * rejectUntrusted. updateOnlineStatus acts only when the online state actually changes: it either
 * reinitializes the device on a background thread or notifies the factory.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.Capabilities;

import java.io.IOException;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.List;

public class ConnectionServiceImpl implements ConnectionService, StatusInterface {
	
	private OnvifDeviceImpl device; 

	public ConnectionServiceImpl(OnvifDeviceImpl device) {
		this.device = device;
	}
	
	@Override
	public String getId() {
		return "ConnectionService";
	}

	public URLConnection open(String uri) throws IOException{
		return device.openConnection(uri);
	}
	
	public boolean isSecure() {
		return device.isSecure();		
	}

	@Override
	public boolean isTrusted() {
		return device.areCertsTrusted() && device.isVerifiedByVerificationPlugin();
	}
	
	@Override
	public boolean isAccepted() {
		return device.areCertsTrustedByUser();
	}
	
	public void acceptUntrusted() {
		device.setCertsTrustedByUser(true);
	}
	
	public void rejectUntrusted() {
		device.setCertsTrustedByUser(false);
	}
	
	public List<Certificate> getCertificates() {		
		return device.getCertificates();
	}	

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	
	@Override
	public void updateOnlineStatus(boolean currentOnline, int offlineErrorCode, Runnable postAction) {
		Log.debug("[ONVIF Driver][" + device.getAddress() + "] Onvif Driver Device status, lastOnline=" + isOnline() + ", currentOnline=" + currentOnline + ", is trusted: " + device.areCertsTrusted() + ", is accepted: " + device.areCertsTrustedByUser());
		// Holds the previous online state, read before setOnline; it decides whether anything
		// happens and is passed to the factory as the old status.
		boolean log = isOnline();
    	if(log != currentOnline){
    		device.setOnline(currentOnline);
    		Log.info("[ONVIF Driver][" + device.getAddress() + "] Onvif Driver Device status changed, lastOnline=" + log + ", currentOnline=" + isOnline() + ", is trusted: " + device.areCertsTrusted() + ", is accepted: " + device.areCertsTrustedByUser());
    		Log.debug("[ONVIF Driver] Reinitializing? isInitialized=" + device.isInitialized() + ", isInitializing=" + device.isInitializing());
    		// A device going from offline to online that is neither initialized nor initializing
    		// has its online timer stopped and is reinitialized on a new thread, so the caller is
    		// not blocked. postAction runs after that finishes, even on failure, and the factory
    		// is not notified on this path.
    		if (currentOnline && !device.isInitialized() && !device.isInitializing()) { //online
    			Log.info("[ONVIF Driver][" + device.getAddress() + "] Reinitializing not initialized device. Reason: Transition Offline to Online.");
    			device.stopOnlineTimer();
    			new Thread(() -> {
    				try {
    				    reinitializeDevice();
    				} finally {
                        if (postAction != null) {
                            postAction.run();
                        }
                    }
    			}).start(); 
    		} else {
    		    // Every other change runs postAction first, synchronously, then reports the old
    		    // status to the factory.
    		    if (postAction != null) {
    		        postAction.run();
    		    }
    			Log.debug("[ONVIF Driver][" + device.getAddress() + "] Onvif object: " + device.hashCode());
    			device.getFactory().deviceOnlineStatusChanged(log, device, this);
    		}
    	}
	}
	
	private void reinitializeDevice() {
		Log.debug("[ONVIF Driver][" + device.getAddress() + "] Reinitializing Thread. Calling reinitialize for device: " + device + ", while updating online status. Reason, device is not initialized yet, but it is online.");
		try{
			device.reInitialize();
		}catch(OnvifException e){
			Log.error("Cannot reinitialize the device after transition OFFLINE -> ONLINE, reason: " + e.getMessage(), e);
		}
	}
	
	@Override
	public int getOfflineErrorCode(){
	    return 0;
	}
	
	/**
	 * Not implemented.
	 */
	@Override
	public Capabilities getServiceCapabilities() throws OnvifException {
		throw new UnsupportedOperationException("Not implemented.");
	}
}
