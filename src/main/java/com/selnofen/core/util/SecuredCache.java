/*
 * Keeps values in an LruCache only in serialized and encrypted form: put serializes a value with
 * SerializeUtility, encrypts the bytes with a SecureUtility built from the constructor's key and
 * stores them wrapped in a ByteArrayWrapper, while get and remove decrypt and deserialize in
 * reverse order. Because entries sit encrypted, the cache's size accounting decodes each one
 * through decodeEntry to ask the value for sizeOf. Serialization failures go to
 * CaughtExceptionManager and become a null result or a skipped put. The Object-typed ICache
 * methods cast their arguments and forward to the String-keyed overloads; put rejects a null key
 * or value and remove a null key with NullPointerException, while get returns null for a null key.
 */
package com.selnofen.core.util;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.security.SecureUtility;
import com.jalvetro.dexguard.J;

public class SecuredCache<V extends ISizable> implements ICache {
    /**
     * Char XORed into every output char of decryptString after the position's state char.
     */
    private static char xorKey = '\ud295';
    private static int toggleState = 1;
    private static int counterState = 0;
    /**
     * Turns values into the bytes that secureUtility encrypts, and back again.
     */
    private final SerializeUtility serializeUtility;
    private final SecureUtility secureUtility;
    /**
     * Holds ByteArrayWrapper ciphertext only, never plain V instances, so every read path must
     * decrypt and deserialize.
     */
    private LruCache cache;

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decryptString(char mask, String counterSeed, String encoded, String stateSeed, int counterOffset) {
        // Copies the state and counter seeds, XORs mask into state[0] and adds counterOffset to
        // counter[2], then for each position lets J.b update both arrays before producing one
        // output char.
        int step = toggleState + 119;
        counterState = step % 128;
        Object stateSource;
        if (step % 2 != 0) {
            int quotient = 98 / 0;
            if (stateSeed == null) {
                stateSource = stateSeed;
            } else {
                stateSource = stateSeed.toCharArray();
            }
        } else if (stateSeed == null) {
            stateSource = stateSeed;
        } else {
            stateSource = stateSeed.toCharArray();
        }
        char[] stateChars = (char[]) stateSource;
        Object encodedSource;
        switch (encoded != null ? 53 : 88) {
            case 53:
                encodedSource = encoded.toCharArray();
                break;
            default:
                encodedSource = encoded;
                break;
        }
        char[] encodedChars = (char[]) encodedSource;
        Object counterSource;
        switch (counterSeed != null ? 1 : 0) {
            case 1: {
                int next = counterState + 115;
                toggleState = next % 128;
                switch (next % 2 == 0 ? 1 : 0) {
                    case 1: {
                        counterSource = counterSeed.toCharArray();
                        int nullLength = ((Object[]) null).length;
                        break;
                    }
                    default:
                        counterSource = counterSeed.toCharArray();
                        break;
                }
                break;
            }
            default:
                counterSource = counterSeed;
                break;
        }
        char[] counterChars = (char[]) counterSource;
        char[] state = (char[]) stateChars.clone();
        char[] counter = (char[]) counterChars.clone();
        state[0] ^= mask;
        counter[2] += (char) counterOffset;
        int length = encodedChars.length;
        char[] decoded = new char[length];
        int index = 0;
        while (true) {
            switch (index < length ? 53 : 65) {
                case 65:
                    return new String(decoded);
                default:
                    J.b(state, counter, index);
                    // The state char used cycles with position: index 0 reads state[3], index 1
                    // reads state[0], index 2 reads state[1].
                    decoded[index] = (char) (int) ((long) (encodedChars[index] ^ state[(index + 3) % 4]) ^ xorKey);
                    index++;
                    continue;
            }
        }
    }

    @Override
    public Object get(Object key) {
        // The key must be a String or the cast throws ClassCastException; the typed get does the
        // actual lookup and decode.
        int step = counterState + 91;
        toggleState = step % 128;
        ISizable sizable;
        switch (step % 2 == 0 ? 1 : 0) {
            case 1: {
                sizable = get((String) key);
                ((SecuredCache) null).baseHashCode();
                break;
            }
            default:
                sizable = get((String) key);
                break;
        }
        int next = counterState + 5;
        toggleState = next % 128;
        switch (next % 2 != 0 ? 1 : 0) {
            case 1:
                break;
            default: {
                int length = ((Object[]) null).length;
                break;
            }
        }
        return sizable;
    }

