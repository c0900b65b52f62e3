/*
 * Wraps a symmetric cipher whose key comes from passing a caller string through a MessageDigest
 * and whose IV is sized to the cipher's block. The constructor builds the key and IV once. Each
 * byte-array encrypt or decrypt creates a new Cipher, initialises it with that pair and hands it
 * to runCipher, while the String overloads add a charset conversion and Base64 NO_WRAP. The static
 * sslSocketFactory builds a socket factory that trusts a keystore loaded from a Base64
 * certificate. Class, method, algorithm and charset names come from decodeString, and most library
 * calls go through reflection, with catches that rethrow the wrapped cause.
 */
package com.selnofen.core.security;

import android.util.Base64;

import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An instance holds only a final key and IV, so every encrypt and decrypt call on it reuses the
 * same pair after construction.
 */
public class SecureUtility implements ISecureUtility {

    /**
     * Counter shared by every instance and thread; each update reduces it modulo 128, keeping it
     * in 0..127, and several methods branch on its parity.
     */
    private static int flowState;
    /**
     * Partner counter to flowState, advanced the same way; the methods update the two in
     * alternation.
     */
    private static int flowToggle;
    /**
     * Character table read by decodeString, where each name is a slice chosen by offset and
     * length.
     */
    private static char[] encodedStrings;
    /**
     * Mixed into each decoded character as index * stringKey, so equal table characters at
     * different positions decode differently.
     */
    private static long stringKey;

    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    static {
        flowState = 0;
        flowToggle = 1;
        encodedStrings = new char[]{};
        stringKey = -318124821348838238L;
        new Logger();
        // With flowToggle set to 1 just above, i is 38, so flowState starts at 38 after class
        // initialisation.
        int i = flowToggle + 37;
        flowState = i % 128;
    }

