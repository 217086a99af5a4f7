/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android keystore under a fixed
 * alias, and creates the pair on first use. Both public methods get the entry through
 * getPrivateKey, which generates the keys when the alias is missing. Encryption uses the
 * certificate's public key and decryption uses the private key, both with PKCS#1 padding.
 * Ciphertext is passed around as Base64 text and plaintext as UTF-8 bytes. Every failure is logged
 * and returned as null instead of an exception.
 */
package com.norvolin.base.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Handles RSA encryption of a String.
 */
public class StringCipher {

    private static final String TAG = StringCipher.class.getSimpleName();

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String TYPE_RSA = "RSA";

    private static final String CYPHER = "RSA/ECB/PKCS1Padding";
    private static final String ALIAS = "NorvolinMobileApplication";
    private static final String ENCODING = "UTF-8";

    private Context context;

    public StringCipher(Context context) {
        this.context = context;
    }

    private void createKeys(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        // Config for valid years of the key to be generated
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The key is valid from now for 25 years, and the self-signed certificate the keystore
        // needs gets a random 256-bit serial.
        end.add(Calendar.YEAR, 25);

        // Serial number for the certificate to be generated
        BigInteger serial = new BigInteger(256, new SecureRandom());

        AlgorithmParameterSpec spec;

        // Use different algorithm parameter spec for API level 23 and above...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Purposes and PKCS#1 encryption padding are declared here because keystore keys from
            // this spec can only be used in the ways it lists, and those must match CYPHER.
            spec = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSubject( new X500Principal("CN=" + ALIAS))
                    .setCertificateSerialNumber(serial)
                    .setKeyValidityStart(start.getTime())
                    .setKeyValidityEnd(end.getTime())
                    .build();

        } else { // ...and for lower

            // Below API 23 the older spec needs a Context and has no settings for purpose or
            // padding.
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=" + ALIAS))
                    .setSerialNumber(serial)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }

        // Generating with the AndroidKeyStore provider stores the pair under ALIAS, so the
        // returned pair does not need to be kept.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE);
        generator.initialize(spec);

        generator.generateKeyPair();
    }

    private KeyStore.PrivateKeyEntry getPrivateKey(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {

        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The keystore must be loaded, here with no parameter, before its entries can be read.
        keyStore.load(null);

        KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);

        if (entry == null) {
            // The key pair doesn't exist yet: create it and load the key entry again
            try {
                createKeys(context);

                KeyStore ks = KeyStore.getInstance(KEYSTORE);
                ks.load(null);
                entry = ks.getEntry(ALIAS, null);

            } catch (NoSuchProviderException | InvalidAlgorithmParameterException exc) {
                exc.printStackTrace();
                return null;
            }

            // If the entry is still null after generation, no key was stored, and callers treat
            // null as failure.
            if (entry == null) {
                return null;
            }
        }

        // An entry of another kind under the same alias cannot supply both keys, so it is rejected
        // too.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            return null;
        }

        return (KeyStore.PrivateKeyEntry) entry;
    }

    public String decryptString(String textEnc) {
        try {

            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKey(context);

            if (privateKeyEntry != null) {

                PrivateKey privateKey = privateKeyEntry.getPrivateKey();

                Cipher cipher = Cipher.getInstance(CYPHER);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);

                // The Base64 text is decoded and passed through the cipher, which gives the
                // plaintext bytes one at a time until read returns -1.
                CipherInputStream cipherInputStream =
                        new CipherInputStream(new ByteArrayInputStream(Base64.decode(textEnc, Base64.DEFAULT)), cipher);

                ArrayList<Byte> values = new ArrayList<Byte>();

                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                // The boxed byte list is copied into a plain array so it can be decoded as UTF-8.
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i).byteValue();
                }

                String decoded = new String(bytes, 0, bytes.length, ENCODING);

                return decoded;
            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Reached when no key entry is available or when any step throws, so callers get null
        // instead of an exception.
        return null;
    }

    public String encryptString(String text) {
        try {

            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKey(context);

            if (privateKeyEntry != null) {

                // Encryption needs only the public key, which is taken from the entry's
                // certificate.
                PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

                Cipher cipher = Cipher.getInstance(CYPHER);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                cipherOutputStream.write(text.getBytes(ENCODING));
                cipherOutputStream.flush();
                // Closing the stream runs the final cipher step, and with RSA the whole block is
                // written then, so the output is read only after close.
                cipherOutputStream.close();

                byte[] bytes = outputStream.toByteArray();

                // Base64.DEFAULT adds line breaks to the result, and decryptString decodes the
                // same format.
                String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

                return encoded;
            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Null means no key was available or encryption failed.
        return null;
    }
}
