package com.zalvidor.wave.thinclient.util;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * String helpers used for logging and for reading strings off the wire.
 */
public class WtcString
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private WtcString()
    {
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * Null gives null without quotes, so a missing value and the text "null" stay distinguishable.
     */
    public static String quote(Object value)
    {
        return (value == null) ? "null" : '\"' + value.toString() + '\"';
    }

    public static String repr(Exception e)
    {
        return (e == null) ? "null" : getShortClassName(e) + '(' + quote(e.getMessage()) + ')';
    }

    public static String getShortClassName(Object o)
    {
        return getShortClassName(o == null ? null : o.getClass());
    }

    /**
     * Drops the package; nested classes keep their "Outer$Inner" form.
     */
    public static String getShortClassName(@SuppressWarnings("rawtypes") Class c)
    {
        if (c == null)
        {
            return "null";
        }
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getString(byte[] buffer, int offset, int length)
    {
        return new String(buffer, offset, length, UTF8);
    }

    /**
     * Decimal with leading zeros up to width digits; a minus sign comes before the zeros.
     */
    public static String formatNumber(long value, int width)
    {
        if (value < 0)
        {
            return '-' + pad(String.valueOf(value).substring(1), '0', width - 1);
        }
        return pad(String.valueOf(value), '0', width);
    }

    public static String padNumber(int value, char padding, int width)
    {
        return pad(String.valueOf(value), padding, width);
    }

    private static String pad(String digits, char padding, int width)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = digits.length(); i < width; i++)
        {
            sb.append(padding);
        }
        return sb.append(digits).toString();
    }

    /**
     * Splits on the literal delimiter into at most max parts; the last part keeps the rest of the
     * text. A max of 0 or less means no limit.
     */
    public static String[] split(String value, String delimiter, int max)
    {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int index;
        while ((max <= 0 || parts.size() < max - 1) && (index = value.indexOf(delimiter, start)) != -1)
        {
            parts.addElement(value.substring(start, index));
            start = index + delimiter.length();
        }
        parts.addElement(value.substring(start));

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String toHexString(byte[] buffer)
    {
        return (buffer == null) ? "null" : toHexString(buffer, 0, buffer.length, false);
    }

    public static String toHexString(byte[] buffer, int offset, int length)
    {
        return toHexString(buffer, offset, length, false);
    }

    /**
     * With spaced set, bytes are separated by one space.
     */
    public static String toHexString(byte[] buffer, int offset, int length, boolean spaced)
    {
        StringBuffer sb = new StringBuffer(length * 3);
        for (int i = offset; i < offset + length; i++)
        {
            if (spaced && i != offset)
            {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(buffer[i] >> 4) & 0x0F]).append(HEX_DIGITS[buffer[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Hex of value with leading zeros up to widthBytes bytes (two digits each). A negative value
     * gives all 16 digits.
     */
    public static String toHexString(long value, int widthBytes)
    {
        return pad(Long.toHexString(value).toUpperCase(), '0', widthBytes * 2);
    }
}
