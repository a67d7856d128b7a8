package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.Attribute;
import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.mbs.services.metatype.util.AbstractObjectClassCreator;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An extension of AbstractObjectClassCreator that reads the OSGi metatype XML format (MetaData
 * with OCD, AD, Option, Icon, Designate, Object and Attribute elements) into {@link OCDImpl}s:
 * one for each Designate, keyed by its factory PID for a factory designate, else by its PID.
 */
public class OSGiObjectClassCreator extends AbstractObjectClassCreator {

	/** The AD type names of the OSGi format, at the index of their AttributeDefinition type. */
	private static final String[] TYPES = {
		null, STRING, LONG, INTEGER, SHORT, CHAR_NS_130, BYTE, DOUBLE, FLOAT, "BigInteger",
		"BigDecimal", BOOLEAN, PASSWORD
	};

	/** The parsed OCD elements by id, before they are bound to designates. */
	private static final class RawOCD {
		String id;
		String name;
		String description;
		/**
		 * ADs are split by their required attribute, but each keeps its place in document order
		 * through the order counter.
		 */
		List<ADImpl> required = new ArrayList<ADImpl>();
		List<ADImpl> optional = new ArrayList<ADImpl>();
		HashIntObjNS icons;
	}

	/** The OCDs by PID (factory PID for factory designates). */
	private final Hashtable<String, OCDImpl> ocds = new Hashtable<String, OCDImpl>(1);

	/** The OCDs by the PID attribute of their designate, the names used by autoconf resources. */
	private final Hashtable<String, OCDImpl> designated = new Hashtable<String, OCDImpl>(1);

	/** The OSGi format has no config objects: always empty. */
	private final Hashtable<String, List<OCDImpl>> configs = new Hashtable<String, List<OCDImpl>>(1);

	private final long bundleId;
	private String localization;

	private OSGiObjectClassCreator(XmlPullParser parser, long bundleId) {
		super(parser);
		this.bundleId = bundleId;
	}

