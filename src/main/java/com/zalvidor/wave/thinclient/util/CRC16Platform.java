package com.zalvidor.wave.thinclient.util;

/**
 * CRC-16 as in X.25 / PPP FCS-16 (reflected polynomial 0x8408, initial value 0xFFFF). The final
 * inversion is left to the caller.
 */
public class CRC16Platform
{
    public static int update(byte[] buffer, int offset, int length)
    {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++)
        {
            crc ^= buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : (crc >>> 1);
            }
        }
        return crc;
    }

    private CRC16Platform() {}
}
