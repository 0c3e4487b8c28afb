/*
 * Performs AES-256 counter-mode transformation in which the same call both encrypts and decrypts.
 * initialize stores a non-empty array of ECB encryptors and a 16-byte IV; transformPayload picks
 * one encryptor by sequence number modulo the array length, builds a counter block for each 16
 * bytes of payload from the IV, the block index and the low 32 bits of the sequence number,
 * encrypts it, and XORs that keystream into the payload in place.
 */
package com.zalvidor.wave.thinclient.kexcrypto;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public class WtcPayloadTransformerAes256Counter implements WtcKexCryptoBase.IWtcPayloadTransformer
{
    /** The constant TAG for logging */
    private static final String TAG = WtcLog.TAG(WtcPayloadTransformerAes256Counter.class);

    private static final int BLOCK_LENGTH = 16;

    protected WtcKexCryptoBase.IWtcTransformer transformers[];
    protected byte[] iv;

    public int getBlockLength()
    {
        return BLOCK_LENGTH;
    }

    /**
     * Only WtcEncryptorAes256Ecb instances are accepted, and the IV must be exactly one block
     * long.
     */
    public void initialize(WtcKexCryptoBase.IWtcTransformer[] transformers, byte[] iv) throws IllegalArgumentException
    {
        if (null == transformers || transformers.length == 0)
        {
            throw new IllegalArgumentException("transformers must not be null or empty");
        }

        for (int iTransformer = 0; iTransformer < transformers.length; ++iTransformer)
        {
            if (!(transformers[iTransformer] instanceof WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb))
            {
                throw new IllegalArgumentException("transformers[" + iTransformer + "] must be instance of WtcEncryptorAes256Ecb");
            }
        }
        this.transformers = transformers;

        if (null == iv || iv.length != getBlockLength())
        {
            throw new IllegalArgumentException("iv.length != getBlockLength(): " + getBlockLength());
        }
        this.iv = iv;
    }

    public void transformPayload(long seq, byte[] bytes, int offset, int length, byte[] blockBytes) throws WtcKexCryptoBase.WtcKexCryptoException
    {
        try
        {
            // Scratch for the counter block; its contents are overwritten on every block.
            if (null == blockBytes || blockBytes.length != iv.length)
            {
                throw new IllegalArgumentException("workingBlockBuffer.length != iv.length: " + iv.length);
            }

            // With three transformers, seq 7 selects index 1; a negative seq gives a negative
            // index whose exception is wrapped below.
            WtcKexCryptoBase.IWtcTransformer transformer = transformers[(int) (seq % transformers.length)];

            // NOTE that it is VERY important that seq(Sequence Number) is set in the low order bits
            //   and not overwritten

            // blockX = blockNumberForSequence
            int blockX = 0;
            while (length > 0)
            {
                // initCounter[].bits  ::= iv[].bits
                blockBytes[0] = iv[0];
                blockBytes[1] = iv[1];
                blockBytes[2] = iv[2];
                blockBytes[3] = iv[3];
                blockBytes[4] = iv[4];
                blockBytes[5] = iv[5];
                blockBytes[6] = iv[6];
                blockBytes[7] = iv[7];

                // initCounter[].bits ^= dword(endienness::bigEndien*(blockX))
                blockBytes[8] = (byte) (iv[8] ^ (((blockX) & 0xFF000000) >> 24));
                blockBytes[9] = (byte) (iv[9] ^ (((blockX) & 0x00FF0000) >> 16));
                blockBytes[10] = (byte) (iv[10] ^ (((blockX) & 0x0000FF00) >> 8));

                blockBytes[11] = (byte) (iv[11] ^ (((blockX) & 0x000000FF) >> 0));

                // initCounter[].bits ^= sw(endienness::bigEndien*(seq))
                blockBytes[12] = (byte) (iv[12] ^ (((seq) & 0xFF000000L) >> 24));
                blockBytes[13] = (byte) (iv[13] ^ (((seq) & 0x00FF0000L) >> 16));
                blockBytes[14] = (byte) (iv[14] ^ (((seq) & 0x0000FF00L) >> 8));
                blockBytes[15] = (byte) (iv[15] ^ (((seq) & 0x000000FFL) >> 0));

                // Encrypts the counter block in place, turning it into 16 keystream bytes.
                transformer.transform(blockBytes, 0, blockBytes, 0);

                // The final block may be partial: a 20-byte payload uses 16 keystream bytes, then
                // 4.
                final int minLength = Math.min(length, getBlockLength());
                for (int iEncrypted = 0; iEncrypted < minLength; ++iEncrypted)
                {
                    bytes[offset + iEncrypted] ^= blockBytes[iEncrypted]; // XOR the data
                }

                offset += minLength;
                length -= minLength;
                ++blockX;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad scratch buffer, is rethrown as WtcKexCryptoException.
            WtcLog.error(TAG, "EXCEPTION: transformPayload", e);
            throw new WtcKexCryptoBase.WtcKexCryptoException("transformPayload", e);
        }
    }
}
