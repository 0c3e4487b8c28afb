package com.zalvidor.wave.thinclient.util;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.util.NoSuchElementException;

/**
 * A blocking queue backed by a WtcArrayQueue.
 *
 * @see java.util.concurrent.BlockingQueue
 */
public class WtcArrayBlockingQueue
{
    private static final String TAG = WtcLog.TAG(WtcArrayBlockingQueue.class);

    /**
     * This inner queue is both the lock for every method and the monitor for wait/notify. All
     * access must stay inside synchronized (queue) blocks.
     */
    private final WtcArrayQueue queue;

    /**
     * Creates a WtcArrayBlockingQueue with the given name.
     *
     * @param owner Name of this queue.
     */
    public WtcArrayBlockingQueue(String owner)
    {
        // The owner name is passed to the inner queue.
        queue = new WtcArrayQueue(owner);
    }

    /**
     * Peforms maintenance on the queue.
     */
    public void maintenance()
    {
        synchronized (queue)
        {
            // Emptiness is checked and passed under the same lock, so no add or take can change it
            // in between.
            queue.maintenance(queue.isEmpty());
        }
    }

    /**
     * Atomically removes all of the elements from the queue.
     * The queue will be empty after this call returns.
     */
    public void clear()
    {
        synchronized (queue)
        {
            queue.clear();
        }
    }

    /**
     * Returns the number of elements in this queue.
     *
     * @return The number of elements in this queue
     */
    public int size()
    {
        synchronized (queue)
        {
            return queue.size();
        }
    }

    /**
     * Inserts the specified element into this queue and wakes up a waiting consumer.
     *
     * @param e element to add
     * @return always true
     */
    public boolean add(Object e)
    {
        synchronized (queue)
        {
            queue.add(e);
            // Wakes one waiting consumer, matching the single element just added.
            queue.notify();
            return true;
        }
    }

    /**
     * Retrieves and removes the head of this queue, waiting until an element becomes available if necessary.
     *
     * @return Object taken
     * @throws InterruptedException if interrupted while waiting
     * @see java.util.concurrent.BlockingQueue#take
     */
    public Object take() throws InterruptedException, NoSuchElementException
    {
        synchronized (queue)
        {
            // Wait for data
            while (queue.isEmpty())
            {
                // Releases the lock while blocked, so producers can add and notify.
                queue.wait();
            }
            // Take the head element
            return queue.remove();
        }
    }

    /**
     * Retrieves and removes the head of this queue, waiting up to the given timeout for an element.
     * A timeout of zero or less waits without limit.
     *
     * @return the head of this queue, or {@code null} if this queue is still empty after the timeout
     */
    public Object poll(long timeout) throws InterruptedException
    {
        // Poll for items
        if (timeout <= 0)
        {
            // Block forever
            return take();
        }
        else
        {
            // Block for the specified timeout
            synchronized (queue)
            {
                // Wait for data
                if (queue.isEmpty())
                {
                    // The timeout is in milliseconds. The wait can end with nothing added.
                    queue.wait(timeout);
                }
                // Re-checks after waking, so a timeout with nothing queued returns null instead of
                // removing from an empty queue.
                return queue.isEmpty() ? null : queue.remove();
            }
        }
    }
}
