/*
 * Tracks control-point subscriptions to exported UPnP services and pushes state-variable changes
 * to them as UPnP event messages. A SUBSCRIBE request goes through subscribe, which builds a
 * Subscriber and links it into a per-service chain whose head sits in servSubs. It also indexes
 * the subscriber by SID in sidSubs and by wrapper in subServ, queues it for expiry, answers 200 OK
 * and then sends an initial event. Changes arrive through the public generateEvent or through a
 * ListenerService registered in the OSGi registry as a UPnPEventListener. Each change becomes one
 * UTF-8 property-set document, handed to pooled EventSender tasks with one task per subscriber.
 * Renewal, explicit or forced unsubscription and timer expiry all pass through timeOutSync and the
 * subscribers queue, whose head drives the single timer registration in the execution context.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.NetworkUtility;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.timer.TimerListener;

import java.util.Map;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPService;

/**
 * Sends events and performs event subscription support.
 */
public class EventManager implements TimerListener {

	/**
	 * Index of this class's flag in Logger.dbgProps; the level-0 traces below are emitted only
	 * when Logger.DEBUG is set and this flag is on.
	 */
	private static int ___dbgindex = Logger.addDebugProperty ("mbs.upnp.debug.export.EventManager");


	/**
	 * Bridges OSGi UPnP events into this manager: one instance exists per device UDN and service
	 * ID pair in listeners, and count holds how many subscribers share it, so it stays registered
	 * until the last of them is unsubscribed.
	 */
	class ListenerService implements UPnPEventListener {

		private ExportedService service;
		private ExportedDevice device;
		private org.osgi.framework.ServiceRegistration sr;
		/**
		 * Starts at 1 because the instance is created for the subscriber that first needs it;
		 * later subscribers of the same pair increment it and unsubscribe decrements it.
		 */
		public int count = 1;
		
		public ListenerService (ExportedDevice device, ExportedService service) {
			this.device = device;
			this.service = service;
		}
		
	    /**
	     * Registers this object under UPnPEventListener with a UPNP_FILTER so that only events
	     * whose UDN and service ID match this pair are delivered; on a bad filter it logs and
	     * returns, leaving sr null.
	     */
	    public void register () {
	    	// The UDN goes through escapeSymbols because parentheses, asterisks or backslashes
	    	// would otherwise change the meaning of the filter; the service ID is inserted as it
	    	// is.
	    	String filter = "(&(" + UPnPDevice.UDN + "="
	    		+ escapeSymbols (device.getUDN ()) + ")" +
	    		"(" + UPnPService.ID + "="
	    		+ service.getID () + "))";
	        org.osgi.framework.Filter f = null;
            
	    	try {
		        f = Shared.bc.createFilter (filter);
	        } catch (org.osgi.framework.InvalidSyntaxException ise) {
	        	Logger.trace (1, "EventManager.java", 614, "EventManager.ListenerService", "register", "The filter string is not correct: " + filter, ise);
	        	return;
	        }
            
	    	java.util.Dictionary props = new java.util.Hashtable (1, 1F);
            props.put (org.osgi.service.upnp.UPnPEventListener.UPNP_FILTER, f);
        
            // The registration is kept so that unregister can withdraw it; without it the listener
            // would keep receiving events after its subscribers are gone.
            sr = Shared.bc.registerService (UPnPEventListener.class.getName (), this, props);
	    }
	    
	    /**
	     * A second call does nothing more, since sr is nulled after the first; clearing device and
	     * service drops the references to the exported objects.
	     */
	    public void unregister () {
	    	if (null != sr) {
	    		sr.unregister ();
	    		sr = null;
	    	}
	    	device = null;
	    	service = null;
	    }
        
		/**
		 * Notifies the Service by its Device UDN and its Service ID
		 * for new state(s) of the StateVariable.
		 *
		 * @param deviceId - the UDN of the Device who owns the
		 * StateVariable.
		 * @param serviceId - the ID of the Service who owns the
		 * StateVariable.
		 * @param events - a Dictionary object containing the name
		 * of the StateVariable as a key and the new value as a value.
		 */
		public void notifyUPnPEvent (String deviceId,
                                     String serviceId,
                                     java.util.Dictionary events) {
			// Only events for this instance's own device and service go on to generateEvent; any
			// other pair is ignored.
			if (
				deviceId.equals (device.getUDN ()) &&
				serviceId.equals (service.getID ()))
			{
                int x = 0;
                // x doubles as the array size; a null or empty dictionary produces no event at
                // all.
                if (null != events && (x = events.size ()) > 0) {
					ServiceStateVariable[] ssvs = new ServiceStateVariable[x];
                    java.util.Enumeration keys = events.keys ();
					// Each key is taken as a state variable name, and its value is stored into the
					// service's own variable object, so the identity checks in the public
					// generateEvent accept it as owned by the service.
					for (int i = 0; i < x && keys.hasMoreElements (); i++) {
						String name = (String) keys.nextElement ();
						ssvs[i] = service.getSSVByName (name);
						ssvs[i].setValue (events.get (name));
                    }
					try {
						// Failures are only logged, so an exception never reaches the caller of
						// notifyUPnPEvent.
						generateEvent (device, service, ssvs);
                    } catch (Exception e) {
                    	Logger.trace (1, "EventManager.java", 645, "EventManager.ListenerService", "notifyUPnPEvent", "Cannot generate event.", e);
                    }
				}
			}
		}
	}

