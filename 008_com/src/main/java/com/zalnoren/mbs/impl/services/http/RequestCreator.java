package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectCreator;

/**
 * Creates the request objects held in the pool.
 */
class RequestCreator implements ObjectCreator {
	public Object getInstance() throws Exception {
		// Every object in the pool is an HttpServletRequestImpl.
		return new HttpServletRequestImpl();
	}
}
