/*
 * Performs a Diffie-Hellman key exchange, then AES-GCM encryption and decryption of frame bodies
 * for one connection. The three step methods must run in order. The first makes a 2048-bit key
 * pair and returns the public key to send. The second takes the peer's public key, derives a
 * shared AES key and returns a proof of it, and the third checks the peer's proof. encrypt and
 * decrypt use the derived key, so they work only after the second step.
 */
package tmax.webt.io;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tmax.webt.util.WebtConnectionID;

public class TmaxDHClient {
    private final WebtConnectionID connectionID;
    private final SecureRandom random = new SecureRandom();
    private KeyPair keyPair;
    private byte[] peerKey;
    private SecretKeySpec key;

    public TmaxDHClient(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
    }

    // this end's public key
    public byte[] _1stStepOf3Steps() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        return keyPair.getPublic().getEncoded();
    }

    // takes the peer's public key, derives the key and proves it
    public byte[] _2stStepOf3Steps(byte[] peerKey) throws GeneralSecurityException {
        this.peerKey = peerKey;
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(peerKey)), true);
        // The raw shared secret is hashed with SHA-256, giving a 32-byte AES-256 key whatever the
        // secret's length.
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
        return proof(keyPair.getPublic().getEncoded());
    }

    // checks the peer's proof
    public void _3stStepOf3Steps(byte[] peerProof) throws GeneralSecurityException {
        // Each side sends an HMAC of its own public key, so the peer's proof must equal the HMAC
        // of the peer's key; isEqual compares in constant time.
        if (!MessageDigest.isEqual(proof(peerKey), peerProof))
            throw new GeneralSecurityException(connectionID + " key exchange failed");
    }

    private byte[] proof(byte[] publicKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(publicKey);
    }

    byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Output is the 12-byte random IV followed by ciphertext with a 16-byte tag, so 100 input
        // bytes give 12 + 116 = 128.
        return ByteBuffer.allocate(iv.length + cipher.getOutputSize(data.length)).put(iv).put(cipher.doFinal(data)).array();
    }

    byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV; a tampered body or wrong key fails the tag check with a
        // GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
