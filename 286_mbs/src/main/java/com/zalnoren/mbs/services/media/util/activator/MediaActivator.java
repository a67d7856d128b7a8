package com.zalnoren.mbs.services.media.util.activator;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This activator registers all Media plug-ins declared in the bundle. It
 * requires a specific declaration in the bundle manifest that fits the
 * following specification:<br/>
 * 
 * <ul>
 * <li>
 * 
 * <pre>
 * 	MMedia-Stream-Parsers: &lt;parser-declarations ...::= parser-list
 * parser-list ::= parser=attribute-list [, parser-list ] 
 * parser ::= class=[qualified class name] [;type=[MIME-type] ]*
 * </pre>
 * 
 * </li>
 * <li>
 * 
 * <pre>
 * 	MMedia-Video-Codecs: &lt;video-codec-declarations&gt;::= vcodec-list
 * vcodec-list ::= vcodec=attribute-list [, vcodec-list ] 
 * vcodec ::= class=[qualified class name] [;type=[Native name: 9 chars] ]*
 * </pre>
 * 
 * </li>
 * <li>
 * 
 * <pre>
 * 	MMedia-Video-Devices: &lt;video-device-declarations&gt;::= vdevice-list
 * vdecive-list ::= vdevice=attribute-list [, vdevice-list ] 
 * vdevice ::= class=[qualified class name] [;type=[Device description] ]*
 * </pre>
 * 
 * </li>
 * <li>
 * 
 * <pre>
 * 	MMedia-Audio-Codecs: &lt;audio-codec-declarations&gt;::= acodec-list
 * acodec-list ::= acodec=attribute-list [, acodec-list ] acodec ::= class=[qualified
 * class name] [;type=[MIME-type] ]*
 * </pre>
 * 
 * </li>
 * <li>
 * 
 * <pre>
 * 	MMedia-Audio-Devices: &lt;audio-device-declarations&gt;::= adevice-list
 * adevice-list ::= adevice=attribute-list [, adevice-list ] 
 * adevice ::= class=[qualified class name] [;type=[Device description] ]*
 * </pre>
 * 
 * </li>
 * <li>
 * 
 * <pre>
 * 	MMedia-Players: &lt;player-declarations&gt;::= player-list 
 * player-list ::= player=attribute-list [, player-list ] 
 * player ::= class=[qualified class name] [;protocol=[transport protocol]]
 * </pre>
 * 
 * </li>
 * </ul>
 * 
 */
public class MediaActivator implements BundleActivator {

	// constants -------------------------------------------------------------

	private static final String[] HEADERS; // manifest headers
	static {
		// Order must match CLASS_NAMES: the header index is passed to processEntry and used to
		// pick the plugin class name and the video codec rule (index 3).
		HEADERS = new String[6];
		int i = 0;
		HEADERS[i++] = "MMedia-Stream-Parsers";
		HEADERS[i++] = "MMedia-Audio-Codecs";
		HEADERS[i++] = "MMedia-Audio-Devices";
		HEADERS[i++] = "MMedia-Video-Codecs";
		HEADERS[i++] = "MMedia-Video-Devices";
		HEADERS[i++] = "MMedia-Players";
	}

	private static final String[] CLASS_NAMES; // MediaPlugin types.
	static {
		// Parallel to HEADERS; CLASS_NAMES[i] is published as mmedia.plugin.class for entries of
		// HEADERS[i].
		CLASS_NAMES = new String[6];
		int i = 0;
		CLASS_NAMES[i++] = "parser";
		CLASS_NAMES[i++] = "acodec";
		CLASS_NAMES[i++] = "adevice";
		CLASS_NAMES[i++] = "vcodec";
		CLASS_NAMES[i++] = "vdevice";
		CLASS_NAMES[i++] = "player";
	}

	// internals -------------------------------------------------------------

	private Vector regs; // ServiceRegistrations
	private BundleContext bc; // BundleContext used in register().
	private String location; // Bundle location.
	private Log log; // Log for errors, warnings and the like.

	// work ------------------------------------------------------------------

	/**
	 * Starts the activator.
	 * 
	 * @param bc
	 *            the bundle's context.
	 */
	public void start(BundleContext bc) {
		this.bc = bc;
		log = new Log(bc); // log - the log instance.

		Bundle bundle = bc.getBundle();
		location = bundle.getLocation();

		Dictionary headers = bundle.getHeaders();

		int size = HEADERS.length;
		for (int i = 0; i < size; i++) {

			Object tmp = headers.get(HEADERS[i]);

			if (tmp != null) {
				// Values that are not strings are turned to text; a missing header is skipped.
				processEntry(tmp.toString(), i);
			}
		}
	}