    @Override
    public void put(Object key, Object value) throws NullPointerException {
        // key must be a String and value an ISizable, or the casts throw ClassCastException before
        // anything is stored.
        int step = counterState + 47;
        toggleState = step % 128;
        switch (step % 2 == 0 ? 81 : 1) {
            case 1:
                put((String) key, (V) (ISizable) value);
                break;
            default: {
                put((String) key, (V) (ISizable) value);
                int quotient = 23 / 0;
                break;
            }
        }
        int next = counterState + 113;
        toggleState = next % 128;
        switch (next % 2 == 0 ? 6 : 46) {
            case 6: {
                ((SecuredCache) null).baseHashCode();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public Object remove(Object key) throws NullPointerException {
        // Same cast rule as get; the typed remove both drops and decodes the entry.
        int step = counterState + 85;
        toggleState = step % 128;
        ISizable sizable;
        switch (step % 2 == 0 ? 1 : 0) {
            case 0:
                sizable = remove((String) key);
                break;
            default: {
                sizable = remove((String) key);
                ((SecuredCache) null).baseHashCode();
                break;
            }
        }
        int next = toggleState + 107;
        counterState = next % 128;
        if (next % 2 != 0) {
        }
        return sizable;
    }

    public SecuredCache(int maxSize, String encryptionKey) {
        // Entries are stored encrypted, so each entry's weight is found by decrypting and
        // deserializing the stored bytes and asking the value for sizeOf.
        this.cache = new LruCache(maxSize) {
            @Override
            protected final int sizeOf(Object key, Object value) {
                return sizeOfWrapper((ByteArrayWrapper) value);
            }

            private int sizeOfWrapper(ByteArrayWrapper wrapper) {
                ISizable sizable;
                try {
                    sizable = SecuredCache.decodeEntry(SecuredCache.this, wrapper);
                } catch (SerializeException e) {
                    CaughtExceptionManager.handleException(e);
                    sizable = null;
                }
                // An entry that fails to deserialize, or decodes to null, weighs 0; a value whose
                // sizeOf returns 40 weighs 40.
                return sizable != null ? sizable.sizeOf() : 0;
            }
        };
        // Data written with one key is readable only through a SecureUtility built from that same
        // key.
        this.secureUtility = new SecureUtility(encryptionKey);
        this.serializeUtility = new SerializeUtility<>();
    }

    public V get(String key) {
        ISizable sizable;
        // A null key returns null without touching the cache, and a miss or failed decode also
        // returns null, so callers cannot tell these cases apart.
        switch (key == null ? 92 : 11) {
            case 11: {
                ByteArrayWrapper wrapper = (ByteArrayWrapper) this.cache.get(key);
                switch (wrapper == null ? 61 : 63) {
                    case 61: {
                        int step = counterState + 95;
                        toggleState = step % 128;
                        if (step % 2 == 0) {
                            int length = ((Object[]) null).length;
                            sizable = null;
                            return (V) sizable;
                        }
                        sizable = null;
                        return (V) sizable;
                    }
                    default: {
                        try {
                            // Each read decodes the stored bytes afresh, so changes to a returned
                            // value are not kept unless it is put again.
                            byte[] decrypted = this.secureUtility.decrypt(wrapper.getBytes());
                            sizable = (ISizable) this.serializeUtility.fromBytes(decrypted);
                        } catch (SerializeException e) {
                            CaughtExceptionManager.handleException(e);
                            sizable = null;
                            return (V) sizable;
                        }
                        int step = toggleState + 17;
                        counterState = step % 128;
                        if (step % 2 != 0) {
                            int length = ((Object[]) null).length;
                        }
                        return (V) sizable;
                    }
                }
            }
            default:
                sizable = null;
                break;
        }
        return (V) sizable;
    }

    public void put(String key, V value) {
        int step = toggleState + 53;
        counterState = step % 128;
        // Control leaves this block only for a null key or null value, reaching the throw at its
        // end; accepted input returns inside it.
        invalid: {
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
                switch (key != null ? 20 : 78) {
                    case 20:
                        break;
                    default:
                        break invalid;
                }
            } else {
                switch (key != null ? 79 : 98) {
                    case 98:
                        break invalid;
                    default:
                        break;
                }
            }
            if (value != null) {
                byte[] serialized = null;
                try {
                    // On a serialize failure the error is reported and nothing is stored, leaving
                    // any earlier entry for the key in place.
                    serialized = this.serializeUtility.toBytes(value);
                } catch (SerializeException e) {
                    CaughtExceptionManager.handleException(e);
                }
                if (serialized != null) {
                    // Only the ciphertext reaches the cache, wrapped so LruCache holds one object
                    // per entry.
                    byte[] encrypted = this.secureUtility.encrypt(serialized);
                    ByteArrayWrapper wrapper = new ByteArrayWrapper(encrypted);
                    this.cache.put(key, wrapper);
                    int next = counterState + 77;
                    toggleState = next % 128;
                    if (next % 2 == 0) {
                    }
                }
                return;
            }
        }
        throw new NullPointerException(decryptString('\ufb4f', "",
                "",
                "", 0).intern());
    }

    public V remove(String key) {
        int step = counterState + 35;
        toggleState = step % 128;
        invalid: {
            switch (step % 2 == 0 ? 49 : 4) {
                case 4:
                    if (key != null) {
                        break;
                    }
                    break invalid;
                default: {
                    int quotient = 54 / 0;
                    if (key == null) {
                        break invalid;
                    }
                    break;
                }
            }
            // The entry is taken out before decoding, so a decode failure still drops it and the
            // method returns null.
            ByteArrayWrapper wrapper = (ByteArrayWrapper) this.cache.remove(key);
            if (wrapper == null) {
                return null;
            }
            ISizable sizable;
            try {
                byte[] decrypted = this.secureUtility.decrypt(wrapper.getBytes());
                sizable = (ISizable) this.serializeUtility.fromBytes(decrypted);
            } catch (SerializeException e) {
                CaughtExceptionManager.handleException(e);
                return null;
            }
            int next = toggleState + 81;
            counterState = next % 128;
            switch (next % 2 != 0 ? 3 : 96) {
                case 96:
                    break;
                default: {
                    int length = ((Object[]) null).length;
                    break;
                }
            }
            return (V) sizable;
        }
        throw new NullPointerException(decryptString('\ufb4f', "",
                "",
                "", 0).intern());
    }

    @Override
    public int size() {
        // Delegates to the LruCache; the figure is whatever it tracks, not a count of entries that
        // still decode.
        int step = counterState + 27;
        toggleState = step % 128;
        int size;
        switch (step % 2 == 0 ? 38 : 56) {
            case 38: {
                size = this.cache.size();
                int length = ((Object[]) null).length;
                break;
            }
            default:
                size = this.cache.size();
                break;
        }
        return size;
    }

    @Override
    public void clearAll() {
        // Delegates to the LruCache; secureUtility and serializeUtility keep their state, so the
        // instance is reusable afterwards.
        int step = toggleState + 3;
        counterState = step % 128;
        switch (step % 2 != 0 ? 0 : 1) {
            case 1:
                this.cache.clearAll();
                break;
            default: {
                this.cache.clearAll();
                int length = ((Object[]) null).length;
                break;
            }
        }
    }

    /**
     * Decrypts and deserializes a cached entry.
     */
    static ISizable decodeEntry(SecuredCache owner, ByteArrayWrapper wrapper) throws SerializeException {
        // Static so the anonymous LruCache subclass can decode with its owner's utilities; it
        // follows the same decrypt-then-deserialize order as get and remove, but lets
        // SerializeException reach the caller.
        int step = toggleState + 53;
        counterState = step % 128;
        if (step % 2 != 0) {
        }
        byte[] decrypted = owner.secureUtility.decrypt(wrapper.getBytes());
        ISizable sizable = (ISizable) owner.serializeUtility.fromBytes(decrypted);
        int next = counterState + 103;
        toggleState = next % 128;
        switch (next % 2 == 0 ? 0 : 1) {
            case 0: {
                int length = ((Object[]) null).length;
                break;
            }
            default:
                break;
        }
        return sizable;
    }

    private int baseHashCode() {
        // Returns Object's identity-based hash for this instance, bypassing any override.
        return super.hashCode();
    }
}
