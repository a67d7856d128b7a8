/*
 * Per-device audio rendering control. Each getter or setter looks up the device's renderer child
 * under the key udn plus "_MR", builds a UPnP argument table with InstanceID 0 (with Channel
 * "Master" for volume, mute and loudness), and runs one RenderingControl action through
 * Utils.invokeUpnpAction. Getters unbox one named output argument, and setters send one Desired
 * argument and discard the result. A missing renderer raises SonosControllerException. A wrapped
 * UPnPException carrying the generic fault text is replaced by one naming the device, and any
 * other failure is rethrown as is.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.DeviceRendingControl;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;

public class DeviceRendingControlImpl implements DeviceRendingControl {
    
    /**
     * Owning device. Its children map and udn are read again on every call, so a renderer that
     * appears or disappears on the device is seen by the next call.
     */
    private SonosDeviceImpl device;
    volatile int volume = -1;
    volatile int treble;
    volatile boolean loudness;
    volatile int bass;
    volatile boolean mute = false;
    
    public DeviceRendingControlImpl(SonosDeviceImpl device) {
        this.device = device;
    }
    /**
     * Sends GetBass with only InstanceID and no Channel argument, then returns the CurrentBass
     * output. The cast expects the UPnP layer to deliver an Integer; a missing output would
     * surface as a NullPointerException, not as a controller exception.
     */
    public  int getBass() throws SonosControllerException {
        // The renderer key is the device udn with "_MR" appended; for example, udn "abc" looks up
        // "abc_MR".
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        // InstanceID 0 addresses the renderer's default instance, which is the only instance these
        // calls use.
        args.put ("InstanceID", new Integer (0));
        try {
            // Action failures arrive wrapped in a controller exception, and its cause is inspected
            // below to pick the message.
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "GetBass", args, deviceUpnp);
            return ((Integer)result.get("CurrentBass")).intValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            // Only a UPnPException cause whose message is exactly this generic fault text is
            // translated. The replacement exception carries the device udn but not the original
            // cause.
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute play operation: check the content of the queue." + "Device UID: " + device.udn);
            }
            // Any failure with a different cause type or message propagates unchanged, so callers
            // still see the underlying error.
            throw fiExc;
        }
    }

    /**
     * Reads the Master channel level through GetVolume and unboxes CurrentVolume, which is
     * expected as an Integer.
     */
    public  int getVolume() throws SonosControllerException {
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        args.put ("InstanceID", new Integer (0));
        // Volume, mute and loudness are addressed per channel, and "Master" selects the overall
        // output, not a single side.
        args.put("Channel","Master");
        try {
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "GetVolume", args, deviceUpnp);
            return ((Integer)result.get("CurrentVolume")).intValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute get volume operation." + "Device UID: " + device.udn);                
            }
            throw fiExc;
        }        
    }

    /**
     * Sends GetMute on the Master channel and unboxes the CurrentMute output as a Boolean. True
     * means the device output is silenced.
     */
    public boolean isMuted() throws SonosControllerException {
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        args.put ("InstanceID", new Integer (0));
        args.put("Channel","Master");
        try {
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "GetMute", args, deviceUpnp);
            return ((Boolean)result.get("CurrentMute")).booleanValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute isMute operation." + "Device UID: " + device.udn);                
            }
            throw fiExc;
        }
    }

    /**
     * The range is checked before the device lookup, so bad input fails with
     * IllegalArgumentException and no network call. For example, 0 and 100 pass, while -1 and 101
     * throw.
     */
    public  void setVolume(int volume) throws SonosControllerException {
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("volume value need to be between 0 and 100. Not: " + volume);
        }
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("Channel","Master");
        // The volume is boxed as an Integer for the UPnP argument table, whose values are Objects.
        args.put("DesiredVolume", new Integer(volume));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "SetVolume", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute set volume operation." + "Device UID: " + device.udn);
            }
            throw fiExc;
        }
    }

    /**
     * Sets Master-channel mute through SetMute, passing the flag as a boxed DesiredMute argument.
     * There is no local validation, since both boolean values are legal.
     */
    public void setMute(boolean state) throws SonosControllerException {
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("Channel","Master");
        args.put("DesiredMute",new Boolean(state));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "SetMute", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute set mute operation." + "Device UID: " + device.udn);
            }
            throw fiExc;
        }
    }
    
    /**
     * Performs two separate actions: GetMute, then SetMute with the inverse. If the read fails,
     * nothing is written. A change made by another controller between the two calls is
     * overwritten.
     */
    public void switchMute() throws SonosControllerException{
        this.setMute(!this.isMuted());
    }
    
    /**
     * Accepts -10 to 10 inclusive. For example, 10 is sent, and 11 or -11 throws
     * IllegalArgumentException before any lookup. Like getBass, it sends no Channel argument.
     */
    public void setBass(int bass) throws SonosControllerException{
        if(bass>10||bass<-10){
        throw new IllegalArgumentException("Bass value need to be between 10 and -10");
        }
        
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("DesiredBass",new Integer(bass));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "SetBass", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute set bass operation." + "Device UID: " + device.udn);
            }
            throw fiExc;
        }
    }
    
     /**
      * Sends GetLoudness on the Master channel and returns CurrentLoudness as a boolean. The
      * result tells whether loudness compensation is on.
      */
     public boolean  isLoudnessActivated() throws SonosControllerException{
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        args.put ("InstanceID", new Integer (0));
        args.put("Channel","Master");
        try {
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "GetLoudness", args, deviceUpnp);
            return ((Boolean)result.get("CurrentLoudness")).booleanValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute isLoudnessActivated operation." + "Device UID: " + device.udn);                
            }
            throw fiExc;
        }        
    }

    /**
     * Sends SetLoudness on the Master channel with a boxed DesiredLoudness. It uses the same
     * lookup and error translation as the other setters.
     */
    public  void setLoudness(boolean loudness) throws SonosControllerException {
        
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("Channel","Master");
        args.put("DesiredLoudness", new Boolean(loudness));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "SetLoudness", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute isLoudnessActivated operation." + "Device UID: " + device.udn);
            }
            throw fiExc;
        }
    }
    
    /**
     * Reads treble through GetTreble with only InstanceID, mirroring getBass, and unboxes
     * CurrentTreble.
     */
    public int getTreble() throws SonosControllerException{
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object> ();
        args.put ("InstanceID", new Integer (0));
        try {
            Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "GetTreble", args, deviceUpnp);
            return ((Integer)result.get("CurrentTreble")).intValue();
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute getTreble operation." + "Device UID: " + device.udn);                
            }
            throw fiExc;
        }  
    }
    
     /**
      * Uses the same inclusive -10 to 10 bound as bass; for example, -10 is sent and 12 is
      * rejected locally. No Channel argument is added.
      */
     public void setTreble(int treble) throws SonosControllerException{
        if(treble>10||treble<-10){
        throw new IllegalArgumentException("treble value need to be between 10 and -10");
        }
        
        UPnPDevice deviceUpnp = device.children.get(device.udn+"_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String,Object> args = new Hashtable<String,Object>();
        args.put ("InstanceID", new Integer (0));
        args.put("DesiredTreble",new Integer(treble));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:RenderingControl", "SetTreble", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {                
                throw new SonosControllerException("Can't execute setTreble operation." + "Device UID: " + device.udn);
            }
            throw fiExc;
        }
    }
}
