package com.zalvidor.wave.thinclient.util;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Map whose String keys compare ignoring case; a key keeps the spelling it was first put with. A
 * null key is allowed and sorts first.
 */
public class CaseInsensitiveStringMap<V> extends TreeMap<String, V>
{
    private static final long serialVersionUID = 1L;

    private static final Comparator<String> COMPARATOR = new Comparator<String>()
    {
        @Override
        public int compare(String a, String b)
        {
            if (a == null || b == null)
            {
                return (a == null) ? ((b == null) ? 0 : -1) : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(a, b);
        }
    };

    public CaseInsensitiveStringMap()
    {
        super(COMPARATOR);
    }
}