	/**
	 * Shared pools: ServiceWrapper objects serve as lookup keys into servSubs, and each
	 * EventSender carries one encoded message to one subscriber.
	 */
	final static ObjectPool SERVICE_WRAPPERS_POOL = new ObjectPool (new ServiceWrapper (), 4, 10, 4);
	final static ObjectPool EVENT_SENDERS_POOL = new ObjectPool (new EventSender (), 4, 10, 4);


	/**
	 * Default subscription length in seconds, also reported to control points in the TIMEOUT
	 * header.
	 */
	public final static int MAX_SUBSCRIPTION_TIME_DEF_VAL = 1800; // 30 mins
	/**
	 * Static, so it is shared by all managers; the constructor overwrites it from a property, and
	 * every expiry computation multiplies it by 1000L before adding it to Time.getTick().
	 */
	public static long maxSubscriptionTime = EventManager.MAX_SUBSCRIPTION_TIME_DEF_VAL;


	final static int MAX_ERRORS = 4;


	/**
	 * Fixed head of every event body; the private generateEvent places one
	 * PROPERTY_PREFIX/PROPERTY_SUFFIX block per evented variable between this and
	 * PROPERTY_SET_SUFFIX.
	 */
	private final static String PROPERTY_SET_PREFIX =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
		"<ev:propertyset xmlns:ev=\"urn:schemas-upnp-org:event-1-0\">\r\n";

	private final static String PROPERTY_SET_SUFFIX = "</ev:propertyset>";
	private final static String PROPERTY_PREFIX = "<ev:property>\r\n";
	private final static String PROPERTY_SUFFIX = "</ev:property>\r\n";


	/**
	 * Passed on both addTimerListener and removeTimerListener, so adding and removing address the
	 * same registration of this listener.
	 */
	private static final int TIMER_EVENT_TYPE = 2;
	
	/**
	 * Prefix of the task name given to the thread pool; the subscriber's SID is appended to it.
	 */
	private static final String EVENT_SENDER_NAME_PREFIX = "[UPnPDriver.Export] -  EventSender: sending Event to SID: ";


	/**
	 * Be sure you don't use the <code>timeOutSync</code> object here according to potential dead lock when
	 * calling the updateTimer() method.
	 */
	private final Map servSubs = new java.util.Hashtable (5); // <ServiceWrapper, Subscriber>
	/**
	 * sidSubs maps the bare SID, without the uuid: prefix, to its Subscriber. servSubs holds only
	 * the head of each service's chain, and the other subscribers are reached through
	 * Subscriber.next.
	 */
	private final Map sidSubs = new java.util.Hashtable (5); // <Sid, Subscriber>
	/**
	 * Reverse index from any subscriber, head or not, to the wrapper that keys its chain in
	 * servSubs; unsubscribe uses it to find the chain head.
	 */
	private final Map subServ = new java.util.Hashtable (5); // <Subscriber, ServiceWrapper>
	/**
	 * Keyed by device UDN + ":::" + service ID; every access is synchronized on the map itself.
	 */
	private final Map listeners = new java.util.HashMap (5); // <device UDN:::service ID, ListenerService>

	/**
	 * Guards the subscribers queue and every updateTimer call; timer, resubscribe, unsubscribe and
	 * terminate all take it.
	 */
	private final Object timeOutSync = new Object ();
	/**
	 * Expiry queue in ascending timeOut order. Entries are always appended with the current tick
	 * plus the same maxSubscriptionTime, and resubscribe moves a renewed entry to the end. As long
	 * as maxSubscriptionTime does not change, index 0 is therefore the next to expire.
	 */
	private final java.util.List subscribers = new java.util.ArrayList (5);


	/**
	 * Prebuilt status line and server header ending in "DATE: "; sendErr completes them with the
	 * date and the blank line that ends the headers.
	 */
	private final String er503;
	private final String er412;
	private final UPnPExecutionContext upnpExecContext;

