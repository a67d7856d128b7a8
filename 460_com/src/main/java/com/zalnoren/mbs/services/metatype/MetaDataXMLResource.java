/*
 * Holds serialized XML bytes and offers them as a UTF-8 string, decoded once on the first getXML
 * and cached, or as a fresh InputStream over a copy of the bytes on each call.
 */
package com.zalnoren.mbs.services.metatype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MetaDataXMLResource {
	
	private ByteArrayOutputStream baos;
	private String xml;
	
	MetaDataXMLResource(ByteArrayOutputStream baos) {
		this.baos = baos;
	}
	
	public synchronized String getXML() {
		if (xml == null) {
			try {
				xml = new String(baos.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				xml = new String(baos.toByteArray());
			}
		}
		return xml;
	}
	
	public InputStream getInputStream() {
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
