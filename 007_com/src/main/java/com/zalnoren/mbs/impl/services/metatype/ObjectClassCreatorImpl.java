package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.ObjectClassCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * The ObjectClassCreator service: makes object class definitions out of metatype documents of
 * type 0 (the OSGi format) or 1 (the vendor format).
 */
class ObjectClassCreatorImpl implements ObjectClassCreator {

	/** The OCDs of the document by PID, or null if it cannot be read as that type. */
	private static Hashtable<String, OCDImpl> parse(InputStream input, int type) {
		try {
			// Any type other than 1 is read as the OSGi format.
			if (type == 1) {
				PSObjectClassCreator posc = PSObjectClassCreator.parseXML(input);
				return posc == null ? null : posc.getOcds();
			}
			// Parse errors give null here. Bad content still throws IllegalArgumentException,
			// which is caught below.
			OSGiObjectClassCreator oosc = OSGiObjectClassCreator.parseXML(input, false, -1);
			return oosc == null ? null : oosc.getOcds();
		} catch (IOException e) {
			Activator.log.error("[ObjectClassCreator] Cannot read metatype.", e);
		} catch (IllegalArgumentException e) {
			Activator.log.error("[ObjectClassCreator] Bad metatype.", e);
		}
		return null;
	}

	private static Hashtable<String, ObjectClassDefinition> wrap(Hashtable<String, OCDImpl> ocds) {
		if (ocds == null) {
			return null;
		}
		Hashtable<String, ObjectClassDefinition> ret = new Hashtable<String, ObjectClassDefinition>(ocds.size());
		for (Enumeration<String> e = ocds.keys(); e.hasMoreElements();) {
			String pid = e.nextElement();
			ret.put(pid, new ObjectClassDefinitionImpl(ocds.get(pid)));
		}
		return ret;
	}

	public Hashtable<String, ObjectClassDefinition> createOCDs(InputStream input, int type) {
		return wrap(parse(input, type));
	}

	/**
	 * Reads an OSGi metatype document of an autoconf resource: one definition for each Designate,
	 * by the PID the designate names, carrying the designate.
	 */
	public Hashtable<String, ObjectClassDefinition> createAutoconfOCDs(InputStream input) {
		if (input == null) {
			throw new IllegalArgumentException("Null input stream");
		}
		try {
			OSGiObjectClassCreator oosc = OSGiObjectClassCreator.parseXML(input, false, -1);
			// Keyed by each designate's PID, unlike createOCDs, which keys factory designates by
			// factory PID.
			return oosc == null ? null : wrap(oosc.getDesignatedOcds());
		} catch (IOException e) {
			Activator.log.error("[ObjectClassCreator] Cannot read autoconf metatype.", e);
		} catch (IllegalArgumentException e) {
			Activator.log.error("[ObjectClassCreator] Bad autoconf metatype.", e);
		}
		return null;
	}

	/**
	 * Reads the document and returns its text if it is a valid metatype document of that type,
	 * else null.
	 */
	public String parseXML(InputStream input, int type) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Read fully into memory so the same bytes can be parsed and still returned as text.
			// The input is not closed here.
			for (int n; (n = input.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			byte[] xml = bytes.toByteArray();
			Hashtable<String, OCDImpl> ocds = parse(new ByteArrayInputStream(xml), type);
			// The text is always decoded as UTF-8, whatever encoding the document declares.
			return ocds == null ? null : new String(xml, "UTF-8");
		} catch (IOException e) {
			Activator.log.error("[ObjectClassCreator] Cannot read metatype.", e);
			return null;
		}
	}
}