	/**
	 * Used when unexporting a root device.
	 *
	 * @param rootDevice the device, which subscribers should be removed.
	 */
	void removeDevicesSubscribers (ExportedDevice rootDevice) {

		// Only the root's own services and those of its direct embedded devices are visited;
		// devices embedded deeper are not walked.
		ExportedService servs[] = rootDevice.getServices ();
		if ((null != servs) && (servs.length > 0)) {
			removeServices (servs);
		}

		ExportedDevice devs[] = rootDevice.getEmbeddedDevices ();
		if ((null != devs) && (devs.length > 0)) {
			for (int i = 0; i < devs.length; i++) {
				servs = devs[i].getServices ();
				if ((null != servs) && (servs.length > 0)) {
					removeServices (servs);
                }
            }
        }
    }

	/**
	 * One pooled wrapper is reused as the lookup key for every service in the array and returned
	 * to the pool at the end.
	 */
	private void removeServices (ExportedService[] servs) {

		ServiceWrapper sw =
			(ServiceWrapper) SERVICE_WRAPPERS_POOL.getObject ();
		for (int i = 0; i < servs.length; i++) {
			Subscriber sub;
			sw.setService (servs[i]);
			sub = (Subscriber) servSubs.get (sw);
			if (null != sub) {
                // Members after the head are removed first. unsubscribe splices a member out by
                // changing its predecessor's next but leaves the member's own next in place, so
                // next.next still advances along the chain.
                for ( Subscriber next = sub.next;; next = next.next) {
                	if (null == next) {
						break;
					}
                    unsubscribe (null, next.sid);
                }
                // The head goes last, so servSubs keeps pointing at the same chain while the other
                // members are removed.
                unsubscribe (null, sub.sid);
            }
        }
		sw.setService (null);
		SERVICE_WRAPPERS_POOL.releaseObject (sw);
    }


	/**
	 * Called when a subscription request is received. The control point is
	 * registered as a subscriber of the service and the response 200 OK
	 * message is sent to it.
	 *
	 * @param session the HttpSession object with which the subscription
	 * request is received.
	 * @param eventSinck the URL of the notify interface of the
	 * control point.
	 * @param device the UPnP Device of which StateVariables state
	 * is the event about
	 * @param service the Service object of which StateVariables state
	 * is the event about
	 */
	protected void subscribe (
		HttpSession session,
		String eventSinck,
		ExportedDevice device,
		ExportedService service)
	{
		// Failures become HTTP replies only for 503 (no free SID) and 412 (bad callback URL); any
		// other failure is logged, and no reply is written.
		try {
			doSubscription (session, eventSinck, device, service);
		} catch (UPnPException upnpe) {
			if (upnpe.getUPnPErrorCode () == 503) {
				sendErr (session, er503);
			} else if (upnpe.getUPnPErrorCode () == 412) {
				sendErr (session, er412);
			} else {
				Logger.trace (1, "EventManager.java", 169, "EventManager", "subscribe", "An unexpected UPnP exception while subscribing!", upnpe);
			}
		} catch (Throwable t) {
			Logger.trace (1, "EventManager.java", 172, "EventManager", "subscribe", "An unexpected exception while subscribing!", t);
		}
	}


	private void sendErr (HttpSession session, String header) {

		java.io.OutputStream os = null;
		try {
			os = session.getOutputStream ();
			// Completes an er503 or er412 header with the current date and the empty line; the
			// stream is not closed here, and a write failure is logged only in debug mode.
			os.write ((header + com.zalnoren.util.text.DateFormat.format (System.currentTimeMillis ()) + "\r\n\r\n").getBytes ());
		} catch (java.io.IOException ioe) {
			if (Logger.DEBUG)
				if (Logger.dbgProps[___dbgindex])
					Logger.trace (0, "EventManager.java", 182, "EventManager", "sendErr", "Unable to send error response.", ioe);
		}
	}

