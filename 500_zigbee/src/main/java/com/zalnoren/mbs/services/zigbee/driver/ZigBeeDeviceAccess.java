/*
 * Represents one remote ZigBee node reached through a coordinator connection and caches its
 * addresses and descriptors. Each read method builds a request payload with a discovery or
 * management service object, wraps it in a frame with a fresh frame id and sends it blocking
 * through the transmit service. It then parses the reply, throws on a missing reply or a non-zero
 * status, and stores a non-null result through a setter that holds lock. initialize runs these
 * reads in a fixed order selected by a bit mask, with retries, and abandons itself when a newer
 * run starts, using a counter under lock that refresh also checks. Binding, permit-join and radio
 * checks send their requests directly, and readObject and writeObject persist part of the cached
 * state in a fixed field order.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ActiveEndpointResponse;
import com.zalnoren.mbs.services.zigbee.zdo.AddressResponse;
import com.zalnoren.mbs.services.zigbee.zdo.BaseResponse;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.DeviceAndServiceDiscoveryServices;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtBindResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NetworkManagementServices;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zdo.obj.DeviceAndServiceDiscoveryServicesImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NetworkManagementServicesImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NodeDescriptorImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.PowerDescriptorImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.SimpleDescriptorImpl;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Vector;

/**
 * Cached state changes only through the set methods, which take lock, or through readObject. All
 * getters except getSimpleDescriptor read the fields directly.
 */
public class ZigBeeDeviceAccess implements ZigBeeDevice, Externalizable { 

	//the connection property with the name of radio connection timeout
	private final static String PROPERTY_RADIO_CONNECTION_TIMEOUT= "radioConnectionTimeout";
	//the default value of last communication timeout which has to elapse for the ZigBeeDevice before communicating with it again
	private static final long DEFAULT_RADIO_CONNECTION_TIMEOUT = 5000L;
	
	/**
	 * Return codes of initialize: CANCELED when a newer run overtook this one, NO_NEW_DATA when no
	 * reread value differed from its snapshot, and NEW_DATA otherwise.
	 */
	protected final static int INITIALIZATION_CANCELED = 0;
	protected final static int INITIALIZATION_NO_NEW_DATA = 1;
	protected final static int INITIALIZATION_NEW_DATA = 2;
	
	/**
	 * Shared singletons assigned by the full constructor; they only build request payloads and
	 * parse reply payloads, while sending goes through transmitService.
	 */
	protected NetworkManagementServices networkManagementServices;	
	protected DeviceAndServiceDiscoveryServices deviceAndServiceDiscovery;

	/* to be set from external constructor or deserialization constructor */
	protected byte[] _64bitAddress;
	/**
	 * writeNetworkAddress writes exactly 2 bytes of this array and writeIEEEAddress 8 bytes of
	 * _64bitAddress, so a non-null array must be at least that long or the write throws
	 * IndexOutOfBoundsException.
	 */
	protected byte[] _16bitAddress;
	
	/* these below are not final parameters but could not be discovered on creation time */
	protected int[] activeEndpoints;
	/**
	 * Maps endpoint number to SimpleDescriptor; get and put go through lock, and
	 * readSimpleDescriptors replaces the whole table with one sized to the stored endpoint count.
	 */
	protected HashIntObjNS simpleDescriptors = new HashIntObjNS(5);
	/**
	 * Each stays null until its read method gets a non-null result or readObject restores it;
	 * initialize treats null as a reason to read again.
	 */
	protected PowerDescriptor powerDescriptor;
	protected NodeDescriptor nodeDescriptor;
	/**
	 * Complex and user descriptors are only filled over the network; writeObject and readObject do
	 * not carry them.
	 */
	protected ComplexDescriptor complexDescriptor;
	protected UserDescriptor userDescriptor;
	
	protected TransmitServiceAccess transmitService;
	protected NodeDiscoveryServiceAccess nodeDiscoveryService;
	
	/**
	 * Used for the open check before binding and permit-join requests, and as the source of the
	 * radio timeout property.
	 */
	protected CoordinatorConnectionAccess connection;
	
	/**
	 * Guards the setters, the simple descriptor table and initializationCounter.
	 */
	protected Object lock = new Object();
	
	protected Log log;
	
	/**
	 * Count of initialize runs in progress: startInitialization raises it, finishInitialization
	 * lowers it, and refresh does nothing while it is above zero.
	 */
	protected int initializationCounter = 0;
	
	/**
	 * Raised only when the IEEE address step of initialize fails and reset to 0 when that step
	 * succeeds; no other step touches it.
	 */
	protected int initializationFailures = 0;
	
	/**
	 * Milliseconds as set by setLastAccess; -1 until then, so the elapsed time in
	 * hasRadioConnection is larger than the default 5000 ms timeout and a probe is sent.
	 */
	protected long lastAccessTime = -1L;
	
	/**
	 * Holds the octet and char string encodings set through the public setters and carried through
	 * writeObject and readObject.
	 */
	private final InternalDescriptorImpl internalDescriptor;
	
	/**
	 * Plain holder whose fields the outer class reads and writes directly; null means no encoding
	 * was set.
	 */
	static class InternalDescriptorImpl implements InternalDescriptor {
		String octetStringEncoding;
		String charStringEncoding;
		
		/**
		 * 
		 * @return the octet string encoding
		 */
		public String getOctetStringEncoding() {
			return octetStringEncoding;
		}
		
		/**
		 * 
		 * @return the char string encoding
		 */
		public String getCharStringEncoding(){
			return charStringEncoding;
		}
	}

	/**
	 * Does the absolute minimum without performing any network operations.
	 */
	public ZigBeeDeviceAccess() {
		// Only the encoding holder is created; addresses, connection, services and log stay null.
		// readObject later fills addresses and descriptors but not the connection, services or
		// log, which the network methods dereference.
		internalDescriptor = new InternalDescriptorImpl();
	}
	
	public ZigBeeDeviceAccess(byte[] _64bitAddress, byte[] _16bitAddress, CoordinatorConnectionAccess connection, Log logger) {
		this._64bitAddress = _64bitAddress ;
		this._16bitAddress = _16bitAddress ;
		
		log = logger;
		this.connection = connection;
		
		// The connection must return these specific implementations, otherwise the casts throw
		// ClassCastException during construction.
		transmitService = (TransmitServiceAccess) connection.getTransmitService();
		nodeDiscoveryService = (NodeDiscoveryServiceAccess) connection.getNodeDiscoveryService();
		
		// Both services come from getInstance, so every device built here shares the same two
		// objects.
		networkManagementServices = NetworkManagementServicesImpl.getInstance();
		deviceAndServiceDiscovery = DeviceAndServiceDiscoveryServicesImpl.getInstance();
		
		internalDescriptor = new InternalDescriptorImpl();
	}
	
	//--------------------------------------------------------------------
	//IEEE ADDRESS : GET, SET
	
	public byte[] getIEEEAddress() {
		// Returns the stored array itself, not a copy.
		return _64bitAddress;
	}
	
	protected void setIEEEAddress(byte[] ieeeAddress) {
		// Setting under lock keeps a writer from interleaving with other locked state changes such
		// as initialization counting.
		synchronized(lock) {
			this._64bitAddress = ieeeAddress;
		}
	}
	
