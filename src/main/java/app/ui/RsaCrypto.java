/*
 * Encrypts a packet's bytes with an RSA public key built from a raw modulus and a fixed public
 * exponent, using PKCS#1 v1.5 padding.
 */
package app.ui;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.job.PacketBuffer;

/**
 * RSA-шифрование.
 */
public class RsaCrypto {
    protected static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Шифрование сообщения. Открытая экспонента ключа равна 65535.
     * @param modulus Модуль открытого ключа шифрования.
     * @param packet Шифруемое сообщение.
     * @return Зашифрованное сообщение.
     */
    public static byte[] encryptWithRsa(byte[] modulus, PacketBuffer packet) throws
        InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        // The position is rewound, but the bytes encrypted are always 0 to getSize, whatever the
        // position.
        packet.setPosition(0);

        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading high bit does
        // not make the modulus negative.
        BigInteger bModulus = new BigInteger(1, modulus);
        BigInteger bExponent = new BigInteger("65535");
        PublicKey pKey = factory.generatePublic(new RSAPublicKeySpec(bModulus, bExponent));

        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pKey);

        // With PKCS#1 v1.5 padding the input may be at most the modulus length minus 11 bytes, or
        // doFinal throws IllegalBlockSizeException; the output is as long as the modulus.
        return cipher.doFinal(packet.getBuffer(), 0, packet.getSize());
    }
}
