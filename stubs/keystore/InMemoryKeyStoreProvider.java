/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric has none of: a plain in-memory JCA
 * provider under that name, with a KeyStore of secret keys and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and keeps the key under its alias. The JDK's AES/GCM does the cipher work.
 * Installed as Android installs its own: Security.addProvider(new InMemoryKeyStoreProvider());
 * a new instance holds no keys.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class InMemoryKeyStoreProvider extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public InMemoryKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    private final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        // Keys come only from the KeyGenerator, and nothing is written out.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            // Only the spec's key size and alias are read here. The device keystore keeps key
            // material inside and enforces the spec's purposes and block modes. This stub instead
            // returns a plain SecretKeySpec whose bytes getEncoded exposes and which any JDK
            // cipher accepts.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