	/**
	 * Stops the activator.
	 * 
	 * @param bc
	 *            the bundle's context.
	 */
	public void stop(BundleContext bc) {
		// Cleared first so no new registration can be made through this context after stop begins.
		this.bc = null;
		if (regs != null) {
			for (int i = 0; i < regs.size(); i++) {
				ServiceRegistration reg = (ServiceRegistration) regs
						.elementAt(i);
				reg.unregister();
			}
			regs.removeAllElements();
			regs = null;
		}
		// log is set in start, so stop assumes start ran.
		log.close();

	}

	/**
	 * Takes the value of one attribute header and creates a suitable plugin
	 * implementation object.
	 */
	private final void processEntry(String header, int type) {

		log.info("Processing header '" + header + "' from type "
				+ HEADERS[type]);

		// Each comma-separated item becomes one service registration, even when it has no class
		// field.
		StringTokenizer commaTok = new StringTokenizer(header, ",");

		while (commaTok.hasMoreTokens()) {

			/* all properties for one plug-in: */
			Hashtable props = new Hashtable(3);

			String single = (commaTok.nextToken()).trim();

			// process attributes

			Vector types = new Vector(10); // mmedia.plugin.type(s).
			Vector protocols = new Vector(10); // mmedia.plugin.protocol(s).
			String clazz = null; // plug-in implementation class.
			Integer ranking = null; // target ranking.

			StringTokenizer tok = new StringTokenizer(single, ";");

			while (tok.hasMoreTokens()) {

				String code = (tok.nextToken()).trim(); // single declaration

				if (code.startsWith("class=")) {

					// Only the first class field counts; later ones are logged and ignored.
					if (clazz != null) {
						log.error("Duplicate 'class' field in bundle: "
								+ location, null);
					} else {
						clazz = code.substring(6).trim();
					}

				} else if (code.startsWith("type=")) {

					// Index 3 is MMedia-Video-Codecs. The whole "type=..." token is cut or padded
					// to 9 chars, so at most 4 chars of value remain; "type=divx5" becomes "divx".
					if (type == 3) { // video codec
						/*
						 * the declaration is cut or padded with spaces to 9
						 * chars, i.e. a type value of at most 4 chars
						 */
						if (code.length() > 9) {
							// Trim after the cut may leave fewer than 9 chars; the later
							// substring(5) still works since "type=" is kept.
							code = code.substring(0, 9).trim();
						} else {
							while (code.length() < 9) {
								code = code + ' ';
							}
						}
					}

					types.addElement(code.substring(5).trim());

				} else if (code.startsWith("protocol=")) {

					protocols.addElement(code.substring(9).trim());

				} else if (code.startsWith("ranking=")) {

					try {
						// decode accepts decimal, hex (0x, #) and octal (leading 0) values; on a
						// bad value the ranking stays unset and the entry is still registered.
						ranking = Integer.decode(code.substring(8).trim());
					} catch (Throwable t) {
						log
								.error("Invalid ranking attribute in " + code,
										t);
					}
				}
			}

			// register plug-in(s) in the SR

			int size;

			size = types.size();
			if (size > 0) {
				String[] tmp = new String[size];
				types.copyInto(tmp);
				// Properties are set only when at least one value was given, so filters on these
				// keys match no entry that omits them.
				props.put("mmedia.plugin.type", tmp);
			}

			size = protocols.size();
			if (size > 0) {
				String[] tmp = new String[size];
				protocols.copyInto(tmp);
				props.put("mmedia.plugin.protocol", tmp);
			}

			props.put("mmedia.plugin.class", CLASS_NAMES[type]);

			if (ranking != null) {
				// Higher ranking makes the framework prefer this service when several match.
				props.put(org.osgi.framework.Constants.SERVICE_RANKING, ranking);
			}

			// clazz may be null here; it is only resolved later in newInstance, so the failure
			// shows up there, not at registration.
			MediaPluginImpl wrapper = new MediaPluginImpl(clazz, props, log, bc);
			ServiceRegistration reg = wrapper.register();

			if (reg != null) {
				if (regs == null) {
					// Created lazily; stays null when nothing registered, which stop checks.
					regs = new Vector(2, 1);
				}
				regs.addElement(reg);
			} else {
				log.error("Failed to register plug-in '" + CLASS_NAMES[type]
						+ "' for bundle: " + location, null);
			}

		}
	}
}
