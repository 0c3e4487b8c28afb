package com.zalvidor.wave.thinclient.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class encapsulates the concept of a map with Integer keys and Object values.
 * <p>
 * Wraps Hashtable.
 *
 */
public class WtcIntegerObjectMapPlatform
{
    /** Backing Map for this object. */
    private final Hashtable<Integer, Object> mMap;

    public WtcIntegerObjectMapPlatform()
    {
        // Hashtable locks each call and rejects null keys and null values with
        // NullPointerException.
        mMap = new Hashtable<Integer, Object>();
    }

    /** Clears the map of all objects */
    public void clear()
    {
        mMap.clear();
    }

    /** Gets an enumeration of the keys for this map. */
    public Enumeration keys()
    {
        return mMap.keys();
    }

    /** Return the current size in items in this map. */
    public int size()
    {
        return mMap.size();
    }

    /** Gets the value associated with the specified key. */
    public Object get(int key)
    {
        // The int key is autoboxed, so get(5) and get(Integer 5) find the same entry. Returns null
        // when absent.
        return mMap.get(key);
    }

    /** Gets the value associated with the specified key. */
    public Object get(Integer key)
    {
        return mMap.get(key);
    }

    /** Adds or updates the specified key and value in this map. */
    public void put(int key, Object value)
    {
        // Replaces any earlier value for the key. A null value throws NullPointerException.
        mMap.put(key, value);
    }

    /** Adds or updates the specified key and value in this map. */
    public void put(Integer key, Object value)
    {
        mMap.put(key, value);
    }

    /** Removes the specified key and the value associated with that key in this map. */
    public Object remove(int key)
    {
        // Returns the removed value, or null if the key was absent.
        return mMap.remove(key);
    }

    /** Removes the specified key and the value associated with that key in this map. */
    public Object remove(Integer key)
    {
        return mMap.remove(key);
    }
    
}
