/*
 * Stand-in for the Android device key store, which Robolectric does not have. On a device the
 * platform installs these providers; here the host part (the start example, the tests) calls
 * install() before and uninstall() after:
 * - "AndroidKeyStore": KeyStore "AndroidKeyStore" (entries in memory, load(null)) and
 *   KeyPairGenerator "RSA" taking a KeyGenParameterSpec: a JDK RSA key pair and a self-signed
 *   X.509 certificate from the spec, stored as a PrivateKeyEntry under the spec's alias.
 * - "AndroidOpenSSL": Cipher "RSA/ECB/PKCS1Padding", handed to the JDK's (SunJCE).
 * Keys are plain JDK keys held in memory, not protected by any hardware.
 */
package com.norvolin.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    public static final String OPENSSL_NAME = "AndroidOpenSSL";

    private static final int DEFAULT_RSA_KEY_SIZE = 2048;

    private final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android device key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** Adds both providers, each with an empty key store, replacing any installed before. */
    public static synchronized void install() {
        uninstall();
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.addProvider(new OpenSsl());
    }

    public static synchronized void uninstall() {
        Security.removeProvider(NAME);
        Security.removeProvider(OPENSSL_NAME);
    }

    private final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Entries live in memory only; there is nothing to load.
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false in this stub; Android's key store also holds trusted-certificate
            // entries and returns true for them.
            return false;
        }

        // Entries come only from the KeyPairGenerator; the app uses none of the following.

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android's key store returns the date an entry was created, while this stub throws
            // for every alias.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {

        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            // Only the alias, key size, certificate subject, serial and validity dates are used
            // later. The spec's purposes, digests, paddings and other use restrictions, which
            // Android's key store enforces, are ignored here.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_RSA_KEY_SIZE);
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = selfSigned(pair, spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter());
                entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            }
            catch (GeneralSecurityException e) {
                throw new ProviderException("Generating key pair failed", e);
            }
        }
    }

    /** A version 1 X.509 certificate for the pair's public key, signed with its private key, made by Bouncy Castle. */
    private static Certificate selfSigned(KeyPair pair, X500Principal subject, BigInteger serial, Date notBefore, Date notAfter)
            throws GeneralSecurityException {
        try {
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(subject, serial,
                    notBefore, notAfter, subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        }
        catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The "AndroidOpenSSL" provider, with the one cipher the app asks it for. */
    private static final class OpenSsl extends Provider {

        OpenSsl() {
            super(OPENSSL_NAME, "1.0", "Stand-in for Android's OpenSSL provider");
            putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", Pkcs1Cipher.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                    return new Pkcs1Cipher();
                }
            });
        }
    }

    /** RSA/ECB/PKCS1Padding handed on to the JDK's implementation. */
    private static final class Pkcs1Cipher extends CipherSpi {

        private final Cipher jdk;

        Pkcs1Cipher() throws NoSuchAlgorithmException {
            try {
                jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            }
            catch (GeneralSecurityException e) {
                throw new NoSuchAlgorithmException("SunJCE has no RSA/ECB/PKCS1Padding", e);
            }
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("Only ECB mode: " + mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("Only PKCS1Padding: " + padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return jdk.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return jdk.update(orEmpty(input), inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return jdk.update(orEmpty(input), inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(orEmpty(input), inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(orEmpty(input), inputOffset, inputLen, output, outputOffset);
        }

        /** A CipherSpi may be given no input (e.g. doFinal() with nothing left), Cipher's methods may not. */
        private static byte[] orEmpty(byte[] input) {
            return input == null ? new byte[0] : input;
        }
    }
}