	protected byte[] readIEEEAddress() throws ZigBeeException {
		// The request is addressed by network address only, with the IEEE part of the message
		// null, because the IEEE address is what is being asked for.
		byte[] payload = deviceAndServiceDiscovery.getIEEEAddressRequestPayload(_16bitAddress, false, 0);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(null, getNetworkAddress(), 0, 0, 0, 1, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		// A null reply becomes status -6, the code each request method in this class uses for a
		// missing response.
		if (response == null) {
			throw new ZigBeeException(-6, "No IEEE_rsp back from zbDevice : " + this );
		}

		zdoFrame = (ZDOFrame)response.getFrame(); 
		AddressResponse addressResponse = deviceAndServiceDiscovery.parseIEEEAddressResponse(zdoFrame.getPayloadData()); 
		// A non-zero status throws before the cache is touched, so the previously known address
		// survives a failed read.
		if (addressResponse.getStatus() != 0) {
			throw new ZigBeeException(addressResponse.getStatus(),
					"Unsuccessful status : " + ZDOStatusEnumeration.getString(addressResponse.getStatus()) + ". Response: "+addressResponse);
		}			
		
		byte[] _64bitAddress = addressResponse.getIEEEAddress();
		if (_64bitAddress != null)			//so that already read values wont get null
			this.setIEEEAddress(_64bitAddress);
		// The parsed value is returned even when null, which lets initialize's loop keep retrying
		// while the cached value is unchanged.
		return _64bitAddress;
	}

	//--------------------------------------------------------------------
	//NETWORK ADDRESS : GET, SET
	
	public byte[] getNetworkAddress() {
		return _16bitAddress;
	}
	
	protected void setNetworkAddress(byte[] nwtworkAddress) {
		synchronized(lock) {
			this._16bitAddress = nwtworkAddress;
		}
	}
	
	protected byte[] readNetworkAddress() throws ZigBeeException {
		// Mirror of readIEEEAddress: the message is addressed by IEEE address only and asks the
		// device for its network address.
		byte[] payload = deviceAndServiceDiscovery.getNWKAddressRequestPayload(_64bitAddress, false, 0);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), null, 0, 0, 0, 0, zdoFrame, 1);
		
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No NWK_rsp back form zbDevice : " + this);
		}									

		zdoFrame = (ZDOFrame)response.getFrame(); 
		AddressResponse addressResponse = deviceAndServiceDiscovery.parseNWKAddressResponse(zdoFrame.getPayloadData()); 						
		if (addressResponse.getStatus() != 0) {	 					
			throw new ZigBeeException("Unsuccessful status "+ ZDOStatusEnumeration.getString(addressResponse.getStatus())+ 
					". Response: "+addressResponse);
		}
		byte[] _16bitAddress = addressResponse.getNetworkAddress();
		if (_16bitAddress != null)
			this.setNetworkAddress(_16bitAddress);
		return _16bitAddress;
	}
	
	//--------------------------------------------------------------------
	//COORDINATOR CONNECTION : GET
	
	public CoordinatorConnection getCoordinatorConnection() {
		return connection;
	}
	
	//--------------------------------------------------------------------
	//NODE DESCRIPTOR : GET, SET
	
	public NodeDescriptor getNodeDescriptor() {
		return nodeDescriptor;
	}
	
	protected void setNodeDescriptor(NodeDescriptor nodeDecsriptor) {
		synchronized(lock) {
			this.nodeDescriptor = nodeDecsriptor;
		}
	}
	
	/**
	 * Same send, check and store pattern as the address reads, but the message carries both the
	 * IEEE and the network address.
	 */
	protected NodeDescriptor readNodeDescriptor() throws ZigBeeException {
		//NODE DESCRIPTOR REQUEST
		byte[] payload = deviceAndServiceDiscovery.getNodeDescriptorRequestPayload(getNetworkAddress());
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 2, zdoFrame, 1);
		
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Node_desc_rsp back for zbDevice : " + this);
		}	
		
		
		zdoFrame = (ZDOFrame)response.getFrame(); 
		NodeDescriptorResponse nodeDescResponse = deviceAndServiceDiscovery.parseNodeDescriptorResponse(zdoFrame.getPayloadData());
		if(nodeDescResponse.getStatus() != 0) {
			throw new ZigBeeException(nodeDescResponse.getStatus(), "Status is not 0 but " + ZDOStatusEnumeration.getString(nodeDescResponse.getStatus())+". Response: "+nodeDescResponse);
		}
		
		NodeDescriptor nodeDescriptor = nodeDescResponse.getNodeDescriptor();
		// A null descriptor in a successful reply leaves the cached one in place but is still
		// returned, so initialize keeps retrying until its retry budget runs out.
		if(nodeDescriptor != null) { 
			this.setNodeDescriptor(nodeDescriptor);
		}
		return nodeDescriptor;
	}
	
	//--------------------------------------------------------------------
	//POWER DESCRIPTOR : GET, SET
	
	
	public PowerDescriptor getPowerDescriptor() {
		return powerDescriptor;
	}

	protected void setPowerDescriptor(PowerDescriptor powerDescriptor) {
		synchronized(lock) {
			this.powerDescriptor = powerDescriptor;
		}
	}
	
	protected PowerDescriptor readPowerDescriptor() throws ZigBeeException {
		// Takes the raw _16bitAddress field, which is the same value getNetworkAddress returns.
		byte[] payload = deviceAndServiceDiscovery.getPowerDescriptionRequestPayload(this._16bitAddress);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 3, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Power_Desc_rsp back for zbDevice : " + this);
		}	

		
		zdoFrame = (ZDOFrame)response.getFrame(); 
		PowerDescriptorResponse powerDescriptorResponse = deviceAndServiceDiscovery.parsePowerDescriptorResponse(zdoFrame.getPayloadData());
		if(powerDescriptorResponse.getStatus() != 0) {
			throw new ZigBeeException(powerDescriptorResponse.getStatus(), "Status is not 0 but " + ZDOStatusEnumeration.getString(powerDescriptorResponse.getStatus())+". Response: "+powerDescriptorResponse);
		}
		
		PowerDescriptor powerDescriptor = powerDescriptorResponse.getPowerDescriptor();
		if(powerDescriptor != null)
			this.setPowerDescriptor(powerDescriptor);
		return powerDescriptor;
	}

	//--------------------------------------------------------------------
	//USER DESCRIPTOR : GET, SET
	
	public UserDescriptor getUserDescriptor() {
		return userDescriptor;
	}
	
	protected void setUserDescriptor(UserDescriptor userDescriptor) {
		synchronized(lock) {
			this.userDescriptor = userDescriptor;
		}
	}
	
	/**
	 * Sent only when initialize decides a user descriptor can exist; the reply status and the null
	 * case are handled like the other descriptor reads.
	 */
	protected UserDescriptor readUserDescriptor() throws ZigBeeException {
		byte[] payload = deviceAndServiceDiscovery.getUserDescriptorRequestPayload(this._16bitAddress);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 17, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No User_Desc_rsp back for zbDevice : " + this);
		}	
		
		zdoFrame = (ZDOFrame)response.getFrame(); 
		UserDescriptorResponse userDescriptorResponse = deviceAndServiceDiscovery.parseUserDescriptorResponse(zdoFrame.getPayloadData());
		if(userDescriptorResponse.getStatus() != 0) {
			throw new ZigBeeException(userDescriptorResponse.getStatus(), "Status is not 0 but " + ZDOStatusEnumeration.getString(userDescriptorResponse.getStatus())+". Response: "+userDescriptorResponse);
		}
		
		UserDescriptor userDescriptor = userDescriptorResponse.getUserDescriptor();
		if(userDescriptor != null)
			this.setUserDescriptor(userDescriptor);
		return userDescriptor;
	}
	
	//--------------------------------------------------------------------
	//COMPLEX DESCRIPTOR : GET, SET
	
	public ComplexDescriptor getComplexDescriptor() {
		return complexDescriptor;
	}

	protected void setComplexDescriptor(ComplexDescriptor complexDescriptor) {
		synchronized(lock) {
			this.complexDescriptor = complexDescriptor;
		}
	}
	
	/**
	 * Same pattern as the other descriptor reads; initialize calls it only when the node
	 * descriptor is unknown or reports a complex descriptor.
	 */
	protected ComplexDescriptor readComplexDescriptor() throws ZigBeeException {
		byte[] payload = deviceAndServiceDiscovery.getComplexDescriptionRequestPayload(this.getNetworkAddress());
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 16, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Complex_desc_rsp back for zbDevice : " + this);
		}	
		
		zdoFrame = (ZDOFrame)response.getFrame(); 
		ComplexDescriptorResponse complexDescResponse = deviceAndServiceDiscovery.parseComplexDescriptorResponse(zdoFrame.getPayloadData());
		if(complexDescResponse.getStatus() != 0) {
			throw new ZigBeeException(complexDescResponse.getStatus(), "Status is not 0 but " + ZDOStatusEnumeration.getString(complexDescResponse.getStatus())+". Response: "+complexDescResponse);
		}
		
		ComplexDescriptor complexDescriptor = complexDescResponse.getComplexDescriptor();
		if(complexDescriptor != null)
			this.setComplexDescriptor(complexDescriptor);
		return complexDescriptor;
	}
	
	//--------------------------------------------------------------------
	//ACTIVE ENDPOINTS : GET, SET
	
	public int[] 	getActiveEndpoints()	{
		return this.activeEndpoints;
	}
	
	protected void setActiveEndpoints(int[] endpoints)	{
		synchronized(lock) {
			this.activeEndpoints = endpoints;
		}
	}
	
	protected int[] readActiveEndpoints() throws ZigBeeException {
		
		//ACTIVE ENDPOINTS REQUEST
		byte[] payload = deviceAndServiceDiscovery.getActiveEndpointsRequestPayload(this._16bitAddress);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 5, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Active_EP_rsp back from zbDevice : " + this);
		}	

		zdoFrame = (ZDOFrame)response.getFrame(); 
		// RuntimeExceptions from parsing or sorting are rewrapped with status -4, so callers deal
		// with ZigBeeException from this method.
		try {
			ActiveEndpointResponse activeEndpointsResponse = deviceAndServiceDiscovery.parseActiveEndpointResponse(zdoFrame.getPayloadData());
			if(activeEndpointsResponse.getStatus() != 0) {
				throw new ZigBeeException(activeEndpointsResponse.getStatus(), "Error while reading active endpoints for zbDevice " + this + "\nUnsuccessfull status received : " + ZDOStatusEnumeration.getString(activeEndpointsResponse.getStatus())+". Response: "+activeEndpointsResponse, null);
			}
			int[] activeEndpoints = activeEndpointsResponse.getActiveEndpoints();
			if(activeEndpoints != null) {
				// Sorted ascending, so the cache and writeObject hold endpoints in increasing
				// order; for example a reply of {8, 1} is stored as {1, 8}.
				Arrays.sort(activeEndpoints);
			} else {
				// A null list becomes an empty array, so every successful reply yields a non-null
				// result and initialize's endpoint loop ends after one success.
				activeEndpoints = new int[0];
			}
			
			// sets descriptor
			this.setActiveEndpoints(activeEndpoints);
			return activeEndpoints;
		} catch (RuntimeException ex) {
			throw new ZigBeeException(-4, "Error while reading active endpoints for zbDevice " + this, ex);
		}
	}
	
	//--------------------------------------------------------------------
	//SIMPLE DESCRIPTOR : GET, SET
	
	
	public SimpleDescriptor getSimpleDescriptor(int endpoint) {
		synchronized(lock) {
			// The cast assumes only SimpleDescriptor values are put into the table; an unknown
			// endpoint returns whatever HashIntObjNS yields for a missing key.
			return (SimpleDescriptor) simpleDescriptors.get(endpoint);
		}
	}

	protected void setSimpleDescriptor(int endpoint, SimpleDescriptor simpleDescriptor) {
		synchronized(lock) {
			// A second descriptor for the same endpoint replaces the first.
			simpleDescriptors.put(endpoint, simpleDescriptor);
		}
	}
	
	protected SimpleDescriptor readSimpleDescriptor(int endpoint) throws ZigBeeException {
		//SIMPLE DESCRIPTOR REQUEST
		byte[] payload = deviceAndServiceDiscovery.getSimpleDescriptorRequestPayload(this.getNetworkAddress(), endpoint);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 4, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Simple_Desc_rsp back for zbDevice : " + this);
		}										
		
		
		zdoFrame = (ZDOFrame)response.getFrame(); 
		SimpleDescriptorResponse simpleDescResponse = deviceAndServiceDiscovery.parseSimpleDescriptorResponse(zdoFrame.getPayloadData());
		if(simpleDescResponse.getStatus() != 0) {
			throw new ZigBeeException(simpleDescResponse.getStatus(), "Status is not 0 but " + ZDOStatusEnumeration.getString(simpleDescResponse.getStatus())+". Response: "+simpleDescResponse);
		}
		
		SimpleDescriptor simpleDescriptor = simpleDescResponse.getSimpleDescriptor();
		if(simpleDescriptor != null) {
			this.setSimpleDescriptor(endpoint, simpleDescriptor); 
		} 
		return simpleDescriptor;
	}

	//--------------------------------------------------------------------
	//RADIO CONNECTION
	
	public boolean hasRadioConnection()	{
		// Answers without traffic when the device spoke recently, otherwise sends an active
		// endpoint request as a probe.
		if(log.getDebug())
			log.debug("Check radio connection for ZigBee device : " + this, null);
		
		// set default value
		long radioConnectionTimeout = DEFAULT_RADIO_CONNECTION_TIMEOUT;
		
		// The connection property overrides the 5000 ms default and must be a Number, since the
		// value is cast before longValue is taken.
		Dictionary properties = connection.getConnectionProperties();
		if (properties != null) {
			Object value = properties.get(PROPERTY_RADIO_CONNECTION_TIMEOUT);
			if (value != null) {
				radioConnectionTimeout = ((Number) value).longValue();
			} 
		} 
		// Example: last access 1200 ms ago with the default 5000 ms gives 1200 < 5000, so true is
		// returned without sending anything.
		long lastAccessBefore = System.currentTimeMillis() - this.lastAccessTime;
		if(lastAccessBefore < radioConnectionTimeout) {
			if(log.getDebug())
				log.debug("Last communication with device was "+lastAccessBefore+"ms ago. Do not send a request to ZigBee device : "+this, null);
			return true;
		}
		
		//ACTIVE_ENDPOINT
		byte[] payload = deviceAndServiceDiscovery.getActiveEndpointsRequestPayload(this._16bitAddress);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), 0, 0, 0, 5, zdoFrame, 1);
		
		try {
			// The reply is not inspected: only a ZigBeeException from the send counts as lost
			// radio connection, and the probe does not update lastAccessTime here.
			transmitService.sendZigBeeMessageBlocking(message);
			return true;
		} catch (ZigBeeException zbe) {
			if(log.getDebug())
				log.debug("Radio connection check failed for ZigBee device : " + this, zbe);
			return false;
		}
	}
	
	//--------------------------------------------------------------------
	//INITIALIZATION
	protected final int initialize(int mask, int retries, boolean force) throws ZigBeeException {
		// Same as the four-argument form with forcedMask 0, so only force or missing data make a
		// step read.
		return initialize(mask, retries, force, 0);
	}
	
	/**
	 * Mask bits select the steps: 0x01 IEEE address, 0x02 network address, 0x04 node, 0x40 active
	 * endpoints, 0x80 simple, 0x08 power, 0x20 user and 0x10 complex descriptor. A selected step
	 * reads when force is set, its cached value is missing, or the same bit is set in forcedMask.
	 * Steps run in that order, so node flags and endpoints are known before the steps that depend
	 * on them.
	 */
	protected final int initialize(int mask, int retries, boolean force, int forcedMask) throws ZigBeeException {
		// Reset before each step. With retries 3, a step whose reads keep failing with status -2
		// is attempted 3 times; with retries 0 or 1 it is attempted once, because the count is
		// raised before the first limit check.
		int currentRetries = 0;
		int totalRetries = retries;

		// Last error of the current step, cleared before each later step; only the IEEE step
		// rethrows it.
		ZigBeeException t = null;
		// Set when any reread value differs from the snapshot taken before its step; steps that
		// are skipped leave it false.
		boolean newdata = false;
		
		// The counter is raised before the try and lowered in the finally, so every return,
		// including the early CANCELED ones, restores it. Moving this call inside the try, or
		// skipping finishInitialization, would leave the counter high and drop all later
		// refreshes.
		int initializationCounter = this.startInitialization();
		
		// Snapshot of the IEEE address before reading, used to detect a change.
		byte[] _64bitAddress = getIEEEAddress();
		
		try {
			// Checked before any network traffic, so an overtaken run sends nothing at all.
			if(this.cancelInitialization(initializationCounter)) {
				return INITIALIZATION_CANCELED;
			}
			
			if ((mask & 0x01) != 0 && 
					(force || _64bitAddress == null || (forcedMask & 0x01) != 0)) {
				while(true) {
					if(this.cancelInitialization(initializationCounter)) {
						return INITIALIZATION_CANCELED;
					}
					try { 
						this.readIEEEAddress();
						// Clears an error from an earlier -2 attempt, so a later success is not
						// reported as a failure.
						t = null;
						newdata |= (!ByteUtils.match(_64bitAddress, getIEEEAddress())); 
	
					} catch (ZigBeeException zbe) {
						t = zbe;
						// stop trying unless the status is -2
						if(!(zbe.getStatus() == -2))
							break;
					} finally {
						currentRetries ++;
					}
					
					// A cached address ends the loop even after a -2 failure, so a forced reread
					// of an already known address is tried only once.
					if((getIEEEAddress() != null) || (currentRetries >= totalRetries)) {
						break;
					}
				}

				// The only step that aborts the run: the failure count rises and the error is
				// rethrown, while the outer finally still lowers the counter. If the address is
				// still null without any error, the failure is counted and logged but the run
				// continues.
				if(getIEEEAddress() == null || t != null) {
					log.error("Error while trying to read IEEE address of zbDevice : " + this, t);
					this.initializationFailures++;
					if(t != null)
						throw t;
				} else {
					initializationFailures = 0;
				}
			}
			
			// Snapshot of the network address before its step, for the change check.
			byte[] _16bitAddress = getNetworkAddress();
			if ((mask & 0x02) != 0 && 
				(force || _16bitAddress == null || (forcedMask & 0x02) != 0)) {
				
				currentRetries = 0;
				t = null;
				while(true) {
					if(this.cancelInitialization(initializationCounter)) {
						return INITIALIZATION_CANCELED;
					}
					try {
						this.readNetworkAddress();
						newdata |= (!ByteUtils.match(_16bitAddress, getNetworkAddress())); 
					} catch (ZigBeeException zbe) {
						t = zbe;
						// stop trying unless the status is -2
						if(!(zbe.getStatus() == -2))
							break;
					} finally {
						currentRetries ++;
					}
					if((getNetworkAddress() != null) || (currentRetries >= totalRetries)) {
						break;
					}
				}
				// Failures from this step onward are only logged, and later steps still run.
				if(getNetworkAddress() == null || t != null) {
					log.error("Error while trying to read network address of zbDevice : " + this, t);
				}
			}

			if((mask & 0x04) != 0) {
				NodeDescriptor nd = getNodeDescriptor();
				// _nd keeps the value from before the step, while nd is overwritten by each
				// attempt.
				NodeDescriptor _nd = nd;
				if(force || nd == null || (forcedMask & 0x04) != 0) {
					currentRetries = 0;
					t = null;
					while(true) {
						if(this.cancelInitialization(initializationCounter)) {
							return INITIALIZATION_CANCELED;
						}
						try {
							nd = this.readNodeDescriptor(); 
							newdata |= (!ZigBeeUtils.equals(nd, _nd));
						} catch(ZigBeeException zbe) {
							t = zbe;
							// stop trying unless the status is -2
							if(!(zbe.getStatus() == -2))
								break;
						} finally {
							currentRetries ++;
						}
						// close loop on expected result or retries exceeded
						if((nd != null) || (currentRetries >= totalRetries)) {
							break;
						}
					}
					if(getNodeDescriptor() == null || t != null) {
						log.error("Error while trying to read node descriptor of zbDevice : " + this, t);
					}
				}
			}
			
			if ((mask & 0x40) != 0) {
				int[] endpoints = getActiveEndpoints();		
				int[] _endpoints = endpoints;
				// An empty cached endpoint list also counts as missing and triggers a read.
				if(force || endpoints == null || endpoints.length == 0 ||
					(forcedMask & 0x40) != 0) {
					currentRetries = 0;
					t = null;
					while(true) {
						if(this.cancelInitialization(initializationCounter)) {
							return INITIALIZATION_CANCELED;
						}
						try {
							endpoints = this.readActiveEndpoints();
							newdata |= !ByteUtils.match(endpoints, _endpoints);
						} catch(ZigBeeException zbe) {
							t = zbe;
							// stop trying unless the status is -2
							if(!(zbe.getStatus() == -2))
								break;
						} finally {
							currentRetries ++;
						}
						// close loop on expected result or retries exceeded
						if((endpoints != null) || (currentRetries >= totalRetries)) {
							break;
						}
					}
					if(t != null) {
						log.error("Error while trying to read active endpoints of zbDevice : " + this, t);
					}
				}
			}
			
			if ((mask & 0x80) != 0) {
				int[] endpoints = getActiveEndpoints();
				// Uses the endpoint list as cached at this point, including one just read by the
				// previous step.
				if (endpoints != null && endpoints.length > 0) {
					for (int i = 0; i < endpoints.length; i++) {
						SimpleDescriptor sd = getSimpleDescriptor(endpoints[i]);
						SimpleDescriptor _sd = sd;
						if(force || sd == null || (forcedMask & 0x80) != 0) {
							// Retry budget and error are per endpoint: a failure on one endpoint
							// is logged and the next endpoint is still tried.
							currentRetries = 0;
							t = null;
							while(true) {
								if(this.cancelInitialization(initializationCounter)) {
									return INITIALIZATION_CANCELED;
								}
								try {
									sd = this.readSimpleDescriptor(endpoints[i]); 
									newdata |= !ZigBeeUtils.equals(sd, _sd);
								} catch(ZigBeeException zbe) {
									t = zbe;
									// stop trying unless the status is -2
									if(!(zbe.getStatus() == -2))
										break;
								} finally {
									currentRetries ++;
								}
								// close loop on expected result or retries exceeded
								if((sd != null) || (currentRetries >= totalRetries)) {
									break;
								}
							}
							if(sd == null || t != null) {
								log.error("Error while trying to read simple descriptor on endpoint " + endpoints[i] + " for zbDevice : "+ this, t);
							}
						}
					}
				}
			}
			
			if((mask & 0x08) != 0) {
				PowerDescriptor pd = getPowerDescriptor();
				PowerDescriptor _pd = pd;
				// Same retry pattern as the node descriptor step; power is not a prerequisite for
				// any later step.
				if(force || pd == null || (forcedMask & 0x08) != 0) {
					currentRetries = 0;
					t = null;
					while(true) {
						if(this.cancelInitialization(initializationCounter)) {
							return INITIALIZATION_CANCELED;
						}
						try {
							pd = this.readPowerDescriptor(); 
							newdata |= !ZigBeeUtils.equals(pd, _pd);
						} catch(ZigBeeException zbe) {
							t = zbe;
							// stop trying unless the status is -2
							if(!(zbe.getStatus() == -2))
								break;
						} finally {
							currentRetries++;
						}
						// close loop on expected result or retries exceeded
						if((pd != null) || (currentRetries >= totalRetries)) {
							break;
						}
					}
					if(pd == null || t != null) {
						log.error("Error while trying to read power descriptor of zbDevice : " + this, t);
					}
				}
			}
			
			if((mask & 0x20) != 0) {
				NodeDescriptor nodeDescriptor = getNodeDescriptor();
				// Skipped when a known node descriptor reports no user descriptor; an unknown node
				// descriptor still allows the request.
				if(nodeDescriptor == null || nodeDescriptor.isUserDescriptorAvailable()) {
					UserDescriptor ud = getUserDescriptor();
					UserDescriptor _ud = ud;
					if(force || ud == null || (forcedMask & 0x20) != 0) {
						currentRetries = 0;
						t = null;
						while(true) {
							if(this.cancelInitialization(initializationCounter)) {
								return INITIALIZATION_CANCELED;
							}
							try {
								ud  = this.readUserDescriptor();
								newdata |= !ZigBeeUtils.equals(ud, _ud);
							} catch(ZigBeeException zbe) {
								t = zbe;
								// stop trying unless the status is -2
								if(!(zbe.getStatus() == -2))
									break;
							} finally {
								currentRetries++;
							}
							// close loop on expected result or retries exceeded
							if((ud != null) || (currentRetries >= totalRetries)) {
								break;
							}
						}
						if(ud == null || t != null) {
							log.error("Error while trying to read user descriptor of zbDevice : " + this, t);
						}
					}
				}
			} 
	
			if(((mask & 0x10) != 0) &&
					(this.nodeDescriptor == null || this.nodeDescriptor.isComplexDescriptorAvailable())) {
				ComplexDescriptor cd = getComplexDescriptor();
				ComplexDescriptor _cd = cd;
				if(force || cd == null || (forcedMask & 0x10) != 0) {
					currentRetries = 0;
					t = null;
					while(true) {
						if(this.cancelInitialization(initializationCounter)) {
							return INITIALIZATION_CANCELED;
						}
						try {
							cd = this.readComplexDescriptor(); 
							newdata |= !ZigBeeUtils.equals(cd, _cd);
						} catch(ZigBeeException zbe) {
							t = zbe;
							// stop trying unless the status is -2
							if(!(zbe.getStatus() == -2))
								break;
						} finally {
							currentRetries ++;
						}
						// close loop on expected result or retries exceeded
						if((cd != null) || (currentRetries >= totalRetries)) {
							break;
						}
					}
					if(cd == null || t != null) {
						log.error("Error while trying to read complex descriptor of zbDevice : " + this, t);
					}
				}
			}
		} finally {
			// Also runs when the IEEE step rethrows, so the counter drops on exceptions as well as
			// on returns.
			this.finishInitialization();
		}

		// A mask of 65535, all 16 bits, reports NEW_DATA even if nothing changed; for example mask
		// 0x04 with an unchanged node descriptor returns NO_NEW_DATA.
		if(!newdata && (mask != 65535))
			return INITIALIZATION_NO_NEW_DATA;
		else
			return INITIALIZATION_NEW_DATA;
	}
	
	/**
	 * The raised value becomes this run's ticket, which cancelInitialization compares against the
	 * live counter.
	 */
	private int startInitialization() {
		synchronized(lock) {
			this.initializationCounter ++;
			return this.initializationCounter;
		}
	}
	
	private void finishInitialization() {
		synchronized(lock) {
			// Lowering the counter lets an older run that is still active stop being seen as
			// overtaken, and lets refresh work again once it reaches 0.
			initializationCounter --;
		}
	}
	
	/**
	 * A counter above the value this run received means a newer initialize() started, so this run
	 * stops at its next check and leaves the work to the newer one.
	 */
	private boolean cancelInitialization(int initializationCounter) {
		synchronized(lock) {
			// Example: run A gets ticket 1; run B starts and gets 2; A sees 2 > 1 and returns
			// CANCELED, lowering the counter to 1; B then sees 1 > 2 as false and continues.
			return this.initializationCounter > initializationCounter;
		}
	}
	
	private boolean cancelRefresh() {
		synchronized(lock) {
			// True while any initialize run is active, whatever its ticket.
			return initializationCounter > 0;
		}
	}
	
	public void refresh(int mask) throws ZigBeeException {
		// While an initialize run is active the refresh request is dropped without an error.
		if(!this.cancelRefresh()) {
			this.nodeDiscoveryService.processRefreshDevice(this, mask);
		}
	}
	
	public void remove() throws ZigBeeException {
		// Removal is handled entirely by the node discovery service.
		this.nodeDiscoveryService.processRemoveDevice(this);
	}
	
	//--------------------------------------------------------------------
	//Binding table operations

	public void addBindingEntry(int srcEndpoint, int bindingMode, byte[] destIEEE, int destEndpoint, int clusterID) throws ZigBeeException {
		//check connection
		this.checkConnection();
		
		// Binding requests need an open connection, or status -8, and a known network address, or
		// status -5; the error message shows the IEEE address in hex.
		if(this.getNetworkAddress() == null) {
			throw new ZigBeeException(-5, "No network address for source device " +
					ByteUtils.bytesToHexString(this.getIEEEAddress()));
		}
		
		// The device's own IEEE address is put into the payload as the binding source.
		byte[] bindReqPayload =  deviceAndServiceDiscovery.getBindRequestPayload(this.getIEEEAddress(), srcEndpoint, clusterID, bindingMode, destIEEE, destEndpoint);
		ZDOFrame zdoFrame = new ZDOFrameImpl(bindReqPayload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(this.getIEEEAddress(), this.getNetworkAddress(), 0, 0, 0, 33, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Bind_rsp back for zbDevice: " + this);
		}
		
		//extract the response
		zdoFrame = (ZDOFrame) response.getFrame();
		byte[] rspPayload = zdoFrame.getPayloadData();

		BaseResponse baseRsp = this.deviceAndServiceDiscovery.parseBindResponse(rspPayload);
		// A null parse result is reported as -4; a non-zero status is thrown with that status as
		// its code.
		if (baseRsp == null) {
			throw new ZigBeeException(-4, "No Bind_rsp back for zbDevice: " + this);
		}
		if (baseRsp.getStatus() != 0) {
			throw new ZigBeeException(baseRsp.getStatus(), "Bind_rsp status is not successful but "
					+ ZDOStatusEnumeration.getString(baseRsp.getStatus()));
		}
	}

	/**
	 * Same checks and error codes as addBindingEntry, but builds and parses unbind messages.
	 */
	public void removeBindingEntry(int srcEndpoint, int bindingMode, byte[] destIEEE, int destEndpoint, int clusterID) throws ZigBeeException {
		//check connection
		this.checkConnection();
		
		if(this.getNetworkAddress() == null) {
			throw new ZigBeeException(-5, "No network address for source device " +
					ByteUtils.bytesToHexString(this.getIEEEAddress()));
		}
		
		byte[] unbindReqPayload = deviceAndServiceDiscovery.getUnbindRequestPayload(this.getIEEEAddress(), srcEndpoint, clusterID, bindingMode, destIEEE, destEndpoint);
		ZDOFrame zdoFrame = new ZDOFrameImpl(unbindReqPayload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(this.getIEEEAddress(), this.getNetworkAddress(), 0, 0, 0, 34, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No Unbind_rsp back for zbDevice : " + this);
		}

		//extract the response
		zdoFrame = (ZDOFrame) response.getFrame();
		byte[] rspPayload = zdoFrame.getPayloadData();

		BaseResponse baseRsp = this.deviceAndServiceDiscovery.parseUnbindResponse(rspPayload);
		if (baseRsp == null) {
			throw new ZigBeeException(-4, "No Unbind_rsp back for zbDevice : " + this);
		}
		if (baseRsp.getStatus() != 0) {
			throw new ZigBeeException(baseRsp.getStatus(), "Unbind_rsp status is not successful but "
					+ ZDOStatusEnumeration.getString(baseRsp.getStatus()));
		}
	}
	
	/**
	 * Collects the whole binding table, which a reply may deliver only in part, by requesting
	 * further pages from a start index.
	 */
	public BindingEntry[] getBindingEntries() throws ZigBeeException {
		//check connection
		this.checkConnection();
		
		if(this.getNetworkAddress() == null) {
			throw new ZigBeeException(-5, "No network address for source device " +
					ByteUtils.bytesToHexString(this.getIEEEAddress()));
		}
		
		MgmtBindResponse mgmtBindRsp = this.readBindingEntries(this, 0);
		int allEntriesCount = mgmtBindRsp.getAllBindingTableEntriesCount();
		// A total of zero returns an empty array without looking at the entry list.
		if(allEntriesCount == 0) {
			return new BindingEntry[0];
		}
		BindingEntry[] bindingEntriesArr = mgmtBindRsp.getBindingTableEntries();
		if(bindingEntriesArr == null) {
			throw new ZigBeeException(-4, "All binding entries count returned was "+allEntriesCount+" but no binding table entries retrieved in the Mgmt_Bind_rsp!");	
		}
		int readEntriesCount = bindingEntriesArr.length;

		// When the first reply already holds at least the total, it is returned as is.
		if(readEntriesCount >= allEntriesCount) {
			return bindingEntriesArr;
		}
		
		//case : either the bindings are so many they do not fit in one frame payload or
		//for whatever other reason we get less every time we request
		Vector allEntries = new Vector();
		appendEntries(allEntries, bindingEntriesArr);	
		int startIndex = readEntriesCount;
		// Example: total 5 and first reply 3 entries gives start index 3; a second reply of 2
		// makes 5 and ends the loop. A reply without an entry list ends the loop early, returning
		// the entries gathered so far.
		while(readEntriesCount < allEntriesCount) {
			mgmtBindRsp = this.readBindingEntries(this, startIndex);
			bindingEntriesArr = mgmtBindRsp.getBindingTableEntries();
			if(bindingEntriesArr== null) {
				break;
			}
			readEntriesCount += bindingEntriesArr.length;
			startIndex = readEntriesCount;
			appendEntries(allEntries, bindingEntriesArr);
		}

		// Vector.copyInto fills the array sized to the collected entries.
		BindingEntry[] bindingEntries = new BindingEntry[allEntries.size()];
		allEntries.copyInto(bindingEntries);		
		return bindingEntries;
	}
	
	/**
	 * Sends to the given target's addresses; this class always passes itself. An IOException from
	 * parsing becomes -4, a null result -4, and a non-zero status is thrown with that status.
	 */
	private MgmtBindResponse readBindingEntries(ZigBeeDevice target, int startIndex) throws ZigBeeException {
		byte[] mgmtBindPayload = networkManagementServices.getMgmt_Bind_Req_Payload(startIndex);
		ZDOFrame zdoFrame = new ZDOFrameImpl(mgmtBindPayload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(target.getIEEEAddress(), target.getNetworkAddress(), 0, 0, 0, 51,
				zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		
		if(response == null) {
			throw new ZigBeeException(-6, "No Mgmt_Bind_rsp back for zbDevice : " + target);
		}
					
		zdoFrame = (ZDOFrame)response.getFrame(); 
		byte[] rspPayload = zdoFrame.getPayloadData();
		
		try {
			MgmtBindResponse mgmtBindRsp = networkManagementServices.parse_Mgmt_Bind_rsp(rspPayload);
			if(mgmtBindRsp == null) {
				throw new ZigBeeException(-4, "No Mgmt_Bind_rsp back for zbDevice : " + target);
			}
			if (mgmtBindRsp.getStatus() != 0) {
				throw new ZigBeeException(mgmtBindRsp.getStatus(), "Mgmt_Bind_rsp contains unsuccessful status " 
						+ ZDOStatusEnumeration.getString(mgmtBindRsp.getStatus()), null);
			}
			return mgmtBindRsp;
		} catch(IOException e) {
			throw new ZigBeeException(-4, "Error while reading binding table entries for zbDevice " + target, e);
		}
	}
	
	/**
	 * A null array adds nothing instead of failing.
	 */
	private void appendEntries(List storage, Object[] entries) {
		if(entries == null)
			return;
		for(int i = 0; i < entries.length; i++)
			storage.add(entries[i]);
	}
	
	//--------------------------------------------------------------------
	//PERMIT JOINING
	
	public void permitJoining(int seconds) throws ZigBeeException {
		//check connection
		this.checkConnection();
		
		// Same connection and address checks as the binding operations.
		if(this.getNetworkAddress() == null) {
			throw new ZigBeeException(-5, "No network address for source device " +
					ByteUtils.bytesToHexString(this.getIEEEAddress()));
		}
		
		byte[] permitJoinPayload = networkManagementServices.getMgmt_Permit_Joining_Req_Payload(seconds, true);
		ZDOFrame zdoFrame = new ZDOFrameImpl(permitJoinPayload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = new ZigBeeMessageImpl(this.getIEEEAddress(), this.getNetworkAddress(), 0, 0, 0, 54, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if(response == null) {
			throw new ZigBeeException(-6, "No Mgmt_Permit_Join_rsp back for zbDevice : " + this);
		}									
		//extract the response
		zdoFrame = (ZDOFrame) response.getFrame();
		byte[] rspPayload = zdoFrame.getPayloadData();			
		if (rspPayload == null) {
			throw new ZigBeeException(-4, "No Mgmt_Permit_Join_rsp payload for zbDevice : " + this);
		}
		// Masking turns the signed first byte into 0 to 255; a byte of -128 becomes status 128.
		int status = 0xFF & rspPayload[0];			
		if (status != 0) {
			String statusMessage = "Mgmt_Permit_Join did not succeed. Status is not successful but "
					+ ZDOStatusEnumeration.getString(status);
			// Status 128 is only logged at debug level and the method returns normally; any other
			// non-zero status throws.
			if(status == 128) {
				if(log.getDebug())
					log.debug(statusMessage, null);
				return;
			} else {
				throw new ZigBeeException(status, statusMessage);
			} 
		}		
	}

	protected void checkConnection() throws ZigBeeException {
		// Status -8 marks a closed connection in every operation that checks it.
		if(!this.connection.isOpen()) {
			throw new ZigBeeException(-8, "Connection is closed!");
		}		
	}

	protected void setLastAccess(long lastAccessTime) {
		// hasRadioConnection measures elapsed time from this value; it is written without lock.
		this.lastAccessTime = lastAccessTime;
	}

	//--------------------------------------------------------------------
	//Externalizable STUFF
	
	public final void readObject(InputStream stream) throws Exception {
		// A new ObjectInputStream reads the header that writeObject's ObjectOutputStream wrote,
		// and the six parts must be read in exactly the order they were written.
		ObjectInputStream ostream = new ObjectInputStream(stream);
		
		readNetworkAddress(ostream);
		readIEEEAddress(ostream);
		readNodeDescriptor(ostream);
		readPowerDescriptor(ostream);
		readSimpleDescriptors(ostream);
		readInternalDescriptor(ostream);
	}
	
	public final void writeObject(OutputStream stream) throws Exception {
		// Writes network address, IEEE address, node, power and simple descriptors, then the two
		// encodings; readObject reads the same sequence.
		ObjectOutputStream ostream = new ObjectOutputStream(stream);
		
		writeNetworkAddress(ostream);
		writeIEEEAddress(ostream);
		writeNodeDescriptor(ostream);
		writePowerDescriptor(ostream);
		writeSimpleDescriptors(ostream);
		writeInternalDescriptor(ostream);
		
		// ObjectOutputStream buffers primitive data, so without this flush the last bytes may not
		// reach the underlying stream.
		ostream.flush();
	}
	
	private void writeNetworkAddress(ObjectOutputStream ostream) throws IOException {
		// Each optional part is a boolean presence flag followed by its data only when present.
		boolean available = this._16bitAddress != null;
		ostream.writeBoolean(available);
		if(available) {
			ostream.write(this._16bitAddress, 0, 2);
		}
	}
		
	private void writeIEEEAddress(ObjectOutputStream ostream) throws IOException {
		boolean available = this._64bitAddress != null;
		ostream.writeBoolean(available);
		if(available) {
			ostream.write(this._64bitAddress, 0, 8);
		}
	}
	
	/**
	 * Seven ints followed by ten booleans; readNodeDescriptor must read them in this same order.
	 */
	private void writeNodeDescriptor(ObjectOutputStream ostream) throws Exception {
		boolean available = this.nodeDescriptor != null; 
		ostream.writeBoolean(available);
		
		if(available) {
			ostream.writeInt(nodeDescriptor.getLogicalType());
			ostream.writeInt(nodeDescriptor.getFrequencyBand());
			ostream.writeInt(nodeDescriptor.getManufacturerCode());
			ostream.writeInt(nodeDescriptor.getMaxBufferSize());
			ostream.writeInt(nodeDescriptor.getMaxIncomingTransferSize());
			ostream.writeInt(nodeDescriptor.getMaxOutgoingTransferSize());
			ostream.writeInt(nodeDescriptor.getServerMask());
			ostream.writeBoolean(nodeDescriptor.isComplexDescriptorAvailable());
			ostream.writeBoolean(nodeDescriptor.isUserDescriptorAvailable());
			ostream.writeBoolean(nodeDescriptor.isExtendedActiveEndpointListAvailable());
			ostream.writeBoolean(nodeDescriptor.isExtendedSimpleDescriptorListAvailable());
			ostream.writeBoolean(nodeDescriptor.isAddressAllocate());
			ostream.writeBoolean(nodeDescriptor.isAlternatePANCoordinator());
			ostream.writeBoolean(nodeDescriptor.isFullFunctionDevice());
			ostream.writeBoolean(nodeDescriptor.isMainsPower());
			ostream.writeBoolean(nodeDescriptor.isReceiverOnWhenIdle());
			ostream.writeBoolean(nodeDescriptor.isSecurityCapable());
		}
	}
	
	/**
	 * Three ints followed by three booleans, mirrored by readPowerDescriptor.
	 */
	private void writePowerDescriptor(ObjectOutputStream ostream) throws Exception {
		boolean available = this.powerDescriptor != null;
		ostream.writeBoolean(available);
		
		if(available) {
			ostream.writeInt(powerDescriptor.getCurrentPowerMode());
			ostream.writeInt(powerDescriptor.getCurrentPowerSource());
			ostream.writeInt(powerDescriptor.getCurrentPowerSourceLevel());
			ostream.writeBoolean(powerDescriptor.isConstantMainsPowerAvailable());
			ostream.writeBoolean(powerDescriptor.isDisposableBatteryAvailable());
			ostream.writeBoolean(powerDescriptor.isRechargableBatteryAvailable());
		}
	}
	
	/**
	 * Layout: flag, endpoint count, then per endpoint its number, a presence flag and the
	 * descriptor fields. Example: one endpoint with 2 input and 0 output clusters writes true, 1,
	 * endpoint, true, four ints, 2, two cluster ints, then 0.
	 */
	private void writeSimpleDescriptors(ObjectOutputStream ostream) throws Exception {
		boolean available = activeEndpoints != null && activeEndpoints.length > 0;
		ostream.writeBoolean(available);
		
		if(available) {
			ostream.writeInt(this.activeEndpoints.length);
			for(int i = 0; i < this.activeEndpoints.length; i++) {
				ostream.writeInt(this.activeEndpoints[i]);
				// Descriptors are looked up by active endpoint, so a descriptor stored for an
				// endpoint missing from activeEndpoints is not written.
				SimpleDescriptor sd = (SimpleDescriptor) simpleDescriptors.get(this.activeEndpoints[i]);
				
				available = sd != null;
				ostream.writeBoolean(available);
				
				if(available) {
					ostream.writeInt(sd.getApplicationDeviceId());
					ostream.writeInt(sd.getApplicationDeviceVersion());
					ostream.writeInt(sd.getApplicationProfileId());
					ostream.writeInt(sd.getEndpoint());

					int applicationInputClustersCount = sd.getApplicationInputClusterCount();
					ostream.writeInt(applicationInputClustersCount);
					
					// Exactly count entries are written, so the cluster list must hold at least
					// that many.
					if(applicationInputClustersCount > 0) {
						int[] inputClusterList = sd.getInputClusterList();
						for(int j = 0; j < applicationInputClustersCount; j++)
							ostream.writeInt(inputClusterList[j]);
					}
					

					int applicationOutputClusterCount = sd.getApplicationOutputClusterCount();
					ostream.writeInt(applicationOutputClusterCount);
					
					if(applicationOutputClusterCount > 0) {
						int[] outputClusterList = sd.getOutputClusterList();
						for(int j = 0; j < applicationOutputClusterCount; j++)
							ostream.writeInt(outputClusterList[j]);
					}
				}
			}
			
		} 
	}

	/**
	 * Allocates a new 2-byte array; when the flag is false the current field value is kept rather
	 * than cleared.
	 */
	private void readNetworkAddress(ObjectInputStream ostream) throws IOException {
		boolean available = ostream.readBoolean();
		if(available) {
			this._16bitAddress = new byte[2];
			ostream.read(this._16bitAddress, 0, 2);
		}
	}
	
	private void readIEEEAddress(ObjectInputStream ostream) throws IOException {
		boolean available = ostream.readBoolean();
		if(available) {
			this._64bitAddress = new byte[8];
			ostream.read(this._64bitAddress, 0, 8);
		}
	}
	
	/**
	 * NodeDescriptorImpl takes its arguments in a different order than the stream holds them, so
	 * all values are read into named locals first and then passed in constructor order.
	 */
	private void readNodeDescriptor(ObjectInputStream ostream) throws Exception {
		boolean available = ostream.readBoolean();
		
		if(available) {
			int logicalType = ostream.readInt();
			int frequencyBand = ostream.readInt();
			int manufacturerCode = ostream.readInt();
			int maxBufferSize = ostream.readInt();
			int maxIncomingTransferSize = ostream.readInt();
			int maxOutgoingTransferSize = ostream.readInt();
			int serverMask = ostream.readInt();
			boolean complexDescriptorAvailable = ostream.readBoolean();
			boolean userDescriptorAvailable = ostream.readBoolean();
			boolean extendedActiveEndpointListAvailable = ostream.readBoolean();
			boolean extendedSimpleDescriptorAvailable = ostream.readBoolean();
			boolean addressAllocate = ostream.readBoolean();
			boolean alternatePANCoordinator = ostream.readBoolean();
			boolean fullFunctionalDevice = ostream.readBoolean();
			boolean mainsPower = ostream.readBoolean();
			boolean receiverOnWhenIdle = ostream.readBoolean();
			boolean securityCapable = ostream.readBoolean();
			this.nodeDescriptor = new NodeDescriptorImpl(logicalType, frequencyBand, manufacturerCode, serverMask, complexDescriptorAvailable, userDescriptorAvailable, extendedActiveEndpointListAvailable, extendedSimpleDescriptorAvailable, maxBufferSize, maxIncomingTransferSize, maxOutgoingTransferSize, addressAllocate, alternatePANCoordinator, fullFunctionalDevice, mainsPower, receiverOnWhenIdle, securityCapable);		
		}
	}
	
	private void readPowerDescriptor(ObjectInputStream ostream) throws Exception {
		boolean available = ostream.readBoolean();
		
		if(available) {
			int currentPowerMode = ostream.readInt();
			int currentPowerSource = ostream.readInt();
			int currentPowerSourceLevel = ostream.readInt();
			boolean constantMainsPowerAvailable = ostream.readBoolean();
			boolean disposableBatteryAvailable = ostream.readBoolean();
			boolean rechargableBatteryAvailable = ostream.readBoolean();
			this.powerDescriptor =  new PowerDescriptorImpl(currentPowerMode, currentPowerSource, currentPowerSourceLevel, constantMainsPowerAvailable, disposableBatteryAvailable, rechargableBatteryAvailable);
		}
	}

	private void readSimpleDescriptors(ObjectInputStream ostream) throws Exception {
		boolean available = ostream.readBoolean();
		
		// When the flag is false, activeEndpoints and the table keep their current contents.
		if(available) {
			int count = ostream.readInt();
			this.activeEndpoints = new int[count];
			//prepare hashtable to proper size
			this.simpleDescriptors = new HashIntObjNS(count);
			for(int i = 0; i < count; i++) {
				this.activeEndpoints[i] = ostream.readInt();
				available = ostream.readBoolean();
				if(available) {
					int applicationDeviceID = ostream.readInt();
					int applicationDeviceVersion = ostream.readInt();
					int applicationProfileID = ostream.readInt();
					int endpoint = ostream.readInt();
					
					int applicationInputClustersCount = ostream.readInt();
					int[] inputClusterList = null;
					// A count of 0 leaves the list null instead of an empty array.
					if(applicationInputClustersCount > 0) {
						inputClusterList = new int[applicationInputClustersCount];
						for(int j = 0; j < applicationInputClustersCount; j++)
							inputClusterList[j] = ostream.readInt();
					}
					
					int applicationOutputClusterCount = ostream.readInt();
					int[] outputClusterList = null;
					if(applicationOutputClusterCount > 0) {
						outputClusterList = new int[applicationOutputClusterCount];
						for(int j = 0; j < applicationOutputClusterCount; j++)
							outputClusterList[j] = ostream.readInt();
					}
					
					SimpleDescriptor sd = new SimpleDescriptorImpl(applicationDeviceID, applicationDeviceVersion, applicationProfileID, endpoint,
							applicationInputClustersCount, applicationOutputClusterCount, inputClusterList, outputClusterList);
					// Keyed by the endpoint number from the list rather than by the endpoint field
					// read inside the descriptor.
					this.simpleDescriptors.put(this.activeEndpoints[i], sd);
				}
			}
		}	
	}
	
	private void readInternalDescriptor(ObjectInputStream istream) throws Exception {
		String octetStringEncoding, charStringEncoding;
		// Any exception while reading, including reaching the end of the stream, sets both
		// encodings to null instead of failing readObject.
		try {
			octetStringEncoding = istream.readUTF();
			// Empty strings turn back into null, undoing the substitution made by
			// writeInternalDescriptor.
			if (octetStringEncoding != null && octetStringEncoding.length() == 0)
				octetStringEncoding = null;
			
			charStringEncoding = istream.readUTF();
			if (charStringEncoding != null && charStringEncoding.length() == 0)
				charStringEncoding = null;
		} catch(Exception ex) {			
			octetStringEncoding = null;
			charStringEncoding = null;
		}
		
		internalDescriptor.octetStringEncoding = octetStringEncoding;
		internalDescriptor.charStringEncoding = charStringEncoding;

	}
	
	private void writeInternalDescriptor(ObjectOutputStream ostream) throws Exception {
		// writeUTF cannot take null, so a missing encoding is written as an empty string.
		ostream.writeUTF(internalDescriptor.octetStringEncoding == null ? "" : internalDescriptor.octetStringEncoding);
		ostream.writeUTF(internalDescriptor.charStringEncoding == null ? "" : internalDescriptor.charStringEncoding);
	}
	
	public String toString() {
		// Both addresses are shown in hex; a null address is passed to ByteUtils as is.
		StringBuilder sb = new StringBuilder(80).append("ZigBeeDevice ");
		sb.append("\n");
		sb.append("\tNetwork address: ");
		sb.append(ByteUtils.bytesToHexString(this._16bitAddress));
		sb.append("\n");
		sb.append("\tIEEE address: ");
		sb.append(ByteUtils.bytesToHexString(this._64bitAddress));
		sb.append("\n");
		return sb.toString();
	}

	public int getLinkQuality() throws ZigBeeException {
		// Link quality is looked up by network address through the node discovery service.
		return nodeDiscoveryService.getDeviceLQI(this._16bitAddress);
	}
	
	public long getLastCommunicationTime() {
		return this.lastAccessTime;
	}

	public void setOctetStringEncoding(String octetStringEncoding) {
		// Encoding setters write the holder fields directly, without lock.
		this.internalDescriptor.octetStringEncoding = octetStringEncoding;
	}
	
	public void setCharStringEncoding(String charStringEncoding){
		this.internalDescriptor.charStringEncoding = charStringEncoding;
	}
	
	public InternalDescriptor getInternalDescriptor(){
		return this.internalDescriptor;
	}
}
