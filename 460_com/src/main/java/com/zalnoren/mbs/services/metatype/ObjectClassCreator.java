package com.zalnoren.mbs.services.metatype;

import java.io.InputStream;
import java.util.Hashtable;

import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Creates object class definitions from metatype documents.
 */
public interface ObjectClassCreator extends org.welnetra.services.metatype.ObjectClassCreator {
	/**
	 * Parse <code>InputStream</code> containing metatype information and
	 * create the object class definitions it describes.
	 * 
	 * @param input
	 *            metatype stream
	 * @param type
	 *            the metadata type
	 * @return the created object class definitions
	 */
	Hashtable<String, ObjectClassDefinition> createOCDs(InputStream input, int type);

	/**
	 * Parse <code>InputStream</code> containing metatype information and
	 * create the object class definitions for autoconf designates.
	 * 
	 * @param input
	 *            metatype stream
	 * @return the created object class definitions
	 */
	Hashtable<String, ObjectClassDefinition> createAutoconfOCDs(InputStream input);

	/**
	 * Parse the supplied metatype xml.
	 * 
	 * @param input
	 *            InputStream of the xml
	 * @param type
	 *            the metadata type
	 * @return the processed input
	 */
	String parseXML(InputStream input, int type);
}
