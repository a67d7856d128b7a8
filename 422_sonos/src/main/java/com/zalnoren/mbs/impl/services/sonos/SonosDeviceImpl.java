/*
 * Represents one Sonos player found over UPnP. It holds the root UPnP device and its child devices
 * keyed by UDN, hands itself to the play, playlist and rendering control objects, and calls UPnP
 * actions through Utils for zone name, group info and coordinator changes. Service events enter
 * through handleEvent, which runs them one at a time on a single lock and routes them by service
 * id to handlers that update cached track and rendering state and then notify the manager's
 * listeners. Topology events rebuild the manager's group map in three passes: remove, update,
 * create.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.DeviceRendingControl;
import com.zalnoren.mbs.services.sonos.PlayControl;
import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.SonosGroupInfo;
import com.zalnoren.mbs.services.sonos.modulus.SonosServices;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;
import com.zalnoren.mbs.services.sonos.modulus.TrackMetadata;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is internal representation of the sonos device.<br><br>
 * It has all needed methods to handle commands and events processing.
 */
public class SonosDeviceImpl implements SonosDevice, SonosConstants {
	private static final Logger LOG = LoggerFactory.getLogger(SonosDeviceImpl.class);
	
	private String ipAddress;
	/**
	 * Root UPnP device. GetZoneAttributes, SetZoneAttributes and GetZoneGroupAttributes are
	 * invoked on it directly, while becomeCoordinator targets the child stored under udn + "_MR".
	 */
	private UPnPDevice device;
	//key = udn, value = DeviceUPnP
	Map<String, UPnPDevice> children = new HashMap<String, UPnPDevice>();
	//lock for sync taking events
	private Object processingEventLock = new Object();

	//info of the controler
	private PlayControlImpl playControl = new PlayControlImpl(this);
	/**
	 * Field initializers run before the constructor body, so these control objects receive this
	 * instance while udn, device, ipAddress and mng are still null.
	 */
	private PlayListImpl playList = new PlayListImpl(this);
	private DeviceRendingControlImpl deviceRendingControl = new DeviceRendingControlImpl(this);

	private String name;
	/**
	 * Package-visible device id. It is the key passed to every mng.callListeners and
	 * mng.callGroupListeners call, and isCoordinator looks it up among the manager's group keys.
	 */
	String udn;
	
	/**
	 * Manager that owns the group map and the listener registry. Every handler below reports its
	 * results through it rather than storing them here.
	 */
	private SonosManagerImpl mng;

	/**
	 * Cached playback fields are written only by handleAVTEvent, under processingEventLock.
	 * Volatile makes the latest values visible to threads that read them without taking that lock.
	 */
	private volatile PlayState state = PlayState.UNKNOWN;
	private volatile String album = null;
	private volatile String albumArtUrl = null;
	private final String albumArtUrlPrefix;
	private volatile String artist = null;
	private volatile String title = null;
	/**
	 * Starts as "" rather than null and keeps the last non-empty duration, because events with an
	 * empty duration do not overwrite it.
	 */
	private volatile String duration = "";
	/**
	 * Refreshed only when an AVTransport event reports PLAYING. A failed lookup resets it to 0;
	 * otherwise the last value is reused.
	 */
	private volatile int position = 0;
	private volatile String uri = null;


	public SonosDeviceImpl(String udn, UPnPDevice device, String friendlyName, String ipAddress, SonosManagerImpl mng) {
		this.device = device;
		this.name = friendlyName;
		this.ipAddress = ipAddress;
		this.udn = udn;
		this.mng = mng;
		this.albumArtUrlPrefix = "http://" + ipAddress + ":" + 1400;
	}

	@Override
	public String getDeviceId() {
		return udn;
	}

	/**
	 * Child registration locks the map itself, because HashMap is not thread-safe and children can
	 * be added or removed as UPnP devices come and go.
	 */
	protected void addChild(String udn, UPnPDevice child) {
		synchronized (children) {
			children.put(udn, child);
		}
	}

	protected void removeChild(String udn) {
		synchronized (children) {
			children.remove(udn);
		}
	}

