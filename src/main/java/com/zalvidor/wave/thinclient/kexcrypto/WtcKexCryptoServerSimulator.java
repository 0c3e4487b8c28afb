/*
 * Plays the server side of the key exchange against a request held in memory.
 * simulateServerResponse parses the request, verifies its header and MAC, answers the client's DH
 * value E with its own F, hashes the shared secret with SHA-256 into the master key, generates
 * random IVs and numKeys AES-256 keys per direction, initializes this object's transformers as the
 * server, and returns a MAC-signed response stream. Keys travel encrypted under the master key,
 * and the response MAC uses the same HMAC key that verified the request. On any failure the state
 * is reset and a WtcKexCryptoException is thrown.
 */
package com.zalvidor.wave.thinclient.kexcrypto;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

import junit.framework.Assert;

public class WtcKexCryptoServerSimulator extends WtcKexCryptoBase
{
    public static final String TAG = WtcLog.TAG(WtcKexCryptoServerSimulator.class);

    /**
     * Fixed per instance and written into the response so the client knows how many keys to
     * unwrap.
     */
    private final short numKeys;
    private final short numBytesPerKey;

    public static final int BYTES_PER_BLOCK = 16;

    public WtcKexCryptoServerSimulator(short numKeys)
    {
        // Creates the payload transformers up front; simulateServerResponse recreates them after
        // its reset.
        setMessageCipherMode(WtcMessageCipherMode.AES256CTR);
        this.numKeys = numKeys;
        this.numBytesPerKey = 256 / 8; // AES-256
    }

    protected static byte[] generateIV()
    {
        return WtcCryptoUtilPlatform.getRandomBytes(BYTES_PER_BLOCK);
    }

    protected static byte[] generateKey(int numBytesPerKey)
    {
        return WtcCryptoUtilPlatform.getRandomBytes(numBytesPerKey);
    }

    /**
     * Fills entries 0..numKeys-1 of both arrays with independent random keys, so each array needs
     * at least numKeys slots.
     */
    protected void generateKeys(int numKeys, int numBytesPerKey, byte[][] keysClientToServer, byte[][] keysServerToClient)
    {
        for (int iKey = 0; iKey < numKeys; ++iKey)
        {
            byte[] key = generateKey(numBytesPerKey);
            keysClientToServer[iKey] = key;
            key = generateKey(numBytesPerKey);
            keysServerToClient[iKey] = key;
        }
    }

