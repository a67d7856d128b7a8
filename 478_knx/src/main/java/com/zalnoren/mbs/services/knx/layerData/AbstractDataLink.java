package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_Common;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class provides a basic implementation of the
 * functionality of a Data Link Driver.
 */
public abstract class AbstractDataLink implements DataLink {
	
	private static final int ACK_TIMEOUT = 1000;
	
	/** the logger of this driver */
	protected final Logger log;

	/** the logger to use for events */
	private final Logger logEvents;

	/** the header used for this driver */
	private final String logHeader;

	/** the properties this driver uses */
	protected final Dictionary props;

	/** the amount of time to wait for ACK received response */
	private final int ackTimeout;

	/** flag for indication of auto start */
	final protected boolean autoConnect;

	/** Object to synchronize wait on */
	private final Object confirmLock = new Object();

	/** Flag set by incoming confirm frame */
	protected boolean confirm;

	/** the size used in the last request frame to validate the response */
	private int lastSize = 0;

	/** the message code used in the last request frame to validate the response */
	private int lastMsgCode = 0;
	
	/** the frame used in the last request */
	private cEMI lastFrame = null;

	/** the internal data structures if group cache operates */
	private final boolean groupCacheEnabled;
	private final Map<Integer, L_Data_Internal> groupCache;

	/** the support for creating the events */
	private final EventCreator eventCreator;
	/** the event admin to deliver events through */
	protected EventAdmin eventAdmin;
	
	/** the security utility for privileged actions */
	SecurityUtil security;
	
	/** flag signalizing that the driver has been disposed */
	private boolean isDisposed;
	
	/** the registration used when registering in the OSGi registry */
	private ServiceRegistration<DataLink> reg;
	
	/** When last event was delivered. */
	private long lastEventTime;

	/** If errorsCount reaches errorsToReconnect reconnect operation will be performed. */
	private final int errorsToReconnect;
	/** Counter of the errors since the last successful message exchange. */
	private int errorsCount;
	
	/** the data link address of the device */
	private final int individualAddress;
	
	/**
	 * Builds an instance of this driver with the specified properties.
	 * 
	 * @param props
	 *            the properties of the Data Link
	 * @throws IllegalArgumentException
	 *             if <tt>props</tt> is null
	 */
	protected AbstractDataLink(Dictionary props) {
		if (props == null) {
			throw new IllegalArgumentException("No properties set.");
		}
		
		this.props = props;
		// logging
		this.logHeader = initLogHeader();
		this.log = LoggerFactory.getLogger(this.logHeader);
		this.logEvents = LoggerFactory.getLogger(this.logHeader + "-OSGiEvents");
		// basic properties
		this.autoConnect = KnxUtil.getBoolProperty(props, "auto_connect", false);
		this.groupCacheEnabled = KnxUtil.getBoolProperty(props, "group_cache_enabled", false);
		this.errorsToReconnect = KnxUtil.getIntProperty(props, "errors_to_reconnect", 0);
		this.ackTimeout = KnxUtil.getIntProperty(props, "ack_timeout", ACK_TIMEOUT); 
		String addrStr = (String) props.get("individual_address");
		int addr = 0;
		if (addrStr != null && addrStr.length() > 0) {
			try {
				// Accepts both "1/2/3" and "1.2.3" style addresses; a parse failure is logged and
				// the address stays 0.
				char delimiter = addrStr.indexOf('/') != -1 ? '/' : '.';
				addr = KnxUtil.toAddress(addrStr, 0, delimiter, false);
			} catch (RuntimeException re) {
				this.log.warn("[{}][IndividualAddress] Cannot parse address {}!", new Object[] { this.logHeader,
						addrStr, re });
			}
		}
		this.individualAddress = addr;
		if (this.log.isInfoEnabled())
			this.log.info("[{}][IndividualAddress] {}!", this.logHeader, KnxUtil.toString(addr, 3, '.', false));
		// group cache
		this.groupCache = this.groupCacheEnabled ? new HashMap<>() : null;
		this.log.info("[{}][GroupCache] Group cache is {}!", this.logHeader,
				this.groupCacheEnabled ? "Enabled" : "Disabled");
		// events and augmentations
		this.eventCreator = new EventCreator();
	}

