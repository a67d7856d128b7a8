package com.zalnoren.mbs.impl.services.da.common.queue;

/**
 * Generic Queue collection.
 * 
 *  
 *
 * @param <T>
 * 			{@link java.lang.Object Object}
 */
public class ArrayQueue<T> {
	private float growthFactor;
	private Object[] elements;
	private int size;
	private int capacity;
	// Index at which remove and peek will take place
	private int frontIndex;
	// Index at which add will take place
	private int rearIndex;

	private static final float DEFAULT_GROWTH_FACTOR = 1.5f;
	private static final int DEFAULT_CAPACITY = 10;
	
	/**
	 * Constructs queue with default capacity in which elements can be
	 * stored and grown up to 1.5 times. 
	 */				
	public ArrayQueue() {		
		init(DEFAULT_CAPACITY, DEFAULT_GROWTH_FACTOR);
	}
	
	/**
	 * Constructs queue with the specified initial capacity in which elements can be
	 * stored and grown up to 1.5 times. 
	 * 
	 * @param initialCapacity The initial queue capacity in number of associated objects, positive value.
	 * 
	 * @throws IllegalArgumentException If the specified capacity is not positive number. 
	 */		
	public ArrayQueue(int initialCapacity) {
		checkCapacity(initialCapacity);
		init(initialCapacity, DEFAULT_GROWTH_FACTOR);
	}
	
	/**
	 * Constructs queue with the specified initial capacity and grown factor.
	 * 
	 *  @param initialCapacity The initial queue capacity in number of associated objects, positive value.
	 *  @param growthFactor The amount with which queue will grow after it's current capacity is reached
	 *  
	 *  @throws IllegalArgumentException If the specified capacity is not positive number
	 *  							or the growth factor is not greater than 1.
	 */				
	public ArrayQueue(int initialCapacity, float growthFactor) {
		checkCapacity(initialCapacity);
		checkGrowthFactor(growthFactor);
		init(initialCapacity, growthFactor);
	}
	
	private void init(int capacity, float growthFactor) {
		this.capacity = capacity;
		this.growthFactor = growthFactor;
		this.elements = new Object[this.capacity];
		this.size = 0;
		setQueueIndexes(0, 0);
	}
		
	private static void checkGrowthFactor(float growthFactor) {
		if (growthFactor <= 1) {
			throw new IllegalArgumentException("The growth factor is must be > 1 !");
		}
	}

