package com.torvebex.osc;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ring buffer implementation. Build as thread safe
 */
public class OscRingBuffer
{
  private Lock lock = new ReentrantLock();

  private Lock arrLock = new ReentrantLock();

  /**
   * idx of the next slot to be filled
   */
  private int pointer;

  /**
   * actual number of elements in list
   */
  private int elements;

  private int capacity;

  private int[] array;

  public OscRingBuffer(final int capacity)
  {
    this.capacity = capacity;
    array = new int[capacity];
  }

  public void put(final int el)
  {
    lock.lock();

    // Writes at pointer and then wraps it; once the buffer is full the oldest element is
    // overwritten and elements stays at capacity.
    array[pointer++] = el;
    elements++;
    elements = elements > capacity ? capacity : elements;
    if (elements == capacity) {
      System.err.println("Overflow!!");
    }
    // Wrapping after the increment keeps pointer in 0 to capacity-1, so with capacity 4 a write at
    // index 3 leaves pointer at 0.
    pointer = pointer % capacity;

    lock.unlock();
  }

  /**
   * Takes the newest element, like a stack: it steps pointer back one slot, wrapping from 0 to
   * capacity-1.
   */
  public int pull()
  {
    lock.lock();

    try {
      if (elements <= 0) {
        throw new IndexOutOfBoundsException("Buffer is empty");
      }
      if (--pointer < 0) {
        pointer = capacity - 1;
      }
      int el = array[pointer];
      decrElements();
      return el;
    }
    finally {
      lock.unlock();
    }
  }

  private void decrElements()
  {
    elements--;
    elements = elements < 0 ? 0 : elements;
  }

  /**
   * Takes the oldest element, like a queue: it sits elements slots behind pointer. With pointer 1,
   * 3 elements and capacity 4, that is index 1-3+4=2.
   */
  public int get()
  {
    lock.lock();

    try {
      if (elements <= 0) {
        throw new IndexOutOfBoundsException("Buffer is empty");
      }
      int position = pointer - elements;
      if (position < 0) {
        position = capacity + position;
      }
      decrElements();
      return array[position];
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Puts elements of an array into the buffer
   * 
   * @param buf
   * @param offset
   * @param length
   * @return
   */
  public int put(final int[] buf, final int offset, final int length)
  {
    arrLock.lock();

    int len = length;
    int off = offset;
    try {
      // Only the last capacity values would survive anyway, so the earlier ones are skipped. With
      // 10 values and capacity 4, off moves up by 6.
      if (len > capacity) {
        // keep only the last capacity elements
        off += (len - capacity);
        len = capacity;
      }
      for (int i = 0; i < len; i++) {
        // Each single put takes the inner lock on its own; arrLock keeps bulk calls from
        // interleaving with one another but does not block single puts or gets.
        put(buf[i + off]);
      }
    }
    finally {
      arrLock.unlock();
    }

    return len;
  }

  /**
   * Puts all elements of an array into the buffer
   * 
   * @param buf
   * @return
   */
  public int put(final int[] buf)
  {
    return put(buf, 0, buf.length);
  }

  /**
   * Combines pulling al elements from the buffer into an array
   * 
   * @param buf
   * @param offset
   * @param length
   * @return
   */
  public int pull(final int[] buf, final int offset, final int length)
  {
    arrLock.lock();

    try {
      if (elements <= 0) {
        return 0;
      }
      int len = length;
      // len is capped by the elements stored, so the single pulls never run out.
      if (len > elements) {
        len = elements;
      }

      for (int i = 0; i < len; i++) {
        buf[offset + i] = pull();
      }
      return len;
    }
    finally {
      arrLock.unlock();
    }
  }

  /**
   * Combines pulling al elements from the buffer into an array
   * 
   * @param buf
   * @return
   */
  public int pull(final int[] buf)
  {
    return pull(buf, 0, buf.length);
  }

  /**
   * Combines getting elements from the start of the buffer into an array
   * 
   * @param buf
   * @param offset
   * @param length
   * @return
   */
  public int get(final int[] buf, final int offset, final int length)
  {
    arrLock.lock();

    try {
      if (elements <= 0) {
        return 0;
      }
      int len = length;
      if (len > elements) {
        len = elements;
      }

      for (int i = 0; i < len; i++) {
        buf[offset + i] = get();
      }
      return len;
    }
    finally {
      arrLock.unlock();
    }
  }

  /**
   * Combines getting elements from the start of the buffer into an array
   * 
   * @param buf
   * @return
   */
  public int get(final int[] buf)
  {
    return get(buf, 0, buf.length);
  }

  public int elements()
  {
    return elements;
  }

  public void reset(final int newCapacity)
  {
    lock.lock();

    elements = 0;
    pointer = 0;

    if (newCapacity != capacity) {
      capacity = newCapacity;
      array = new int[capacity];
    }

    lock.unlock();
  }

  public void reset()
  {
    reset(capacity);
  }

  public int[] array()
  {
    return array;
  }

  public int capacity()
  {
    return capacity;
  }
}
