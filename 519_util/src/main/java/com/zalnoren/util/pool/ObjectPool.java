package com.zalnoren.util.pool;

import java.lang.reflect.Constructor;

/**
 * Keeps released objects for reuse. {@link #getObject()} hands out a kept object, or, when none
 * is kept, a new one made by the creator (or by the no-argument constructor, of any access, of
 * the template class). The pool has room for <code>size</code> objects at first and, when full,
 * grows up to <code>size * factor</code> objects; objects released beyond that are dropped.
 * <code>minimumFill</code> objects are made at once on creation.
 */
public class ObjectPool {

	private final ObjectCreator creator;
	private final Class template;
	private final int maxSize;
	private Object[] objects;
	private int count;

	/**
	 * Creates a pool whose objects are made by the creator.
	 */
	public ObjectPool(ObjectCreator creator, int size, int factor) {
		this(creator, null, size, factor, 0);
	}

	/**
	 * Creates a pool whose objects are made by the creator, and makes minimumFill of them.
	 */
	public ObjectPool(ObjectCreator creator, int size, int factor, int minimumFill) {
		this(creator, null, size, factor, minimumFill);
	}

	/**
	 * Creates a pool whose objects are made with the no-argument constructor of the class.
	 */
	public ObjectPool(Class template, int size, int factor) {
		this(null, template, size, factor, 0);
	}

	/**
	 * Creates a pool whose objects are made with the no-argument constructor of the class, and
	 * makes minimumFill of them.
	 */
	public ObjectPool(Class template, int size, int factor, int minimumFill) {
		this(null, template, size, factor, minimumFill);
	}

	private ObjectPool(ObjectCreator creator, Class template, int size, int factor, int minimumFill) {
		this.creator = creator;
		this.template = template;
		// Size and factor below 1 count as 1, so maxSize is at least 1. For example, size 8 and
		// factor 4 give room for 32.
		size = Math.max(1, size);
		this.maxSize = size * Math.max(1, factor);
		this.objects = new Object[size];
		// Stops at maxSize, since further releases would be dropped, and at the first object that
		// cannot be made.
		for (int i = 0; i < minimumFill && i < maxSize; i++) {
			Object o = create();
			if (o == null) {
				break;
			}
			releaseObject(o);
		}
	}

	/**
	 * Makes a new object; returns null when it cannot be made.
	 */
	private Object create() {
		try {
			if (creator != null) {
				return creator.getInstance();
			}
			Constructor c = template.getDeclaredConstructor();
			// Lets a private or protected no-argument constructor be used.
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a kept object, or a new one when none is kept (null when a new one cannot be made).
	 */
	public Object getObject() {
		// Only the array access is locked. create() runs outside the lock, so a slow creator does
		// not block other threads.
		synchronized (this) {
			if (count > 0) {
				// Last released, first handed out. The slot is cleared so the pool holds no
				// reference to an object in use.
				Object o = objects[--count];
				objects[count] = null;
				return o;
			}
		}
		return create();
	}

	/**
	 * Keeps the object for reuse, unless the pool is full.
	 */
	public void releaseObject(Object o) {
		if (o == null) {
			return;
		}
		synchronized (this) {
			if (count == objects.length) {
				if (count >= maxSize) {
					return;
				}
				// Doubles up to maxSize. For example, size 8 and factor 3 grow 8 → 16 → 24.
				Object[] grown = new Object[Math.min(maxSize, objects.length * 2)];
				System.arraycopy(objects, 0, grown, 0, count);
				objects = grown;
			}
			objects[count++] = o;
		}
	}

	/**
	 * Drops all kept objects.
	 */
	public synchronized void clear() {
		for (int i = 0; i < count; i++) {
			objects[i] = null;
		}
		count = 0;
	}
}
