/*
 * Provides the shared machinery for a key exchange and the per-message payload encryption that
 * follows it. Subclasses read and write length-prefixed fields with readByteArray and
 * writeByteArray, check a request's header and HMAC-SHA256 through
 * findKeyAndThrowExceptionIfNotValidInput, wrap generated key sets under the master key with
 * encryptKeys and decryptKeys, and then call initializePayloadTransforms. setMessageCipherMode
 * must run after the last reset and before initializePayloadTransforms, because it creates the two
 * payload transformers that initialization configures. Once isInitialized is set, encryptPayload
 * and decryptPayload rewrite each eligible message's payload in place; before that, and after
 * reset, they leave data untouched.
 */
package com.zalvidor.wave.thinclient.kexcrypto;

import com.zalvidor.wave.thinclient.WtcException;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcArraysPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import junit.framework.Assert;

public abstract class WtcKexCryptoBase
{
    private static final String TAG = WtcLog.TAG(WtcKexCryptoBase.class);

    // Enables verbose logging of KEX encryption.
    public static final boolean VERBOSE_LOG = false;

    protected interface WtcCipherSide
    {
        int Client = 0;
        int Server = 1;

        /**
         * Indexed by the side constants, so names[Client] is "Client" and names[Server] is
         * "Server".
         */
        String[] names = { "Client", "Server" };
    }

    public interface WtcMessageCipherMode
    {
        int AES256CTR = 0;
        int Unknown = 1;

        /**
         * Indexed by the mode constants; cipherModeToString and parseCipherMode both depend on
         * this order, and these strings are what the KEX response carries.
         */
        String[] names = { "AES256-CTR", "Unknown" };
    }

    public static class WtcKexCryptoException extends WtcException
    {
        public WtcKexCryptoException(String source, String message)
        {
            super(source, message);
        }

        public WtcKexCryptoException(String source, Exception innerException)
        {
            super(source, innerException);
        }

        public WtcKexCryptoException(String source, String message, Exception innerException)
        {
            super(source, message, innerException);
        }
    }

    /**
     * Maps a key group id to its HMAC key; one table is shared by every instance, and findKey
     * casts its values to byte[], so entries must be byte arrays.
     */
    public static Hashtable GroupMacKeys = new Hashtable();
    public static final String DEFAULT_KEY = "TPS recommends that you use a private MAC key";

    /**
     * A null or empty id yields DEFAULT_KEY encoded with the platform default charset; any other
     * id is looked up in GroupMacKeys and gives null when absent.
     */
    public static byte[] findKey(String keyGroupId)
    {
        return WtcString.isNullOrEmpty(keyGroupId) ? DEFAULT_KEY.getBytes() : (byte[]) GroupMacKeys.get(keyGroupId);
    }

    public boolean getIsInitialized()
    {
        return isInitialized;
    }

    int messageCipherMode;

    protected int getMessageCipherMode()
    {
        return messageCipherMode;
    }

    /**
     * Only AES256CTR is accepted; it replaces both transformers with fresh, uninitialized
     * instances, so it has to be called before initializePayloadTransforms and again after any
     * reset.
     */
    protected void setMessageCipherMode(int messageCipherMode)
    {
        switch (messageCipherMode)
        {
            case WtcMessageCipherMode.AES256CTR:
            {
                payloadDecryptor = new WtcPayloadTransformerAes256Counter();
                payloadEncryptor = new WtcPayloadTransformerAes256Counter();
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Unsupported WtcMessageCipherMode=" + messageCipherMode);
            }
        }

        // Stored only after the switch succeeds, so an unsupported mode leaves the previous mode
        // and transformers in place.
        this.messageCipherMode = messageCipherMode;
    }

    protected WtcKexCryptoBase()
    {
        // reset leaves both transformers null and the mode is Unknown, so
        // initializePayloadTransforms throws IllegalArgumentException until a subclass sets a
        // supported mode.
        reset();
        messageCipherMode = WtcMessageCipherMode.Unknown; // Set default value!
    }

    /**
     * Drops all key material and makes encryptPayload and decryptPayload no-ops; messageCipherMode
     * is left as it was.
     */
    protected void reset()
    {
        isInitialized = false;

        masterKey = null;
        ivLocalToRemote = null;
        ivRemoteToLocal = null;
        payloadDecryptor = null;
        payloadEncryptor = null;
    }

    protected static String cipherModeToString(int messageCipherMode)
    {
        // Indexes names directly, so a value outside 0..1 throws ArrayIndexOutOfBoundsException.
        return WtcMessageCipherMode.names[messageCipherMode];
    }