	private void doSubscription (HttpSession session, String eventSinck, ExportedDevice device, ExportedService service) throws UPnPException
	{
		// Regenerates the SID while it collides with one in sidSubs; after 1000 retries it gives
		// up with 503 before any state is created.
		int autoStop = 0;
		String sid = SSDPClient.genSID (device, service);
		while ((sidSubs.get (sid) != null) && (autoStop < 1001)) {
			sid = SSDPClient.genSID (device, service);
			if (++autoStop == 1000)
				throw new UPnPException (503, "No suitable SID can be genetated!");
		}
		ServiceWrapper sw = (ServiceWrapper)
			SERVICE_WRAPPERS_POOL.getObject ();
		// Lookup key for the service's chain head. It is not returned to the pool afterwards,
		// because addSubscriber keeps it as the chain key in servSubs and in subServ.
		sw.setService (service);
		Subscriber subs = (Subscriber) servSubs.get (sw);
		// A null head means nobody is subscribed to this service yet, so this subscriber starts
		// the chain.
		if (null == subs) { // The first
			subs = new Subscriber ();
			subs.callBack = eventSinck;
			subs.sid = sid;
			subs.service = service;
			subs.iface = session.getLocalInetAddress ();
			// The callback is parsed before the subscriber is stored anywhere, so a malformed or
			// non-HTTP URL ends the request with 412 and leaves no entries behind.
			getHostPort (eventSinck, subs);

			synchronized (timeOutSync) {
				// Expiry instant: with the default of 1800 seconds this is the current tick plus
				// 1,800,000.
				subs.timeOut =
					com.zalnoren.util.time.Time.getTick () +
						maxSubscriptionTime * 1000L;
				subscribers.add (subs);
				// Re-arms the timer for whichever subscriber is now first in the queue.
				updateTimer ();
			}

			synchronized (listeners) {
				ListenerService lserv = (ListenerService)
					listeners.get (device.getUDN () + ":::" + service.getID ());
				// An existing listener for the pair is reused and its count raised; otherwise a
				// new one is stored and registered after the subscriber is linked.
				if (null != lserv) {
					lserv.count++;
					addSubscriber (subs, sw);
				}
				else {
					lserv = new ListenerService (device, service);
					listeners.put (device.getUDN () + ":::" + service.getID (), lserv);
					addSubscriber (subs, sw);
				    lserv.register ();
                }
            }

			try {
				// The control point receives the SID with the uuid: prefix, while sidSubs keeps it
				// without. The 200 ms pause comes before the initial event, and an interrupt only
				// cuts it short.
				sendOK (session, "uuid:".concat (sid));
				Thread.sleep (200L);
			} catch (InterruptedException ie) {
			} catch (java.io.IOException ioe) {
				if (Logger.DEBUG)
					if (Logger.dbgProps[___dbgindex])
						Logger.trace (0, "EventManager.java", 229, "EventManager", "doSubscription", "HTTP OK response cannot be sent.", ioe);
				// If the OK cannot be written, the subscription is undone through the normal
				// unsubscribe path, which also decrements the listener count.
				unsubscribe (null, sid);
				return;
			}

			Logger.trace (3, "EventManager.java", 233, "EventManager", "doSubscription", "Event subscriber accepted from " + session.getRemoteInetAddress ().getHostAddress () + "\r\nfor service with ID: " + service.getID () + "\r\nfrom device " + device.getUDN () + "\r\nSID = " + sid);
			try {
				// Initial event carrying every state variable of the service.
				generateEvent (service.getServiceStateVariables (), subs);
			} catch (UPnPException upnpe) {
				Logger.trace (1, "EventManager.java", 238, "EventManager", "doSubscription", "Unexpected UPnP exception.", upnpe);
				subs = null;
				return;
            }
		}

		else { // At least one exists
			// Another subscriber already heads the chain, so addSubscriber links this one in
			// directly behind the head.
			Subscriber sub = new Subscriber ();

			sub.callBack = eventSinck;
			sub.sid = sid;
			sub.service = service;
			sub.iface = session.getLocalInetAddress ();
			getHostPort (eventSinck, sub);
			addSubscriber (sub, sw);

			synchronized (listeners) {
				ListenerService lserv = (ListenerService)
					listeners.get (device.getUDN () + ":::" + service.getID ());
				if (null != lserv) {
					// Only an existing listener is counted here; this branch never creates or
					// registers one.
					lserv.count++;
				}
			}

			synchronized (timeOutSync) {
				sub.timeOut =
					com.zalnoren.util.time.Time.getTick () +
					maxSubscriptionTime * 1000L;
				subscribers.add (sub);
				this.updateTimer ();
            }

			try {
				sendOK (session, "uuid:".concat (sid));
				try {
					Thread.sleep (200L);
				} catch (Exception e) { }
			} catch (java.io.IOException ioe) {
				if (Logger.DEBUG)
					if (Logger.dbgProps[___dbgindex])
						Logger.trace (0, "EventManager.java", 263, "EventManager", "subscribe_", "Subscription HTTP OK response cannot be sent.", ioe);
				unsubscribe (null, sid);
				return;
			}

			Logger.trace (3, "EventManager.java", 267, "EventManager", "subscribe_", "Event subscriber accepted form " + session.getRemoteInetAddress ().getHostAddress () + "\r\nfor service with ID: " + service.getID () + "\r\nfrom device " + device.getUDN ());

			// Only in this branch are the values refreshed through queryVars before the initial
			// event.
			service.queryVars ();
			try {
				// The private generateEvent sends to the given subscriber and to every subscriber
				// after it in the chain.
				generateEvent (service.getServiceStateVariables (), sub);
			} catch (UPnPException upnpe) {
				Logger.trace (1, "EventManager.java", 272, "EventManager", "subscribe_", "An error while generating event.", upnpe);
			}
		}
	}

