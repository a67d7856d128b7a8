/*
 * Group-wide volume and mute control aimed at a group's coordinator. Each call looks up the
 * coordinator's "_MR" renderer child, builds arguments with InstanceID 0, and runs one
 * GroupRenderingControl action through Utils.invokeUpnpAction. Unlike the per-device control, no
 * Channel argument is ever sent. A missing renderer, or a wrapped UPnPException with the generic
 * fault text, becomes a SonosControllerException naming the coordinator udn; other failures
 * propagate unchanged.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.GroupRendingControl;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;

public class GroupRendingControlImpl implements GroupRendingControl 
{
    /**
     * The group coordinator. Every action goes to its renderer, which applies the change across
     * the whole group.
     */
    private SonosDeviceImpl device;
    volatile int volume = -1;
    volatile boolean mute = false; 

    public GroupRendingControlImpl(SonosDeviceImpl device)
    {
        this.device = device;
    }

    /**
     * Sends GetGroupVolume and unboxes CurrentVolume as an Integer. The value is the single group
     * level the coordinator reports, not any one member's volume.
     */
    public int getVolume() throws SonosControllerException
    {
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:GroupRenderingControl");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        args.put ("InstanceID", new Integer (0));
        try {
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:GroupRenderingControl", "GetGroupVolume", args, deviceUpnp);
            return ((Integer)result.get("CurrentVolume")).intValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute getVolume group operation." + 
                        "Cordinator UID:" + device.udn);                
            }
            throw fiExc;
        }          
    }
    
    /**
     * Sends GetGroupMute and unboxes CurrentMute as a Boolean for the whole group.
     */
    public boolean isMuted() throws SonosControllerException
    {
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:GroupRenderingControl");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        args.put ("InstanceID", new Integer (0));
        try {
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:GroupRenderingControl", "GetGroupMute", args, deviceUpnp);
            return ((Boolean)result.get("CurrentMute")).booleanValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute isMuted group operation." + 
                        "Cordinator UID:" + device.udn);                
            }
            throw fiExc;
        }        
    }

    /**
     * Sends SetGroupMute with a boxed DesiredMute flag. There is no range check, since both
     * boolean values are valid.
     */
    public void setMute(boolean state) throws SonosControllerException 
    {
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:GroupRenderingControl");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("DesiredMute",new Boolean(state));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:GroupRenderingControl", "SetGroupMute", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute setMute group operation." +
                        "Cordinator UID:" + device.udn);
            }
            throw fiExc;
        }
    }
    
    /**
     * The range is checked before the lookup, so 0 to 100 inclusive is sent and values such as -5
     * or 150 throw IllegalArgumentException without a network call. The value travels as
     * DesiredVolume in SetGroupVolume.
     */
    public void setVolume(int volume) throws SonosControllerException 
    {
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("volume value need to be between 0 and 100. Not: " + volume);
        }
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:GroupRenderingControl");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("DesiredVolume", new Integer(volume));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:GroupRenderingControl", "SetGroupVolume", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute setVolume group operation." +
                        "Cordinator UID:" + device.udn);
            }
            throw fiExc;
        }
    }
    
    /**
     * Reads group mute, then writes its inverse as two separate actions. If the read fails nothing
     * is written, and a change made between the calls is overwritten.
     */
    public void switchMute() throws SonosControllerException{
        this.setMute(!this.isMuted());
    }
}
