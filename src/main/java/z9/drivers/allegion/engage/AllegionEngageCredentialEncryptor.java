/*
 * Encrypts and decrypts credential blocks with AES-256 in CBC mode, with no padding and a zero IV.
 * A BitBuffer credential becomes bytes with bits reversed inside each byte. These are padded with
 * 0xFF to one 16-byte block and encrypted to exactly 16 bytes. Decryption returns the block with
 * its padding, and removeFFPadding strips the trailing 0xFF bytes. Both public entry points first
 * require the JCE policy to allow 256-bit AES and the key to be exactly 32 bytes.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import z9.drivers.access.dataformat.BitBuffer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class AllegionEngageCredentialEncryptor {

    /**
     * Encrypts the credential bits, FF-padded to 16 bytes, with the 32-byte site key.
     */
    public static byte[] encrypt(@NonNull BitBuffer bb, byte[] siteKeyBytes) throws Exception {
        return encrypt(to16BytesFFpadded(bb), siteKeyBytes);
    }

    public static byte[] encrypt(byte[] input16BytesFFpadded, byte[] siteKeyBytes) throws Exception {
        if (input16BytesFFpadded.length != 16)
            throw new IllegalArgumentException("Expected 16 bytes for input16BytesFFpadded: " + input16BytesFFpadded.length);

        // getMaxAllowedKeyLength reports below 256 under a restricted JCE policy, and the call
        // then fails before any key is built.
        int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
        if (maxKeyLen < 256)
            throw new RuntimeException("Max encryption key length: " + maxKeyLen);
        
        if (siteKeyBytes.length != 32)
            throw new IllegalArgumentException("Expected 32 bytes for site key: " + siteKeyBytes.length);
        
        SecretKey key = new SecretKeySpec(siteKeyBytes, 0, siteKeyBytes.length, "AES");

        // With a zero IV and a single block, equal plaintext blocks under one key always give
        // equal ciphertext.
        byte[] IV = new byte[16]; // CBC IV of 16 zero bytes
        return encrypt(input16BytesFFpadded, key, IV);
    }

    private static byte[] encrypt(byte[] plaintext, SecretKey key, byte[] IV) throws Exception {
        // NoPadding requires a length that is a multiple of 16, which the 16-byte check above
        // ensures.
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        final SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(IV);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] cipherText = cipher.doFinal(plaintext);
        return cipherText;
    }

    //convert to a 16-byte FF-padded block, bits reversed within each byte
    @NonNull
    static byte[] to16BytesFFpadded(@NonNull BitBuffer bb) {
        return to16BytesFFpadded(bb.getBytes_ReverseBitsWithinByte());
    }

    @NonNull
    public static byte[] to16BytesFFpadded(@NonNull byte[] bytes) {
        // An input longer than 16 bytes is rejected. An input of exactly 16 gets no padding, and
        // an empty one becomes sixteen 0xFF bytes. Example: for 5 input bytes, indexes 5 to 15
        // become 0xFF, which is 11 pad bytes.
        if (bytes.length > 16) {
            throw new IllegalArgumentException("to16ByteFFpadded.length too long: " + bytes.length);
        }

        byte[] ffPadded = new byte[16];
        System.arraycopy(bytes, 0, ffPadded, 0, bytes.length);
        for(int i=bytes.length; i<16; i++)
            ffPadded[i] = (byte)0xFF;
        return ffPadded;
    }

    /**
     * Decrypts the input with the 32-byte site key; the result keeps its FF padding.
     */
    public static byte[] decrypt(byte[] inputBytes, byte[] siteKeyBytes) throws Exception {
        // The ciphertext length is not checked here. doFinal throws for a length that is not a
        // multiple of 16, and a longer multiple decrypts as chained CBC blocks.
        int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
        if (maxKeyLen < 256)
            throw new RuntimeException("Max encryption key length: " + maxKeyLen);
        
        if (siteKeyBytes.length != 32)
            throw new IllegalArgumentException("Expected 32 bytes for site key: " + siteKeyBytes.length);
        
        SecretKey key = new SecretKeySpec(siteKeyBytes, 0, siteKeyBytes.length, "AES");

        byte[] IV = new byte[16]; // CBC IV of 16 zero bytes
        return decrypt(inputBytes, key, IV);
    }
    

    private static byte[] decrypt(byte[] ciphertext, SecretKey key, byte[] IV) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        final SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(IV);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] plainText = cipher.doFinal(ciphertext);
        return plainText;
    }


    @NonNull
    public static byte[] removeFFPadding(@NonNull byte[] bytes) {
        int endIndex = bytes.length;
        // Scans back from the end while bytes equal 0xFF. Example: [0x12, 0x34, 0xFF, 0xFF] gives
        // endIndex 2 and the result [0x12, 0x34]. A trailing data byte of 0xFF cannot be told
        // apart from padding and is removed too, and an all-0xFF input yields an empty array.
        while(endIndex > 0 && bytes[endIndex - 1] == (byte)0xFF)
            endIndex--;

        // With no trailing 0xFF the same array instance is returned, not a copy.
        if (endIndex == bytes.length)
            return bytes;

        byte[] result = new byte[endIndex];
        System.arraycopy(bytes, 0, result, 0, endIndex);

        return result;
    }
}