	/**
	 * Links a subscriber into its service's chain and into both indexes. With no head, it becomes
	 * the head under the servSubs lock. Otherwise it is inserted directly behind the head under
	 * the head's lock, so subscribers A, B and C arriving in that order form the chain A, C, B.
	 */
	private void addSubscriber (Subscriber newSubscriber, ServiceWrapper serviceWrapper) {

//		not only at first we should have this synchronization but also when we add more then one object in the list of subscribers		
		Subscriber currentSub;
		synchronized (this.servSubs) {
			currentSub = (Subscriber) servSubs.get (serviceWrapper);
			if (currentSub == null) {
				servSubs.put (serviceWrapper, newSubscriber);
				this.subServ.put (newSubscriber, serviceWrapper);
				this.sidSubs.put (newSubscriber.sid, newSubscriber);
				return;
			}
		}
		synchronized (currentSub) {
			newSubscriber.next = currentSub.next;
			currentSub.next = newSubscriber;
			this.subServ.put (newSubscriber, serviceWrapper);
			this.sidSubs.put (newSubscriber.sid, newSubscriber);
		}
	}


	/**
	 * Writes a 200 OK only when a session exists, so forced removals with a null session send
	 * nothing; write failures are logged instead of thrown.
	 */
	private void sendSilentOK (HttpSession session, String sid) {

		if (null == session) {
			return;
		}

		try {
			sendOK (session, sid);
		} catch (java.io.IOException ioe) {
			Logger.trace (2, "EventManager.java", 303, "EventManager", "sendSilentOK", "HTTP OK response cannot be sent.", ioe);
		}
	}

	/**
	 * With a SID, the reply carries the SID and a TIMEOUT header (Second-1800 by default); without
	 * one, it is a bare OK with the date. The stream is closed in both cases, which ends the
	 * reply.
	 */
	private void sendOK (HttpSession session, String sid) throws java.io.IOException {

		if (null != sid) {
			java.io.OutputStream os = session.getOutputStream ();
			String dateTmp = com.zalnoren.util.text.DateFormat.format (System.currentTimeMillis ());
			os.write (HttpServer.httpOKBytes);
			os.write ((dateTmp + "\r\n").getBytes ());
			os.write (("SID: " + sid + "\r\n").getBytes ());
			os.write (("TIMEOUT: Second-" + EventManager.maxSubscriptionTime + "\r\n\r\n").getBytes ());
			os.close ();
		}
		else {
			java.io.OutputStream os = session.getOutputStream ();
			os.write (HttpServer.httpOKBytes);
			os.write ((com.zalnoren.util.text.DateFormat.format (System.currentTimeMillis ()) + "\r\n\r\n").getBytes ());
			os.close ();
		}
	}

	/**
	 * Splits the callback URL into host, port and the path-plus-query from getFile, which replaces
	 * callBack. The port is -1 when the URL gives none, as java.net.URL reports it. When the local
	 * interface is IPv6, removeAddressScopeId is applied to the host.
	 */
	private void getHostPort (String url, Subscriber sub) throws UPnPException
	{
		java.net.URL tmp = null;
		try {
			tmp = new java.net.URL (url);
		} catch (java.net.MalformedURLException mfe) {
			throw new UPnPException (412, "Unknown url protocol: " + url, mfe);
		}

		if (! tmp.getProtocol ().toLowerCase ().equals ("http")) { // HTTPS cannot be used by Export.
			throw new UPnPException (412, "The protocol is not HTTP.");
		}

		sub.host = Shared.nip.isIPv6Address (sub.iface) ? NetworkUtility.removeAddressScopeId (tmp.getHost ()) : tmp.getHost (); // may be also IPv6
		sub.port = tmp.getPort ();
		sub.hostPort = sub.host + ':' + sub.port;
		sub.callBack = tmp.getFile ();
	}

	/**
	 * Renews a subscription under timeOutSync, accepting the SID with or without the uuid: prefix.
	 * An unknown SID, or one no longer queued because it already expired, is answered with 412.
	 * Otherwise the subscriber moves to the end of the queue with a fresh timeout, which keeps the
	 * queue ordered.
	 */
	protected void resubscribe (HttpSession session, String sid) throws UPnPException
	{
		synchronized (timeOutSync)
		{						
			String subscriptionUUID = sid.startsWith ("uuid:") ? sid.substring (("uuid:").length ()) : sid;
			
			Subscriber sw = (Subscriber) sidSubs.get (subscriptionUUID);
			if (sw == null)
				sendErr (session, er412);
			else
			{
				if ( subscribers.remove (sw) )
				{
					sw.timeOut = com.zalnoren.util.time.Time.getTick () + maxSubscriptionTime * 1000L;
					subscribers.add (sw);
					this.updateTimer ();
					Logger.trace (3, "EventManager.java", 354, "EventManager", "resubscribe", "Subscribtion with sid: " + subscriptionUUID + " has been renewed\r\nfor service with ID: " + sw.service.getID () + "\r\nfrom device " + sw.service.getParentDevice ().getUDN () + "\r\nReason: request form " + session.getRemoteInetAddress ().getHostAddress ());
					sendSilentOK (session, sid);
				}
				else
					sendErr (session, er412);
			}
		}
	}


