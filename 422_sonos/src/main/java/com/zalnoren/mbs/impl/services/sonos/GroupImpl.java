/*
 * A playback group led by a coordinator device. Playback and playlist control are delegated to the
 * coordinator, and group volume and mute go through a GroupRendingControlImpl built on it. The
 * public addDevices and removeDevices only send AVTransport commands to member devices:
 * SetAVTransportURI pointing at the coordinator, or BecomeCoordinatorOfStandaloneGroup. The member
 * set changes only through the package-level addDevicesEvent and removeDevicesEvent and through
 * destroyGroup. Equality depends on the coordinator alone.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.Group;
import com.zalnoren.mbs.services.sonos.GroupRendingControl;
import com.zalnoren.mbs.services.sonos.PlayControl;
import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupImpl implements Group {

    /**
     * Member devices. Within this class it is read and changed while holding syncDev.
     */
    Set<SonosDeviceImpl> devices = new HashSet<SonosDeviceImpl>();
    Object syncDev = new Object();
    /**
     * Fixed for the life of the group. All group-level playback, playlist and rendering calls go
     * to this device.
     */
    final SonosDeviceImpl cordinator;
    SonosManagerImpl mng;
    GroupRendingControl groupRendinContreol;
    private static final Logger LOG = LoggerFactory.getLogger(GroupImpl.class);

    /**
     * Keeps the caller's set itself, without copying it, so later edits made through that
     * reference are visible here.
     */
    public GroupImpl(SonosDeviceImpl cordinator, Set<SonosDeviceImpl> devices, SonosManagerImpl mng) {
        this.devices = devices;
        this.cordinator = cordinator;
        this.groupRendinContreol = new GroupRendingControlImpl(cordinator);
        this.mng = mng;
    }

    /**
     * Leaves the member set empty, as created by the field initializer, until membership events
     * arrive.
     */
    public GroupImpl(SonosDeviceImpl cordinator, SonosManagerImpl mng) {
        this.cordinator = cordinator;
        this.groupRendinContreol = new GroupRendingControlImpl(cordinator);
        this.mng = mng;
    }

    public PlayControl getPlayControl() {
        return cordinator.getPlayControl();
    }

    public PlayListsControl getPlayListControl() {
        return cordinator.getPlayList();
    }

    public GroupRendingControl getRendingControl() {
        return this.groupRendinContreol;
    }

    /**
     * Copies the members under the lock into a new set, so callers can iterate without holding
     * syncDev. Later membership events do not alter the returned snapshot.
     */
    public Set<SonosDevice> getDevices() {
        Set<SonosDevice> devicesIntf = new HashSet<SonosDevice>();
        synchronized (syncDev) {
            for (SonosDeviceImpl dev : devices) {
                devicesIntf.add(dev);
            }
        }
        return devicesIntf;
    }

    /**
     * Resolves each id through the manager and joins it on its own. A failure is logged and the
     * loop moves on, so some devices may join while others do not. The member set is not touched
     * here.
     */
    public void addDevices(String... sonosDeviceId) {
        for (int i = 0; i < sonosDeviceId.length; i++) {
            try {
                join(this.mng.getDevice(sonosDeviceId[i]));
            } catch (SonosControllerException e) {
                LOG.error("Device with uid: " + sonosDeviceId[i] + "can not become a part of the group. May be it is not avaiable: " + e.getMessage());
            }
        }
    }

    public SonosDevice getCordinator() {
        return this.cordinator;
    }

    /**
     * Sends each resolved device the standalone command. Failures are logged per id and the rest
     * continue, and the member set is left for removeDevicesEvent to update.
     */
    public void removeDevices(String... sonosDeviceId) {
        for (int i = 0; i < sonosDeviceId.length; i++) {
            try {
                unjoin(this.mng.getDevice(sonosDeviceId[i]));
            } catch (SonosControllerException e) {
                LOG.error("Device with uid: " + sonosDeviceId[i] + "can not become a single device. May be it is not avaiable: " + e.getMessage());
            }
        }
    }

    /**
     * Records reported members. The set absorbs duplicates, so repeating an event is harmless.
     */
    void addDevicesEvent(SonosDeviceImpl... sonosDeviceId) {
        synchronized (syncDev) {
            for (SonosDeviceImpl dev : sonosDeviceId) {
                this.devices.add(dev);
            }
        }
    }

    void removeDevicesEvent(SonosDeviceImpl... sonosDeviceId) {
        synchronized (syncDev) {
            for (SonosDeviceImpl dev : sonosDeviceId) {
                this.devices.remove(dev);
            }
        }
    }

    /**
     * Takes the coordinator out of the set so it is not told to leave its own group, copies the
     * remaining udns into an array sized to the set, and unjoins each one. The network calls run
     * while syncDev is held.
     */
    public void destroyGroup() {
        synchronized (syncDev) {
            // The coordinator removal is permanent, so getDevices no longer lists it after this
            // call.
            this.devices.remove(cordinator);
            String[] devicesId = new String[this.devices.size()];
            int i = 0;
            for (SonosDeviceImpl dev : this.devices) {
                if (i < devicesId.length) {
                    devicesId[i] = dev.udn;
                    i++;
                }
            }
            this.removeDevices(devicesId);

        }
    }

    /**
     * Sends SetAVTransportURI with InstanceID 0 and empty metadata to the joining device. For
     * example, coordinator udn "abc" gives the URI "x-rincon:abc".
     */
    private void join(SonosDeviceImpl master) throws SonosControllerException {

        UPnPDevice deviceUpnp = master.children.get(master.udn + "_MR");
        LOG.debug("[GroupImpl][join]device: " + master.udn + " join: " + cordinator.udn);
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        args.put("InstanceID", new Integer(0));
        // pointing the transport at the coordinator makes the device follow it
        args.put("CurrentURI", "x-rincon:" + cordinator.udn);
        args.put("CurrentURIMetaData", "");
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "SetAVTransportURI", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute join operation" + "of the device: " + master.udn);
            }
            throw fiExc;
        }
    }

    /**
     * Sends BecomeCoordinatorOfStandaloneGroup, so the device leaves its group and becomes sole
     * member and coordinator of a new one. The renderer key here is built from getDeviceId(), not
     * from udn.
     */
    private void unjoin(SonosDeviceImpl master) throws SonosControllerException {

        LOG.debug("[GroupImpl][join]device: " + master.udn + " unjoin: " + cordinator.udn);
        UPnPDevice deviceUpnp = master.children.get(master.getDeviceId() + "_MR");
        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
        }
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        args.put("InstanceID", new Integer(0));
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "BecomeCoordinatorOfStandaloneGroup", args, deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute unjoin operation of the device: " + master.udn);
            }
            throw fiExc;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Accepts GroupImpl or any subclass. Two groups with equal coordinators compare equal
        // whatever their members.
        if (!GroupImpl.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final GroupImpl other = (GroupImpl) obj;
        if (this.cordinator == null ? other.cordinator != null : !this.cordinator.equals(other.cordinator)) {
            return false;
        }
        return true;
    }
}
