/*
 * Implements the RC4 stream cipher: the constructor runs the key schedule into a 256-byte
 * permutation, and both apply methods XOR data with the keystream. index and counter carry over
 * between calls, so one instance yields one continuous keystream; decrypting requires a fresh
 * instance with the same key that processes the same bytes in the same order.
 */
package app.ui;

import java.security.SecureRandom;

/**
 * RC4 stream cipher - простая реализация.
 * RC4 полностью симметричен - применение операции дважды возвращает исходные данные.
 */
public class Rc4Cipher {
    /**
     * A permutation of 0..255, updated on every processed byte.
     */
    private final byte[] state;
    private final byte[] key;
    private final int keyLength;
    private int index = 0;
    private int counter = 0;

    public Rc4Cipher(byte[] key) {
        this.state = new byte[256];
        // The key is expanded to 256 bytes by repetition; the length check runs after these
        // allocations.
        this.key = new byte[256];

        // An empty key or one longer than 256 bytes is rejected.
        if (key.length < 1 || key.length > 256) {
            throw new IllegalArgumentException("key must be between 1 and 256 bytes");
        }
        this.keyLength = key.length;

        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
            this.key[i] = (byte) key[i % keyLength];
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Bytes are masked with 0xFF so arithmetic uses unsigned values 0..255.
            j = (j + (state[i] & 0xFF) + (this.key[i] & 0xFF)) & 0xFF;
            byte temp = state[j];
            state[j] = state[i];
            state[i] = temp;
        }
    }

    /**
     * Генерирует случайный 16-байтовый ключ для RC4
     */
    public static byte[] randomKey() {
        byte[] k = new byte[16];
        // 16 bytes from SecureRandom, a valid key length for the constructor.
        new SecureRandom().nextBytes(k);
        return k;
    }

    /**
     * Шифрование/дешифрование in-place
     */
    public void applyInPlace(byte[] data, int offset, int length) {
        // The loop also stops at data.length, so a length running past the array end is clipped
        // instead of throwing.
        for (int i = offset; i < offset + length && i < data.length; i++) {
            index = (index + 1) & 0xFF;
            counter = (counter + (state[index] & 0xFF)) & 0xFF;
            byte temp = state[index];
            state[index] = state[counter];
            state[counter] = temp;
            // The signed byte sum is masked with 0xFF, which gives the same index as an unsigned
            // sum mod 256.
            data[i] ^= state[(state[index] + state[counter]) & 0xFF];
        }
    }

    /**
     * Шифрование/дешифрование с выводом в отдельный буфер.
     * src[srcOffset..srcOffset+length) -> dest[0..length)
     */
    public void applyToOutput(byte[] src, byte[] dest, int srcOffset, int length) {
        for (int i = srcOffset; i < srcOffset + length && i < src.length; i++) {
            index = (index + 1) & 0xFF;
            counter = (counter + (state[index] & 0xFF)) & 0xFF;
            byte temp = state[index];
            state[index] = state[counter];
            state[counter] = temp;
            // dest is written from index 0, so it must hold at least as many bytes as are
            // processed.
            dest[i - srcOffset] = (byte) (src[i] ^ state[(state[index] + state[counter]) & 0xFF]);
        }
    }
}