	/**
	 * The SID is looked up exactly as passed, without stripping a uuid: prefix; because it is
	 * removed from sidSubs first, a second request with the same SID gets 412.
	 */
	protected void unsubscribe (HttpSession session, String sid) {

		if (sid == null) {
			if (session != null) {
				sendErr (session, er412);
			}
			return;
		}
		Subscriber sub = (Subscriber) sidSubs.remove (sid);
		if (sub == null) {
			if (session != null) {
				sendErr (session, er412);
			}
		}
		else {
			unsubscribe (session, sub);
		}
	}

	/**
	 * Tears a subscriber down: it leaves the expiry queue, drops its share of the ListenerService
	 * and is unlinked from its service's chain, answering OK or 412 when a session is given.
	 */
	private void unsubscribe (HttpSession session, Subscriber sub) {

		/*
		 * XXX: Here probably we should synchronize the 'servSubs' (deleted and put again)
		 * for being sure this object was not deleted parallely.
		 * May be we should call SERVICE_WRAPPERS_POOL.releaseObject()???
		 */
		synchronized (timeOutSync) { // Important
			// Removal from the queue guards against a second teardown of the same subscriber: a
			// subscriber that is no longer queued is skipped here.
			if (!subscribers.remove (sub)) { // Already removed
				return; // could be recursive call and so we have no more job here
			}
			else {
				updateTimer ();
			}
        }

		/*
		 * XXX: If the Subscriber is removed by any of the above lines
		 * its event(s) should not be sent (when the chain is not null).
		 */

		String address = "FORCED";
		if (session != null) {
			address += " request by " + session.getRemoteInetAddress ().getHostAddress ();
		}
		Logger.trace (3, "EventManager.java", 388, "EventManager", "unsubscribe", "Unsubscribed\r\nSID: " + sub.sid + "\r\nReason: " + address +  "\r\nService ID: " + sub.service.getID () + "\r\nDevice UDN: " + sub.service.getParentDevice ().getUDN ());

		ServiceWrapper sw = (ServiceWrapper) subServ.get (sub);
		Subscriber subs = null;
		if (sw != null) {
			subs = (Subscriber) servSubs.get (sw);
		}

		// Without a chain head the subscriber cannot be unlinked, so a request is answered with
		// 412.
		if (subs == null) {
			if (session != null) {
				sendErr (session, er412);
			}
			return;
		}

		synchronized (listeners) {
			String key = sub.service.getParentDevice ().getUDN () + ":::" + sub.service.getID ();
			ListenerService lserv = (ListenerService) listeners.get (key);
			if (null != lserv) {
				lserv.count--;
				// When the last subscriber of the pair leaves, the OSGi listener registration and
				// its map entry are withdrawn.
				if (lserv.count <= 0) {
					lserv.unregister ();
					listeners.remove (key);
				}
            }
        }

		subServ.remove (sub);

		synchronized (subs) { // very important if we have a long chain of subscribers, because we remove a links here, so the chain will be corrupt
			// Head removal: the next subscriber becomes the new head; when there is none, the
			// service entry is dropped and the wrapper goes back to the pool.
			if (sub == subs) {
				servSubs.put (sw, sub);
				sendSilentOK (session, null);
				if (sub.next == null) {
					servSubs.remove (sw);
					sw.setService (null);
					SERVICE_WRAPPERS_POOL.releaseObject (sw);
				}
				else {
					servSubs.put (sw, sub.next);
				}
			}
			else {
				// Walks from the head with next trailing one step behind priv, so next ends as
				// sub's predecessor and the splice skips over sub; reaching the end without
				// finding sub answers 412.
				Subscriber priv = subs;
				Subscriber next = null;
                while (true) {
                	if ((sub == priv) || (priv == null)) {
						break;
					}
                    next = priv;
					priv = priv.next;
                }
                if (priv == null) {
					if (session != null) {
						sendErr (session, er412);
					}
					return;
                }
                sendSilentOK (session, null);
				next.next = priv.next;
			}
		}
	}

