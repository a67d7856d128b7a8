package com.zalnoren.util.ini;

/**
 * Implements a queue suitable for storage and retrieval of general objects.
 */
class Queue {

  /**
   * One element of this queue.
   */
  public static class QueueItem implements Recyclable {
    
    /**
     * Successor to this element.
     */
    public QueueItem next;

    /**
     * Predecessor to this element.
     */
    public QueueItem prev;

    /**
     * The data.
     */
    public Object data;

    /**
     * Constructor of this item containing data.
     * 
     * @param data data to be stored in this element.
     */
    public QueueItem(Object data) {
      this.data = data;
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.util.ini.Recyclable#initCycle()
     */
    public void initCycle() {
    }



    /*
     * (non-Javadoc)
     * @see com.zalnoren.util.ini.Recyclable#recycle()
     */
    public void recycle() {
      // Links and data are cleared so that a pooled item holds no references to neighbours or
      // stored objects.
      next = null;
      prev = null;
      data = null;
    }
  }

  /**
   * Starting element of the queue.
   */
  public QueueItem head;

  /**
   * Ending element of the queue.
   */
  public QueueItem tail;

  /**
   * Size of the queue.
   */
  public int length;

  /**
   * Constructor of this queue which creates an empty queue.
   */
  Queue() {
    // Index 0 is the tail and the highest index is the head. From the tail, prev moves toward
    // higher indexes; from the head, next moves toward lower ones. An empty queue has head and
    // tail null and length 0.
    length = 0;
  }

  /**
   * Cleans all elements in this queue.
   */
  public void clear() {
    QueueItem qi = tail;

    while (qi != null) {
      QueueItem tmp = qi;
      
      // safe to go to next after we know the pointer 
      qi = qi.prev;

      // Each item goes back to the Recycler pool and is reset there, so no reference to a cleared
      // item may be kept.
      Recycler.recycle(tmp);
    }

    head = null;
    tail = null;
    length = 0;
  }

  /**
   * Inserts some data as a new element at the head of the queue, or at the
   * tail if last is false.
   * 
   * @param data the data to be inserted.
   * @param last true to insert at the head (highest index), false to insert at the tail (index 0).
   */
  public void append(Object data, boolean last) {
    // last=true makes the item the new highest index. false makes it index 0 and shifts every
    // existing index up by one.
    QueueItem newElt = getQueueItem(data);

    if (head == null)
    {
      head = newElt;
      tail = newElt;
      length = 1;
    } else {
      if (last) {
        newElt.next = head;
        head.prev = newElt;
        head = newElt;
      } else {
        newElt.prev = tail;
        tail.next = newElt;
        tail = newElt;
      }
      ++length;
    }
  }

  /**
   * Returns the data of the tail element without removing it.
   * 
   * @return the data of the tail element, or null if the queue is empty.
   */
  public Object peek() {
    return (tail != null ? tail.data : null);
  }

  /**
   * Removes the tail element from the queue.
   * 
   * @return the data from the removed element;
   */
  public Object remove() {
    // Precondition: the queue is not empty, since tail is dereferenced.
    QueueItem elt = tail;
    tail = elt.prev;

    if (tail == null) {
      head = null;
    } else {
      tail.next = null;
    }

    --length;

    Object result = elt.data;
    Recycler.recycle(elt);

    return result;
  }

  /**
   * Removes all elements from this queue.
   */
  public void removeAll() {
    clear();
  }

  /**
   * Checks whether this queue contains a specific object.
   * 
   * @param data the object to be searched.
   * 
   * @return true if the queue contains data.
   */
  public boolean contains(Object data) {
    // Compares references, not equals, unlike indexOf.
    QueueItem qi = tail;

    while (qi != null) {
      if (qi.data == data) {
        return true;
      }

      qi = qi.prev;
    }

    return false;
  }

  /**
   * Removes the given element from this queue.
   */
  public void remove(QueueItem qi) {
    // First and last item case
    if ((qi == tail) && (tail == head))
    {
      // This was the only item, so the queue becomes empty.
      head = tail = null;
      length = 0;
      return;
    }
    if (qi == tail) {
      QueueItem elt = tail;
      tail = elt.prev;

      if (tail == null)
      {
        head = null;
      } 
      else 
      {
        tail.next = null;
      }

      --length;
    }
    else if (qi == head)
    {
      head = head.next;
      head.prev = null;
      length--;
    }
    else 
    {
      // A middle item: its neighbours are linked to each other. qi keeps its own links until the
      // caller recycles it.
      qi.next.prev = qi.prev;
      qi.prev.next = qi.next;
      length--;
    }
  }

  /**
   * Removes an object from this queue.
   * 
   * @param data the object to be removed.
   * 
   * @return true if the removal was succeed.
   */
  public boolean remove(Object data) {
    QueueItem qi = tail;

    while (qi != null) {
      if (qi.data == data) {
        remove(qi);
        // Recycled only after unlinking, because recycle clears the links that remove still reads.
        Recycler.recycle(qi);
        return true;
      }

      qi = qi.prev;
    }

    return false;
  }