	/**
	 * Sends f frame over the KNX network. If f is a L_Data request it waits
	 * for confirmation before returning, resending once if an ack is
	 * requested. Other frames are sent and the method returns immediately.
	 * 
	 * <p>
	 * The method is synchronized. Awakes when a confirmation frame is
	 * received or the ack timeout expires.
	 * 
	 * @param f
	 *            the frame to send
	 * @throws IOException
	 * @throws InterruptedException
	 * @return true if the confirmation was positive
	 */
	private synchronized boolean dataRequestInternal(cEMI f) throws IOException, InterruptedException {
		this.assertConnected();
		boolean isLData = (f instanceof L_Data_cEMI);
		// 17 - L_Data.req
		boolean isLDataReq = isLData && ((L_Data_cEMI) f).getMessageCode() == 17;

		// With the group cache on, a group read whose address is cached is answered locally and
		// never reaches the bus, and it counts as confirmed.
		if (this.groupCacheEnabled && isLData) {
			// do not send group reads to the bus
			if (this.dataReadGroupCache((L_Data_cEMI) f))
				return true;
		}
		
		// A zero source is replaced by the configured individual address, so the driver's address
		// goes into outgoing frames that leave it unset.
		this.fixSourceAddress(f);
		boolean result = false;
		// send the request 
		synchronized (this.confirmLock) {
			// reset
			this.confirm = false;
			// set local state for L_Data
			if (isLData) {
				// set state to OK if no ack timeout is set
				this.confirm = this.ackTimeout <= 0;
				//set sent message data
				this.lastMsgCode = f.getMessageCode();
				// The size is kept so that an incoming L_Data.con is matched to this request by
				// message code and frame size only; a confirmation of a different request with the
				// same size would also match.
				this.lastSize = f.getSize(this.getEMIType());
				this.lastFrame = f;
			}
			// send the frame
			this.dataWrite(f);
			// notify outgoing frame
			this.notify(f);
			// handle local confirmation if current frame is a L_Data.req
			if (isLDataReq) {
				// wait for a confirmation
				long timeout = this.ackTimeout, end = Time.getTick() + timeout;
				while (!this.confirm && timeout > 0) {
					try {
						// The wait is re-armed with the time left until end, so spurious wakeups
						// or notifies for other reasons do not extend the total wait beyond
						// ackTimeout; the loop also exits at once when confirm was preset true by
						// a non-positive ackTimeout.
						this.confirmLock.wait(timeout);
						timeout = end - Time.getTick();
					} catch (InterruptedException e) {
						this.log.warn("[{}] wait interrupted in data request.", this.logHeader, e);
						throw e;
					}
				}
				result = this.confirm;
				// resend if requested ack and not received one
				if (!result && ((L_Data_cEMI) f).isAckRequested()) {
					this.log.warn("[{}] frame {} is being resent.", this.logHeader, f);
					// resend the frame
					this.dataWrite(f);
					// wait for new confirmation
					timeout = this.ackTimeout;
					end = Time.getTick() + timeout;
					long start = Time.getTick();
					while (!this.confirm && timeout > 0) {
						try {
							this.confirmLock.wait(timeout);
							timeout = end - Time.getTick();
						} catch (InterruptedException e) {
							this.log.warn("[{}] wait interrupted in data request.", this.logHeader, e);
							throw e;
						}
					}
					result = this.confirm;
					end = Time.getTick();
					if (this.confirm) {
						if (this.log.isDebugEnabled()) {
							this.log.debug("[{}] frame {} needed additional {} ms for acknowledgement.", new Object[] {
									this.logHeader, f, String.valueOf(end - start) });
						}
					} else {
						this.log.warn("[{}] frame {} is not confirmed!", this.logHeader, f);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Tries to answer a group read from the internal data structures. If
	 * succeeds a response frame with the latest cached data is built and
	 * delivered as an event.
	 * 
	 * @param f
	 * @return true if the data are served from the "Group Cache", false if
	 *         the frame has to be sent to the bus.
	 */
	private boolean dataReadGroupCache(L_Data_cEMI f) {
		// check the frame read should this group address be read from the bus
		int ga = f.getDestination();
		// A group read is a group-addressed frame (DAF) with TPCI 0 and APCI 0; other frames
		// always go to the bus.
		if (f.isDAF() && f.getTPCI() == 0 && 0 == f.getAPCI()) {
			L_Data_Internal fCache = null;
			synchronized (this.groupCache) {
				fCache = this.groupCache.get(new Integer(ga));
			}
			if (fCache != null) {
				this.log.debug("[{}][GroupCache] GET: {}", this.logHeader, fCache);
				// set internal due to internal frame
				L_Data_Internal read = new L_Data_Internal(fCache, 64);
				this.notify(read);
				return true;
			}
			// log frame missing if requested
			if (this.log.isDebugEnabled())
				this.log.debug("[{}][GroupCache] missing group address: {}, continue reading from bus.", new Object[] {
						this.logHeader, KnxUtil.toString(ga, 0, '/', true) });
		}

		return false;
	}

	/**
	 * Sets the individual address of this driver as source of an L_Data frame
	 * if the frame has no source address.
	 * 
	 * @param f
	 */
	private void fixSourceAddress(cEMI f) {
		if (f instanceof L_Data_Common) {
			L_Data_Common lData = (L_Data_Common) f;
			// the source address is same
			if (lData.getSource() == 0)
				lData.setSource(this.getIndividualAddress());
		}
	}

	public final synchronized boolean dataRequest(cEMI f) throws IOException, InterruptedException {
		// actual request execution
		boolean confirmed = false;
		try {
			confirmed = this.dataRequestInternal(f);
			// perform reconnect if needed - if negative confirmation for L_Data
			if (f instanceof L_Data_cEMI && !confirmed) {
				this.errorsCount++;
			} else {
				this.errorsCount = 0;
			}
		} catch (IOException e) {
			this.errorsCount++;
			throw e;
		} catch (InterruptedException e) {
			this.errorsCount++;
			throw e;
		} finally {
			// Runs also when an exception is being thrown, so the reconnect happens before the
			// exception reaches the caller; errorsToReconnect of zero or less disables it. Connect
			// is attempted even if disconnect failed, and the counter restarts at zero either way.
			if (this.errorsToReconnect > 0 && this.errorsCount >= this.errorsToReconnect) {
				this.log.warn("[{}] Reconnecting - maximum errors count exceeded.", this.logHeader);
				try {
					this.disconnect();
				} catch (Exception t) {
					this.log.warn("[{}] Error in reconnect/disconnect", this.logHeader, t);
				}
				try {
					this.connect();
				} catch (Exception t) {
					this.log.warn("[{}] Error in reconnect/connect", this.logHeader, t);
				}
				this.errorsCount = 0;
			}
		}
		return confirmed;
	}

	public final boolean isGroupCacheEnabled() {
		return this.groupCacheEnabled;
	}

	public final L_Data_cEMI queryGroupCache(int groupAddress) {
		if (this.groupCacheEnabled) {
			synchronized (this.groupCache) {
				return (L_Data_cEMI) this.groupCache.get(new Integer(groupAddress));
			}
		}
		return null;
	}

	/**
	 * Parses the received raw data into a cEMI frame and handles it. If a
	 * L_Data.con is received then the waiting thread is notified so that it can
	 * continue.
	 * 
	 * <p>
	 * Implementation classes should call this method when a new data frame is
	 * received.
	 * 
	 * @param data
	 *            the raw frame data
	 * @param offset
	 *            the offset in the data where the frame starts
	 * @param length
	 *            amount of bytes to use, the length is given in case the
	 *            message is longer than expected; the actual length of the
	 *            frame should be read from cEMI
	 */
	protected final void dataReceived(byte data[], int offset, int length) {
		// Null data or a negative length is dropped with a warning; offset is not checked here.
		if (data == null || length < 0) {
			if (this.log.isWarnEnabled())
				this.log.warn("[{}][RX] illegal message, length = {}, data = {}.", new Object[] { this.logHeader,
						String.valueOf(length), KnxUtil.toHex(data) });
			return;
		}
		// read the frame
		cEMI f = null;
		try {
			f = this.createFrame(data, offset, length);
		} catch (IOException e) {
			this.log.error("[{}][RX] frame read error.", this.logHeader, e);
		}
		// notify the frame
		if (f == null) {
			if (this.log.isWarnEnabled())
				this.log.warn("[{}][RX] unsupported frame {}.", this.logHeader, KnxUtil.toHex(data, offset, length));
			return;
		}
		this.dataReceived(f);
	}
	
	/**
	 * Handles a received frame: confirmations wake the waiting request, other
	 * frames are delivered as events; group responses and writes update the
	 * group cache.
	 * @param f frame
	 */
	protected final void dataReceived(cEMI f) {
		// 46 - L_Data.con
		if (f.getMessageCode() == 46) {
			synchronized (this.confirmLock) {
				// check the confirmation matches the last L_Data.req
				if (this.lastMsgCode == 17 && this.lastSize == f.getSize(this.getEMIType())) {
					// validate the current confirmation
					this.confirm = !((L_Data_cEMI) f).isConfirmError();
					// Only a positive confirmation clears the stored request and wakes the waiter;
					// a negative one sets confirm false but does not notify, so the sender keeps
					// waiting until its timeout and may then resend.
					if (this.confirm) {
						this.lastSize = 0;
						this.lastMsgCode = 0;
						this.lastFrame = null;
						this.confirmLock.notifyAll();
					} else {
						this.log
								.warn("[{}] Received negative confirmation frame {}, request frame is {}.", new Object[] {
										this.logHeader, f, this.lastFrame });
					}
				} else {
					this.log
							.warn("[{}] Received confirmation frame {} but it does not match last request frame {}.",
									new Object[] { this.logHeader, f, this.lastFrame });
				}
			}
		} else {
			// notify other frame
			this.notify(f);
		}
		// cache an incoming group response or write (41 - L_Data.ind)
		if (this.groupCacheEnabled && f.getMessageCode() == 41 && f instanceof L_Data_cEMI) {
			L_Data_cEMI ldata = (L_Data_cEMI) f;
			// Only group responses (APCI 64) and group writes (APCI 128) on group addresses are
			// cached; the first one creates the entry and later ones overwrite it in place.
			if (ldata.isDAF() && ldata.getTPCI() == 0
					&& (ldata.getAPCI() == 64 || ldata.getAPCI() == 128)) {
				this.log.debug("[{}][GroupCache] PUT: {}", this.logHeader, ldata);
				Integer key = new Integer(ldata.getDestination());
				synchronized (this.groupCache) {
					L_Data_Internal fCache = this.groupCache.get(key);
					if (fCache == null) {
						this.groupCache.put(key, new L_Data_Internal(ldata, ldata.getAPCI()));
					} else {
						fCache.copy2(ldata);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the specified cEMI frame to the KNX bus.
	 * @param f frame to write
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected abstract void dataWrite(cEMI f) throws IOException, InterruptedException;

	/**
	 * Creates a new cEMI frame of the type described in the received bytes and
	 * reads it.
	 * 
	 * <p>
	 * This method is called from
	 * {@link #dataReceived(byte[], int, int) dataReceived}.
	 * 
	 * @param b
	 *            the data
	 * @param off
	 *            the start offset
	 * @param len
	 *            the data length
	 * @throws IOException
	 *             in case of I/O problem reading the frame
	 * @return the instance of the cEMI found or null if the code type is not
	 *         supported
	 */
	protected final cEMI createFrame(byte[] b, int off, int len) throws IOException {
		// The first byte is the cEMI message code; the frame body is read from the following byte
		// on.
		int messageCode = b[off] & 0xff;
		cEMI c = null;
		c = cEMI.getInstanceByCode(messageCode);
		if (c != null) {
			// read the frame
			InputStream is = KnxUtil.getReusableByteStream(b, off + 1, len);
			try {
				c.read(is, this.getEMIType());
			} finally {
				is.close();
			}
		}
		return c;
	}

	/**
	 * Unregister this Data Link Driver from the OSGi framework, disposes it and
	 * cleans up the used resources. This method is used to easily manage the
	 * data link drivers in case of new configurations from the managed services
	 * factory support.
	 */
	protected void dispose() {
		// unregister
		if (this.reg != null) {
			this.reg.unregister();
			this.reg = null;
		}
		// dispose
		this.isDisposed = true;
		// Synchronizing on this waits for a running dataRequest to finish before disconnecting.
		synchronized (this) {
			if (this.isConnected()) {
				try {
					this.disconnect();
				} catch (Exception e) {
					this.log.warn("[{}] Error in dispose, cannot safely disconnect.", this.logHeader, e);
				}
			}
		}
		// clean up resources
		this.eventAdmin = null;
		// log disposed
		this.log.info("[{}] Disposed.", this.logHeader);
	}

	/**
	 * Registers this Data Link Driver with the provided properties and as
	 * service of type {@link com.zalnoren.mbs.services.knx.layerData.DataLink
	 * DataLink}.
	 * 
	 * @param bc
	 * @param driverType the PID of the managed service which creates this instance
	 */
	protected void registerService(BundleContext bc, String driverType) {
		if (this.reg == null) {
			Dictionary<String, Object> registrationProps = new Hashtable<>();
			registrationProps.put("emi.type", new Integer(this.getEMIType()));
			registrationProps.put("driver.type", driverType);
			// driver is registered with the PID from the Managed Service Factory
			registrationProps.put("service.pid", this.props.get("service.pid"));
			this.reg = bc.registerService(DataLink.class, this, registrationProps);
			this.log.info("[{}] Data Link Driver registered: {}.", this.logHeader, this.props);
		}
	}

	/**
	 * Connects on demand; throws an IllegalStateException if this driver is
	 * disposed or still not connected.
	 */
	private void assertConnected() {
		if (this.isDisposed) {
			throw new IllegalStateException("KNX Driver is disposed!");
		}
		// A request on a disconnected driver first tries to connect; connect failures are only
		// logged and surface as the IllegalStateException below.
		if (!this.isConnected()) {
			this.log.debug("[{}] Connecting on request...", this.logHeader);
			try {
				this.connect();
			} catch (Exception e) {
				this.log.error("[{}] Connect failed ", this.logHeader, e);
			}
			if (!this.isConnected()) {
				throw new IllegalStateException("KNX Driver not connected!");
			}
		}
	}
	
		
	/**
	 * Notifies about connection change using OSGi events.
	 */
	@Deprecated
	protected final void notifyConnectionState() {
		this.notifyConnectionState(this.isConnected());
	}
	
	/**
	 * Notifies about connection change using OSGi events.
	 * @param connected flag indicating connected state
	 */
	protected final void notifyConnectionState(boolean connected) {
		// check admin is available
		EventAdmin admin = this.eventAdmin;
		if (admin != null) {
			// set event time and prepare props
			this.lastEventTime = Time.getTick();
			final Dictionary<String, Object> properties = this.prepareEventProperties();
			// create and log the event
			Event event = this.eventCreator.newEvent(connected ? "com/zalnoren/mbs/services/knx/layerData/ConnectEvent"
					: "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent", properties);
			if (this.logEvents.isDebugEnabled()) {
				this.logEvents.debug("[{}] Posting KNX connection state event: {}", this.logHeader, event);
			}
			// post event using privileged code
			SecurityUtil security = this.security;
			if (security == null) {
				admin.postEvent(event);
			} else {
				try {
					security.doPrivileged(AbstractDataLink.PRIVILEGED_EVENT_DISPATCHER, PRIVILEGED_POST_EVENT, admin,
							event);
				} catch (Exception e) {
					this.log.error("[{}] Unexpecting error posting KNX connection state event: {}", new Object[] {
							this.logHeader, event, e });
				}
			}
		}
	}
	
	/**
	 * Notifies about KNX frame traffic and settings using OSGi events.
	 * @param frame
	 */
	private void notify(cEMI frame) {
		// check admin is available
		EventAdmin admin = this.eventAdmin;
		if (admin != null) {
			// set event time and prepare props
			final long now = Time.getTick();
			// The first frame event reports time since the last connection-state event, or since
			// zero if none was sent.
			final long timeSinceLastEvent = now - this.lastEventTime;
			this.lastEventTime = now;
			final Dictionary<String, Object> properties = this.prepareEventProperties();
			int doSendEvent = PRIVILEGED_POST_EVENT;
			// adjust events common properties
			properties.put("frame", frame);
			properties.put("last_frame", new Long(timeSinceLastEvent));
			// adjust properties and log for internal L_Data
			if (frame instanceof L_Data_cEMI) {
				L_Data_cEMI f = (L_Data_cEMI) frame;
				properties.put("source", new Integer(f.getSource()));
				properties.put("target", new Integer(f.getDestination()));
				properties.put("priority", new Integer(f.getPriority()));
				properties.put("tpci", new Integer(f.getTPCI()));
				properties.put("apci", new Integer(f.getAPCI()));
				// incoming connection-oriented frames to individual addresses are delivered synchronously
				if (f.getMessageCode() == 41 && !f.isDAF() && 0 != (f.getTPCI() & 0xC0)) {
					doSendEvent = PRIVILEGED_SEND_EVENT;
				}
			}
			// create and the log the event
			Event event = this.eventCreator.newEvent("com/zalnoren/mbs/services/knx/layerData/FrameEvent", properties);
			if (this.logEvents.isDebugEnabled()) {
				this.logEvents.debug("[{}] Post KNX Event {}, frame = {}, time since last event {}.", new Object[] {
						this.logHeader, event, frame, String.valueOf(timeSinceLastEvent) });
			}
			// post event using privileged code
			SecurityUtil security = this.security;
			if (security == null) {
				if (doSendEvent == PRIVILEGED_SEND_EVENT) {
					admin.sendEvent(event);
				} else {
					admin.postEvent(event);
				}
			} else {
				try {
					security.doPrivileged(AbstractDataLink.PRIVILEGED_EVENT_DISPATCHER, doSendEvent, admin, event);
				} catch (Exception e) {
					this.log.error("[{}] Unexpecting error delivering KNX frame event: {}", new Object[] {
							this.logHeader, event, e });
				}
			}
		}
	}

	/**
	 * The properties to use for event posting.
	 * @return the properties used for each event
	 */
	private final Dictionary<String, Object> prepareEventProperties() {
		final Dictionary<String, Object> properties = this.eventCreator.newProperties();
		properties.put("timestamp", new Long(System.currentTimeMillis()));
		properties.put("driver_pid", this.props.get("service.pid"));
		properties.put("driver", this);
		return properties;
	}

	public String getType() {
		return (String) this.props.get("service.factoryPid");
	}

	/*
	 * ----------------------------------------------------------------------------|
	 * Implementation Support Code
	 * ----------------------------------------------------------------------------|
	 */

	/**
	 * Returns the header used in the log messages of this driver.
	 * 
	 * @return the log header
	 */
	protected final String getLogHeader() {
		return this.logHeader;
	}

	/**
	 * Initializes the log header used by this driver.
	 * @return the log header to use
	 */
	protected String initLogHeader() {
		// use a short name for the known driver packages, otherwise the class name
		String clazz = this.getClass().getName();
		// Known driver packages get a short name, which also names the loggers created in the
		// constructor.
		if (clazz.indexOf(".datalink.ft12.") != -1) {
			return "FT1.2";
		} else if (clazz.indexOf(".datalink.ip.") != -1) {
			return "KNX/IP";
		} else if (clazz.indexOf(".datalink.usb.") != -1) {
			return "KNX/USB";
		} else {
			return clazz;
		}
	}

	/**
	 * Returns the individual address of this Data Link Driver as an int value.
	 * 
	 * @return the individual address of this DLD
	 */
	public int getIndividualAddress() {
		return this.individualAddress;
	}

	// ----------------------------------------------------------------------------|
	// Privileged Code Execution Dispatcher
	// ----------------------------------------------------------------------------|

	/** privileged job - posting event */
	private static final int PRIVILEGED_POST_EVENT = 1;
	/** privileged job - sending event */
	private static final int PRIVILEGED_SEND_EVENT = 2;

	/**
	 * instance of priviliged code executor
	 */
	private static final PrivilegedDispatcher PRIVILEGED_EVENT_DISPATCHER = new PrivilegedDispatcher() {
		public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
			if (type == PRIVILEGED_POST_EVENT || type == PRIVILEGED_SEND_EVENT) {
				EventAdmin admin = (EventAdmin) arg1;
				Event event = (Event) arg2;
				boolean doSendEvent = type == PRIVILEGED_SEND_EVENT;
				if (doSendEvent) {
					admin.sendEvent(event);
				} else {
					admin.postEvent(event);
				}
			}
			return null;
		}
	};
}
