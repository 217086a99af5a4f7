/*
 * Creates and keeps the database password with help from the Android Keystore. On construction it
 * makes sure an RSA key pair exists under the alias KEYSTORE_NAME. It also makes sure the app's
 * files directory holds a file of random password bytes, encrypted with that key's public half.
 * Both are created only when missing, so later instances reuse them. getSecurePassword decrypts
 * the file with the private key and returns the bytes as a String, which DatabaseHelper uses to
 * open the database. Failures in setup, encryption and decryption are rethrown as
 * IllegalStateException.
 */
package com.norvolin.base.utils.database;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class SecureKeyStorage {

    private static final String TAG = "SecureKeyStorage";
    private static final String KEYSTORE_TYPE_ANDROID = "AndroidKeyStore";
    private static final String KEYPAIR_ALGORITHM = "RSA";
    private static final String CIPHER_METHOD = "RSA/ECB/PKCS1Padding";
    private static final String CIPHER_PROVIDER = "AndroidOpenSSL";
    private static final String CRYPTED_FILE_DIRECTORY_NAME = "CryptedNorvolin";
    /**
     * The random password length and the read buffer in getSecurePassword both use this value, so
     * they stay equal.
     */
    private static int ENCRYPTION_KEY_LENGTH = 214; // ToDo: check right length of key
    private static final int EXPIRATION_IN_YEARS = 20;
    /**
     * Serves as the Keystore alias, the certificate subject CN and the encrypted file's name; the
     * two-argument constructor replaces it.
     */
    private String KEYSTORE_NAME = "norvolin";
    private Context context;



    public SecureKeyStorage(final Context context) {
        this.context = context;
        init();
    }




    public SecureKeyStorage(final Context context, final String keystoreName) {
        this.context = context;
        KEYSTORE_NAME = keystoreName;
        init();
    }



    /**
     * True if the directory already exists or mkdir just made it; false makes getCryptedFile
     * return null.
     */
    private boolean createCryptedFileDirectoryIfNotExist() {
        String directory = context.getFilesDir() + "/" + CRYPTED_FILE_DIRECTORY_NAME;
        File file = new File(directory);

        if (!file.exists()) {
            return file.mkdir();
        }

        return true;
    }




    /**
     * On API 23 and later builds a KeyGenParameterSpec with PKCS#1 encryption padding to match
     * CIPHER_METHOD, otherwise a KeyPairGeneratorSpec. Both give a certificate valid from now for
     * EXPIRATION_IN_YEARS years, with a random 256-bit serial.
     */
    private void generateKeyPair() {
        X500Principal principal = new X500Principal("CN=" + KEYSTORE_NAME);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        BigInteger serial = new BigInteger(256, new SecureRandom());
        end.add(Calendar.YEAR, EXPIRATION_IN_YEARS);

        AlgorithmParameterSpec algorithmParameterSpec;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            algorithmParameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSubject(principal).setCertificateSerialNumber(serial)
                    .setKeyValidityStart(start.getTime())
                    .setKeyValidityEnd(end.getTime())
                    .build();
        } else {
            algorithmParameterSpec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEYSTORE_NAME)
                    .setSubject(principal)
                    .setSerialNumber(serial)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }

        try {
            // The AndroidKeyStore provider stores the generated pair under the alias itself, so
            // the returned KeyPair is not kept.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEYPAIR_ALGORITHM, KEYSTORE_TYPE_ANDROID);
            keyPairGenerator.initialize(algorithmParameterSpec);
            keyPairGenerator.generateKeyPair();
        }
        catch (Exception e) {
            throw new IllegalStateException("Generating keypair failed", e);
        }
    }




    private File getCryptedFile() {
        if (createCryptedFileDirectoryIfNotExist()) {
            String file = context.getFilesDir() + "/" + CRYPTED_FILE_DIRECTORY_NAME + "/" + KEYSTORE_NAME + ".cipher";
            return new File(file);
        }

        return null;
    }




    private static KeyStore getKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_ANDROID);
            // The Android Keystore is loaded with null because it takes no input stream or
            // password.
            keyStore.load(null);
            return keyStore;
        }
        catch (Exception e) {
            throw new IllegalStateException("Getting Android-Keystore failed", e);
        }
    }




    private byte[] getRandomBytes() {
        SecureRandom rand = new SecureRandom();
        byte[] bytes = new byte[ENCRYPTION_KEY_LENGTH];
        rand.nextBytes(bytes);
        return bytes;
    }




    /**
     * Order matters: the key pair must exist before the password file is encrypted with it. An
     * existing file is kept as is; a missing one gets a new random password.
     */
    private void init() {
        try {
            KeyStore keyStore = getKeyStore();

            if (!keyStore.containsAlias(KEYSTORE_NAME)) {
                generateKeyPair();
            }

            File cryptedFile = getCryptedFile();

            // If the directory could not be made, cryptedFile is null and the failure ends up in
            // the catch below as IllegalStateException.
            if (!cryptedFile.exists()) {
                savePasswordToCryptedFile(cryptedFile, keyStore);
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("Initialization failed", e);
        }
    }




    /**
     * Encrypts fresh random bytes with the public key from the pair's certificate through the
     * AndroidOpenSSL provider, so only the Keystore's private key can read them back.
     */
    private void savePasswordToCryptedFile(File cryptedFile, KeyStore keyStore) {
        byte[] passwordBytes = getRandomBytes();

        try {
            cryptedFile.createNewFile();

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEYSTORE_NAME, null);
            RSAPublicKey publicKey = (RSAPublicKey)privateKeyEntry.getCertificate().getPublicKey();
            Cipher inputCipher = Cipher.getInstance(CIPHER_METHOD, CIPHER_PROVIDER);
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            FileOutputStream fileOutputStream = new FileOutputStream(cryptedFile);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, inputCipher);
            // The bytes go out as one RSA block, written when close finishes the cipher.
            cipherOutputStream.write(passwordBytes, 0, passwordBytes.length);
            cipherOutputStream.flush();
            cipherOutputStream.close();
        }
        catch (Exception e) {
            throw new IllegalStateException("Saving password to crypted file failed", e);
        }
    }




    /**
     * Decrypts the file on every call, using the default provider for the cipher. The result is
     * built from ENCRYPTION_KEY_LENGTH bytes, decoded with the platform default charset.
     */
    public synchronized String getSecurePassword() {
        try {
            KeyStore keyStore = getKeyStore();
            File cryptedFile = getCryptedFile();

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEYSTORE_NAME, null);
            Cipher output = Cipher.getInstance(CIPHER_METHOD);
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            FileInputStream fileInputStream = new FileInputStream(cryptedFile);
            CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, output);
            byte[] buffer = new byte[ENCRYPTION_KEY_LENGTH];
            cipherInputStream.read(buffer, 0, buffer.length);
            cipherInputStream.close();
            return new String(buffer);
        }
        catch (Exception e) {
            throw new IllegalStateException("Getting secure password failed", e);
        }
    }
}