	private static void checkCapacity(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("The capacity must be positive !");
		}
	}

	/**
	 * Returns the number of associated objects.
	 * 
	 * @return the number of associated objects.
	 */		
	public int size() {
		return this.size;
	}
	
	/**
	 * Returns the current capacity of the queue.
	 *  
	 * @return the current capacity of the queue.
	 */	
	public int capacity() {
		return this.capacity;
	}	
	
	/**
	 * Returns true if this collection contains no objects.
	 * 
	 * @return true if this collection contains no objects.
	 */		
	public boolean isEmpty() {
		return this.size == 0;
	}
			
	/**
	 * No bounds check: index is counted from the front and wraps modulo capacity, so an index of
	 * size or more reads an unused slot.
	 */
	public T get(int index) {
		return (T) this.elements[(this.frontIndex + index) % this.capacity];
	}
	
	/**
	 * Clears the contents of the queue; capacity and growth factor are kept.
	 */		
	public void clear() {
		// Occupied slots are contiguous only when rear is past front; otherwise they wrap around
		// the end of the array, or the queue is full or empty with rear equal to front.
		if (this.rearIndex > this.frontIndex) {
			for (int i = this.frontIndex; i < this.rearIndex; i++) {
				this.elements[i] = null;
			}
			this.size = 0;
			setQueueIndexes(0, 0);
		} else {
			for (int i = this.frontIndex; i < this.capacity; i++) {
				this.elements[i] = null;
			}
			// Number of wrapped slots at the start, e.g. capacity 10, front 7, size 5 fills 7..9
			// and 0..1, so endIndex = 2.
			int endIndex = this.frontIndex - this.capacity + this.size;
			for (int i = 0; i < endIndex; i++) {
				this.elements[i] = null;
			}
			this.size = 0;
			setQueueIndexes(0, 0);
		}
	}
	
	/**
	 * Appends the specified object to the rear of the queue.
	 * 
	 * @param element the object to be added to the queue.
	 */				
	public void enqueueElement(T element) {		
		// Grow before writing so the rear index below wraps with the new capacity.
		if (this.size == this.capacity) {
			expandQueueCapacity();
		}
		
		this.elements[this.rearIndex] = element;
		this.rearIndex = (this.rearIndex + 1) % this.capacity;
		++this.size;
	}
	
	/**
	 * Removes and returns the object in front of the queue.
	 * 
	 * @return the object in front of the queue or null if the queue is empty.
	 */			
	public T dequeueElement() {
		// Every vacated slot is nulled, so on an empty queue both peek methods return null.
		if (this.size == 0) {
			return null;
		}
		
		Object element = this.elements[this.frontIndex];
		this.elements[this.frontIndex] = null; //do not allow memory leaks (enable garbage collector)
		this.frontIndex = (this.frontIndex + 1) % this.capacity;
		--this.size;
		
		return (T) element;
	}
	
	/**
	 * Returns the object in front of the queue.
	 * 
	 * @return the object in front of the queue.
	 */		
	public Object peekFrontElement() {
		return this.elements[this.frontIndex];
	}
	
	/**
	 * Returns the object in rear of the queue.
	 * 
	 * @return the object in rear of the queue.
	 */		
	public Object peekRearElement() {
		// rear points at the next free slot, so the last element sits one before it, wrapping to
		// the end of the array.
		int index = this.rearIndex == 0 ? this.capacity - 1 : this.rearIndex - 1;
		
		return this.elements[index];
	}
	
	/**
	 * Reduces the capacity of the queue without changing it's size.
	 * The capacity must not be smaller than the queue's size.
	 * 
	 * @param newCapacity The new queue capacity, positive number
	 */					
	public void shrinkQueueCapacity(int newCapacity) {
		checkCapacity(newCapacity);
		
		if (newCapacity > this.capacity) {
			throw new IllegalArgumentException("The new capacity is bigger than the current capacity!");
		}	
		
		if (newCapacity < this.size) {
			throw new IllegalArgumentException("The new capacity is smaller than the current size!");
		}
		
		// Elements are repacked from index 0 in queue order, which is why front resets to 0 and
		// rear to size.
		Object[] newElements = new Object[newCapacity];
		
		if (this.rearIndex > this.frontIndex) {
			System.arraycopy(this.elements, this.frontIndex, newElements, 0, this.rearIndex - this.frontIndex);
		} else if (this.size > 0) {
			System.arraycopy(this.elements, this.frontIndex, newElements, 0, this.capacity - this.frontIndex);
			System.arraycopy(this.elements, 0, newElements, this.capacity - this.frontIndex, this.frontIndex - this.capacity + this.size);
		}
		
		this.elements = newElements;
		this.capacity = newCapacity;
		setQueueIndexes(0, this.size);
	}
	
	/**
	 * Increase the capacity of the queue with a factor specified in the constructor.
	 */					
	private void expandQueueCapacity() {
		// Called only when full, so front equals rear and all slots are used; both copies together
		// move exactly capacity elements, front first.
		int newCapacity = (int)(this.capacity * this.growthFactor);
		// Truncation can leave the capacity unchanged, e.g. 1 * 1.5 = 1, so grow by at least one
		// slot.
		newCapacity = newCapacity == this.capacity ? newCapacity + 1 : newCapacity;
		Object[] newElements = new Object[newCapacity];		
		System.arraycopy(this.elements, this.frontIndex, newElements, 0, this.capacity - this.frontIndex);
		System.arraycopy(this.elements, 0, newElements, this.capacity - this.frontIndex, this.frontIndex);
		
		this.elements = newElements;
		this.capacity = newCapacity;
		setQueueIndexes(0, this.size);
	}

	private void setQueueIndexes(int frontIndex, int rearIndex) {
		this.frontIndex = frontIndex;
		this.rearIndex = rearIndex;
	}	
}