    /**
     * Case-sensitive linear search: "AES256-CTR" gives 0 and "Unknown" gives 1, which
     * setMessageCipherMode would then reject; null or unmatched text falls through to the
     * exception.
     */
    protected static int parseCipherMode(String messageCipherMode)
    {
        int result;
        String names[] = WtcMessageCipherMode.names;
        for (result = 0; result < names.length; ++result)
        {
            if (names[result].equals(messageCipherMode))
            {
                return result;
            }
        }

        throw new IllegalArgumentException("Could not parse a value for messageCipherMode=\"" + messageCipherMode + "\"");
    }

    /**
     * Rewrites a payload range in place, keyed by a sequence number; workingBlockBuffer is
     * caller-supplied scratch space of getBlockLength bytes.
     */
    public interface IWtcPayloadTransformer
    {
        void initialize(IWtcTransformer[] transformers, byte[] iv) throws WtcKexCryptoException;

        void transformPayload(long extendedSequenceNumber,
                              byte[] messageBuffer, int payloadOffset, int payloadLength,
                              byte[] workingBlockBuffer) throws WtcKexCryptoException;

        int getBlockLength();
    }

    /**
     * The four-argument form processes one block between buffers; the three-argument form returns
     * a new array for a range.
     */
    public interface IWtcTransformer
    {
        void transform(byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset) throws WtcKexCryptoException;

        byte[] transform(byte[] inputBuffer, int offset, int length) throws WtcKexCryptoException;
    }

    /**
     * Gives the local public key to send and computes the shared secret from the peer's public
     * key.
     */
    public interface IWtcDhKeyPair
    {
        byte[] getDHPublicKeyBytes() throws WtcKexCryptoException;

        byte[] calculateAgreement(byte[] y) throws WtcKexCryptoException;
    }

    // GLOSSARY:
    // P = Diffie-Hellmen (DH) prime
    // G = Diffie-Hellmen (DH) generator
    // F = Diffie-Hellmen (DH) public key "g^a" mod p
    // E = Diffie-Hellmen (DH) public key "g^b" mod p

    protected byte[] ivLocalToRemote;
    protected byte[] ivRemoteToLocal;
    private IWtcPayloadTransformer payloadDecryptor;
    private IWtcPayloadTransformer payloadEncryptor;

    private boolean isInitialized;

    protected static final byte VERSION = 0x01;
    /**
     * Four-byte magic plus version that findKeyAndThrowExceptionIfNotValidInput compares with the
     * request header.
     */
    protected static final byte HEADER[] = {'k', 'e', 'X', VERSION};

    public static final int BLOCK_LENGTH = 16;

    protected byte[] masterKey;    // AES-256

    /**
     * Requires the stream to have been read exactly to its end, with readStart..readStop covering
     * the whole message and the MAC as its last length-prefixed field. The HMAC covers readStart
     * up to the MAC's 2-byte prefix: readStart 0, readStop 100 and a 32-byte MAC hash 66 bytes.
     * The key is returned so the caller can sign its reply with it.
     */
    protected byte[] throwExceptionIfNotValidInput(IWtcMemoryStream inputStream,
                                                   int readStart, int readStop,
                                                   byte[] key,
                                                   byte[] macSpecified)
            throws WtcKexCryptoException
    {
        int inputLength = inputStream.getLength();
        if (readStop != inputLength)
        {
            throw new IllegalArgumentException((inputLength - readStop) + " unread bytes in inputStream");
        }

        int messageNoHashLength = readStop - readStart - (macSpecified.length + 2); // Excludes the MAC and its 2-byte length prefix.

        byte[] macComputed = WtcCryptoUtilPlatform.HMACSHA256(key, inputStream.getBuffer(), readStart, messageNoHashLength);
        if (!WtcArraysPlatform.equals(macComputed, macSpecified))
        {
            throw new IllegalArgumentException("Specified MAC does not equal computed/expected MAC");
        }

        return key;
    }

    protected byte[] findKeyAndThrowExceptionIfNotValidInput(byte[] header,
                                                             String keyGroupId,
                                                             IWtcMemoryStream inputStream,
                                                             int readStart, int readStop,
                                                             byte[] macSpecified)
            throws WtcKexCryptoException
    {
        // The header is checked before the key lookup, so a wrong magic or version fails without
        // computing any HMAC.
        if (!WtcArraysPlatform.equals(header, HEADER))
        {
            throw new IllegalArgumentException("KEX header invalid");
        }

        byte[] key = findKey(keyGroupId);

        return throwExceptionIfNotValidInput(inputStream,
                                             readStart, readStop,
                                             key,
                                             macSpecified);
    }

