/*
 * Finds a RecordWriter service in the OSGi registry by turning a table of service properties into
 * an LDAP filter, then returning the first matching service, or null when none matches or the
 * lookup fails.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.spi.RecordWriter;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Helper class, responsible for service RecordWriter lookup 
 */

public class WriterManager {
	
	private BundleContext bc;
	private RecordWriter defaultRecordWriter;
	
	public WriterManager(BundleContext bc, RecordWriter defaultRecordWriter) {
		this.bc = bc;
		this.defaultRecordWriter = defaultRecordWriter;
	}
	
	protected void open() {
		
	}
	
	protected void close() {
		
	}
	
	protected RecordWriter getRecordWriter(Hashtable serviceProps) {
		// builds the lookup filter from the service properties
		if (serviceProps == null || serviceProps.size() == 0) {
			// A null filter matches every registered RecordWriter service.
			return getRecordWriterByFilter(null);
		} else {
			StringBuilder writerFilter = new StringBuilder();
			if (serviceProps.size() > 1) {
				// Several properties are joined with AND, so {type=mjpeg, rate=5} becomes
				// "(&(type=mjpeg)(rate=5))" in whatever order the Hashtable yields its keys.
				writerFilter.append("(&");
			}
			Enumeration e = serviceProps.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = (String)serviceProps.get(key);
				if (value != null) {
					// Values are appended unescaped.
					writerFilter.append("(").append(key).append("=").append(value).append(")");
				}
				
			}
			if (serviceProps.size() > 1) {
				writerFilter.append(")");
			}
			return getRecordWriterByFilter(writerFilter.toString());
		}
	}
	
	private RecordWriter getRecordWriterByFilter(String filter) {
		// finds proper record writer service
		try {
			ServiceReference[] refs = bc.getServiceReferences(RecordWriter.class.getName(), filter);
			if (refs == null || refs.length == 0) {
				if (Logger.isDebugOn()) {
					Logger.debug("Not found record writers with filter: " + filter, null);
				}
				return null;
			} else {
				if (Logger.isDebugOn()) {
					Logger.debug("Found record writers with filter: " + filter + " Size: " + refs.length, null);
				}
				// Only the first returned reference is used; any further matches are ignored.
				RecordWriter writer = (RecordWriter)bc.getService(refs[0]);
				return writer;
			}
		} catch (Exception e) {
			Logger.error("Failed to get record writer services with filter: " + filter, e);
			return null;
		}
	}
	

}
