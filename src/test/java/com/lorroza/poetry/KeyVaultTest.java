/*
 * Tests KeyVault.protect in both directions against the in-memory keystore stub. Passing false
 * seals a record and passing true opens one. The tests check the sealed layout and each way a
 * record is refused, including refusal before any key exists.
 */
package com.lorroza.poetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import keystore.InMemoryKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyVaultTest {
    // As Android installs its keystore provider at process start; a new one holds no key.
    @Before public void installKeyStore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new InMemoryKeyStoreProvider());
    }

    @Test public void recordRoundTrips() throws Exception {
        byte[] record = "0123456789".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = KeyVault.protect(record, false);
        // The 10-byte record grows by 29 bytes, and its first byte is the version, 1.
        assertEquals(39, sealed.length);
        assertEquals(1, sealed[0]);
        assertArrayEquals(record, KeyVault.protect(sealed, true));
    }

    @Test public void badRecordsAreRefused() throws Exception {
        // Opening a record before anything has been sealed throws IllegalStateException. The alias
        // check below shows that this attempt does not create a key either.
        assertThrows(IllegalStateException.class, () -> KeyVault.protect(new byte[39], true));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertFalse(store.containsAlias("LorrozaPoetry.local.v1"));

        byte[] sealed = KeyVault.protect(new byte[10], false);
        // Cutting the sealed record to 28 bytes, fewer than the 29 that sealing added, is refused
        // as a bad argument rather than as a cipher failure.
        assertThrows(IllegalArgumentException.class, () -> KeyVault.protect(Arrays.copyOf(sealed, 28), true));
        byte[] version = sealed.clone();
        version[0] = 2;
        // Changing the version byte to 2 is rejected before any decryption.
        assertThrows(IllegalArgumentException.class, () -> KeyVault.protect(version, true));
        byte[] changed = sealed.clone();
        // Flipping one bit inside the sealed body makes authentication fail with a
        // GeneralSecurityException instead of returning altered bytes.
        changed[20] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> KeyVault.protect(changed, true));
    }
}
