/*
 * Encrypts or decrypts bytes with an AES-256 GCM key kept in the Android Keystore under a fixed
 * alias, creating the key on first encryption. Output is a version byte 1, then the 12-byte IV,
 * then the ciphertext with its 16-byte tag. A fixed associated-data string is bound in both
 * directions, and the method is synchronized so concurrent callers do not race to create the key.
 */
package com.lorroza.poetry;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeyVault {
    private static final String ALIAS = "LorrozaPoetry.local.v1";

    public static synchronized byte[] protect(byte[] input, boolean decrypt) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            // Decrypting needs the key that encrypted the data, so a missing key is an error
            // rather than a reason to make a new one.
            if (decrypt) throw new IllegalStateException("本机密钥不可用，无法恢复加密记录。");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }

        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (decrypt) {
            // 29 bytes is the smallest valid record: 1 version byte, 12 IV bytes and a 16-byte tag
            // for empty plaintext; a 5-byte plaintext gives 34 bytes.
            if (input.length < 29 || input[0] != 1) throw new IllegalArgumentException("本机加密数据格式无效。");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(input, 1, 13)));
        } else {
            // No IV is supplied, since randomized encryption is required; the cipher picks a fresh
            // one, read back below through getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        // Must match between encryption and decryption, or doFinal fails the tag check and throws.
        cipher.updateAAD("WeiyanPoetry/local/v1".getBytes(StandardCharsets.UTF_8));
        byte[] result = cipher.doFinal(decrypt ? Arrays.copyOfRange(input, 13, input.length) : input);
        if (decrypt) return result;
        byte[] output = new byte[13 + result.length];
        output[0] = 1;
        System.arraycopy(cipher.getIV(), 0, output, 1, 12);
        System.arraycopy(result, 0, output, 13, result.length);
        return output;
    }
}
