/*
 * Pairs a reentrant lock with a flag, so unlockIfLocked can run unconditionally and releases only
 * after lock().
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class LockWrapper {
    private final Lock lock = new ReentrantLock();
    private boolean locked;

    void lock() {
        lock.lock();
        locked = true;
    }

    void unlockIfLocked() {
    	if (locked) {
			lock.unlock();
			locked = false;
		}
    }
}