	/**
	 * Reads a whole document.
	 *
	 * @param xml the document; it is closed when read
	 * @param throwExc whether a malformed document throws instead of giving null
	 * @param bundleId the bundle the document comes from, -1 for none
	 * @return the creator, or null if the document cannot be read and throwExc is false
	 */
	static OSGiObjectClassCreator parseXML(InputStream xml, boolean throwExc, long bundleId) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser take the encoding from the document itself.
			parser.setInput(xml instanceof BufferedInputStream ? xml : new BufferedInputStream(xml), null);
			parser.require(XmlPullParser.START_DOCUMENT, null, null);
			// Moves onto the root element, which parseXML0 expects.
			parser.nextTag();
			return parseXML0(parser, throwExc, bundleId);
		} catch (XmlPullParserException e) {
			if (throwExc) {
				throw new IOException(e.toString(), e);
			}
			Activator.log.error("[OSGiObjectClassCreator] Cannot parse XML.", e);
			return null;
		} finally {
			// The stream is closed on every path, including a successful read, so callers must not
			// reuse it.
			xml.close();
		}
	}

	/**
	 * Reads a document whose parser stands on the root element.
	 *
	 * @return the creator, or null if the document cannot be read and throwExc is false
	 */
	static OSGiObjectClassCreator parseXML0(XmlPullParser parser, boolean throwExc, long bundleId)
			throws IOException, XmlPullParserException {
		try {
			// throwExc softens only IOException and XmlPullParserException. An
			// IllegalArgumentException from error() for bad content always propagates.
			OSGiObjectClassCreator oosc = new OSGiObjectClassCreator(parser, bundleId);
			oosc.parseXML();
			return oosc;
		} catch (IOException e) {
			if (throwExc) {
				throw e;
			}
			Activator.log.error("[OSGiObjectClassCreator] Cannot parse XML.", e);
		} catch (XmlPullParserException e) {
			if (throwExc) {
				throw e;
			}
			Activator.log.error("[OSGiObjectClassCreator] Cannot parse XML.", e);
		}
		return null;
	}

	protected Hashtable<String, OCDImpl> getOcds() {
		return ocds;
	}

	protected Hashtable<String, List<OCDImpl>> getConfigs() {
		return configs;
	}

	/** The OCDs by the PID attribute of their designate. */
	Hashtable<String, OCDImpl> getDesignatedOcds() {
		return designated;
	}

	/** The element name without its namespace prefix. */
	private String localName() {
		String name = parser.getName();
		// Without a colon indexOf gives -1 and substring(0) keeps the whole name; "md:OCD" gives
		// "OCD".
		return name.substring(name.indexOf(':') + 1);
	}

	private IllegalArgumentException error(String message, Object... args) {
		// Line and bundle go after the caller's arguments. With one argument the message gains
		// "Line {1} in bundle {2}."
		Object[] all = new Object[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = Integer.valueOf(parser.getLineNumber());
		all[args.length + 1] = Long.valueOf(bundleId);
		return new IllegalArgumentException(NLS.fmt(message + " Line {" + args.length + "} in bundle {"
			+ (args.length + 1) + "}.", all));
	}

	private String required(String attr) {
		String value = getCurrentAttr(attr);
		// An empty value counts as missing.
		if (value == null || value.length() == 0) {
			throw error("Missing or empty valued attribute '{0}'.", attr);
		}
		return value;
	}

	protected void parseXML() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		if (!METADATA.equals(localName())) {
			throw error("Not a metatype document: root element '{0}'.", parser.getName());
		}
		localization = getCurrentAttr(LOCALIZATION);
		Hashtable<String, RawOCD> raw = new Hashtable<String, RawOCD>();
		List<Object[]> designates = new ArrayList<Object[]>();
		// OCDs and designates are collected first and joined afterwards, so a Designate may refer
		// to an OCD that appears later in the document. A later OCD with the same id replaces an
		// earlier one.
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String name = localName();
			if (OCD.equals(name)) {
				RawOCD ocd = readOCD();
				raw.put(ocd.id, ocd);
			} else if (DESIGNATE.equals(name)) {
				designates.add(readDesignate());
			} else {
				skipSubTree(parser);
			}
		}
		for (Object[] d : designates) {
			String pid = (String) d[0];
			String ocdref = (String) d[1];
			DesignateObject dobj = (DesignateObject) d[2];
			RawOCD base = raw.get(ocdref);
			if (base == null) {
				throw error("Unresolved OCD reference '{0}'.", ocdref);
			}
			// Factory designates are keyed by factory PID. Designates with the same key leave only
			// the last one in ocds.
			String key = dobj.factory ? dobj.factoryPid : pid;
			OCDImpl ocd = new OCDImpl(base.name, base.id, base.description, base.required, base.optional, null, null,
				base.icons, null, null, null, bundleId);
			ocd.pid = key;
			ocd.localization = localization;
			ocd.factory = dobj.factory;
			ocd.dobj = dobj;
			ocd.designates = new Hashtable<String, DesignateObject>(1);
			ocd.designates.put(key, dobj);
			ocds.put(key, ocd);
			// A factory designate without a PID is listed under its factory PID here too.
			designated.put(pid != null && pid.length() > 0 ? pid : key, ocd);
		}
	}

	/** Reads an OCD element with its AD and Icon children. */
	private RawOCD readOCD() throws IOException, XmlPullParserException {
		RawOCD ocd = new RawOCD();
		ocd.id = required(ID);
		ocd.name = getCurrentAttr(NAME);
		ocd.description = getCurrentAttr(DESCRIPTION);
		int order = 0;
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String name = localName();
			if (AD.equals(name)) {
				// Read before readAD moves the parser off this tag. Only a missing attribute or
				// "true" in any case makes the AD required, so "yes" makes it optional.
				String req = getCurrentAttr(REQUIRED);
				ADImpl ad = readAD(order++);
				(req == null || Boolean.valueOf(req).booleanValue() ? ocd.required : ocd.optional).add(ad);
			} else if (ICON.equals(name)) {
				String size = getCurrentAttr(SIZE);
				if (ocd.icons == null) {
					ocd.icons = new HashIntObjNS(1, 1.0);
				}
				try {
					// An Icon without size is stored under 0. The size is trimmed, so " 32 " gives
					// 32, and a non-number is reported with its line.
					ocd.icons.put(size == null ? 0 : Integer.parseInt(size.trim()), required(RESOURCE));
				} catch (NumberFormatException e) {
					throw error("Illegal '{0}' attribute value '{1}'.", SIZE, size);
				}
				// Children of Icon are ignored, and this moves past its end tag.
				skipSubTree(parser);
			} else {
				skipSubTree(parser);
			}
		}
		return ocd;
	}

	/** Reads an AD element with its Option children. */
	private ADImpl readAD(int order) throws IOException, XmlPullParserException {
		String id = required(ID);
		String name = getCurrentAttr(NAME);
		String description = getCurrentAttr(DESCRIPTION);
		String type = required(TYPE);
		String card = getCurrentAttr(CARDINALITY);
		String deflt = getCurrentAttr(DEFAULT);
		String min = getCurrentAttr(MIN);
		String max = getCurrentAttr(MAX);
		int cardinality;
		try {
			// No cardinality means 0, a single value.
			cardinality = card == null ? 0 : Integer.parseInt(card.trim());
		} catch (NumberFormatException e) {
			throw error("Illegal cardinality value '{0}'.", card);
		}
		int syntax = syntax(type);
		List<String> labels = null;
		List<String> values = null;
		// Only Option children are read, and skipSubTree moves past every child, Option included.
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			if (OPTION.equals(localName())) {
				if (labels == null) {
					labels = new ArrayList<String>(2);
					values = new ArrayList<String>(2);
				}
				labels.add(required(LABEL));
				values.add(required(VALUE));
			}
			skipSubTree(parser);
		}
		String[] defaults = null;
		if (deflt != null) {
			// With cardinality 0 the default stays one value whatever it holds. Otherwise
			// Util.stringToArray splits it.
			defaults = cardinality == 0 ? new String[] {deflt} : Util.stringToArray(deflt);
		}
		ADImpl ad = new ADImpl(name, id, description, syntax, cardinality, values, labels, defaults, null, null, null,
			syntax == 101 ? type : null, order);
		if (min != null || max != null) {
			ad.setRange(min, max);
		}
		return ad;
	}

	/** The AttributeDefinition type of an AD type name; 101 for the name of an enum class. */
	private int syntax(String type) {
		// Starts at 1 because index 0 is null and equals on it would throw. The index found is the
		// type itself, e.g. DOUBLE sits at 7 and gives 7.
		for (int i = 1; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return i;
			}
		}
		// A second spelling of the char type, at index 5.
		if ("Char".equals(type)) {
			return 5;
		}
		// Any other name is taken as an enum class name if isEnumType accepts it for this bundle.
		if (isEnumType(type, bundleId)) {
			return 101;
		}
		throw error("Illegal type '{0}'.", type);
	}

	/**
	 * Reads a Designate element: its PID, the OCD its Object refers to, and the designate with the
	 * Object's attribute values.
	 */
	private Object[] readDesignate() throws IOException, XmlPullParserException {
		String pid = getCurrentAttr(PID);
		String factoryPid = getCurrentAttr(FACTORY_PID);
		// An empty factoryPid counts as absent, so the designate is not a factory one.
		if (factoryPid != null && factoryPid.length() == 0) {
			factoryPid = null;
		}
		if ((pid == null || pid.length() == 0) && factoryPid == null) {
			throw error("Missing or empty valued attribute '{0}'.", PID);
		}
		// A missing optional or merge attribute reads as false.
		DesignateObject dobj = new DesignateObject(getCurrentAttr(BUNDLE), factoryPid,
			Boolean.valueOf(getCurrentAttr(OPTIONAL)).booleanValue(), Boolean.valueOf(getCurrentAttr(MERGE)).booleanValue(),
			factoryPid != null);
		String ocdref = null;
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			if (OBJECT.equals(localName())) {
				// With several Object children the last ocdref wins, while the attributes of all
				// of them gather in the one designate.
				ocdref = required(OCDREF);
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					if (ATTRIBUTE.equals(localName())) {
						if (dobj.attributes == null) {
							dobj.attributes = new ArrayList<Attribute>(2);
						}
						dobj.attributes.add(readAttribute());
					} else {
						skipSubTree(parser);
					}
				}
			} else {
				skipSubTree(parser);
			}
		}
		if (ocdref == null) {
			throw error("Designate of '{0}' has no Object.", pid != null ? pid : factoryPid);
		}
		return new Object[] {pid, ocdref, dobj};
	}

	/** Reads an Attribute element: its content attribute, or its Value children as a Vector. */
	private Attribute readAttribute() throws IOException, XmlPullParserException {
		Attribute attr = new Attribute();
		attr.adref = required(ADREF);
		attr.content = getCurrentAttr(CONTENT);
		Vector<String> values = null;
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			// Value children match whatever the case of the element name.
			if (VALUE.equalsIgnoreCase(localName())) {
				if (values == null) {
					values = new Vector<String>(2);
				}
				// nextText leaves the parser on the Value end tag, so no skip is needed.
				values.add(parser.nextText());
			} else {
				skipSubTree(parser);
			}
		}
		// Value children override the content attribute, and content then holds a Vector, not a
		// String.
		if (values != null) {
			attr.content = values;
		}
		return attr;
	}
}