	/**
	 * Runs when the timer for the queue head fires. At most one expired subscriber is removed per
	 * call, and the finally block re-arms the timer. Because an already expired next head gets a
	 * delay of 1, the rest of the queue is drained over successive calls.
	 */
	public void timer (final int event) {

		if (Logger.DEBUG)
			if (Logger.dbgProps[___dbgindex])
				Logger.trace (0, "EventManager.java", 445, "EventManager", "timer",  "Timer notification received.");

	    synchronized (timeOutSync) {
    		Subscriber subscr = null;
    		try {
    			if (subscribers.isEmpty ()) {
    				return;
    			}
				subscr = (Subscriber) subscribers.get (0);
				if (subscr.timeOut < com.zalnoren.util.time.Time.getTick ()) {
					if (Logger.DEBUG)
						if (Logger.dbgProps[___dbgindex])
							Logger.trace (0, "EventManager.java",454, "EventManager", "run", "Unsubscribed\r\n\r\nSID " + subscr.sid + "\r\nReason: TIMEOUT\r\n\r\nService ID: " + subscr.service.getID () + "\r\nDevice UDN: " + subscr.service.getParentDevice ().getUDN (), null);
					// The SID entry is removed here because the private unsubscribe never touches
					// sidSubs.
					sidSubs.remove (subscr.sid);
					unsubscribe (null, subscr);
				}
				else
					return;
    			subscr = null;
    		} catch (Throwable th) {
    			Logger.trace (1, "EventManager.java", 459, "EventManager", "run", "An error while unsubscribe!", th);
				// Drops the entry that caused the failure so it does not block the head of the
				// queue on every later call.
				subscribers.remove (subscr);
    		} finally {
				updateTimer ();
			}
		}
	}
	
	/**
	 * All callers hold timeOutSync. An empty queue removes the timer registration; otherwise the
	 * timer is set to fire when the head expires. A timeOut 5000 ticks ahead gives a delay of
	 * 5000, and a head already past its timeOut gives 1, so it fires almost at once.
	 */
	private void updateTimer () {

		if (Logger.DEBUG)
			if (Logger.dbgProps[___dbgindex])
				Logger.trace (0, "EventManager.java", 469, "EventManager", "updateTimer",  "Timer listener will be updated.");
		if (subscribers.isEmpty ()) {
			upnpExecContext.removeTimerListener (this, TIMER_EVENT_TYPE);
		} else {
			final Subscriber subscriber = (Subscriber) subscribers.get (0);
			long notifyAfter = subscriber.timeOut - com.zalnoren.util.time.Time.getTick ();
			notifyAfter = notifyAfter <= 0 ? 1 : notifyAfter;
			upnpExecContext.addTimerListener (this, TIMER_EVENT_TYPE, notifyAfter);
		}
	}

	/**
	 * Clearing the queue first lets updateTimer remove the timer registration; then the shared
	 * pools and the indexes are emptied, and EventSender loses its link to this manager.
	 */
	public void terminate ()
	{
		synchronized (timeOutSync)
		{
			subscribers.clear ();
			this.updateTimer ();
		}
		
		SERVICE_WRAPPERS_POOL.clear ();
		EVENT_SENDERS_POOL.clear ();
		
		this.sidSubs.clear ();
		this.subServ.clear ();
		this.servSubs.clear ();
		
		EventSender.evMan = null;
	}


	/**
	 * Creates a EventManager object linked with the specified execution context.
	 *
	 * @param upnpExecContext the execution context used for the subscription timer
	 */
	protected EventManager (UPnPExecutionContext upnpExecContext)
	{
		super ();
		
		// The timer registrations made by updateTimer go through this context.
		this.upnpExecContext = upnpExecContext;
		
		er503 = "HTTP/1.1 503 Service Unavailable\r\nRetry-After: 120" +
			HttpServer.serverString + "\r\nDATE: ";
		er412 = "HTTP/1.1 412 Precondition Failed\r\n" +
			HttpServer.serverString + "\r\nDATE: ";

		// The property value is in seconds, and the current value is passed to Shared.parseLong as
		// its fallback argument.
		maxSubscriptionTime = com.zalnoren.mbs.impl.services.upnp.util.Shared.parseLong (PropertiesAccess.getProperty ("mbs.upnp.em.max_subscription_time", null), maxSubscriptionTime);
		
		// Static link through which EventSender reaches the manager; it refers to the most
		// recently constructed manager until terminate clears it.
		EventSender.evMan = this;

	}


