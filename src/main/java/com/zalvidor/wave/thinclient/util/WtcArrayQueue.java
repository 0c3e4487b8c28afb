package com.zalvidor.wave.thinclient.util;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.util.NoSuchElementException;

/**
 * FIFO queue over a circular array that grows as needed. Not synchronized: callers lock on the
 * queue itself.
 */
public class WtcArrayQueue
{
    private static final String TAG = WtcLog.TAG(WtcArrayQueue.class);

    private static final int INITIAL_CAPACITY = 16;

    private final String name;
    private Object[] elements = new Object[INITIAL_CAPACITY];
    private int head;
    private int size;
    /** Largest size seen since the last maintenance, for the log. */
    private int sizeMax;

    public WtcArrayQueue(String name)
    {
        this.name = name;
    }

    public void add(Object e)
    {
        if (size == elements.length)
        {
            resize(elements.length * 2);
        }
        elements[(head + size) % elements.length] = e;
        size++;
        sizeMax = Math.max(sizeMax, size);
    }

    /**
     * Removes and returns the oldest element.
     *
     * @throws NoSuchElementException if the queue is empty
     */
    public Object remove()
    {
        if (size == 0)
        {
            throw new NoSuchElementException(name + " is empty");
        }
        Object e = elements[head];
        elements[head] = null;
        head = (head + 1) % elements.length;
        size--;
        return e;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public int size()
    {
        return size;
    }

    public void clear()
    {
        elements = new Object[INITIAL_CAPACITY];
        head = 0;
        size = 0;
    }

    /**
     * Logs the queue's use since the last call. With trim set, storage grown for a past peak is
     * released down to what the current elements need.
     */
    public void maintenance(boolean trim)
    {
        WtcLog.info(TAG, name + ": size=" + size + ", sizeMax=" + sizeMax + ", capacity=" + elements.length);
        if (trim)
        {
            int capacity = INITIAL_CAPACITY;
            while (capacity < size)
            {
                capacity *= 2;
            }
            if (capacity < elements.length)
            {
                resize(capacity);
            }
        }
        sizeMax = size;
    }

    private void resize(int capacity)
    {
        Object[] resized = new Object[capacity];
        for (int i = 0; i < size; i++)
        {
            resized[i] = elements[(head + i) % elements.length];
        }
        elements = resized;
        head = 0;
    }
}
