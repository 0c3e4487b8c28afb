package com.zalvidor.wave.thinclient.util;

/**
 * Interface to return a comparator by which an object is to be sorted.
 */
public interface IWtcSortable
{
    /**
     * Gives the comparator that the implementer orders its contents by.
     */
    WtcComparatorPlatform getComparator();

    /**
     * Sorts the implementer's contents.
     */
    void sort();
}
