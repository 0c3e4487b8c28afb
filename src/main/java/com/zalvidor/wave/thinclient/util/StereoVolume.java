/*
 * Mutable pair of levels; both constructors go through set, and the no-argument form starts both
 * at 0.
 */
package com.zalvidor.wave.thinclient.util;

/**
 * Left and right volume levels of a channel.
 */
public class StereoVolume
{
    private int left;
    private int right;

    public StereoVolume()
    {
        this(0, 0);
    }

    public StereoVolume(int left, int right)
    {
        set(left, right);
    }

    public int getLeft()
    {
        return left;
    }

    public int getRight()
    {
        return right;
    }

    /**
     * Stores both values as given, with no range check or clamping.
     */
    public void set(int left, int right)
    {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString()
    {
        return "{left=" + left + ", right=" + right + '}';
    }
}