    public SecureUtility(final String PrivateKey) throws SecureUtilityException, NullPointerException {
        try {
            try {
                String transformation = decodeString(20, '\u4a61', 0).intern();
                Cipher cipher;
                try {
                    Object[] args = {transformation};
                    // Invokes a static one-String method on the class named by the decoded string
                    // and casts the result to Cipher; here the cipher only sizes the IV.
                    cipher = (Cipher) Class.forName(decodeString(19, '\u7123', 20).intern())
                            .getMethod(decodeString(11, '\0', 39).intern(), String.class).invoke(null, args);
                } catch (Throwable th) {
                    // A reflective invoke wraps the target's exception, so the cause is rethrown
                    // to let a security exception reach the GeneralSecurityException handler below
                    // rather than arrive as the wrapper.
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
                // The IV needs this cipher's block size; the key is derived independently from
                // PrivateKey.
                this.ivSpec = this.getIv(cipher);
                this.keySpec = this.getSecretKey(PrivateKey);
            } catch (GeneralSecurityException e) {
                // Security failures become SecureUtilityException, while a null PrivateKey fails
                // at getBytes in createKeyBytes and leaves as NullPointerException, as the throws
                // clause allows.
                throw new SecureUtilityException(e);
            } catch (UnsupportedEncodingException e) {
                throw new SecureUtilityException(e);
            }
        } catch (Throwable undeclared) {
            // Any other throwable, checked or not, leaves unchanged through rethrow.
            throw rethrow(undeclared);
        }
    }

    protected IvParameterSpec getIv(Cipher cipher) {
        try {
            int i = flowState + 19;
            flowToggle = i % 128;
            // The IV length equals the cipher's block size, for example 16 bytes for a 16-byte
            // block. The source is the default-charset byte form of a 35-character decoded string,
            // so every instance gets the same IV, and arraycopy throws if those bytes are shorter
            // than the start index plus the block size.
            byte[] ivByteArray = new byte[cipher.getBlockSize()];
            if (i % 2 == 0) {
                System.arraycopy(decodeString(35, '\0', 50).intern().getBytes(), 1, ivByteArray, 1, cipher.getBlockSize());
            } else {
                System.arraycopy(decodeString(35, '\0', 50).intern().getBytes(), 0, ivByteArray, 0, cipher.getBlockSize());
            }
            int i2 = flowState + 75;
            flowToggle = i2 % 128;
            IvParameterSpec ivParameterSpecParams;
            try {
                if (i2 % 2 == 0) {
                    Object[] args = new Object[0];
                    args[1] = ivByteArray;
                    Class<?> specClass = Class.forName(decodeString(33, '\0', 85).intern());
                    Class<?>[] parameterTypes = new Class<?>[0];
                    parameterTypes[1] = byte[].class;
                    ivParameterSpecParams = (IvParameterSpec) specClass.getDeclaredConstructor(parameterTypes).newInstance(args);
                } else {
                    // The IV bytes go to a one-byte[] constructor found on the decoded class, and
                    // the instance is cast to IvParameterSpec.
                    Object[] args = {ivByteArray};
                    ivParameterSpecParams = (IvParameterSpec) Class.forName(decodeString(33, '\0', 85).intern())
                            .getDeclaredConstructor(byte[].class).newInstance(args);
                }
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
            int i3 = flowState + 59;
            flowToggle = i3 % 128;
            if (i3 % 2 == 0) {
                ((SecureUtility) null).superHashCode();
            }
            return ivParameterSpecParams;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    protected SecretKeySpec getSecretKey(final String Input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] raw = createKeyBytes(Input);
        // The key is labelled with the same decoded name used as the cipher transformation, and
        // its length is whatever createKeyBytes returns.
        SecretKeySpec localSecureKeySpec = new SecretKeySpec(raw, decodeString(20, '\u4a61', 0).intern());
        int i = flowState + 19;
        flowToggle = i % 128;
        if (i % 2 == 0) {
            ((SecureUtility) null).superHashCode();
        }
        return localSecureKeySpec;
    }

    protected byte[] createKeyBytes(final String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            int i = flowState + 109;
            flowToggle = i % 128;
            // Seven-character algorithm name for the MessageDigest created below.
            String digestAlgorithm = decodeString(7, '\0', 118).intern();
            if (i % 2 == 0) {
                ((SecureUtility) null).superHashCode();
            }
            MessageDigest messageDigest;
            try {
                Object[] args = {digestAlgorithm};
                // Creates the MessageDigest through a static one-String method, looked up with the
                // same 11-character method name as the Cipher lookups.
                messageDigest = (MessageDigest) Class.forName(decodeString(27, '\ufb94', 125).intern())
                        .getMethod(decodeString(11, '\0', 39).intern(), String.class).invoke(null, args);
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
            // Clearing the digest state first makes the result depend only on this input.
            messageDigest.reset();
            // The charset from decodeString(5, '\0', 152) is shared with both String overloads, so
            // text keys and messages convert the same way everywhere.
            byte[] inputBytes = input.getBytes(decodeString(5, '\0', 152).intern());
            int i1 = flowToggle + 35;
            flowState = i1 % 128;
            int i2 = flowState + 101;
            flowToggle = i2 % 128;
            try {
                Object[] args = {inputBytes};
                // Invokes a one-byte[] method on the digest and returns its byte[] result as the
                // raw key material.
                return (byte[]) Class.forName(decodeString(27, '\ufb94', 125).intern())
                        .getMethod(decodeString(6, '\ubf14', 157).intern(), byte[].class).invoke(messageDigest, args);
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public String encrypt(String cleartext) throws SecureUtilityException {
        byte[] result;
        try {
            // A null cleartext throws NullPointerException here, which is not caught and so is not
            // wrapped.
            result = encrypt(cleartext.getBytes(decodeString(5, '\0', 152).intern()));
        } catch (UnsupportedEncodingException occurExcep) {
            throw new SecureUtilityException(occurExcep);
        }
        int i = flowState + 29;
        flowToggle = i % 128;
        // Flag 2 is Base64.NO_WRAP, so the output has no line breaks; decrypt(String) decodes with
        // the same flag.
        String encoded = Base64.encodeToString(result, 2);
        decodeString(30, '\uc092', 163).intern();
        Object[] messageArgs = new Object[1];
        messageArgs[0] = encoded;
        int i1 = flowToggle + 37;
        flowState = i1 % 128;
        return encoded;
    }

    @Override
    public String decrypt(String cyphertext) throws SecureUtilityException, NullPointerException {
        String decrypted = null;
        byte[] decodedBytes = null;
        // Decoding sits outside the try, so malformed Base64 raises Base64's own
        // IllegalArgumentException rather than SecureUtilityException.
        decodedBytes = Base64.decode(cyphertext, 2);
        byte[] decrypted1 = null;
        try {
            decrypted1 = decrypt(decodedBytes);
            // Converts the bytes back with the same charset encrypt(String) used, so a round trip
            // returns the original text.
            decrypted = new String(decrypted1, decodeString(5, '\0', 152).intern());
        } catch (UnsupportedEncodingException occurExcep) {
            throw new SecureUtilityException(occurExcep);
        } catch (NullPointerException e) {
            throw new SecureUtilityException(e);
        }
        int i = flowState + 43;
        flowToggle = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return decrypted;
    }

    @Override
    public byte[] encrypt(byte[] input) throws SecureUtilityException {
        try {
            int i = flowToggle + 31;
            flowState = i % 128;
            byte[] result;
            try {
                // A fresh Cipher per call means no cipher object carries state between calls; only
                // keySpec and ivSpec are reused.
                String transformation = decodeString(20, '\u4a61', 0).intern();
                int i2 = flowToggle + 125;
                flowState = i2 % 128;
                Cipher c;
                try {
                    Object[] args = {transformation};
                    c = (Cipher) Class.forName(decodeString(19, '\u7123', 20).intern())
                            .getMethod(decodeString(11, '\0', 39).intern(), String.class).invoke(null, args);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
                // Mode 1 is Cipher.ENCRYPT_MODE.
                c.init(1, keySpec, ivSpec);
                result = runCipher(c, input);
            } catch (NullPointerException occurExcep) {
                // These five exception kinds are wrapped as SecureUtilityException; anything else
                // reaches the outer catch and leaves unchanged.
                throw new SecureUtilityException(occurExcep);
            } catch (NoSuchPaddingException occurExcep) {
                throw new SecureUtilityException(occurExcep);
            } catch (InvalidAlgorithmParameterException occurExcep) {
                throw new SecureUtilityException(occurExcep);
            } catch (NoSuchAlgorithmException occurExcep) {
                throw new SecureUtilityException(occurExcep);
            } catch (InvalidKeyException occurExcep) {
                throw new SecureUtilityException(occurExcep);
            }
            int i3 = flowState + 57;
            flowToggle = i3 % 128;
            if (i3 % 2 == 0) {
                ((SecureUtility) null).superHashCode();
            }
            int i4 = flowState + 109;
            flowToggle = i4 % 128;
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public byte[] decrypt(byte[] input) throws SecureUtilityException {
        try {
            int i1 = flowToggle + 99;
            flowState = i1 % 128;
            try {
                String transformation = decodeString(20, '\u4a61', 0).intern();
                if (i1 % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                int i3 = flowState + 125;
                flowToggle = i3 % 128;
                int i4 = flowToggle + 105;
                flowState = i4 % 128;
                Cipher c;
                try {
                    Object[] args = {transformation};
                    c = (Cipher) Class.forName(decodeString(19, '\u7123', 20).intern())
                            .getMethod(decodeString(11, '\0', 39).intern(), String.class).invoke(null, args);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
                // Mode 2 is Cipher.DECRYPT_MODE; because the IV is the same for every instance and
                // the key depends only on PrivateKey, any instance built from the same PrivateKey
                // reverses encrypt(byte[]).
                c.init(2, keySpec, ivSpec);
                return runCipher(c, input);
            } catch (NullPointerException occurs) {
                throw new SecureUtilityException(occurs);
            } catch (NoSuchPaddingException occurs) {
                throw new SecureUtilityException(occurs);
            } catch (InvalidAlgorithmParameterException occurs) {
                throw new SecureUtilityException(occurs);
            } catch (NoSuchAlgorithmException occurs) {
                throw new SecureUtilityException(occurs);
            } catch (InvalidKeyException occurs) {
                throw new SecureUtilityException(occurs);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Processes the whole input in one reflective call of a one-byte[] method on the already
     * initialised cipher and returns that call's output.
     */
    private static byte[] runCipher(final Cipher cipher, final byte[] input) throws SecureUtilityException {
        try {
            int i = flowState + 65;
            flowToggle = i % 128;
            Exception failure;
            try {
                if (i % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                int i1 = flowToggle + 3;
                flowState = i1 % 128;
                try {
                    Object[] args = {input};
                    return (byte[]) Class.forName(decodeString(19, '\u7123', 20).intern())
                            .getMethod(decodeString(7, '\ucffb', 193).intern(), byte[].class).invoke(cipher, args);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
            } catch (final Exception occurs) {
                // Any Exception from the reflective call, including an unwrapped cipher failure,
                // is kept and rethrown below as SecureUtilityException; success returns before
                // this point.
                failure = occurs;
            }
            if (input != null) {
                decodeString(67, '\uc548', 200).intern();
                Object[] messageArgs = new Object[1];
                messageArgs[0] = String.valueOf(input.length);
            }
            throw new SecureUtilityException(failure);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds a socket factory whose trust comes from the keystore decoded from certificate and
     * unlocked with pass.
     */
    public static SSLSocketFactory sslSocketFactory(final String certificate, final char[] pass)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, KeyManagementException {
        try {
            KeyStore ksTrust = KeyStore.getInstance(decodeString(3, '\u6707', 267).intern());
            // Flag 0 is Base64.DEFAULT, unlike the NO_WRAP flag used for cipher text.
            byte[] caData_getCertificate = Base64.decode(certificate, 0);
            InputStream caIS_getCertificate = new ByteArrayInputStream(caData_getCertificate);
            try {
                ksTrust.load(caIS_getCertificate, pass);
            } finally {
                // Closing in finally releases the stream whether load succeeds or throws.
                caIS_getCertificate.close();
            }
            Object algorithmName;
            try {
                // The 33-character decoded class takes part in four steps: a no-arg static method
                // yields an algorithm name, a static one-String method builds an instance from it,
                // a one-KeyStore method gives it ksTrust, and a no-arg method returns its trust
                // managers.
                algorithmName = Class.forName(decodeString(33, '\0', 270).intern())
                        .getMethod(decodeString(19, '\0', 303).intern()).invoke(null);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
            Object algorithm_getCertificate;
            try {
                Object[] args = {algorithmName};
                algorithm_getCertificate = Class.forName(decodeString(33, '\0', 270).intern())
                        .getMethod(decodeString(11, '\0', 39).intern(), String.class).invoke(null, args);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
            try {
                Object[] args = {ksTrust};
                // ksTrust has to be handed over here before the trust managers are read further
                // down, or they would not come from the loaded certificate.
                Class.forName(decodeString(33, '\0', 270).intern())
                        .getMethod(decodeString(4, '\0', 322).intern(), KeyStore.class).invoke(algorithm_getCertificate, args);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
            String contextName = decodeString(3, '\0', 326).intern();
            Object figCtx_getCertificate;
            try {
                Object[] args = {contextName};
                // The 24-character decoded class is instantiated from a three-character name
                // through the same static one-String method name, then set up and asked for the
                // factory.
                figCtx_getCertificate = Class.forName(decodeString(24, '\uf01c', 329).intern())
                        .getMethod(decodeString(11, '\0', 39).intern(), String.class).invoke(null, args);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
            int i = flowState + 105;
            flowToggle = i % 128;
            Object trustManagers;
            try {
                trustManagers = Class.forName(decodeString(33, '\0', 270).intern())
                        .getMethod(decodeString(16, '\0', 353).intern()).invoke(algorithm_getCertificate);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
            try {
                // Slots 0 and 2, the KeyManager[] and SecureRandom arguments, are null, so only
                // the trust managers from the keystore are supplied; the method name at offset 322
                // is the one that received ksTrust.
                Object[] args = new Object[3];
                args[2] = null;
                args[1] = trustManagers;
                args[0] = null;
                Class.forName(decodeString(24, '\uf01c', 329).intern())
                        .getMethod(decodeString(4, '\0', 322).intern(), KeyManager[].class, TrustManager[].class,
                                SecureRandom.class).invoke(figCtx_getCertificate, args);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
            int i1 = flowState + 83;
            flowToggle = i1 % 128;
            try {
                // The factory is read only after the three-argument call above has set up the
                // context.
                return (SSLSocketFactory) Class.forName(decodeString(24, '\uf01c', 329).intern())
                        .getMethod(decodeString(16, '\u4423', 369).intern()).invoke(figCtx_getCertificate);
            } catch (Throwable occurs) {
                Throwable cause = occurs.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw occurs;
            }
        } catch (Throwable undeclared) {
            // Checked exceptions from any step pass through unchanged, matching the throws clause.
            throw rethrow(undeclared);
        }
    }

    // Decodes an entry of the encoded string table.
    private static String decodeString(int length, char key, int offset) {
        int i = flowToggle + 3;
        flowState = i % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            // These counter updates don't enter the character computation, so the output depends
            // only on length, key and offset.
            int step = flowState + 71;
            flowToggle = step % 128;
            // Multiplication binds before XOR, so each char is table[offset + index] ^ (index *
            // stringKey) ^ key, computed as a long and cut to its low 16 bits; at index 0 the
            // middle term is 0, so with key '\0' the first char is the table char unchanged.
            // offset + length must stay within the table.
            chars[index] = (char) (int) (encodedStrings[offset + index] ^ index * stringKey ^ key);
            index++;
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the type parameter lets a checked throwable escape undeclared; callers write
        // throw rethrow(x) so the compiler sees the path end, though the method never returns
        // normally.
        throw (T) thrown;
    }

    private int superHashCode() {
        // Returns Object's identity-based hash for this instance, since SecureUtility extends
        // Object directly.
        return super.hashCode();
    }
}