	/**
	 * 	Sends the XML Event message to the subscribers of the service.
	 * The XML message is build using values of the Event Variables of the service.
	 *
	 * @param device the device that owns the service
	 * @param service the service that owns the state variables
	 * @param vars the state variables which have been changed
	 * @exception UPnPException if the service or one of more state variables
	 * have not been found
	 */
	public void generateEvent (
		ExportedDevice device,
		ExportedService service,
		ServiceStateVariable[] vars)
	throws UPnPException
	{
		// Nothing is checked or sent when the service has no subscribers.
		ServiceWrapper sw = (ServiceWrapper) SERVICE_WRAPPERS_POOL.getObject ();
		sw.setService (service);
		Subscriber subs = (Subscriber) servSubs.get (sw);
		// TODO: What happen if subscriber removed when we are in this block?
		if (subs != null) {
			ExportedService servs[] = device.getServices ();
			// can be made searching for the service by id
			// and than compare the objects
			ExportedService theServ = null;
			// Membership is tested by object identity, not by ID, so only the exact service
			// instance held by this device passes.
			for (int i = 0; i < servs.length; i++) {
				if (servs[i] == service)
					theServ = service;
			}
			if (theServ == null) {
				throw new UPnPException (501,
					"The service is not embedded for the device!");
			}

			java.util.List realVars = new java.util.ArrayList ();
			ServiceStateVariable[] sVars = service.getServiceStateVariables ();
			// Every entry of vars must be one of the service's own variable objects; for example,
			// two vars of which one belongs to another service give a realVars of size 1 and a
			// 501.
			for (int i = 0; i < vars.length; i++) {
				for (int j = 0; j < sVars.length; j++) {
					if (vars[i] == sVars[j])
						realVars.add (sVars[j]);
				}
			}
			if (vars.length != realVars.size ()) {
				throw new UPnPException (501,
					"One or more SSV are not owned by the service!");

			}
			generateEvent (vars, subs);
		}
		sw.setService (null);
		SERVICE_WRAPPERS_POOL.releaseObject (sw);
	}

	/**
	 * 	Generates the XML Event message to the control point and sends it. The XML message
	 *  is build using values of the Event Variables of the owner service.
	 *
	 * @param vars the state variables which have been changed
	 * @param subs the subscribers to send Event message.
	 * @exception UPnPException if the service or one of more state variables
	 * have not been found
	 */
	private void generateEvent (
		ServiceStateVariable[] vars,
		Subscriber subs)
	throws UPnPException
	{
		// Builds one property-set document from the evented variables and encodes it to UTF-8
		// once. The same bytes go to one pooled EventSender for each subscriber, from subs to the
		// end of its chain.
		StringBuilder xml = new StringBuilder ();
		xml.append (PROPERTY_SET_PREFIX);


		for (int i = 0; i < vars.length; i++) {
			// Variables without isSendEvents are skipped, so when none are evented the body holds
			// only the property-set wrapper.
			if (vars[i].isSendEvents ()) {
				xml.append (PROPERTY_PREFIX);
				xml.append ('<').append (vars[i].getName ()).append ('>');

				Object value = vars[i].getValue ();
				// A null value falls back to the default; if both are null, the element is written
				// empty, as in <Name></Name>.
				if (value == null) {
					value = vars[i].getDefaultValue ();
				}

				if (value != null) {
					xml.append (XMLGenerator.valueToString (vars[i], value));
				}

				xml.append ("</").append (vars[i].getName ()).append (">\r\n");
				xml.append (PROPERTY_SUFFIX);
			}
		}

		xml.append (PROPERTY_SET_SUFFIX);

		byte[] bXml = UTF8Converter.encode (xml.toString ());


		EventSender es = (EventSender)EVENT_SENDERS_POOL.getObject ();
		// Each subscriber is locked while its sender is prepared and queued on Shared.tp; the send
		// itself runs on a pool thread.
		subs.lock ();
		
		es.setSubs (subs, bXml);
		Shared.tp.execute (es, EVENT_SENDER_NAME_PREFIX + subs.sid);
		subs.unlock ();
		while (subs.next != null) {
			subs = subs.next;
			subs.lock ();
	        es = (EventSender)EVENT_SENDERS_POOL.getObject ();
	        es.setSubs (subs, bXml);
	        Shared.tp.execute (es, EVENT_SENDER_NAME_PREFIX + subs.sid);
	        subs.unlock ();
        }
	}

	/**
	 *
	 * @param origin
	 * @return String with each of the following symbols \ * ( ) escaped with backslash (\)
	 */
	public static String escapeSymbols (final String origin) {

		// Null is treated as empty and yields an empty string. Every backslash, asterisk or
		// parenthesis gets a leading backslash, so a(b)* becomes a\(b\)\*, which keeps these
		// characters literal in the filter built by register.
		int length = null == origin ? 0 : origin.length ();
		StringBuilder buffer = new StringBuilder (length + 10);
		char ch;
		for (int i = 0; i < length; i++) {
			ch = origin.charAt (i);
			if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
				buffer.append ('\\');
			}
			buffer.append (ch);
		}
		return buffer . toString ();

	}

}
