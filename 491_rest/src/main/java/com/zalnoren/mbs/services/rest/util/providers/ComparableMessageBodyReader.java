/*
 * Pairs a message body reader with a priority. Sorting goes by ascending priority value, while
 * equality and hashing depend only on the wrapped reader.
 */
package com.zalnoren.mbs.services.rest.util.providers;

import javax.ws.rs.ext.MessageBodyReader;

class ComparableMessageBodyReader implements Comparable<ComparableMessageBodyReader> {

	MessageBodyReader<?> reader;
	
	int priority;
	
	ComparableMessageBodyReader(MessageBodyReader<?> pReader, int pPriority) {
		this.reader = pReader;
		this.priority = pPriority;
	}

	@Override
	public int compareTo(ComparableMessageBodyReader pOther) {
		// Never returns 0, so with equal priorities the newly added entry sorts after the existing
		// one and both stay in the set.
		return priority < pOther.priority?-1:1;
	}
	
	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof ComparableMessageBodyReader)) {
			return false;
		}
		ComparableMessageBodyReader lReader = (ComparableMessageBodyReader) pObject;
		return reader.equals(lReader.reader);
	}
	
	@Override
	public int hashCode() {
		return 37 * reader.hashCode();
	}
}
