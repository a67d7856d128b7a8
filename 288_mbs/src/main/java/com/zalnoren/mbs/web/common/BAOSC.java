/*
 * Supplies new ByteArrayOutputStream instances to the pool that Util.load uses.
 */
package com.zalnoren.mbs.web.common;

import com.zalnoren.util.pool.ObjectCreator;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream creator.
 */
class BAOSC implements ObjectCreator {
	public Object getInstance() {
		return new ByteArrayOutputStream();
	}
}
