/*
 * Turns raw SSDP message text into a map of upper-cased header names to values and sends NOTIFY
 * messages and 200 responses that announce a root device on to device registration or removal. The
 * parser keeps only known header names. It tries several line separators and moves a namespaced
 * NLS header to a fixed key. Messages whose location starts with this host's own HTTP server root
 * are dropped. Registration runs a chain of checks under the Statics.pendingIn lock: the
 * invalid-URL window, the recent-cache window, the device filter and the pending set. It then
 * hands a pooled RequestProcessor to Shared.tp, queueing requests once 32 are counted.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.time.Time;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;

/**
 * Parses SSDP messages received from the network and processes HTTP OK responses
 * and NOTIFY (ssdp:alive, ssdp:byebye) messages.
 */
public final class RequestSinck {

	static {
		// The capacity equals the array length and the load factor is 1, so filling the set never
		// triggers a rehash.
		UPNP_HTTP_HEADER_NAMES = new HashSet(Statics.hdrs.length, 1f);
		for (int i = 0; i < Statics.hdrs.length; i++) {
			RequestSinck.UPNP_HTTP_HEADER_NAMES.add(Statics.hdrs[i]);
		}
	}

	/**
	 * This method processes the messages from the network.
	 */
	public static void parse(String req, InetAddress localAddress) {
		// Once the driver or the SSDP server is stopped, incoming text is ignored before any
		// parsing work is done.
		if (Statics.generalStop || SSDPServer.stopped) {
			return;
		}
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
			Logger.trace(0, sourcefile, 55, methodname, "parse", "will parse: \r\n" + req, null);
		}
		// A malformed message gives an empty map, so the start-line lookup below returns null and
		// the message is dropped.
		Map pheaders = parseHttpMessage(req);
		String messageStartLine = (String) pheaders.get(HTTP_MESSAGE_START_LINE_KEY);
		// Messages rejected by the optional OSGi headers filter are dropped before any dispatch.
		if (null == messageStartLine || isHttpMessageRejected(pheaders)) {
			return;
		}
		//may contain ssdp:byebye notification
		if (messageStartLine.equals("NOTIFY * HTTP/1.1")) {
			// The parser upper-cases the start line, so a sender's lower-case "notify" still
			// matches this literal.
			parseNotify(pheaders, localAddress);
		} else if (-1 != messageStartLine.indexOf("200")) {
			// Any other start line containing "200", such as "HTTP/1.1 200 OK", is handled as a
			// search response.
			parseHttpOK(pheaders, localAddress);
		}
	}

	/**
	 * Keyed by local InetAddress; each value maps a URL string to a Long tick, read by isValidURL
	 * as the time that URL was marked invalid. Access is synchronized on this map.
	 */
	static Map invalidUrls = new HashMap(5); 

	/**
	 * Dropping the marker lets the next announcement with this URL pass isValidURL at once; with
	 * no map for the interface, nothing happens.
	 */
	static void cleanInvalidURL(String url, InetAddress localAddress) {
		synchronized (invalidUrls) {
			Map urls = (Map) invalidUrls.get(localAddress);
			if (urls == null) {
				return;
			}
			urls.remove(url);
		}
	}
	
	/**
	 * True when the location starts with this host's HTTP server root on any interface, which
	 * marks the announcement as this host's own. The || stops further getRoot calls after the
	 * first match.
	 */
	private static boolean isLocalExportedDevice(String location) {
		boolean main = false;
		if (location != null) {
			for (int i = 0; i < Shared.netInterfaces.length; i++) {
				main = main || location.startsWith(Shared.httpServer.getRoot(Shared.netInterfaces[i]));
			}
		}
		return main;
	}

	private static void parseNotify(Map pheaders, InetAddress localAddress) {
		// With no thread pool, neither registration nor removal tasks can run.
		if (Shared.tp == null) {
			return;
		}
		String location = (String) pheaders.get(Statics.hdrs[6]);
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
			Logger.trace(0, sourcefile, 91, methodname, "parseNotify", "Location: " + location, null);	
		}
		if (isLocalExportedDevice(location)) {
			return;
		}
		String opp = (String) pheaders.get(Statics.hdrs[2]);
		String rd = (String) pheaders.get(Statics.hdrs[1]);
		// Both headers are required; without either one the notification is ignored.
		if (rd == null || opp == null) {
			return;
		}
		rd = Shared.toASCIIUpperCase(rd);
		String uuid = (String) pheaders.get(Statics.hdrs[3]);
		// Only root-device notifications whose uuid contains "::" go further; for
		// "uuid:abc::upnp:rootdevice" the uuid becomes "uuid:abc".
		if (rd.equals("UPNP:ROOTDEVICE") && uuid != null) {
			int colonsIndex = uuid.indexOf("::");
			if (colonsIndex > -1) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, sourcefile, 101, methodname, "parseNotify", "upnp:rootdevice - received. Request will be processed.", null);
				}
				uuid = uuid.substring(0, colonsIndex).trim();
				opp = Shared.toASCIIUpperCase(opp);
				// The value is upper-cased first, so "ssdp:byebye" and "ssdp:alive" match either
				// case.
				if (opp.equals("SSDP:BYEBYE")) {
					processSSDPByeBye(pheaders, localAddress, uuid);
				} else if (opp.equals("SSDP:ALIVE")) {
					addIt(uuid, pheaders, localAddress);
				}
			}
		}
	}

	/**
	 * Processes ssdp:byebye notification message.
	 */
	private static void processSSDPByeBye(Map pheaders, InetAddress localAddress, String uuid) {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, sourcefile, 116, methodname, "processSSDPByeBye", "ssdp:byebye for " + uuid + " received.", null);
		}
		// If a registration for this uuid is still pending, removePendingInRequest takes care of
		// it and no removal task is started.
		synchronized (Statics.pendingIn) {
			if (Statics.removePendingInRequest(uuid, null, localAddress)) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, sourcefile, 119, methodname, "processSSDPByeBye", "Device " + uuid + " is registering. Clean up after the registration.", null);
				}
				return;
			}
		}
		synchronized (Statics.pendingOut) {
			// pendingOut acts as a set keyed by uuid, so a repeated byebye while removal is
			// pending only logs. The task is created in mode 2, where addIt uses mode 1.
			if (Statics.pendingOut.get(uuid) == null) {
				Statics.pendingOut.put(uuid, uuid);
 				RequestProcessor rp = (RequestProcessor) Statics.ssdp.rppool.getObject();
 				rp.setRequest(pheaders, uuid, null, 2, localAddress);
				Shared.tp.execute(rp, REQUEST_PROCESSOR_NAME);
			} else {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, sourcefile, 130, methodname, "processSSDPByeBye", "Remove already started for " + uuid, null);
				}
			}
		}
	}


	/**
	 * A device counts as recent only when the cache holds it, it was added under
	 * ignoreSSDPAliveFor ticks ago, and on the same interface. Example: added at 1000, now 1500,
	 * window 1000, diff 500 gives true; a missing cache or entry gives false.
	 */
	private static boolean checkIsRecent(Object uuid, InetAddress localAddress) {
		boolean isRecent = false;
		Cache lc = Statics.cache;
		if (lc != null) {
			CacheEntry en = lc.getCacheEntry(uuid);
			long c = Time.getTick();
			if (en != null) {
				boolean sameIface = localAddress.equals(en.getNetwrokInterface());
				isRecent = ((c - en.getAddTime() < Statics.ignoreSSDPAliveFor) && sameIface);
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, sourcefile, 144, methodname, "checkIsRecent", "Device is on the same interface " + sameIface);
				}
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(
						0,
						sourcefile,
						145,
						methodname,
						"checkIsRecent",
						"checkIsRecent add time: "
							+ en.getAddTime()
							+ " current time: "
							+ c
							+ " diff "
							+ (c - en.getAddTime())
							+ ". isRecent "
							+ isRecent,
						null);
				}
			}
		} else {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, sourcefile, 148, methodname, "checkIsRecent", "Statics.cache is null!");
			}
		}
		return isRecent;
	}

	/**
	 * Starts parsing of received device information. Ensures multiple threads do not process
	 * information from same device.
	 */
	private static void addIt(String uuid, Map pheaders, InetAddress localAddress) {
		// Holding pendingIn across check, registration and dispatch stops two threads from both
		// starting work for one device, and keeps byebye handling from slipping in between.
		synchronized (Statics.pendingIn) {
			String url = registerPendingInRequestUrl(uuid, pheaders, localAddress);
			if (null == url) {
				return;
			}
			// processing is not available; undo the registration
			if ((Statics.ssdp == null) || (Statics.ssdp.rppool == null) || (Statics.waitingRequests == null)) {
				cleanInvalidURL(url, localAddress); //clean up marker for invalid URL (previous request)
				Statics.removePendingInRequest(uuid, url, localAddress); //clean up just added request

				return;
 			}
 			RequestProcessor rp = (RequestProcessor) Statics.ssdp.rppool.getObject();
 			rp.setRequest(pheaders, uuid, url, 1, localAddress);
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, sourcefile, 164, methodname, "addIt", "Currently processing " + Statics.waitingRequestsCount + " requests.", null);
			}
			// limit of concurrently processed requests; the rest are queued
			if (Statics.waitingRequestsCount < 32) {
				// The counter is raised in both branches, so it counts queued requests as well.
				// Once it reaches 32, every further request goes to the queue.
				Statics.waitingRequestsCount++;
				 if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					 Logger.trace(0, sourcefile, 167, methodname, "addIt", "Start adding " + uuid, null);
				 }
				Shared.tp.executeNoDelay(rp, 6, REQUEST_PROCESSOR_NAME);
			} else {
				Statics.waitingRequestsCount++;
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, sourcefile, 171, methodname, "addIt", "Wait before adding " + uuid + ". Too many concurrent requests", null);
				}
				// The waiting list has its own lock, separate from pendingIn, and is created again
				// if it has been cleared to null.
				synchronized (Statics.WAITING_REQUESTS_SYNC) {
					if (Statics.waitingRequests == null) {
						Statics.waitingRequests = new ArrayList(2);
					}
					Statics.waitingRequests.add(rp);
				}
			}
		}
	}

	/**
	 * Checks device validity and registers pending requests for processing the device.
	 */
	private static String registerPendingInRequestUrl(String uuid, Map pheaders, InetAddress localAddress) {
		// Checks run in a fixed order: URL validity, recent announcement, device filter, then the
		// pending set. Only a filter rejection clears the invalid-URL marker.
		String url = (String) pheaders.get(Statics.hdrs[6]);
		if (!isValidURL(url, localAddress)) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, sourcefile, 192, methodname, "registerPendingInRequestUrl", "Device url is invalid.", null);
			}
			return null;
		}
		if (checkIsRecent(uuid, localAddress)) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, sourcefile, 196, methodname, "registerPendingInRequestUrl", "Device was recently announced.", null);					
			}
			return null;
		}
		if (!Statics.devFilter.isDeviceAcceptedByFilters(uuid)) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, sourcefile, 200, methodname, "registerPendingInRequestUrl", "Device is not accepted by the filter.", null);					
			}
			cleanInvalidURL(url, localAddress);
			return null;
		} 
		// The earlier URL checks use the raw header value. The pending entry and the returned url
		// use the trimmed one.
		url = url.trim();
		// A false result means this uuid and URL are already pending, so null is returned and no
		// second task starts.
		if (!Statics.addPendingInRequest(uuid, url, localAddress)) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, sourcefile, 206, methodname, "registerPendingInRequestUrl", "Already processing this device with this URL.", null);
			}
			return null;
		}
		return url;
	}

	/**
	 * A null URL is invalid. A URL with no marker is accepted. A marker younger than
	 * ignoreInvalidDCPDLocationFor rejects it. Example: marked at 10000, window 60000, now 30000
	 * gives 20000 < 60000, so rejected. An expired marker is accepted but left in place.
	 */
	private static boolean isValidURL(String url, InetAddress localAddress) {
		boolean isValidURL = false;
		if (url != null) {
			synchronized (invalidUrls) {
				Map urls = (Map) invalidUrls.get(localAddress);
				if (urls == null) {
					urls = new HashMap(5);
					invalidUrls.put(localAddress, urls);
				}
				Long x = (Long) urls.get(url);
				if (x != null) {
					if (Time.getTick() - x.longValue() < Statics.ignoreInvalidDCPDLocationFor) {
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
							Logger.trace(
								0,
								sourcefile,
								224,
								methodname,
								"checkURL",
								"Device for URL '"
									+ url
									+ "' has not been added for "
									+ Statics.ignoreInvalidDCPDLocationFor
									+ " milliseconds. Will ignore this URL.",
								null);
						}
					} else {
						isValidURL = true;
					}
				} else {
					//URL may be valid
					isValidURL = true;
				}
			}
		}
		return isValidURL;
	}

	/**
	 * Same own-host location check as isLocalExportedDevice. Here the type comes from
	 * Statics.hdrs[8], and "::" is optional, so "uuid:abc" is used whole.
	 */
	private static void parseHttpOK(Map pheaders, InetAddress localAddress) {
		String location = (String) pheaders.get(Statics.hdrs[6]);
		if (location != null) {
			boolean main = false;
			for (int i = 0; i < Shared.netInterfaces.length; i++) {
				main = main || location.startsWith(Shared.httpServer.getRoot(Shared.netInterfaces[i])); 
			}
			if (main)		{
				return;
 			}
		}
		String opp = (String) pheaders.get(Statics.hdrs[8]);
		if (opp == null) {
			return;
		}
		opp = Shared.toASCIIUpperCase(opp);
		String uuid = (String) pheaders.get(Statics.hdrs[3]);
		if (opp.equals("UPNP:ROOTDEVICE") && uuid != null) {
			int separatorIndex = uuid.indexOf("::");
			if (-1 != separatorIndex) {
				uuid = uuid.substring(0, separatorIndex);
			}
			addIt(uuid.trim(), pheaders, localAddress);
		}
	}

			
	/**
	 * Map key for the upper-cased start line, stored in the same map as the headers, so the
	 * headers filter also sees it.
	 */
	private static final Object HTTP_MESSAGE_START_LINE_KEY = "alex m. sample - http method String";
	/**
	 * The OPT value must begin with this prefix before fixNLSHeader looks for an ns declaration
	 * after it.
	 */
	private static final String UPNP_HTTP_EXT_DECLARATION_PREFIX = "\"http://schemas.upnp.org/upnp/1/0/\";";

	private static final Set UPNP_HTTP_HEADER_NAMES;

	private static Map parseHttpMessage(String httpMessage) {
			
		Map parsedMessage = new HashMap();
		// The start line is always ended by CRLF; if there is none, or it sits at index 0, an
		// empty map is returned.
		int valueEndIndex = httpMessage.indexOf("\r\n");
		if (valueEndIndex <= 0) {
			return parsedMessage;
		}
		String startLine = httpMessage.substring(0, valueEndIndex).trim();
		//empty or malformed line
		if (0 == startLine.length()) {
			return parsedMessage;
		}
		parsedMessage.put(HTTP_MESSAGE_START_LINE_KEY, Shared.toASCIIUpperCase(startLine));
		int currentHeaderBeginIndex = valueEndIndex + "\r\n".length();
		// A message ending right after the start line yields a map holding only the start line.
		if (currentHeaderBeginIndex == httpMessage.length()) {
			return parsedMessage;
		}
		
		// The size is 1 here. Each separator is tried in turn until one pass adds at least one
		// header.
		int parsedMessageSize = parsedMessage.size();
		//headers separated by CRLF
		parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\r\n");
		if (parsedMessageSize == parsedMessage.size()) {
			//headers separated by LF
			parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\n");
			if (parsedMessageSize == parsedMessage.size()) {
				//headers separated by CR
				parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\r");
				if (parsedMessageSize == parsedMessage.size()) {
					//headers separated by LFCR
					parseHttpMessageHeaders(parsedMessage, httpMessage, currentHeaderBeginIndex, "\n\r");
				}
			}
		}
		
		fixNLSHeader(parsedMessage);
		return parsedMessage;
	}
	
	/**
	 * Only a header followed by the separator is read, because the loop stops when no further
	 * separator is found. HTTP-style messages end with an empty line, which gives the last header
	 * its separator.
	 */
	private static void parseHttpMessageHeaders(Map parsedMessage, String httpMessage, int beginIndex, String headerSeparator) {
		int currentHeaderEndIndex = -1;
		while ( -1 != (currentHeaderEndIndex =  findHeaderValueEndIndex(httpMessage, beginIndex, headerSeparator))) {
			parseMessageHeader(httpMessage, beginIndex, currentHeaderEndIndex, parsedMessage);
			beginIndex = currentHeaderEndIndex + headerSeparator.length();
		}
	}

	/**
	 * With no filter configured, every message is accepted.
	 */
	private static boolean isHttpMessageRejected(Map parsedMessage) {
		Filter headersFilter = Statics.headersFilter;
		if (null == headersFilter) {
			return false;
		}
		return !headersFilter.matches(parsedMessage);
	}

	private static void fixNLSHeader(Map parsedMessage) {
		String optHeaderValue = (String) parsedMessage.get(Statics.hdrs[10]);
		if (null == optHeaderValue) {
			return;
		}
		if (!optHeaderValue.startsWith(UPNP_HTTP_EXT_DECLARATION_PREFIX)) {
			return;
		}
		int nsKeyIndex = optHeaderValue.indexOf("ns", UPNP_HTTP_EXT_DECLARATION_PREFIX.length());
		if (-1 == nsKeyIndex) {
			return;
		}
		int nsEqualsIndex = optHeaderValue.indexOf('=', nsKeyIndex);
		if (-1 == nsEqualsIndex) {
			return;
		}
		String ns = Shared.toASCIIUpperCase(optHeaderValue.substring(nsEqualsIndex +1).trim());
		Object nlsValue = parsedMessage.remove(ns.concat("-NLS"));
		if (null != nlsValue) {
			parsedMessage.put(Statics.hdrs[11], nlsValue);
		}
	}

	private static void parseMessageHeader(String httpMessage, int headerBeginIndex, int headerEndIndex, Map parsedHeaders) {
		// The colon search can run into later lines; a colon at or past headerEndIndex means this
		// line has no name, as with an empty line, and it is skipped.
		int separatorIndex = httpMessage.indexOf(':', headerBeginIndex);
		if (-1 == separatorIndex || separatorIndex >= headerEndIndex) {
			return;
		}
		String headerName = 
			Shared.toASCIIUpperCase(httpMessage.substring(headerBeginIndex, separatorIndex).trim());
		// Names outside the known set are dropped unless they end with Statics.hdrs[11], which
		// keeps namespaced headers for fixNLSHeader.
		if (!UPNP_HTTP_HEADER_NAMES.contains(headerName)
			&& !headerName.endsWith(Statics.hdrs[11])) {
				return;
		}
		int headerValueStartIndex = separatorIndex + 1;
		while (headerValueStartIndex < headerEndIndex) {
			char charAtCurrentIndex = httpMessage.charAt(headerValueStartIndex);
			// Leading spaces, tabs and other control characters are skipped. An empty value is not
			// stored, and a repeated header overwrites the earlier one.
			if (charAtCurrentIndex > ' ') {
				break;
			}
			headerValueStartIndex++;
		}
	 	String headerValue = null;
		if (headerValueStartIndex < headerEndIndex) {
			headerValue = httpMessage.substring(headerValueStartIndex, headerEndIndex).trim();
		}
		if (null != headerValue && headerValue.length() > 0) {
			parsedHeaders.put(headerName, headerValue);
		}
	}

	private static int findHeaderValueEndIndex(String httpMessage, int beginIndex, String headerSeparator) {
		int endIndex;
		while (true) {
			int tmpBeginIndex = beginIndex;
			endIndex = httpMessage.indexOf(headerSeparator, tmpBeginIndex);
			if (-1 == endIndex) {
				return -1;
			}
			int charIndexAfterEnd = endIndex + headerSeparator.length();
			if (charIndexAfterEnd >= httpMessage.length()) {
				//reached end of message
				return endIndex;
			}
			char charAfterEndIndex = httpMessage.charAt(charIndexAfterEnd);
			// A separator followed by a space or tab is a folded continuation, so the search goes
			// on. For "A: x\r\n y\r\nB" the end is the second CRLF.
			if ('\t' != charAfterEndIndex
				&& ' ' != charAfterEndIndex) {
					return endIndex;
			}
			beginIndex = charIndexAfterEnd;
		}
	}

	/**
	 * The constructor is private and all members are static.
	 */
	private RequestSinck() {};

	// debugging support
	
	// flags
	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.RequestSinck");
	/**
	 * Both values are indexes into Logger.dbgProps. The verbose flag adds traces of the raw
	 * message and the location.
	 */
	private static int ___dbgindex_verbose = Logger.addDebugProperty("mbs.upnp.debug.cp.RequestSinck.VERBOSE");
	
	// file name
	private static final String sourcefile = "RequestSinck.java";
	// class name
	private static final String methodname = "RequestSinck";

	/**
	 * Task name given to the thread pool with every RequestProcessor submitted here.
	 */
	private static final String REQUEST_PROCESSOR_NAME = "[UPnPDriver.ControlPoint] - RequestProcessor";
}
