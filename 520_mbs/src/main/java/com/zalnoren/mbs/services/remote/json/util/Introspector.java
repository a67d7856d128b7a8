package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.json.SerializationException;
import com.zalnoren.util.ref.Log;

/**
 * The remote services' JSON introspector: the util {@link com.zalnoren.util.json.Introspector} with the given
 * marshallers (null for none) and a log for serialization failures (null for none).
 */
public class Introspector extends com.zalnoren.util.json.Introspector {

	private final Log log;

	/**
	 * The marshallers go to the util introspector as given. log may be null.
	 */
	public Introspector(Marshaller[] marshallers, Log log) {
		super(marshallers);
		this.log = log;
	}

	/**
	 * @param object a value
	 * @return its JSON value
	 * @throws SerializationException if it cannot be converted
	 */
	public Object serialize(Object object) throws SerializationException {
		// Logs the failure, then rethrows the same exception, so the caller still decides how to
		// answer.
		try {
			return toJson(object);
		} catch (SerializationException e) {
			if (log != null) {
				log.error("Cannot serialize " + object, e);
			}
			throw e;
		}
	}
}
