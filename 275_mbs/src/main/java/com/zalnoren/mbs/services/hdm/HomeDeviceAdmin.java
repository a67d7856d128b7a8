/*
 * Deprecated administration entry point. It lists protocol adapters, and it adds, removes and
 * searches for devices through an adapter, each also with an int timeout overload. It cancels a
 * removal by UID and looks devices up by UID or by OSGi filter, optionally within one adapter.
 */
package com.zalnoren.mbs.services.hdm;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

@Deprecated
public interface HomeDeviceAdmin {
    ProtocolAdapterInfo[] getProtocolAdapterInfos();
    
    ProtocolAdapterInfo getProtocolAdapterInfo(String adapterID);

    HomeDevice addHomeDevice(ProtocolAdapterInfo adapterInfo,Map<String, ?> properties);
    
    HomeDevice addHomeDevice(ProtocolAdapterInfo adapterInfo,Map<String, ?> properties,int timeout);
    
    boolean removeHomeDevice(String uid);
    
    boolean removeHomeDevice(String uid,int timeout);

    void searchHomeDevices(ProtocolAdapterInfo adapterInfo,Map<String, String> searchProperties);
    
    void searchHomeDevices(ProtocolAdapterInfo adapterInfo,Map<String, String> searchProperties,int timeout);
    
    void cancelRemoveHomeDevice(String uid);
    
    /**
     * Filter strings are parsed as OSGi filters, and bad syntax throws InvalidSyntaxException.
     */
    HomeDevice[] getHomeDevices(String filter) throws InvalidSyntaxException;
    HomeDevice[] getHomeDevices(ProtocolAdapterInfo protocolAdapterInfo, String filter) throws InvalidSyntaxException;
    
    HomeDevice getHomeDevice(String deviceUID);
    
}
