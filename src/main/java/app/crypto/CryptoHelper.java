/*
 * Encrypts and decrypts strings, byte streams and sealed serializable objects with AES in CBC
 * mode, keeping per-alias key material in app-private files protected by an RSA pair in the
 * Android key store. Apart from decryptWithIv, which takes an RSA-encrypted AES key directly,
 * every AES path first calls getKeySpec. getKeySpec reads or creates an RSA-encrypted random
 * secret in the file alias+"secure_random_key" and stretches it with PBKDF2, using a
 * device-derived string as salt. Stream and sealed-object paths then call getIvSpec for a stored
 * per-alias IV, while encryptAes makes a fresh IV and prepends it to its output. RSA work uses the
 * key pair named "rsa_key_"+alias, which is created on first use, and the class monitor guards the
 * static caches that hold the last key spec, IV and RSA cipher.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import app.logging.Logger2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CryptoHelper {
    // Separates the Base64 IV from the Base64 cipher text when no stored IV exists
    private static String separator = "]";
    /**
     * Returned by getDeviceSerial when reading the serial throws; it is public and non-final, so
     * other code can change what is returned.
     */
    public static String unknownSerial = "unknown";
    /**
     * Single-entry cache for getKeySpec: the sanitized alias and full secret string that produced
     * cachedKeySpec. A call with any other alias or secret replaces all three.
     */
    private static String cachedKeyAlias;
    private static SecretKeySpec cachedKeySpec;
    /**
     * Single-entry cache for getIvSpec, keyed by sanitized alias only.
     */
    private static String cachedIvAlias;
    private static IvParameterSpec cachedIvSpec;
    private static String cachedSecret;
    /**
     * Single-entry cache of an RSA decrypt cipher keyed by sanitized alias; it is only read and
     * replaced inside the class lock taken by rsaDecryptBytes.
     */
    private static String cachedRsaAlias;
    private static Cipher cachedRsaCipher;

    /**
     * Removes + # , " \ > < ; from the alias before it names files, key-store entries and the X500
     * subject built in generateKeyPair, where several of these are special. For example "a+b;c"
     * becomes "abc"; applying it twice gives the same result, so repeated calls along one path do
     * not change the name.
     */
    private static String sanitize(String str) {
        return str.replace("+", "").replace("#", "").replace(",", "").replace("\"", "").replace("\\", "").replace(">", "").replace("<", "").replace(";", "");
    }

    /**
     * RSA-decrypts a Base64 string with the alias's key-store private key and returns UTF-8 text;
     * any failure is logged and becomes an empty string.
     */
    public static String decrypt(String alias, String base64) {
        try {
            return rsaDecryptToString(alias, base64);
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            return "";
        }
    }

    /**
     * Must use the same alias as encryptStream: both derive the key from deviceFingerprint,
     * android_id, the alias and Build.USER, and both use the alias's stored IV.
     */
    public static void decryptStream(Context context, String alias, FileInputStream inputStream, OutputStream outputStream) throws Exception {
        alias = sanitize(alias);
        SecretKeySpec aesKey = getKeySpec(context, alias, deviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), "android_id") + alias + Build.USER);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = getIvSpec(context, alias, cipher);
        // If the stored IV cannot be loaded or created, a zero-filled IV of one block is used,
        // matching what encryptStream does in the same case.
        if (iv == null) {
            iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        }
        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
        byte[] buffer = new byte[1024];
        while (true) {
            int read = cipherInputStream.read(buffer);
            if (read < 0) {
                break;
            }
            outputStream.write(buffer, 0, read);
        }
        // Both the output and the input stream are closed here, so the caller must not reuse them.
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Decrypts text produced by encrypt, using the device-fingerprint secret first.
     */
    public static String decryptString(Context context, String alias, String text) throws Exception {
        try {
            return decryptInternal(context, alias, text, null);
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            // A BadPaddingException from the first try usually means the key is wrong, so only
            // that case triggers the retry. If the retry also hits bad padding, decryptInternal
            // throws "Invalid key do Logout", which escapes this catch block unwrapped; other
            // first-try errors are wrapped in a new Exception.
            if (e instanceof BadPaddingException) {
                // Retry with the device serial as secret and re-encrypt with the current one
                String str = decryptInternal(context, alias, text, getDeviceSerial());
                // Only the PBKDF2 salt differs between the two secrets, since the stored random
                // secret is the same. Calling encrypt switches back to the fingerprint secret and
                // evicts the serial-based key from the single-entry cache.
                encrypt(context, alias, str);
                return str;
            }
            throw new Exception(e);
        }
    }

    /**
     * The AES key is not derived by PBKDF2 here. encryptedKey is RSA-decrypted with the pair for
     * alias "initial", and its raw bytes are used as the key, so they must be 16, 24 or 32 bytes.
     * The caller supplies the IV.
     */
    public static String decryptWithIv(String encryptedKey, String ivBase64, String dataBase64) throws Exception {
        SecretKeySpec aesKey = new SecretKeySpec(rsaDecryptBytes("initial", encryptedKey), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(decodeBase64(ivBase64));
        byte[] data = dataBase64 != null ? decodeBase64(dataBase64) : new byte[0];
        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        byte[] output = cipher.doFinal(data);
        return new String(output, StandardCharsets.UTF_8);
    }

    /**
     * Reverses writeSealedObject: the stream is AES-decrypted, the SealedObject inside is read,
     * and it is unsealed with the same cipher, so alias, key and IV must match the writer. A null
     * or empty secret falls back to deviceFingerprint, the secret writeSealedObject always uses.
     */
    public static Object readSealedObject(Context context, String alias, InputStream inputStream, String secret) throws Exception {
        alias = sanitize(alias);
        try {
            SecretKeySpec aesKey = getKeySpec(context, alias, (TextUtils.isEmpty(secret) ? deviceFingerprint() : secret) + Settings.Secure.getString(context.getContentResolver(), "android_id") + alias + Build.USER);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, getIvSpec(context, alias, cipher));
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            ObjectInputStream objectInputStream = new ObjectInputStream(cipherInputStream);
            // If the stream holds any other object, the cast throws ClassCastException; like every
            // failure here, it is logged and rethrown unchanged.
            SealedObject sealedObject = (SealedObject) objectInputStream.readObject();
            objectInputStream.close();
            cipherInputStream.close();
            return sealedObject.getObject(cipher);
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            throw e;
        }
    }

    private static String decryptInternal(Context context, String alias, String text, String secret) throws Exception {
        alias = sanitize(alias);
        // With a null or empty secret, the key matches the one encryptAes, encryptStream and
        // writeSealedObject derive.
        SecretKeySpec aesKey = getKeySpec(context, alias, (TextUtils.isEmpty(secret) ? deviceFingerprint() : secret) + Settings.Secure.getString(context.getContentResolver(), "android_id") + alias + Build.USER);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A text that encryptAes wrote carries its own IV; one written earlier with the stored IV does not.
        IvParameterSpec iv = text != null && text.contains(separator) ? null : getIvSpec(context, alias, cipher);
        if (iv == null) {
            // Base64 output never contains "]", so a text from encryptAes splits into exactly an
            // IV part and a cipher part. Any other count of parts is rejected.
            String[] parts = text.split(separator);
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid encypted text format");
            }
            byte[] iv2 = decodeBase64(parts[0]);
            text = parts[1];
            iv = new IvParameterSpec(iv2);
        }
        // A null text can only get here with the stored IV and decrypts an empty array.
        byte[] data = text != null ? decodeBase64(text) : new byte[0];
        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        try {
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad padding under an explicit secret becomes the "Invalid key do Logout" message.
            // Other errors, and bad padding under the default secret, propagate as they are, which
            // lets decryptString tell the first try from the retry.
            if (!(e instanceof BadPaddingException) || TextUtils.isEmpty(secret)) {
                throw e;
            }
            throw new Exception("Invalid key do Logout");
        }
    }

    private static String rsaDecryptToString(String alias, String base64) throws Exception {
        return new String(rsaDecryptBytes(alias, base64), StandardCharsets.UTF_8);
    }

    private static byte[] rsaDecryptBytes(String alias, String base64) throws Exception {
        String alias2 = sanitize(alias);
        byte[] data = base64 != null ? decodeBase64(base64) : new byte[0];
        // The lock is needed because the cached RSA cipher is a shared, stateful object that
        // getRsaCipher can replace. It is the same monitor that the static synchronized getKeySpec
        // and getIvSpec hold, so calls nested from them re-enter it.
        synchronized (CryptoHelper.class) {
            return getRsaCipher(alias2).doFinal(data);
        }
    }

    /**
     * Returns the Base64 RSA cipher text, or an empty string after logging any failure.
     */
    public static String encryptRsa(Context context, String alias, String text) {
        try {
            return rsaEncrypt(context, alias, text);
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            return "";
        }
    }

    /**
     * Writes all of data through one CipherOutputStream; closing it emits the final padded block
     * and also closes outputStream. When the stored IV is loaded, every stream for an alias shares
     * that one IV.
     */
    public static void encryptStream(Context context, String alias, byte[] data, OutputStream outputStream) throws Exception {
        alias = sanitize(alias);
        SecretKeySpec aesKey = getKeySpec(context, alias, deviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), "android_id") + alias + Build.USER);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = getIvSpec(context, alias, cipher);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        }
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(data);
        cipherOutputStream.flush();
        cipherOutputStream.close();
    }

    /**
     * Wraps encryptAes; any failure is logged and yields an empty string.
     */
    public static String encrypt(Context context, String alias, String text) {
        try {
            return encryptAes(context, alias, text);
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            return "";
        }
    }

    /**
     * Encrypts twice with one key and IV. First the object is sealed, and the doFinal inside the
     * SealedObject constructor returns the cipher to its initialized state; then the SealedObject
     * is serialized through a CipherOutputStream using that same cipher.
     */
    public static void writeSealedObject(Context context, String alias, Serializable obj, OutputStream outputStream) {
        alias = sanitize(alias);
        try {
            SecretKeySpec aesKey = getKeySpec(context, alias, deviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), "android_id") + alias + Build.USER);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, getIvSpec(context, alias, cipher));
            SealedObject sealedObject = new SealedObject(obj, cipher);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(cipherOutputStream);
            objectOutputStream.writeObject(sealedObject);
            // Closing the object stream closes the cipher stream and outputStream and writes the
            // final block. readSealedObject must undo both layers in reverse order.
            objectOutputStream.close();
        } catch (Exception e) {
            // Failures are logged and passed on to the caller as an unchecked exception.
            Logger2.e("CryptoError", "", e);
            throw new RuntimeException(e);
        }
    }

    private static String encryptAes(Context context, String alias, String text) throws Exception {
        alias = sanitize(alias);
        SecretKeySpec aesKey = getKeySpec(context, alias, deviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), "android_id") + alias + Build.USER);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Each text gets a fresh random IV, so equal texts never give equal cipher texts.
        byte[] ivBytes = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(ivBytes));
        // A null text is encrypted as zero bytes, which still produces one full block of padding.
        byte[] data = text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
        String result = encodeBase64(cipher.doFinal(data));
        // The random IV is prepended to the cipher text. With a 16-byte AES block the IV encodes
        // to 24 characters, so a 5-byte text becomes 24 characters, "]", and 24 characters for its
        // single padded block.
        return String.format("%s%s%s", encodeBase64(ivBytes), separator, result);
    }

    /**
     * Looks up the pair "rsa_key_"+alias and creates it on first use, so the first encryption for
     * an alias also creates the private key that later decryptions need. PKCS#1 v1.5 with a
     * 2048-bit key limits plaintext to 245 bytes; the Base64 secrets and IVs passed here are far
     * shorter.
     */
    private static String rsaEncrypt(Context context, String alias, String text) throws Exception {
        String keyName = "rsa_key_" + sanitize(alias);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PublicKey publicKey = null;
        KeyStore.Entry entry = keyStore.getEntry(keyName, null);
        if (entry != null) {
            publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
        }
        if (publicKey == null) {
            KeyPair keyPair = generateKeyPair(context, keyName);
            publicKey = keyPair.getPublic();
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return encodeBase64(cipher.doFinal(text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0]));
    }

    /**
     * Counterpart of encodeBase64; every Base64 value this class writes is read back through it.
     */
    public static byte[] decodeBase64(String str) {
        return Base64.decode(str, 8);
    }

    // Loads the RSA-encrypted IV for the alias, creating and storing one if missing; null if that fails
    private static synchronized IvParameterSpec getIvSpec(Context context, String alias, Cipher cipher) {
        // The alias as given is compared with the sanitized alias stored below, so the cache only
        // hits for callers that pass an already sanitized alias, as every caller here does.
        if (alias.equals(cachedIvAlias) && cachedIvSpec != null) {
            return cachedIvSpec;
        }
        String alias2 = sanitize(alias);
        byte[] ivBytes = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(ivBytes);
        boolean loaded = false;
        FileOutputStream fileOutputStream = null;
        try {
            StringBuilder ivBuilder = new StringBuilder();
            FileInputStream fileInputStream = null;
            try {
                // The file holds the RSA-encrypted Base64 IV as text. Joining 1 KB chunks as UTF-8
                // cannot split a character because Base64 text is ASCII.
                fileInputStream = context.openFileInput(alias2 + "secure_aes_iv");
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead = fileInputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    ivBuilder.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                    buffer = new byte[1024];
                }
            } catch (FileNotFoundException e) {
                // no stored IV yet
            } catch (IOException e) {
                // unreadable file is treated as missing
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            String encryptedIv = ivBuilder.toString();
            // An empty or missing file means first use. A new random IV is RSA-encrypted with the
            // alias's pair and written to the file, replacing its contents, so later calls and
            // later runs reuse it.
            if (TextUtils.isEmpty(encryptedIv)) {
                new SecureRandom().nextBytes(ivBytes);
                String encrypted = rsaEncrypt(context, alias2, encodeBase64(ivBytes));
                fileOutputStream = context.openFileOutput(alias2 + "secure_aes_iv", 0);
                fileOutputStream.write(encrypted.getBytes(StandardCharsets.UTF_8));
            } else {
                // If decryption fails, for example because the file was written under a pair that
                // no longer exists, control lands in the catch and loaded stays false.
                ivBytes = decodeBase64(rsaDecryptToString(alias2, encryptedIv));
            }
            loaded = true;
        } catch (Exception e) {
            // the IV stays unset
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        // Only a loaded or newly stored IV is cached. A failure returns null and leaves the cache
        // alone, so the next call tries again.
        if (loaded) {
            cachedIvAlias = alias2;
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cachedIvSpec = iv;
            return iv;
        }
        return null;
    }

    // Derives the AES key from a stored RSA-encrypted random secret, falling back to the given secret
    private static synchronized SecretKeySpec getKeySpec(Context context, String alias, String secret) throws Exception {
        // Same alias rule as getIvSpec, but the secret must match too, so alternating between the
        // fingerprint and serial secrets derives the key again each time.
        if (alias.equals(cachedKeyAlias) && secret.equals(cachedSecret) && cachedKeySpec != null) {
            return cachedKeySpec;
        }
        String alias2 = sanitize(alias);
        FileOutputStream fileOutputStream = null;
        String keySecret;
        try {
            StringBuilder keyBuilder = new StringBuilder();
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = context.openFileInput(alias2 + "secure_random_key");
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead = fileInputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    keyBuilder.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                    buffer = new byte[1024];
                }
                fileInputStream.close();
            } catch (FileNotFoundException e) {
                // no stored key yet
            } catch (IOException e) {
                // unreadable file is treated as missing
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            String encryptedKey = keyBuilder.toString();
            // On first use, 32 random bytes are created and their Base64 form is stored
            // RSA-encrypted in alias+"secure_random_key". That Base64 text becomes the PBKDF2
            // password.
            if (TextUtils.isEmpty(encryptedKey)) {
                SecureRandom random = new SecureRandom();
                byte[] keyBytes = new byte[32];
                random.nextBytes(keyBytes);
                keySecret = encodeBase64(keyBytes);
                String encrypted = rsaEncrypt(context, alias2, keySecret);
                fileOutputStream = context.openFileOutput(alias2 + "secure_random_key", 0);
                fileOutputStream.write(encrypted.getBytes(StandardCharsets.UTF_8));
            } else {
                keySecret = rsaDecryptToString(alias2, encryptedKey);
            }
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            // If the file or the key store cannot be used, the caller's secret serves as both
            // password and salt, so the key then depends only on the device-derived string.
            keySecret = secret;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        // PBKDF2 with HMAC-SHA1, 1000 iterations and 256 output bits yields a 32-byte AES key. The
        // password is the stored secret and the salt is the UTF-8 bytes of the caller's secret
        // string, so both must match between encryption and decryption.
        SecretKey key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(keySecret.toCharArray(), secret.getBytes(StandardCharsets.UTF_8), 1000, 256));
        cachedKeyAlias = alias2;
        cachedSecret = secret;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
        cachedKeySpec = secretKeySpec;
        return secretKeySpec;
    }

    /**
     * Creates a 2048-bit RSA pair inside AndroidKeyStore under the given name, with a self-signed
     * certificate whose subject is CN=name, OU=package name and whose serial number is 1. The
     * private key stays in the key store, which is why every RSA decryption goes through
     * getRsaCipher.
     */
    private static KeyPair generateKeyPair(Context context, String alias) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(1, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias).setKeySize(2048).setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName()))).setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).build();
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyPairGenerator.initialize(spec);
        return keyPairGenerator.generateKeyPair();
    }

    public static String getDeviceSerial() {
        try {
            // Build.getSerial on API 26 and up can throw SecurityException when the app lacks
            // permission. That and any other exception is logged and yields unknownSerial.
            return Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
        } catch (Exception e) {
            Logger2.e("CryptoError", "", e);
            return unknownSerial;
        }
    }

    private static Cipher getRsaCipher(String alias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        // This method is not synchronized itself; it relies on rsaDecryptBytes holding the class
        // lock.
        if (alias.equals(cachedRsaAlias) && cachedRsaCipher != null) {
            return cachedRsaCipher;
        }
        String keyName = "rsa_key_" + alias;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The pair must already exist, created by rsaEncrypt, getPublicKey2 or generateKeyPair;
        // for a missing name getEntry returns null and this line fails.
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null)).getPrivateKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        cachedRsaAlias = alias;
        cachedRsaCipher = cipher;
        return cipher;
    }

    /**
     * Uses the same lookup-or-create as rsaEncrypt. Data encrypted with the returned key can be
     * read by decrypt with the same alias.
     */
    public static PublicKey getPublicKey2(Context context, String alias) throws Exception {
        PublicKey publicKey;
        String keyName = "rsa_key_" + sanitize(alias);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PublicKey publicKey2 = null;
        KeyStore.Entry entry = keyStore.getEntry(keyName, null);
        if (entry != null) {
            publicKey2 = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
        }
        if (publicKey2 == null) {
            KeyPair keyPair = generateKeyPair(context, keyName);
            publicKey = keyPair.getPublic();
        } else {
            publicKey = publicKey2;
        }
        return publicKey;
    }

    // Builds a device-dependent string from the lengths of build properties
    private static String deviceFingerprint() {
        // Each length contributes only its last digit, and Build.TYPE is appended whole; a BOARD
        // of length 12, for instance, contributes "2". If a system update changes any of these
        // properties, the PBKDF2 salt changes, and with it the AES key.
        return "" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + Build.TYPE + (Build.USER.length() % 10);
    }

    public static String encodeBase64(byte[] bytes) throws UnsupportedEncodingException {
        // The output is ASCII, so it never contains the "]" separator and can be stored as UTF-8
        // bytes unchanged.
        return new String(Base64.encode(bytes, 10), StandardCharsets.UTF_8);
    }
}