    //region general crypto
    protected static final byte IV_ZERO[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public abstract static class WtcTransformerAes256EcbBase implements IWtcTransformer
    {
        public static final int BLOCK_LENGTH = 16;
    }
    //endregion

    //region keys
    protected byte[] encryptKeys(byte[] masterKey, byte[][] keysClientToServer, byte[][] keysServerToClient) throws WtcKexCryptoException
    {
        // Writes all client-to-server keys, then all server-to-client keys, and encrypts the
        // concatenation with AES-256 ECB under masterKey; decryptKeys relies on this order. Two
        // 32-byte keys each way give 128 plaintext bytes.
        Assert.assertEquals("keysClientToServer.length != keysServerToClient.length", keysClientToServer.length, keysServerToClient.length);

        ByteArrayOutputStream streamKeys = new ByteArrayOutputStream();
        for (int iKey = 0, numKeys = keysClientToServer.length; iKey < numKeys; ++iKey)
        {
            byte[] key = keysClientToServer[iKey];
            streamKeys.write(key, 0, key.length);
        }

        for (int iKey = 0, numKeys = keysServerToClient.length; iKey < numKeys; ++iKey)
        {
            byte[] key = keysServerToClient[iKey];
            streamKeys.write(key, 0, key.length);
        }

        WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb encryptor = new WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb(masterKey);

        byte[] keysDecrypted = streamKeys.toByteArray();
        byte[] keysEncrypted = encryptor.transform(keysDecrypted, 0, keysDecrypted.length);

        return keysEncrypted;
    }

    /**
     * Inverse of encryptKeys: client-to-server key i starts at i*numBytesPerKey and
     * server-to-client key i at numKeys*numBytesPerKey plus that; with numKeys 2 and 32 bytes they
     * sit at 0, 32 and 64, 96. Both arrays need room for numKeys entries.
     */
    protected void decryptKeys(byte[] masterKey, int numKeys, int numBytesPerKey, byte[] keysEncrypted, byte[][] keysClientToServer, byte[][] keysServerToClient) throws WtcKexCryptoException, IOException
    {
        Assert.assertEquals("keysClientToServer.length != keysServerToClient.length", keysClientToServer.length, keysServerToClient.length);

        WtcCryptoUtilPlatform.WtcDecryptorAes256Ecb decryptor = new WtcCryptoUtilPlatform.WtcDecryptorAes256Ecb(masterKey);

        byte[] keysDecrypted = decryptor.transform(keysEncrypted, 0, keysEncrypted.length);

        int baseOffset = 0;
        for (int iKey = 0, count = numKeys; iKey < count; ++iKey)
        {
            byte[] key = WtcArraysPlatform.copy(keysDecrypted, (iKey * numBytesPerKey) + baseOffset, numBytesPerKey);
            keysClientToServer[iKey] = key;
        }

        baseOffset = (numKeys * numBytesPerKey);
        for (int iKey = 0, count = numKeys; iKey < count; ++iKey)
        {
            byte[] key = WtcArraysPlatform.copy(keysDecrypted, (iKey * numBytesPerKey) + baseOffset, numBytesPerKey);
            keysServerToClient[iKey] = key;
        }
    }
    //endregion

    //region initialize
    protected void initializePayloadTransforms(byte[] ivLocalToRemote, byte[][] keysLocalToRemote, byte[] ivRemoteToLocal, byte[][] keysRemoteToLocal, int side) throws WtcKexCryptoException
    {
        // Remote-to-local keys and IV feed payloadDecryptor and local-to-remote ones feed
        // payloadEncryptor, so each side passes its own directions.
        Assert.assertEquals("keysLocalToRemote.length != keysRemoteToLocal.length", keysLocalToRemote.length, keysRemoteToLocal.length);

        int numKeys = keysLocalToRemote.length;
        IWtcTransformer decryptors[] = new IWtcTransformer[numKeys];
        IWtcTransformer encryptors[] = new IWtcTransformer[numKeys];
        byte[] nonceDecryptor;
        byte[] nonceEncryptor;
        switch (messageCipherMode)
        {
            case WtcMessageCipherMode.AES256CTR:
            {
                nonceDecryptor = ivRemoteToLocal;
                for (int iTransformer = 0; iTransformer < numKeys; ++iTransformer)
                {
                    byte[] key = keysRemoteToLocal[iTransformer];
                    // Counter mode runs the block cipher forward in both directions, so decryptors
                    // are built as ECB encryptors too, the only type the counter transformer
                    // accepts.
                    IWtcTransformer transform = new WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb(key);
                    decryptors[iTransformer] = transform;
                }

                nonceEncryptor = ivLocalToRemote;
                for (int iTransformer = 0; iTransformer < numKeys; ++iTransformer)
                {
                    byte[] key = keysLocalToRemote[iTransformer];
                    IWtcTransformer transform = new WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb(key);
                    encryptors[iTransformer] = transform;
                }

                break;
            }

            default:
            {
                throw new IllegalArgumentException("Unsupported WtcMessageCipherMode=" + messageCipherMode);
            }
        }

        // Needs both transformers created by setMessageCipherMode; isInitialized is set only after
        // both initializations succeed.
        payloadDecryptor.initialize(decryptors, nonceDecryptor);
        payloadEncryptor.initialize(encryptors, nonceEncryptor);

        isInitialized = true;
    }
    //endregion

    //region transforms
    public void decryptPayload(long extendedSequenceNumber, WtcpMessage message, byte[] workingBlockBuffer) throws WtcKexCryptoException
    {
        // Messages not flagged for encryption, or handled before initialization, pass through
        // unchanged.
        if (isInitialized && message.getShouldBeCrypted())
        {
            WtcpHeader header = message.getHeader();
            int payloadOffset = header.getPayloadOffset();
            int payloadLength = header.getPayloadLength();

            byte messageBuffer[] = message.stream.getBuffer();
            decryptPayload(extendedSequenceNumber, messageBuffer, payloadOffset, payloadLength, workingBlockBuffer);
        }
    }

    /**
     * Transforms messageBuffer in place over payloadOffset..payloadOffset+payloadLength.
     */
    protected void decryptPayload(long extendedSequenceNumber, byte[] messageBuffer, int payloadOffset, int payloadLength, byte[] workingBlockBuffer) throws WtcKexCryptoException
    {
        if (isInitialized)
        {
            payloadDecryptor.transformPayload(extendedSequenceNumber, messageBuffer, payloadOffset, payloadLength, workingBlockBuffer);
        }
    }

    /**
     * Mirror of the public decryptPayload using the local-to-remote transformer; the receiver must
     * decrypt with the same extended sequence number to regenerate the keystream.
     */
    public void encryptPayload(long extendedSequenceNumber, WtcpMessage message, byte[] workingBlockBuffer) throws WtcKexCryptoException
    {
        if (isInitialized && message.getShouldBeCrypted())
        {
            WtcpHeader header = message.getHeader();
            int payloadOffset = header.getPayloadOffset();
            int payloadLength = header.getPayloadLength();

            byte messageBuffer[] = message.stream.getBuffer();
            encryptPayload(extendedSequenceNumber, messageBuffer, payloadOffset, payloadLength, workingBlockBuffer);
        }
    }

    protected void encryptPayload(long extendedSequenceNumber, byte[] messageBuffer, int payloadOffset, int payloadLength, byte[] workingBlockBuffer) throws WtcKexCryptoException
    {
        if (isInitialized)
        {
            payloadEncryptor.transformPayload(extendedSequenceNumber, messageBuffer, payloadOffset, payloadLength, workingBlockBuffer);
        }
    }
    //endregion

    //region stream reading and writing
    protected static byte[] readByteArray(IWtcMemoryStream inputStream) throws IOException
    {
        // Reads the 2-byte length that writeByteArray writes, then that many bytes from the
        // current position.
        int payloadLength = inputStream.readInt16();
        byte[] value = new byte[payloadLength];
        inputStream.read(value, 0, payloadLength);
        return value;
    }

    protected static void writeByteArray(IWtcMemoryStream outputStream, byte[] value) throws IOException
    {
        // Null and empty arrays both become a zero length with no body, so either reads back as an
        // empty array.
        int payloadLength = (null == value) ? 0 : value.length;
        outputStream.writeInt16((short) payloadLength);

        if (payloadLength > 0)
        {
            outputStream.write(value, 0, payloadLength);
        }
    }

    protected static String readString(IWtcMemoryStream inputStream) throws IOException
    {
        byte value[] = readByteArray(inputStream);
        // An empty array becomes "", so a null or empty string written by writeString reads back
        // as "".
        return (null == value || value.length == 0) ? "" : WtcString.getString(value, 0, value.length);
    }

    protected static void writeString(IWtcMemoryStream outputStream, String value) throws IOException
    {
        // getBytes uses the platform default charset, the same default that findKey uses for
        // DEFAULT_KEY.
        byte bytes[] = WtcString.isNullOrEmpty(value) ? null : value.getBytes();
        writeByteArray(outputStream, bytes);
    }
    //endregion
}
