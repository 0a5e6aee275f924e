package com.torvebex.osc;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OscBuffer
{
  private Lock lock = new ReentrantLock();

  private IntBuffer buffer;

  private int capacity;

  /**
   * OscBuffer constructor
   * 
   * @param capacity
   */
  public OscBuffer(final int capacity)
  {
    this.capacity = capacity;
    buffer = IntBuffer.allocate(capacity);
  }

  /**
   * OscBuffer constructor
   * 
   * @param array
   */
  public OscBuffer(final int[] array)
  {
    this.capacity = array.length;
    buffer = IntBuffer.wrap(array);
  }

  /**
   * Appends given data to the buffer
   * 
   * @param data
   */
  public void put(final int[] data)
  {
    put(data, 0, data.length);
  }

  /**
   * Append a single data to the buffer
   * 
   * @param data
   */
  public void put(final int data)
  {
    try {
      lock.lock();

      ensureCapacity(1);
      buffer.put(data);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Appends given data to the buffer
   * 
   * @param data
   * @param offset
   * @param length
   */
  public void put(final int[] data, final int offset, final int length)
  {
    try {
      lock.lock();

      ensureCapacity(length);
      buffer.put(data, offset, length);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Gives position of the head
   * 
   * @return
   */
  public int position()
  {
    return buffer.position();
  }

  /**
   * Defends from the buffer overflow
   * 
   * @param len
   */
  private void ensureCapacity(final int len)
  {
    if (len <= buffer.remaining()) {
      return;
    }

    // Grows by half plus one, so 10 becomes 16, or to just fit a request larger than that.
    int newCapacity = Math.max((buffer.array().length * 3) / 2 + 1, buffer.position() + len);
    int[] newArray = new int[newCapacity];

    int position = buffer.position();
    // Copies the whole old backing array, not only up to the position, so every written slot moves
    // across.
    System.arraycopy(buffer.array(), 0, newArray, 0, buffer.array().length);
    buffer = IntBuffer.wrap(newArray);
    ((Buffer) buffer).position(position);
    capacity = newCapacity;

    System.err.println("Overflow!!! " + capacity);
  }

  /**
   * Gets data from the start of the buffer, and clears it out of the buffer
   * 
   * @param buf
   * @param offset
   * @param length
   * @return number of records read
   */
  public int get(final int[] buf, final int offset, final int length)
  {
    try {
      lock.lock();

      // Never reads more than has been written, so asking for 10 with 4 stored returns 4.
      int len = length > buffer.position() ? buffer.position() : length;
      int pos = buffer.position();
      ((Buffer) buffer).position(0);
      buffer.get(buf, offset, len);
      ((Buffer) buffer).position(pos);
      pos = buffer.position() - len;
      // Shifts what is left down to index 0, so with 7 stored and 3 read, indexes 3 to 6 move to 0
      // to 3 and the position becomes 4.
      System.arraycopy(buffer.array(), len, buffer.array(), 0, pos);
      ((Buffer) buffer).position(pos);
      return len;
    }
    finally {
      lock.unlock();
    }
  }

  public void rewind()
  {
    lock.lock();
    ((Buffer) buffer).rewind();
    lock.unlock();
  }

  public int capacity()
  {
    return this.capacity;
  }

  public void trimToSize()
  {
    trimToSize(0);
  }

  public void trimToSize(int minSize)
  {
    if (capacity == position()) {
      return;
    }

    lock.lock();

    // Keeps one free slot past the data, so a full buffer of 5 becomes capacity 6 unless minSize
    // is larger.
    int newCapacity = position() + 1;
    newCapacity = newCapacity < minSize ? minSize : newCapacity;

    int[] newArray = new int[newCapacity];

    int position = buffer.position();
    // Copies only as much as fits in the new array, which may be smaller than the old one.
    System.arraycopy(buffer.array(), 0, newArray, 0, Math.min(newCapacity, buffer.array().length));
    buffer = IntBuffer.wrap(newArray);
    ((Buffer) buffer).position(position);
    capacity = newCapacity;

    lock.unlock();
  }

  public void clear()
  {
    ((Buffer) buffer).clear();
  }
}