	/**
	 * Act as cordinator for the player<br>
	 */
	void becomeCoordinator() throws SonosControllerException {
		//get the UPnP_MR device and decide if any UPnP devices found
		UPnPDevice deviceUpnp = children.get(getDeviceId() + "_MR");
		// The media renderer child is looked up under the key udn + "_MR". Until that child is
		// registered, the call fails here without sending any request.
		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}
		//Call the operation
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		// AVTransport actions address instance 0 of the transport.
		args.put("InstanceID", new Integer(0));
		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "BecomeCoordinatorOfStandaloneGroup", args, deviceUpnp);
			//don't return any value, but if fails we catch it and throw a normal exception 
		} catch (SonosControllerException fiExc) {
			// Both paths throw. A UPnPException cause with exactly this empty-fault message is
			// replaced by a generic operation error. Any other cause, including none, is rethrown
			// unchanged.
			Throwable t = fiExc.getCause();
			if (!(t instanceof UPnPException) || !t.getMessage().equals("No error description in the fault response.")) {
				throw fiExc;
			}
			throw new SonosControllerException("Can't execute BecomeCoordinatorOfStandaloneGroup operation");
		}
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public PlayControl getPlayControl() {
		return playControl;
	}

	public PlayListsControl getPlayList() {
		return playList;
	}

	public DeviceRendingControl getRendingControl() {
		return deviceRendingControl;
	}
	/**
	 * Makes a fresh GetZoneGroupAttributes call on every invocation. It returns true only when the
	 * group lists more than one player UUID.
	 */
	public boolean isJoined() throws SonosControllerException{
		return (getGroupInfo().getZonePlayerUIDInGroup().size()>1);
	}	
	public List<String> joinedWith() throws SonosControllerException {
		return getGroupInfo().getZonePlayerUIDInGroup();
	}
	/**
	 * Reads the zone name live from the device. The cached name field, which handleDPEvent updates
	 * from events, is not consulted.
	 */
	public String getDeviceName() throws SonosControllerException {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		try {
			Dictionary rezult = Utils.invokeUpnpAction("urn:upnp-org:serviceId:DeviceProperties", "GetZoneAttributes", args, device);
			return (String) rezult.get("CurrentZoneName");
		} catch (SonosControllerException fiExc) {
			throw fiExc;
		}
	}
	/**
	 * All three values are sent exactly as given. No argument is defaulted or checked here.
	 */
	public void setDeviceName(String zoneName, String icon, String config) throws SonosControllerException {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("DesiredZoneName", zoneName);	
		args.put("DesiredIcon", icon);	
		args.put("DesiredConfiguration", config);		
		
		
		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:DeviceProperties", "SetZoneAttributes", args, device);
		} catch (SonosControllerException fiExc) {
			throw fiExc;
		}
	}

	/**
	 * The group id is split at its first colon. For example, a CurrentZoneGroupID of "P1:34" gives
	 * "P1" as the third constructor argument, and a UUID list of "P1,P2" becomes [P1, P2]. An id
	 * without a colon makes substring throw StringIndexOutOfBoundsException, which is not a
	 * SonosControllerException and so passes the catch.
	 */
	public SonosGroupInfo getGroupInfo() throws SonosControllerException {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		try {
			Dictionary rezult = Utils.invokeUpnpAction("urn:upnp-org:serviceId:ZoneGroupTopology", "GetZoneGroupAttributes", args, device);
			String id = (String)rezult.get("CurrentZoneGroupID");
			String[] uids = ((String)rezult.get("CurrentZonePlayerUUIDsInGroup")).split(",");

			return new SonosGroupInfo(
					(String)rezult.get("CurrentZoneGroupName"),
					(String)rezult.get("CurrentZoneGroupID"),
					id.substring(0, id.indexOf(':')),
					Arrays.asList(uids));
		} catch (SonosControllerException fiExc) {
			throw fiExc;
		}

	}
	/**
	 * A purely local check against the manager's group keys, with no network call. handleZGTEvent
	 * only stores groups with more than one member, so a standalone player returns false here.
	 */
	public boolean isCoordinator() throws SonosControllerException {
	return mng.getGroups().keySet().contains(udn);
	}
	/**
	 * Unlike isCoordinator, this asks the device over UPnP on each call.
	 */
	public String getCoordinator() throws SonosControllerException{
		SonosGroupInfo info=getGroupInfo();
		return info.getCordinatorId();
	}
	/**
	 * This is the handler for events fired by the services
	 * of this device.<br>
	 * 
	 * @param serviceId id of the service which fires the event
	 * @param events properties that describe the event
	 */
	protected void handleEvent(String serviceId, Dictionary events) {
		LOG.debug("[SONOS] handleEvent: serviceId: {} events: {}", serviceId, events);
		// One lock serializes all events, so cached fields and the group map are never updated by
		// two events at once. Handlers that make further calls while holding it delay later events
		// until they finish.
		synchronized(processingEventLock){
			if (serviceId.equals("urn:upnp-org:serviceId:RenderingControl")) {
				// RenderingControl and AVTransport carry their changes as a LastChange XML string.
				// A missing or empty string ignores the event. The other services receive the
				// whole dictionary.
				String data = (String)events.get("LastChange");
				if (data != null && data.length() > 0) {
					handleRCSEvent(data);
				}
			} else if (serviceId.equals("urn:upnp-org:serviceId:AVTransport")) {
				String data = (String)events.get("LastChange");
				if (data != null && data.length() > 0) {
					handleAVTEvent(data);
				}
			}else if (serviceId.equals("urn:upnp-org:serviceId:ZoneGroupTopology")) {			
			handleZGTEvent(events);
			}else if (serviceId.equals("urn:upnp-org:serviceId:DeviceProperties")) {			
			handleDPEvent(events);
			}else if (serviceId.equals("urn:upnp-org:serviceId:ContentDirectory")) {			
			handleCDEvent(events);
			}else if (serviceId.equals("urn:upnp-org:serviceId:GroupRenderingControl")) {			
			handleGRCEvent(events);
			}
		}
	}
	private void handleGRCEvent(Dictionary events) {
		try {	
			// Group volume and mute are forwarded only by the group's coordinator, so the group
			// hears one report. The casts expect an Integer and a Boolean. A missing value raises
			// a NullPointerException, which this catch does not handle.
			if(isCoordinator()){
				int volume=((Integer)events.get("GroupVolume")).intValue();
				boolean mute= Boolean.valueOf(((Boolean)events.get("GroupMute")).booleanValue());
				Map<String, Object> data=new HashMap<String, Object>();
				data.put("Mute", mute);
				data.put("Volume", volume);
				mng.callGroupListeners(udn, SonosServices.GROUP_RENDERING_CONTROL_SERVICE, data);
			}
		}
		catch (SonosControllerException e) {
			e.printStackTrace();
		}
	}
	private void handleCDEvent(Dictionary events) {
		LOG.debug("[SonosDeviceImpl][handleCDEvent]: " + events);
		// The payload stays empty, so listeners learn only which list changed. Each event reports
		// at most one service, checked in this order: favorites, saved queues, then a container
		// update list containing "Q:0".
		Map<String, Object> data=new HashMap<String, Object>();
		if(events.get("FavoritesUpdateID")!=null){
			try
			{
				if (isCoordinator()){
		             mng.callGroupListeners(udn, SonosServices.FAVORITE_PLAYLIST_SERVICE, data);
				}
				else{
					mng.callListeners(udn, SonosServices.FAVORITE_PLAYLIST_SERVICE, data);
					LOG.debug("[SonosDeviceImpl][handleCDEvent]Send event to adapter. Service:  "+SonosServices.FAVORITE_PLAYLIST_SERVICE);
				}
			}
			catch (SonosControllerException e)
			{
				e.printStackTrace();
			}
		}
		else if(events.get("SavedQueuesUpdateID")!=null){
				try
				{
					if (isCoordinator()){
			             mng.callGroupListeners(udn, SonosServices.SAVED_PLAYLIST_SERVICE, data);
					}
					else{
						mng.callListeners(udn, SonosServices.SAVED_PLAYLIST_SERVICE, data);
						LOG.debug("[SonosDeviceImpl][handleCDEvent]Send event to adapter. Service:  "+SonosServices.SAVED_PLAYLIST_SERVICE);
					}
				}
				catch (SonosControllerException e)
				{
					e.printStackTrace();
				}
		}
		else if(events.get("ContainerUpdateIDs")!=null && ((String)events.get("ContainerUpdateIDs")).contains("Q:0")){
		try
		{
			if (isCoordinator()){
	             mng.callGroupListeners(udn, SonosServices.CURRENT_QUEUE_SERVICE, data);
			}
			else{
				mng.callListeners(udn, SonosServices.CURRENT_QUEUE_SERVICE, data);
				LOG.debug("[SonosDeviceImpl][handleCDEvent]Send event to adapter. Service:  "+SonosServices.CURRENT_QUEUE_SERVICE);
			}
		}
		catch (SonosControllerException e)
		{
			e.printStackTrace();
		}
	}
	}
	private void handleDPEvent(Dictionary events) {
		LOG.debug("[handleDPEvent]: " + events);
		String zoneName = (String)events.get("ZoneName");
		// A null ZoneName is ignored, and an unchanged name sends nothing. Per-device listeners
		// are notified whether or not this player coordinates a group.
		if (zoneName != null && !zoneName.equals(name)) {
			name=zoneName;
			Map<String, Object> data=new HashMap<String, Object>();
			data.put("deviceName", zoneName);
			mng.callListeners(udn, SonosServices.DEVICE_PROPERTIES_SERVICE, data);
			LOG.debug("[SonosDeviceImpl][handleDPEvent]Send event to adapter. Service:  "+SonosServices.DEVICE_PROPERTIES_SERVICE);
			for(Object name:data.keySet()){
				String key=name.toString();
				String value=data.get(name)!=null?data.get(name).toString():"";
				LOG.debug(key+" "+value+"\n");
			}
			data=null;
		}
	}

	private void handleRCSEvent(String data) {
		LOG.debug("[handleRCSEvent]: " + data);
		String volume=null;
		String mute=null;
		String bass=null;
		String loudness=null;
		String treble=null;
		Map<String, Object> dataEvent=new HashMap<String, Object>();
		try {
			// If parsing fails, every value stays null and nothing is sent. Non-numeric values
			// later make Integer.parseInt throw out of this method, because that parsing is
			// outside the try.
			Utils.RCSParsedObject obj = Utils.parseRCSEvent(data);
			volume = obj.volume;
			mute = obj.mute;
			bass = obj.bass;
			loudness = obj.loudness;
			treble = obj.treble;
		} catch (Exception e) {
			LOG.error("[SONOS] Error parsing event xml: {}", data, e);
		}
		// Each value is compared with the field cached on deviceRendingControl. For example, a
		// cached volume of 20 and an event value of "25" store 25 and add Volume=25 to the
		// payload. An equal value adds nothing.
		if (volume != null && Integer.parseInt(volume) != deviceRendingControl.volume) {
			int oldvolume=deviceRendingControl.volume;
			deviceRendingControl.volume = Integer.parseInt(volume);
			if(oldvolume!=deviceRendingControl.volume){
				dataEvent.put("Volume", deviceRendingControl.volume);
			}
		}
		if (treble != null && Integer.parseInt(treble) != deviceRendingControl.treble) {
			int oldtreble=deviceRendingControl.treble;
			deviceRendingControl.treble = Integer.parseInt(treble);
			if(oldtreble!=deviceRendingControl.treble){
				dataEvent.put("Treble", deviceRendingControl.treble);
			}
		}
		if (bass != null && Integer.parseInt(bass) != deviceRendingControl.bass) {
			int oldBass=deviceRendingControl.bass;
			deviceRendingControl.bass = Integer.parseInt(bass);
			if(oldBass!=deviceRendingControl.bass){
				dataEvent.put("Bass", deviceRendingControl.bass);
			}
		}
		if (loudness != null) {
			// A numeric "1" means on. Any other number means off.
			boolean loudnessParsed = Integer.parseInt(loudness) == 1;
			if(deviceRendingControl.loudness!= loudnessParsed){
			deviceRendingControl.loudness= loudnessParsed;
			dataEvent.put("Loudness", deviceRendingControl.loudness);
			}
		}
		if (mute != null) {
			boolean muteParsed = Integer.parseInt(mute) == 1;
			if(deviceRendingControl.mute!= muteParsed){
			deviceRendingControl.mute= muteParsed;
			dataEvent.put("Mute", deviceRendingControl.mute);
		
			}
		} 
		 // Only changed values are sent, and an event with no change produces no notification.
		 if(dataEvent.size()>0){
		 	 mng.callListeners(udn, SonosServices.RENDERING_CONTROL_SERVICE, dataEvent);
		 	 LOG.debug("[SonosDeviceImpl][handleRCSEvent]Send event to adapter. Service: "+SonosServices.RENDERING_CONTROL_SERVICE);
		 	for(Object name:dataEvent.keySet()){
				String key=name.toString();
				String value= dataEvent.get(name)!=null?dataEvent.get(name).toString():"null";
				LOG.debug(key+" "+value+"\n");
			}
		 }
	}


	
	private void handleZGTEvent(Dictionary data) {
			LOG.info("[handleZGTEvent]: " + data);
			String groupsInfo= (String)data.get("ZoneGroupState");
			// ZoneGroupState is parsed into a map from group id to member UDNs. A parse failure is
			// logged and the current groups are left untouched.
			if(groupsInfo!=null && !"".equals(groupsInfo)){
			
				Map<String, List<String>> groupsInit=null;
				try{
				groupsInit=Utils.parseIntitGroup(groupsInfo);	
				}catch (Exception e) {
					LOG.error("!!!!!Can not parse event: "+groupsInfo);
					return;
				}
				// The keys are copied because the passes below add and remove entries in the
				// manager's map while walking them.
				Set <String> oldCurrentKeys=new HashSet<String>(mng.getGroups().keySet());
				Set <String> evetKeysGroup=new HashSet<String>();
				for(String grp: groupsInit.keySet()){
					// Groups with one member are skipped, so a standalone player never appears in
					// the manager's map.
					if(groupsInit.get(grp).size()>1){
						evetKeysGroup.add(grp);
					}
				}
						
				//First check oldCurrentKeys if some don't exist in last event
				//The situation when new event doesn't contain any groups. In this case we remove the first old group and stop;
						LOG.info("///////////////////////////////////////////////ORIGINAL");
						for(String oldKey: oldCurrentKeys){
							LOG.info("oldKey ORIGINAL : "+oldKey);
						}
						LOG.info("****************************************************");
						for(String eventKey:evetKeysGroup){
							LOG.info("eventKey ORIGINAL : "+eventKey);
						}
						LOG.info("///////////////////////////////////////////////");
						// When the event holds no multi-member group but groups exist, only one
						// old group is removed: the first in HashSet order. The method then
						// returns, leaving the rest for later events. For example, old keys {G1,
						// G2} and an event with only singletons removes one of them.
						if(oldCurrentKeys.size()>0 && evetKeysGroup.size()<=0){
							Iterator iterator=oldCurrentKeys.iterator();
							if(iterator.hasNext()){
								String oldKey=(String) iterator.next();
								Map<String, Object> g=new HashMap<String, Object>();
								GroupImpl remuveGroup=mng.removeGroup(oldKey);
								LOG.info("remuveGroup: "+remuveGroup);
								g.put("Group", remuveGroup);
								LOG.info("oldCurrentKeys.size() > 0 && evetKeysGroup.size() < 1 oldKey: "+oldKey);
								mng.callGroupListeners(oldKey, SonosServices.GROUP_REMOVED_SERVICE, g);
								LOG.info("[SonosDeviceImpl][handleZGTEvent]Send event to adapter. Service: "+SonosServices.GROUP_REMOVED_SERVICE+"for group: "+oldKey);
								LOG.info("return");
								g=null;
								return;
							}
						}else{
							LOG.info("else");
							// iterate over a copy since keys are removed inside the loop
							for(String oldKey: new HashSet<String>(oldCurrentKeys)){
								if( !evetKeysGroup.contains(oldKey)){
									oldCurrentKeys.remove(oldKey);
									Map<String, Object> g=new HashMap<String, Object>();
									GroupImpl remuveGroup=mng.removeGroup(oldKey);
									LOG.info("remuveGroup: "+remuveGroup);
									oldCurrentKeys.remove(oldKey);
									g.put("Group", remuveGroup);
									LOG.info("oldKey does not exist any more: "+oldKey);
									mng.callGroupListeners(oldKey, SonosServices.GROUP_REMOVED_SERVICE, g);
									LOG.info("[SonosDeviceImpl][handleZGTEvent]Send event to adapter. Service: "+SonosServices.GROUP_REMOVED_SERVICE+"for group: "+oldKey);
									g=null;
								}
							}
						}
					LOG.info("///////////////////////////////////////////////REMOVE");
					for(String oldKey: oldCurrentKeys){
					LOG.info("oldKey after REMOVE : "+oldKey);
					}
					LOG.info("****************************************************");
					for(String eventKey:evetKeysGroup){
					LOG.info("eventKey after REMOVE : "+eventKey);
					}
					LOG.info("///////////////////////////////////////////////");
				//Second update groups. Groups which exists but have been updated 
						for(String existingKey:oldCurrentKeys){
							evetKeysGroup.remove(existingKey);
								SonosDeviceImpl[] groupDev= new SonosDeviceImpl[groupsInit.get(existingKey).size()];
								String[] groupDevUID= new String[groupsInit.get(existingKey).size()];
								int i=0;
								for(String devId:groupsInit.get(existingKey)){
									groupDev[i]= mng.getDevice(devId);
									groupDevUID[i]=devId;
									i++;
								}
								SonosDeviceImpl[] groupDevOld= new SonosDeviceImpl[mng.getGroups().get(existingKey).getDevices().size()];
								String[] groupDevOldUID= new String[mng.getGroups().get(existingKey).getDevices().size()];
								int k=0;
								for(SonosDevice devIdOld:mng.getGroups().get(existingKey).getDevices()){
									groupDevOld[k]= mng.getDevice(devIdOld.getDeviceId());
									groupDevOldUID[k]=devIdOld.getDeviceId();
									k++;
								}
								
								// Sorting makes the comparison ignore member order. Old [B, A] and
								// new [A, B] are equal, so no update is sent. Only a different
								// membership rebuilds the group through addGroup.
								Arrays.sort(groupDevUID);
								Arrays.sort(groupDevOldUID);
								if(!Arrays.equals(groupDevUID, groupDevOldUID)){
									Map<String, Object> g=new HashMap<String, Object>();
										g.put("Group", mng.addGroup(existingKey, groupDev));
										mng.callGroupListeners(existingKey, SonosServices.GROUP_UPDATE_SERVICE, g);
										LOG.info("[SonosDeviceImpl][handleZGTEvent]Send event to adapter. Service: "+SonosServices.GROUP_UPDATE_SERVICE+"for group: "+existingKey);
										g=null;
								}
						}
					LOG.info("///////////////////////////////////////////////UPDATE");
					for(String oldKey: oldCurrentKeys){
					LOG.info("oldKey after UPDATE oldKey: "+oldKey);
					}
					LOG.info("****************************************************");
					for(String eventKey:evetKeysGroup){
					LOG.info("eventKey after UPDATE eventKey: "+eventKey);
					}
					LOG.info("///////////////////////////////////////////////");
				//Third create new groups. 
						for(String newlyCreatedKey:evetKeysGroup ){					
									SonosDeviceImpl[] groupDev= new SonosDeviceImpl[groupsInit.get(newlyCreatedKey).size()];
									int i=0;
									for(String devId:groupsInit.get(newlyCreatedKey)){
										groupDev[i]= mng.getDevice(devId);
										i++;
									}
									if(newlyCreatedKey!=null){
									  Map<String, Object> g=new HashMap<String, Object>();
									  g.put("Group", mng.addGroup(newlyCreatedKey, groupDev));
									  mng.callGroupListeners(newlyCreatedKey, SonosServices.GROUP_ADDED_SERVICE, g);
									  LOG.info("[SonosDeviceImpl][handleZGTEvent]Send event to adapter. Service: "+SonosServices.GROUP_ADDED_SERVICE+"for group: "+newlyCreatedKey);
									  g=null;
									}								}
					LOG.info("///////////////////////////////////////////////CREATE");					
					for(String oldKey: oldCurrentKeys){
					LOG.info("oldKey after CREATE : "+oldKey);
					}
					LOG.info("****************************************************");
					for(String eventKey:evetKeysGroup){
					LOG.info("eventKey after CREATE : "+eventKey);
					}
					LOG.info("///////////////////////////////////////////////");
				}			
	}

	private void handleAVTEvent(String data) {
		// These locals shadow the cached fields, and this. marks the cached copies. After a parse
		// failure, state is null and the text fields are null, so the cache is cleared and an
		// event is still published.
		PlayState state=null;
		PlayMode playMode=null;
		String duration = null;
		String title = null;
		String album= null;
		String artist = null;
		String uri = null;
		String id = "";
		String albumArtUrl = null;
		int trackNumber=-1;
		int tracks=-1;
		try {
			Utils.AVTParsedObject obj = Utils.parseAVTEvent(data);
			state=obj.state;
			playMode=obj.mode;
			duration = obj.duration;
			title = obj.title;
			album = obj.album;
			artist = obj.artist;
			uri = obj.uri;
			id = obj.id;
	
			if (obj.albumArtURI != null) {
				// Absolute http or https URIs are kept unchanged. A relative one such as
				// "/getaa?u=x" becomes albumArtUrlPrefix + "/getaa?u=x".
				albumArtUrl = obj.albumArtURI.startsWith("http://") || obj.albumArtURI.startsWith("https://")
						? obj.albumArtURI : albumArtUrlPrefix + obj.albumArtURI;
			}
			// trackNumber and tracks stay -1 when the event omits them or leaves them empty.
			if(obj.trackNumber!=null && !obj.trackNumber.equals("")){
				trackNumber=Integer.parseInt(obj.trackNumber);
			}
			if(obj.tracks!=null && !obj.tracks.equals("")){
				tracks=Integer.parseInt(obj.tracks);
			}
		} catch (Exception e) {
			LOG.error("[SONOS][SonosDeviceImpl][handleAVTEvent] Error parsing event xml", e);
		}
		if (duration != null && !duration.equals("")) {
			this.duration = duration;

		}
		// Position is refreshed only while playing, by calling playControl with the event lock
		// held. In any other state the last known position goes into the TrackInfo.
		if (state == PlayState.PLAYING) {
				updatePosition();
		} 
		PlayState oldstate= this.state;
		if (state != oldstate) {
			this.state = state;
		}
		// Each check amounts to taking the new value whenever it differs, including clearing the
		// cached value to null when the event lacks it.
		if((title == null && this.title != null) || (title != null && !title.equals(this.title))){
			this.title = title;
		}
		if((album == null && this.album != null) || (album != null && !album.equals(this.album))){
			this.album = album;
		}
		if((artist == null && this.artist != null) || (artist != null && !artist.equals(this.artist))){
			this.artist = artist;
		}
		if((albumArtUrl == null && this.albumArtUrl != null) || (albumArtUrl != null && !albumArtUrl.equals(this.albumArtUrl))){
			this.albumArtUrl = albumArtUrl;
		}
		// The URI is always overwritten, even with null.
		this.uri = uri;

		// The cached duration and the numeric position, turned into a string, go into the
		// TrackInfo. The artist is passed for both of the metadata's artist parameters.
		TrackInfo trackInfo = new TrackInfo("", id, trackNumber,
				this.duration, position + "", this.uri, new TrackMetadata(
						this.title, this.artist, this.artist, this.album,
						this.albumArtUrl));

		try
		{
			// A coordinator reports to group listeners under its own UDN, and any other player
			// reports to its per-device listeners. Both payloads carry the same four keys.
			if (isCoordinator())
			{
				Map<String, Object> eventResult = new HashMap<String, Object>();
				eventResult.put("currentTrack", trackInfo);
				eventResult.put("playState", state);
				eventResult.put("playMode", playMode);
				eventResult.put("tracksNumber", tracks);
				mng.callGroupListeners(udn, SonosServices.PLAY_CONTROL_SERVICE, eventResult);
			}
			else
			{
				Map<String, Object> eventResult = new HashMap<String, Object>();
				eventResult.put("currentTrack", trackInfo);
				eventResult.put("playState", state);
				eventResult.put("playMode", playMode);
				eventResult.put("tracksNumber", tracks);
				mng.callListeners(udn, SonosServices.PLAY_CONTROL_SERVICE, eventResult);
			}
		}
		catch (SonosControllerException e)
		{
			e.printStackTrace();
		}
		trackInfo=null;
	}


	
	

	private void updatePosition() {
		try {
			// Any failure, including an unparseable position, resets the position to 0 rather than
			// keeping a stale value.
			position = getPositionInternal();
		} catch (Exception e) {
			LOG.error("[SONOS] Error updating position", e);
			position = 0;
		}
	}

	private int getPositionInternal() throws Exception {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		String pos = playControl.getCurrentTrackInfo().getPosition();
		// An empty position, a null position or the literal "NOT_IMPLEMENTED" all count as 0. Any
		// other value is converted by Utils.parseDuration.
		if (pos != null && pos.length() > 0 && !pos.equals("NOT_IMPLEMENTED")) {
			return Utils.parseDuration(pos);
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("Name: ").append(name).append(" ");
		buff.append("UDN: ").append(udn).append(" ");
		buff.append("IP: ").append(ipAddress);
		
		return buff.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Subclasses also pass this check. Equality rests only on the device id, and two instances
		// with null ids compare equal.
		if (!SonosDeviceImpl.class.isAssignableFrom(obj.getClass())) {
			return false;
		}
		final SonosDeviceImpl other = (SonosDeviceImpl) obj;
		if ((this.getDeviceId() == null) ? (other.getDeviceId() != null) : !this.getDeviceId().equals(other.getDeviceId())) {
			return false;
		}
		return true;
	}
}