    public IWtcMemoryStream simulateServerResponse(IWtcMemoryStream inputStream) throws WtcKexCryptoException
    {
        WtcLog.info(TAG, "+simulateServerResponse");
        IWtcMemoryStream outputStream;
        try
        {
            // Clears any earlier exchange, so a failure part way through leaves the object
            // uninitialized.
            reset();

            //region process Kex request already sent from client
            int readStart;
            int readStop;

            // Captured before the header so the MAC check covers the request from its first byte.
            readStart = inputStream.getPosition();
            //   region read the request
            byte header[] = new byte[HEADER.length];
            // Field order must match the client's writer: header, int32 cookie, keyGroupId,
            // capabilities, G, P, E, MAC1; the cookie and capabilities are only logged.
            inputStream.read(header, 0, header.length);
            WtcLog.info(TAG, "header=" + WtcString.toHexString(header));

            int cookie = inputStream.readInt32();
            WtcLog.info(TAG, "cookie=" + cookie);

            String keyGroupId = readString(inputStream);
            WtcLog.info(TAG, "keyGroupId=" + keyGroupId);

            String capabilities = readString(inputStream);
            WtcLog.info(TAG, "capabilities=" + capabilities);

            byte[] G = readByteArray(inputStream);
            WtcLog.info(TAG, "G(" + G.length + ")=" + WtcString.toHexString(G));

            byte[] P = readByteArray(inputStream);
            WtcLog.info(TAG, "P(" + P.length + ")=" + WtcString.toHexString(P));

            byte[] E = readByteArray(inputStream);
            WtcLog.info(TAG, "E(" + E.length + ")=" + WtcString.toHexString(E));

            byte[] MAC1 = readByteArray(inputStream);
            WtcLog.info(TAG, "MAC1(" + MAC1.length + ")=" + WtcString.toHexString(MAC1));

            // Position after MAC1; the check requires this to equal the stream length.
            readStop = inputStream.getPosition();
            //   endregion
            //endregion

            // NOW, CHECK MAC *****************************************************************
            byte[] hmacKey = findKeyAndThrowExceptionIfNotValidInput(header, keyGroupId,
                    inputStream, readStart, readStop,
                    MAC1);
            WtcLog.info(TAG, "hmacKey(" + hmacKey.length + ")");

            WtcLog.info(TAG, "numKeys=" + numKeys);
            WtcLog.info(TAG, "numBytesPerKey=" + numBytesPerKey);

            // F                                                       // g ^ a modulo p
            WtcDhKeyPairPlatform dhkp = new WtcDhKeyPairPlatform(P, G);
            // Builds a key pair over the client's P and G, so F shares the group of E.
            byte[] F = dhkp.getDHPublicKeyBytes();
            WtcLog.info(TAG, "F(" + F.length + ")=" + WtcString.toHexString(F));

            // sharedSecret
            byte[] sharedSecret = dhkp.calculateAgreement(E);
            WtcLog.info(TAG, "sharedSecret(" + sharedSecret.length + ")");

            // masterKey
            masterKey = WtcCryptoUtilPlatform.SHA256(sharedSecret);
            WtcLog.info(TAG, "masterKey(" + masterKey.length + ")");

            // Cipher-mode for the entire message
            setMessageCipherMode(WtcMessageCipherMode.AES256CTR);    // the cipher mode is always forced
            String messageCipherMode = cipherModeToString(getMessageCipherMode());
            WtcLog.info(TAG, "messageCipherMode=" + messageCipherMode);

            // clientNonce
            byte[] ivClientToServer = generateIV();
            WtcLog.info(TAG, "ivClientToServer(" + ivClientToServer.length + ")=" + WtcString.toHexString(ivClientToServer));

            // serverNonce
            byte[] ivServerToClient = generateIV();
            WtcLog.info(TAG, "ivServerToClient(" + ivServerToClient.length + ")=" + WtcString.toHexString(ivServerToClient));

            Assert.assertEquals("ivClientToServer.length != ivServerToClient.length", ivClientToServer.length, ivServerToClient.length);

            // NOW, initialize()
            ivLocalToRemote = ivServerToClient;
            ivRemoteToLocal = ivClientToServer;
            byte[][] keysClientToServer = new byte[numKeys][];
            byte[][] keysServerToClient = new byte[numKeys][];

            WtcLog.info(TAG, "Keys generating...");
            generateKeys(numKeys, numBytesPerKey, keysClientToServer, keysServerToClient);
            WtcLog.info(TAG, "Keys generated!");

            WtcLog.info(TAG, "PayloadTransforms initializing (this can take awhile)...");
            // The server encrypts with server-to-client keys and decrypts with client-to-server
            // keys.
            initializePayloadTransforms(ivServerToClient, keysServerToClient, ivClientToServer, keysClientToServer, WtcCipherSide.Server);
            WtcLog.info(TAG, "PayloadTransforms initialized!");

            // keysEncrypted
            byte keysEncrypted[] = encryptKeys(masterKey, keysClientToServer, keysServerToClient);
            WtcLog.info(TAG, "keysEncrypted(" + keysEncrypted.length + ")=" + WtcString.toHexString(keysEncrypted));

            //region respond to client
            outputStream = new WtcMemoryStream();
            // Response layout: numBytesPerKey, numKeys, F, mode name, client IV, server IV,
            // wrapped keys, then MAC2 last.
            outputStream.writeInt16(numBytesPerKey);
            outputStream.writeInt16(numKeys);
            writeByteArray(outputStream, F);
            writeString(outputStream, messageCipherMode);
            writeByteArray(outputStream, ivClientToServer);
            writeByteArray(outputStream, ivServerToClient);
            writeByteArray(outputStream, keysEncrypted);

            // MAC2
            byte[] MAC2 = WtcCryptoUtilPlatform.HMACSHA256(hmacKey,
                    outputStream.getBuffer(), 0, (int) outputStream.getLength());
            WtcLog.info(TAG, "MAC2(" + MAC2.length + ")=" + WtcString.toHexString(MAC2));

            writeByteArray(outputStream, MAC2);

            outputStream.setPosition(0); // Seek back to beginning!
            //endregion
        }
        catch (WtcKexCryptoException e)
        {
            WtcLog.error(TAG, "EXCEPTION: processKexResponse", e);
            reset();
            throw e;
        }
        catch (Exception e)
        {
            WtcLog.error(TAG, "EXCEPTION: simulateServerResponse", e);
            reset();
            throw new WtcKexCryptoException("simulateServerResponse", e);
        }
        finally
        {
            WtcLog.info(TAG, "-simulateServerResponse");
        }

        return outputStream;
    }
}
