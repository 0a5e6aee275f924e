package com.torvebex.common;

/**
 * Thread-safe FIFO of shorts with a fixed capacity; when full, put overwrites the oldest element
 * (as com.torvebex.osc.OscRingBuffer does).
 */
public class RingBuffer {

    private final short[] array;

    /**
     * idx of the oldest element
     */
    private int head;

    /**
     * actual number of elements
     */
    private int elements;

    public RingBuffer(int capacity) {
        array = new short[capacity];
    }

    public synchronized void put(short el) {
        // tail wraps onto head when the buffer is full, so the oldest sample is overwritten. E.g.
        // capacity 3, head 1, 3 elements: tail 1, head moves to 2. A capacity of 0 makes put
        // divide by zero.
        int tail = (head + elements) % array.length;
        array[tail] = el;
        if (elements == array.length) {
            head = (head + 1) % array.length;
        } else {
            elements++;
        }
    }

    public synchronized int available() {
        return elements;
    }

    /**
     * Takes up to count of the oldest elements into dst; returns how many were taken.
     */
    public synchronized int get(short[] dst, int count) {
        // n never exceeds dst.length, count or the stored elements.
        int n = Math.min(Math.min(count, dst.length), elements);
        for (int i = 0; i < n; i++) {
            dst[i] = array[head];
            head = (head + 1) % array.length;
        }
        elements -= n;
        return n;
    }

    public synchronized void clear() {
        // Stored samples are not cleared, only made unreachable.
        head = 0;
        elements = 0;
    }
}
