/*
 * Specializes the home device as the controller: type "Controller", fixed UID "ONVIF controller",
 * and holding the ONVIF factory and discovery service for other code to fetch. Its no-argument
 * initHomeDevice gives it one device-class object, a new OnvifDiscoveryImpl bound back to this
 * device, instead of scanning an ONVIF device's services.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.OnvifFactory;

import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class HomeDeviceSpiImplController extends HomeDeviceSpiImpl{
	
	private OnvifFactory onvifFactory = null;
	private OnvifDiscovery onvifDiscovery = null;
	
	private OnvifDiscoveryImpl discoveryDco;
	
			
	public HomeDeviceSpiImplController(
			OnvifFactory factory, 
			OnvifDiscovery discoveryService, 
			ProtocolAdapterInfoImpl info,
			ExternalDeviceClassesManager externalDeviceClassesManager,
			BundleContext bc) {
		super(externalDeviceClassesManager, bc);
		
		this.onvifFactory = factory;
		this.onvifDiscovery = discoveryService;
		type = "Controller";
		logHeader = "[HomeDeviceSpiImplController]: "; 
		
		setUid("ONVIF controller");
	}
	
	public OnvifFactory getFactory() {
		return onvifFactory;
	}
	
	public OnvifDiscovery getDiscoveryService() {
		return onvifDiscovery;
	}
	
	public OnvifDiscoveryImpl getDiscoveryDC() {
		return discoveryDco;
	}

	/**
	 * Each call replaces the discovery object and the DCO list with new ones.
	 */
	public void initHomeDevice() {
		discoveryDco = new OnvifDiscoveryImpl();
		setName("ONVIF Controller");
		discoveryDco.setDeviceSpi(this);
		List dcos=new LinkedList();
		dcos.add(discoveryDco);
		setDcos(dcos);		
	}
	
}
