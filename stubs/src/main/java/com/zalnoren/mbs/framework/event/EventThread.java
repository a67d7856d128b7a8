/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.event;

/**
 * A dispatcher that delivers the elements of a {@link Queue} one by one on its own thread. Subclasses process an
 * element in {@link #processEvent()}; when a delivery hangs, {@link #checkTime()} reports it and
 * {@link #newEventDispatcher()} lets a new dispatcher take over the queue.
 * <p>
 * Bits of {@link #state} used here: 1 - stopped, 2 - waiting for elements. The queue object is the lock for the
 * state and the queue.
 */
public abstract class EventThread implements Runnable {

	/** The queue of the elements to deliver. */
	protected Queue queue;

	/** The element being processed. */
	protected Object element;

	/** State bits: 1 - stopped, 2 - waiting for elements; subclasses may use the higher bits. */
	protected int state;

	/** Start time of the delivery in progress, for subclasses that watch deliveries. */
	protected long time;

	/** The receiver of the delivery in progress, for subclasses that watch deliveries. */
	protected Object bad;

	/** The dispatcher thread. */
	protected Thread thread;

	/** The name of the dispatcher thread. */
	protected String baseName;

	private final ThreadGroup group;

	/**
	 * Creates a dispatcher with its own queue.
	 *
	 * @param group the thread group of the dispatcher thread, null for the current one
	 * @param name the name of the dispatcher thread
	 * @param size the initial capacity of the queue
	 */
	public EventThread(ThreadGroup group, String name, int size) {
		this(group, name, new Queue(size));
	}

	/**
	 * Creates a dispatcher that delivers the elements of the given queue.
	 *
	 * @param group the thread group of the dispatcher thread, null for the current one
	 * @param name the name of the dispatcher thread
	 * @param queue the queue
	 */
	public EventThread(ThreadGroup group, String name, Queue queue) {
		this.group = group;
		this.baseName = name;
		this.queue = queue;
		this.thread = new Thread(group, this, name);
		thread.setDaemon(true);
	}

	/**
	 * Creates a dispatcher that takes over the queue of a previous one, for example one that hangs in a delivery.
	 *
	 * @param prev the previous dispatcher
	 */
	public EventThread(EventThread prev) {
		this(prev.group, prev.baseName, prev.queue);
	}

	/** Starts the dispatcher thread. */
	public void start() {
		thread.setPriority(getThreadPriority());
		thread.start();
	}

	/**
	 * Queues an element and wakes the dispatcher.
	 *
	 * @param event the element
	 * @param check true to check first whether the dispatcher hangs, and to start a new one if it does
	 */
	public void addEvent(Object event, boolean check) {
		synchronized (queue) {
			queue.put(event);
			if (check && checkTime()) {
				newEventDispatcher();
			}
			queue.notify();
		}
	}

	/**
	 * Takes the elements from the queue and processes them, waiting while the queue is empty, until the stopped
	 * bit is set.
	 */
	public void run() {
		for (;;) {
			synchronized (queue) {
				if ((state & 1) != 0) {
					return;
				}
				while ((element = queue.get()) == null) {
					state |= 2;
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// the state and the queue are checked again
					}
					if ((state & 1) != 0) {
						return;
					}
					state &= ~2;
				}
			}
			try {
				processEvent();
			} catch (Throwable t) {
				print(t);
			}
		}
	}

	/** @return true if the dispatcher hangs in a delivery or has died */
	public abstract boolean checkTime();

	/** @return the priority of the dispatcher thread */
	public abstract int getThreadPriority();

	/** Starts a new dispatcher that takes over the queue of this one. */
	public abstract void newEventDispatcher();

	/**
	 * Reports an error thrown while processing an element.
	 *
	 * @param t the error
	 */
	public abstract void print(Throwable t);

	/** Processes {@link #element}. */
	public abstract void processEvent();
}
