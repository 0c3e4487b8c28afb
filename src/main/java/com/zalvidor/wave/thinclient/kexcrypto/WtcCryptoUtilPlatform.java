/*
 * Wraps the JCE for the key exchange. It provides one shared SecureRandom for random ints, longs
 * and byte arrays, HMAC-SHA256 and SHA-256 digests, and one-direction AES/ECB/NoPadding
 * transformers that are keyed at construction. Each crypto call catches any exception and rethrows
 * it as WtcKexCryptoException, tagged with the operation name, so callers handle a single checked
 * type. The encryptor and decryptor subclasses differ only in the cipher mode they pass to the
 * shared base. The class itself is never instantiated.
 */
package com.zalvidor.wave.thinclient.kexcrypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE-backed random numbers, hashes and AES-256 block transforms for the key exchange. Every
 * failure is thrown as a WtcKexCryptoException.
 */
public class WtcCryptoUtilPlatform
{
    /**
     * Created once when the class loads and reused by every random method below.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static int getRandomInt32()
    {
        return RANDOM.nextInt();
    }

    public static long getRandomInt64()
    {
        return RANDOM.nextLong();
    }

    /**
     * count must not be negative, or new byte[count] throws NegativeArraySizeException; zero gives
     * an empty array.
     */
    public static byte[] getRandomBytes(int count)
    {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] HMACSHA256(byte[] key, byte[] buffer, int offset, int length) throws WtcKexCryptoBase.WtcKexCryptoException
    {
        try
        {
            // A new Mac on each call keeps this method free of shared state. offset and length
            // pick the bytes to hash, e.g. (buf, 4, 16) hashes buf[4] through buf[19].
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(buffer, offset, length);
            return mac.doFinal();
        }
        catch (Exception e)
        {
            // Any failure is wrapped under the name "HMACSHA256", including a null key (which
            // SecretKeySpec rejects) or an out-of-range slice.
            throw new WtcKexCryptoBase.WtcKexCryptoException("HMACSHA256", e);
        }
    }

    public static byte[] SHA256(byte[] buffer) throws WtcKexCryptoBase.WtcKexCryptoException
    {
        try
        {
            // Hashes the whole buffer into a 32-byte digest.
            return MessageDigest.getInstance("SHA-256").digest(buffer);
        }
        catch (Exception e)
        {
            throw new WtcKexCryptoBase.WtcKexCryptoException("SHA256", e);
        }
    }

    /**
     * AES/ECB/NoPadding in one direction with a 32-byte key. Lengths must be whole 16-byte blocks.
     * A Cipher is not thread-safe, so the transforms are synchronized.
     */
    private abstract static class WtcTransformerAes256Ecb extends WtcKexCryptoBase.WtcTransformerAes256EcbBase
    {
        /**
         * Initialised once in the constructor and reused for every call. ECB keeps no chaining
         * state between doFinal calls, so each block is transformed on its own.
         */
        private final Cipher cipher;

        protected WtcTransformerAes256Ecb(byte[] key, int mode) throws WtcKexCryptoBase.WtcKexCryptoException
        {
            try
            {
                // With NoPadding, input lengths must be multiples of 16. The key length picks the
                // AES variant; a 32-byte key gives AES-256.
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            }
            catch (Exception e)
            {
                // getClass() names the concrete subclass, so the source reads e.g. "new
                // WtcEncryptorAes256Ecb(...)".
                throw new WtcKexCryptoBase.WtcKexCryptoException("new " + getClass().getSimpleName() + "(...)", e);
            }
        }

        /**
         * Transforms one block; input and output may be the same array.
         */
        public synchronized void transform(byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset) throws WtcKexCryptoBase.WtcKexCryptoException
        {
            try
            {
                // Processes BLOCK_LENGTH bytes from inputOffset into outputBuffer at outputOffset;
                // both arrays must have that many bytes available from their offsets.
                cipher.doFinal(inputBuffer, inputOffset, BLOCK_LENGTH, outputBuffer, outputOffset);
            }
            catch (Exception e)
            {
                throw new WtcKexCryptoBase.WtcKexCryptoException("transform", e);
            }
        }

        public synchronized byte[] transform(byte[] inputBuffer, int offset, int length) throws WtcKexCryptoBase.WtcKexCryptoException
        {
            try
            {
                // Returns a new array of length bytes. For example, 32 bytes pass as two blocks,
                // while 20 bytes are rejected by the cipher and rethrown as WtcKexCryptoException.
                return cipher.doFinal(inputBuffer, offset, length);
            }
            catch (Exception e)
            {
                throw new WtcKexCryptoBase.WtcKexCryptoException("transform", e);
            }
        }
    }

    public static class WtcEncryptorAes256Ecb extends WtcTransformerAes256Ecb
    {
        public WtcEncryptorAes256Ecb(byte[] key) throws WtcKexCryptoBase.WtcKexCryptoException
        {
            super(key, Cipher.ENCRYPT_MODE);
        }
    }

    public static class WtcDecryptorAes256Ecb extends WtcTransformerAes256Ecb
    {
        public WtcDecryptorAes256Ecb(byte[] key) throws WtcKexCryptoBase.WtcKexCryptoException
        {
            super(key, Cipher.DECRYPT_MODE);
        }
    }

    /**
     * Private constructor, since the class only holds static helpers and nested types.
     */
    private WtcCryptoUtilPlatform() {}
}
