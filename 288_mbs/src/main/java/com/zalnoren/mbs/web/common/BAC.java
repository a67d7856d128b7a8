/*
 * Supplies 1024-byte read buffers to the pool that Util.load uses.
 */
package com.zalnoren.mbs.web.common;

import com.zalnoren.util.pool.ObjectCreator;

/**
* byte[] creator
*/
class BAC implements ObjectCreator {
	public Object getInstance() {
		return new byte[1024];
	}
}
