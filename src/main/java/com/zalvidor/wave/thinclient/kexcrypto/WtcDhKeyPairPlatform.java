package com.zalvidor.wave.thinclient.kexcrypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * A Diffie-Hellman key pair made by the platform JCE provider for caller-supplied P and G. The
 * keys are fixed at construction.
 */
public class WtcDhKeyPairPlatform implements WtcKexCryptoBase.IWtcDhKeyPair {
    protected static final String DIFFIE_HELLMAN = "DH";

    private final DHPrivateKey dhLocalPrivateKey;
    private final DHPublicKey dhLocalPublicKey;

    /**
     * Platform/JCE-specific constructor which creates the P/G-specified
     * Diffie-Hellman key pair.
     *
     * @param P the unsigned big-endian P value
     * @param G the unsigned big-endian G value
     *
     * @throws WtcKexCryptoBase.WtcKexCryptoException on error.
     */
    public WtcDhKeyPairPlatform(final byte[] P, final byte[] G) throws WtcKexCryptoBase.WtcKexCryptoException {
        try {
            final KeyPairGenerator dhkpg = KeyPairGenerator.getInstance(DIFFIE_HELLMAN);
            // Signum 1 reads the bytes as unsigned, so a set top bit does not make P or G
            // negative.
            final DHParameterSpec dhps = new DHParameterSpec(new BigInteger(1, P), new BigInteger(1, G));
            dhkpg.initialize(dhps);

            final KeyPair dhkp = dhkpg.generateKeyPair();

            dhLocalPrivateKey = (DHPrivateKey) dhkp.getPrivate();
            dhLocalPublicKey = (DHPublicKey) dhkp.getPublic();
        }
        catch (final Exception e) {
            // Any failure, including an unknown algorithm or unusable parameters, is wrapped in
            // the one exception type.
            throw new WtcKexCryptoBase.WtcKexCryptoException("new WtcDhKeyPairPlatform(...)", e);
        }
    }

    /**
     * @return the local-side public key as bytes.
     */
    @Override
    public byte[] getDHPublicKeyBytes() {
        // toByteArray is two's complement, so a leading zero byte appears when Y's top bit is set.
        // A peer reading the bytes as unsigned gets the same value.
        return dhLocalPublicKey.getY().toByteArray();
    }

    /**
     * Calculates the shared agreement between this key pair and the key pair
     * of the specified public key on the remote side.
     *
     * @param remotePublicKey unsigned big-endian bytes of the remote side's public key
     *
     * @return the shared key agreement bytes.
     *
     * @throws WtcKexCryptoBase.WtcKexCryptoException if something goes wrong
     */
    @Override
    public byte[] calculateAgreement(byte[] remotePublicKey) throws WtcKexCryptoBase.WtcKexCryptoException {
        // Read as unsigned, matching the form of the local public key bytes.
        final BigInteger y = new BigInteger(1, remotePublicKey);
        final KeyFactory dhKeyFactory;

        try {
            dhKeyFactory = KeyFactory.getInstance(DIFFIE_HELLMAN);
        }
        catch (final NoSuchAlgorithmException e) {
            throw new WtcKexCryptoBase.WtcKexCryptoException("WtcDhKeyPairPlatform.calculateAgreement(...)", e);
        }

        // The remote key is rebuilt with the local P and G, so both sides must share the same
        // group.
        final DHParameterSpec dhParameterSpec = dhLocalPrivateKey.getParams();
        final BigInteger p = dhParameterSpec.getP();
        final BigInteger g = dhParameterSpec.getG();
        final DHPublicKeySpec dhRemotePublicKeySpec = new DHPublicKeySpec(y, p, g);
        final DHPublicKey dhRemotePublicKey;

        try {
            dhRemotePublicKey = (DHPublicKey) dhKeyFactory.generatePublic(dhRemotePublicKeySpec);
        }
        catch (InvalidKeySpecException e) {
            throw new WtcKexCryptoBase.WtcKexCryptoException("WtcDhKeyPairPlatform.calculateAgreement(...)", e);
        }

        final KeyAgreement dhKeyAgreement;

        try {
            dhKeyAgreement = KeyAgreement.getInstance(DIFFIE_HELLMAN);
        }
        catch (NoSuchAlgorithmException e) {
            throw new WtcKexCryptoBase.WtcKexCryptoException("WtcDhKeyPairPlatform.calculateAgreement(...)", e);
        }

        try {
            dhKeyAgreement.init(dhLocalPrivateKey);
            // True marks this as the last phase: two-party agreement needs only this one exchange.
            dhKeyAgreement.doPhase(dhRemotePublicKey, true);
        }
        catch (InvalidKeyException e) {
            throw new WtcKexCryptoBase.WtcKexCryptoException("WtcDhKeyPairPlatform.calculateAgreement(...)", e);
        }
        catch (IllegalStateException e) {
            throw new WtcKexCryptoBase.WtcKexCryptoException("WtcDhKeyPairPlatform.calculateAgreement(...)", e);
        }

        return dhKeyAgreement.generateSecret();
    }
}
