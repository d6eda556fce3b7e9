/*
 * Stand-in for the Android device keystore ("AndroidKeyStore"), a plain stand-in: the device
 * keystore does not exist on the JVM, so the keystore crypto engine (mcbp.androidcrypto) cannot
 * create its keys there. This provider keeps the keys in memory, for the life of the process, and
 * offers only what that engine calls on Android 6 and newer: the key store (load, containsAlias,
 * getKey, setEntry, deleteEntry) and AES keys made from a KeyGenParameterSpec and stored under its
 * keystore alias. The keys are real JDK keys, used by the platform's ciphers and MACs. The host
 * (the tests, the example) calls install(); the SDK's own code does not know of it.
 */
package com.sylatix.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link Provider} named "AndroidKeyStore" that stands in for the device keystore.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    // One store for the process, as the device has one keystore for the app
    private static final Map<String, SecretKey> sKeys = Collections.synchronizedMap(new HashMap<>());

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /**
     * Registers the provider, replacing one registered earlier under the same name.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /**
     * The key store: secret keys by alias.
     */
    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the keys live in memory
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return sKeys.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("Only secret key entries are kept");
            }
            sKeys.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sKeys.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (sKeys) {
                return Collections.enumeration(new ArrayList<>(sKeys.keySet()));
            }
        }

        @Override
        public int engineSize() {
            return sKeys.size();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Use setEntry");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Use setEntry");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("No certificates are kept");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device keystore is not exported");
        }
    }

    /**
     * AES keys made from a {@link KeyGenParameterSpec} and kept under its keystore alias.
     */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {

        private String mAlias;
        private SecureRandom mRandom;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
            }
            mAlias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            mRandom = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The spec sets no key size: the keystore's default for AES, 128 bits
            byte[] keyBytes = new byte[16];
            mRandom.nextBytes(keyBytes);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            sKeys.put(mAlias, key);
            return key;
        }
    }
}
