package com.zalvidor.wave.thinclient.util;

/**
 * A dotted version "major.minor.build.revision"; fewer parts (e.g. "1.500") are allowed, and a
 * missing part counts as 0 when comparing. Parts compare as numbers, so 1.600 > 1.500 and
 * 5.7.3.53081 > 5.7.3.0.
 */
public class WtcVersionString
{
    private final String text;
    private final int[] parts;

    /**
     * @throws IllegalArgumentException (NumberFormatException) if a part is not a number
     */
    public WtcVersionString(String text)
    {
        if (WtcString.isNullOrEmpty(text))
        {
            throw new IllegalArgumentException("version text cannot be null or empty");
        }
        // Only the whole text is trimmed and there is no part limit: "1..2" or "1. 2" yields a
        // part parseInt rejects, while "-1" parses as a negative part.
        String[] split = WtcString.split(text.trim(), ".", 0);
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++)
        {
            parts[i] = Integer.parseInt(split[i]);
        }
        // Keeps the text as given, untrimmed, so toString of two equal versions can differ.
        this.text = text;
    }

    private int getPart(int index)
    {
        // Indexes past the parsed parts read as 0, so new WtcVersionString("2").getBuild() is 0.
        return (index < parts.length) ? parts[index] : 0;
    }

    public int getMajor()
    {
        return getPart(0);
    }

    public int getMinor()
    {
        return getPart(1);
    }

    public int getBuild()
    {
        return getPart(2);
    }

    private int compareTo(WtcVersionString other)
    {
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++)
        {
            int a = getPart(i);
            int b = other.getPart(i);
            if (a != b)
            {
                return (a < b) ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean greaterThan(WtcVersionString other)
    {
        return compareTo(other) > 0;
    }

    public boolean greaterThanOrEqualTo(WtcVersionString other)
    {
        return compareTo(other) >= 0;
    }

    public boolean lessThan(WtcVersionString other)
    {
        return compareTo(other) < 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcVersionString) && compareTo((WtcVersionString) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        // Trailing zero parts are skipped, matching equals ("1.5" equals "1.5.0.0").
        int last = parts.length - 1;
        while (last >= 0 && parts[last] == 0)
        {
            last--;
        }
        int hash = 17;
        for (int i = 0; i <= last; i++)
        {
            hash = hash * 31 + parts[i];
        }
        return hash;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