  /**
   * Checks the elements of this queue.
   * 
   * @return true of there is no any elements in this queue.
   */
  public boolean isEmpty() {
    return (tail == null);
  }

  /**
   * Gets the queue element at the given index.
   * 
   * @param index an index of the element to be retrieved.
   * 
   * @return element from the queue with the given index.
   */
  public QueueItem queueItemAt(int index) {
    if (index < 0 || index >= length) {
      return null;
    }
    
    // Starts from whichever end is nearer. For length 10, index 3 walks up from the tail, and
    // index 7 walks down from the head in two steps.
    boolean flag = (index < length / 2);

    // Use the closes possible direction when searching the element
    int i = (flag ? 0 : length - 1);

    QueueItem qi = (flag ? tail : head);

    while (qi != null) {
      if (i == index) { return qi; }

      i = (flag ? i + 1 : i - 1);
      qi = (flag ? qi.prev : qi.next);
    }

    return null;
  }

  /**
   * Gets an element from the queue with the given index.
   * 
   * @param index an index of the element to be retrieved.
   * 
   * @return element from the queue with the given index.
   */
  public Object elementAt(int index) {
    QueueItem item = queueItemAt(index);

    return (item != null ? item.data : null);
  }

  /**
   * Returns the index of the first occurrence of the specified element in this Queue. The search starts
   * from the head, which has the highest index.
   * 
   * @param element Element to search for.
   * 
   * @return The index of the first occurrence of the element in this Queue; -1 if the object is not found.
   */
  public int indexOf(Object element) 
  {
    if (isEmpty())
      return -1;
    
    // The search runs from the head, so with duplicates the highest matching index is returned.
    int i = length -1;
    if (null == element) {
      for(QueueItem qi = head; qi != null; qi = qi.next) {
        if (null == qi.data) return i;
        i--;
      }
    } else {
      for(QueueItem qi = head; qi != null; qi = qi.next) {
        if ((element == qi.data) || element.equals(qi.data))
          return i;
        i--;
      }
    }
    
    return -1;
  }

  /**
   * Removes an element at the given index
   * 
   * @param index Index of element to be removed.
   * 
   * @return true if the removal was succeed.
   */
  public boolean removeElementAt(int index)
  {
    QueueItem qi = queueItemAt(index);
    boolean result = false;
    if (qi != null) {
      remove(qi);
      Recycler.recycle(qi);
      result = true;
    }
    
    return result;
  }

  /**
   * Inserts an object to this Queue object.
   * 
   * @param data Object to insert into queue
   * @param index Index to insert data into
   */
  public void insertElementAt(Object data, int index) 
  {
    // An index equal to length appends at the end, and any index below 1, negatives included,
    // inserts at index 0. Otherwise the new item is linked just below the item at index, so it
    // takes that index and the old item moves to index+1. qi.next is never null there, because
    // index is at least 1 and qi is not the tail. An index above length throws.
    if (index == length) {
      append(data, true);
    } else if (index < 1) {
      append(data, false);
    } else {
      QueueItem qi = queueItemAt(index);
      if (qi == null)
        throw new IllegalArgumentException("Wrong index: "+index);
      QueueItem newItem = getQueueItem(data);
      newItem.next = qi.next;
      newItem.next.prev = newItem;
      qi.next = newItem;
      newItem.prev = qi;
      length++;
    }
  }
  
  /**
   * Replaces the data of the element at the given index.
   * If the index is not valid, an <code>IllegalArgumentException</code> will be thrown.
   * 
   * @param data The object to store at the given index.
   * @param index The index of the element to change.
   * The index must be a non-negative integer that is smaller than the current size.
   */
  public void setElementAt(Object data, int index) {
    QueueItem item = queueItemAt(index);
    
    if (item != null)
      item.data = data;
    else
      throw new IllegalArgumentException("Wrong index: "+index);
  }

  /**
   * Clones this queue object (the stored data objects remain the same).
   * 
   * @return new instance of the queue.
   */
  Object duplicate() {
    // Reuses a pooled Queue if one exists. Walking from the tail and appending at the head keeps
    // the original order.
    Queue queue = (Queue) Recycler.getRecycled(Queue.class);
    queue = queue == null ? new Queue() : queue;
    for(QueueItem qi = tail; qi != null; qi = qi.prev)
      queue.append(qi.data, true);
    return queue;
  }

  private static QueueItem getQueueItem(Object data) {
    QueueItem item = ((QueueItem) Recycler.getRecycled(QueueItem.class));
    item = item == null ? new QueueItem(data) : item;
    
    // Links are reset so that a reused item never carries old neighbours.
    item.prev = item.next = null;
    item.data = data;
    
    return item;
  }
}
