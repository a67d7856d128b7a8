/*
 * Pairs a message body writer with a priority. Sorting goes by ascending priority value, while
 * equality and hashing depend only on the wrapped writer.
 */
package com.zalnoren.mbs.services.rest.util.providers;

import javax.ws.rs.ext.MessageBodyWriter;

class ComparableMessageBodyWriter implements Comparable<ComparableMessageBodyWriter> {

	MessageBodyWriter<?> writer;
	
	int priority;
	
	ComparableMessageBodyWriter(MessageBodyWriter<?> pWriter, int pPriority) {
		this.writer = pWriter;
		this.priority = pPriority;
	}

	@Override
	public int compareTo(ComparableMessageBodyWriter pOther) {
		// Never returns 0, so with equal priorities the newly added entry sorts after the existing
		// one and both stay in the set.
		return priority<pOther.priority?-1:1;
	}
	
	@Override
	public boolean equals(Object pObject) {
		if(!(pObject instanceof ComparableMessageBodyWriter)) {
			return false;
		}
		ComparableMessageBodyWriter lWriter = (ComparableMessageBodyWriter) pObject;
		return writer.equals(lWriter.writer);
	}
	
	@Override
	public int hashCode() {
		return 37 * writer.hashCode();
	}
}
