/*
 * Pooled request record: the kind flags, the callback, the device class name, the member name and
 * the value. open creates the shared pool and close drops it, so getElement returns null after
 * close. Taking and releasing are synchronized on lock.
 */
package com.zalnoren.mbs.impl.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;
import com.zalnoren.util.pool.ObjectPool;

public class QueueElement {
	public static Object lock = new Object();
	
	private static ObjectPool elementPool;
	
	boolean isProperty;
	boolean isGetter;
	AsyncCallback callback;
	String dc;
	String name;
	Object value;
	
	public static void open() {
		elementPool = new ObjectPool(QueueElement.class, 10, 2, 2);
	}

	public static void close() {
		elementPool = null;
	}
	
	public static QueueElement getElement() {
		synchronized (lock) {
			return (elementPool == null) ? null : (QueueElement) elementPool.getObject();
		}
	}
	
	public static void releaseElement(QueueElement element) {
		// References are cleared before pooling so a reused element doesn't carry an old callback
		// or value; after close the element is simply not pooled.
		element.callback = null;
		element.dc = null;
		element.name = null;
		element.value = null;
		synchronized (lock) {
			if (elementPool != null) {
				elementPool.releaseObject(element);
			}
		}
	}
}
