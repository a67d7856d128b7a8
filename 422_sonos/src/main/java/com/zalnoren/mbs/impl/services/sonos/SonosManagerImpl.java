/*
 * Keeps the registry of discovered Sonos devices and their groups, tells listeners about changes,
 * and routes control requests to devices. Devices are keyed by their udn under devicesSync, groups
 * are keyed by coordinator UDN under groupsSync, and each listener set has its own lock object.
 * The UpnpEventListener built in the constructor calls addDevice and removeDevice as devices come
 * and go, and each call notifies the device listeners. handleRequestSync finds a device by UDN and
 * dispatches an integer action code to its play, rendering, playlist or grouping controls.
 * deactivate closes that listener and empties both maps.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.Group;
import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.SonosEventDeviceListener;
import com.zalnoren.mbs.services.sonos.SonosEventGroupListener;
import com.zalnoren.mbs.services.sonos.SonosManager;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.SonosServices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonosManagerImpl implements SonosManager {
	/**
	 * Action codes passed to handleRequestSync; a code with no case in its switch is accepted and
	 * does nothing.
	 */
	static final int PARTY_MODE = 0;
	static final int PLAY = 1;
	static final int PAUSE = 2;
	static final int STOP = 3;
	static final int NEXT = 4;
	static final int PREVIOUS = 5;
	
	static final int PLAYING_STATE = 6;
	static final int VOLUME = 7;
	static final int MUTE = 8;
	static final int BASS = 9;
	static final int TREBLE = 10;
	static final int LOUDNESS= 11;
	static final int GET_TRACK_INFO= 11;
	static final int SELECT_FAVORITE_RADIO_STATION= 14;
	static final int PLAY_FAVORITE_RADIO_STATION= 15;
	static final int SELECT_FAVORITE_RADIO_SHOW= 16;
	static final int PLAY_FAVORITE_RADIO_SHOW= 17;
	static final int SELECT_SONOS_FAVORITES= 18;
	static final int PLAY_SONOS_FAVORITES= 19;
	static final int SELECT_SONOS_PLAYLISTS= 20;
	static final int PLAY_SONOS_PLAYLISTS= 21;
	static final int PLAY_RINGTONE= 22;
	public static final int PLAY_PLAYLIST= 23;
	public static final int CREATE_PLAYLIST= 24;
	public static final int DESTROY_GROUP= 25;
	public static final int REMOVE_DEVICE_FROM_GROUP= 26;
	public static final int ADD_DEVICE_TO_GROUP= 27;
	public static int LIST_GROUP;
	
	
	private BundleContext bc;

	private HashMap<String, SonosDeviceImpl> devices = new HashMap<String, SonosDeviceImpl>();
	Object devicesSync = new Object();
	
	/**
	 * Groups keyed by their coordinator's UDN; read and written under groupsSync.
	 */
	HashMap<String, GroupImpl> groups = new HashMap<String, GroupImpl>();
	Object groupsSync = new Object();
	
	private Set<SonosEventDeviceListener> listeners = new HashSet<SonosEventDeviceListener>();
	/**
	 * Lock for groupListeners, used by addGroupListener, removeGroupListener and
	 * callGroupListeners; listenersSync below guards the device listener set.
	 */
	Object groulistenerpSync = new Object();
	
	private Set<SonosEventGroupListener> groupListeners = new HashSet<SonosEventGroupListener>();
	Object listenersSync = new Object();
	
	private UpnpEventListener listener = null;

	private static final Logger LOG = LoggerFactory.getLogger(SonosManager.class);
	
	/**
	 * Building the UpnpEventListener opens its device tracker at once, so devices already present
	 * can reach addDevice before this constructor returns.
	 */
	public SonosManagerImpl(BundleContext bundleContext) {
		this.bc = bundleContext;
		this.listener = new UpnpEventListener(this, this.bc);
		LOG.debug("[SONOS] Sonos Manager activated!");
	}
	/**
	 * Looks up the coordinator with getDevice, which gives null for an unknown id, and stores the
	 * group under id, replacing any group already there. This takes devicesSync while groupsSync
	 * is held, so that lock order must not be reversed elsewhere.
	 */
	GroupImpl addGroup(String id, SonosDeviceImpl... grp ) {
		GroupImpl g = null;
		synchronized (groupsSync) {
			 g =  new GroupImpl(getDevice(id), new HashSet<SonosDeviceImpl>(Arrays.asList(grp)), this );
			groups.put(id, g);
			LOG.debug("[SonosManagerImpl][addGroup] cordinator.udn: "+id);
		}
			return g;
		}
	
	/**
	 * Returns the removed group, or null if no group had that coordinator.
	 */
	GroupImpl removeGroup(String id) {
		synchronized (groupsSync) {
			LOG.debug("[SonosManagerImpl][removeGroup] cordinator.udn: "+id);
			return groups.remove(id);
		}
		
	}
	/**
	 * Copies the groups into a new set under the lock, so callers can iterate the result without
	 * holding groupsSync.
	 */
	public Set<Group> getAllGroups() {
		Set<Group> groupSet = null;
		synchronized (groupsSync) {
			groupSet = new HashSet<Group>();
			for (String id : groups.keySet()) {
				groupSet.add(groups.get(id));
			}
		}
		return groupSet;
	}
	public void addDeviceListener(SonosEventDeviceListener sonoslistener) {
		synchronized (listenersSync) {
			this.listeners.add(sonoslistener);
		}
	}
	public void removeDeviceListener(SonosEventDeviceListener sonoslistener) {
		synchronized (listenersSync) {
			this.listeners.remove(sonoslistener);
		}
	}
	/**
	 * Listeners run synchronously on the caller's thread while listenersSync is held. A listener
	 * must not add or remove device listeners from inside its callback, because the set would
	 * change during iteration. An exception from one listener skips the remaining listeners and
	 * the log line.
	 */
	void callListeners(String deviceId,SonosServices serviceId, Map<String, Object> data) {
		
		synchronized (listenersSync) {
			for (SonosEventDeviceListener sonoslistener: listeners) {
				sonoslistener.notifySonosPEventDevice(deviceId,serviceId, data);
			}
		}
		LOG.debug("[SonosManagerImpl][callListeners] deviceId: "+deviceId+" serviceId: "+serviceId+ "data"+data);
		
	}
	 void callGroupListeners(String groupId, SonosServices serviceId, Map<String, Object> data) {
		
		synchronized (groulistenerpSync) {
			LOG.debug("[SonosManagerImpl][callGroupListeners] start");
			for (SonosEventGroupListener sonoslistener: groupListeners) {
			LOG.debug("[SonosManagerImpl][callGroupListeners] start notifySonosPEventGroup");
				sonoslistener.notifySonosPEventGroup(groupId,serviceId, data);
			LOG.debug("[SonosManagerImpl][callGroupListeners] end notifySonosPEventGroup");
			}
		}
		
		LOG.debug("[SonosManagerImpl][callGroupListeners] group cordinator: "+groupId+" serviceId: "+serviceId+ "data"+data);
		
	}
	SonosDeviceImpl getDevice(String deviceId) {
		synchronized (devicesSync) {
			return devices.get(deviceId);
		}
	}
	
	/**
	 * Listeners receive the removed instance under "SonosDevice". That value is null when the UDN
	 * was not registered, and any group that holds the device is left as it is.
	 */
	public void removeDevice(String udn ) {
		SonosDeviceImpl removedDev;
		synchronized (devicesSync) {
			removedDev = devices.remove(udn);
		}
		LOG.debug("[SonosManagerImpl][removeDevice] device.udn: "+udn);
		Map<String, Object> deviceRemuve = new HashMap<String, Object>();
		deviceRemuve.put("SonosDevice", removedDev);
		callListeners(udn, SonosServices.DEVICE_REMOVED_SERVICE, deviceRemuve);
		deviceRemuve = null;
	}

	/**
	 * Listeners are told before the device is put into the map, so getDevice for this UDN inside a
	 * callback still returns null or the older entry.
	 */
	public void addDevice(SonosDeviceImpl device) {
		Map<String, Object> deviceAdded = new HashMap<String, Object>();
		deviceAdded.put("SonosDevice", device);
		callListeners(device.getDeviceId(),SonosServices.DEVICE_ADDED_SERVICE, deviceAdded);
		deviceAdded = null;
		synchronized (devicesSync) {
			
			LOG.debug("[SonosManagerImpl][addDevice] device.udn: "+device.udn+"decice: "+device);
			devices.put(device.udn, device);
		}
		
	}

	/**
	 * The UPnP listener is closed first so that no tracker callbacks or queued events touch the
	 * maps while they are cleared.
	 */
	public void deactivate() {
		if (listener != null ) {
			listener.close();
			listener = null;
		}
		devices.clear();
		synchronized (groupsSync) {
			groups.clear();
		}
		LOG.debug("[SONOS] Sonos Manager deactivated!");
	}

	/**
	 * Works on the caller's thread. An unknown UDN is logged and ignored, and any exception (a
	 * failing device call, a wrongly typed parameter, or an empty params array in the grouping
	 * cases) is caught and logged, so the caller never sees a failure.
	 */
	public void handleRequestSync(String udn, int action, Object[] params) {
		SonosDeviceImpl device = getDevice(udn);
		if(device == null) {
			LOG.error("[SONOS] No such device: {}", udn);
			return;
		}
		
		try {
			switch(action) {
			case PLAY:
				device.getPlayControl().play();
				break;
			case PAUSE:
				device.getPlayControl().pause();
				break;
			case STOP:
				device.getPlayControl().stop();
				break;
			case NEXT:
				device.getPlayControl().next();
				break;
			case PREVIOUS:
				device.getPlayControl().previous();
				break;
			case VOLUME: {
				// Casts to Integer, so a Long or other Number fails here, whereas BASS and TREBLE
				// accept any Number.
				int v = (Integer)params[0];
				device.getRendingControl().setVolume(v);
				LOG.debug("[SONOS] Set volume {} for device {}", v+ "", udn);
				break;
			}
			case MUTE: {
				boolean m = (Boolean)params[0];
				device.getRendingControl().setMute(m);
				LOG.debug("[SONOS] Set mute {} for device {}", m+ "", udn);
				break;
			}
			case BASS: {
				int b = ((Number)params[0]).intValue();
				device.getRendingControl().setBass(b);
				LOG.debug("[SONOS] Set bass {} for device {}", b+ "", udn);
				break;
			}
			case TREBLE: {
				int t = ((Number)params[0]).intValue();
				device.getRendingControl().setTreble(t);
				LOG.debug("[SONOS] Set bass {} for device {}", t+ "", udn);
				break;
			}
			case LOUDNESS: {
				boolean l = (Boolean)params[0];
				device.getRendingControl().setLoudness(l);
				LOG.debug("[SONOS] Set mute {} for device {}", l+ "", udn);
				break;
			}
			case PLAY_PLAYLIST: {
				
				// params[0] must be the exact name of a TypePlayList constant, or valueOf throws.
				// params[1] must be a String.
				device.getPlayList().playPlayList(PlayListsControl.TypePlayList.valueOf((String)params[0]), (String)params[1]);
				LOG.debug("[SONOS] Set play play list {} index {} for device {}", (String)params[0], (String)params[1], udn);
				break;
			}
			case CREATE_PLAYLIST: {
				// The target device becomes the coordinator. params[0] is skipped and params[1..]
				// are member UDNs, so {x, "B", "C"} yields {"B", "C"}.
				String cordinatorOfGroup = device.udn;
				String[] deviceToGroup= new String[params.length - 1];
				for (int g = 1; g < params.length; g++) {
					deviceToGroup[g-1]= (String)params[g];
				}
				createGroup(cordinatorOfGroup,deviceToGroup);
				
				break;
			}
			case DESTROY_GROUP:{
				deleteGroup(device.udn);
				break;
			}
			case REMOVE_DEVICE_FROM_GROUP: {
				String[]deviceToRemove= new String[params.length - 1];
				for (int g = 1; g < params.length; g++) {
					deviceToRemove[g-1]= (String)params[g];
				}
				// Acts only when udn itself coordinates a group; otherwise the request is dropped
				// silently.
				GroupImpl del=getGroups().get(udn);
				if(del!=null)
				del.removeDevices(deviceToRemove);
				break;
			}
			case ADD_DEVICE_TO_GROUP:{
				String[]deviceToAdded= new String[params.length - 1];
				for (int g = 1; g < params.length; g++) {
					deviceToAdded[g-1]= (String)params[g];
				}
				GroupImpl add=getGroups().get(udn);
				if(add!=null)
				add.addDevices(deviceToAdded);
				break;
			}
				
			}
		} catch(Exception e) {
			LOG.error("[SONOS] Error handling request", e);
		}
	}
	@Override
	public Set<SonosDevice> getAllDevices() {
		Set<SonosDevice> devicesSet = null;
		synchronized (devicesSync) {
			
			devicesSet= new HashSet<SonosDevice>();
			for (String idDev : devices.keySet()) {
				devicesSet.add(devices.get(idDev));
			}
		}
		return devicesSet;
		
	}
	@Override
	public void addGroupListener(SonosEventGroupListener sonoslistener) {
		synchronized (groulistenerpSync) {
			this.groupListeners.add(sonoslistener);
		}
	}
	@Override
	public void removeGroupListener(SonosEventGroupListener sonoslistener) {
		synchronized (groulistenerpSync) {
			this.groupListeners.remove(sonoslistener);
		}
		
	}
	
	/**
	 * Every listed UDN must be registered, or SonosControllerException is thrown. Any device
	 * already in a group is first asked to becomeCoordinator, and this happens as each device is
	 * checked. An unknown member therefore aborts only after earlier devices have been changed.
	 * The new GroupImpl is not put into groups by this method.
	 */
	@Override
	public void createGroup (String cordinatorId, String...sonosDeviceId) throws SonosControllerException {
		
		SonosDeviceImpl devv= devices.get(cordinatorId);
		if(devv==null)throw new SonosControllerException("Can not create a group.Non existing device: "+cordinatorId);
		if(isPartOfGroup(devv))devv.becomeCoordinator();
		synchronized (devicesSync) {
			for(int i=0; i<sonosDeviceId.length;i++){
				 SonosDeviceImpl devs= devices.get(sonosDeviceId[i]);
				 if(devs==null)throw new SonosControllerException("Can not create a group.Non existing device: "+sonosDeviceId[i]);
				 if(isPartOfGroup(devs))devs.becomeCoordinator();
				
			}
		}
		GroupImpl griup= new GroupImpl(devices.get(cordinatorId), this);
		griup.addDevices(sonosDeviceId);
		griup=null;
	}

	@Override
	public void deleteGroup(String cordinatorId) {
		// Does nothing when cordinatorId coordinates no group.
		GroupImpl groupDel=getGroups().get(cordinatorId);
		if(groupDel!=null)groupDel.destroyGroup();
	}
	
	/**
	 * Gathers the ids of all members of all groups, then checks this device's id against them.
	 * Whether a coordinator counts depends on what GroupImpl.getDevices returns.
	 */
	boolean isPartOfGroup(SonosDevice device){
		Set<String> allDeviceInGroups= new HashSet<String>();
		synchronized (groupsSync) {
			for(String group: getGroups().keySet()){
				GroupImpl grup= getGroups().get(group);
				Set<SonosDevice> allDeviceInGroup= grup.getDevices();
				 for(SonosDevice dev: allDeviceInGroup){
					 allDeviceInGroups.add(dev.getDeviceId());
				}
			}
		}
		return allDeviceInGroups.contains(device.getDeviceId());		
	}
	
	/**
	 * Returns the shared map itself, not a copy. The lock covers only the read of the field, so
	 * callers that iterate or change the map must hold groupsSync, as isPartOfGroup does.
	 */
	public HashMap<String, GroupImpl> getGroups() {
		synchronized (groupsSync) {
			return groups;
		}
	}

}
