package com.selrotor.core.util;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.security.ISecureUtility;
import com.selrotor.core.security.SecureUtility;

/**
 * Cache of ISizable objects encrypted with a specified password.
 * @param <V> cached object type implementing ISizable
 */
public class SecuredCache<V extends ISizable> implements ICache{

    private final ISecureUtility cipher;
    private final ISerialize<V> serializer;
    private ICache<String,ByteArrayWrapper> backingCache;

    /**
     * Creates a new instance of SecuredCache
     * @param size maximum total size of the cached objects
     * @param password password used for encrypting each object
     */
    public SecuredCache(int size, String password){
        backingCache = new LruCache<String,ByteArrayWrapper>(size){
            private int sizeOfWrapper(ByteArrayWrapper bytes){
                V value = null;
                try {
                    byte[] dec = cipher.decrypt(bytes.getBytes());
                    value = serializer.fromBytes(dec);
                } catch (SerializeException e) {
                    CaughtExceptionManager.handleException(e);
                }
                if(value != null)
                    return value.sizeOf();
                return 0;
            }

            @Override
            protected final int sizeOf(String key, ByteArrayWrapper value){
                return this.sizeOfWrapper(value);
            }
        };
        cipher = new SecureUtility(password);
        serializer = new SerializeUtility<V>();
    }


    /**
     * Clears all entries of the cache
     **/
    @Override
    public void clearAll(){
        this.backingCache.clearAll();
    }

    /**
     * Gets the object stored under the specified key
     * @param key key of the cached object
     * @return object represented by the key, null if it does not exist or cannot be read
     */
    public V get(String key){
        V ret = null;
        if(key == null)
            return ret;
        ByteArrayWrapper dec = this.backingCache.get(key);
        if(dec == null)
            return null;
        try {
            byte[] decbytes = this.cipher.decrypt(dec.getBytes());
            ret = this.serializer.fromBytes(decbytes);
        } catch (SerializeException e) {
            CaughtExceptionManager.handleException(e);
        }
        return ret;
    }

    @Override
    public Object get(Object key) {
        return this.get((String)key);
    }

    @Override
    public void put(Object key, Object value) throws NullPointerException {
        this.put((String)key,(V)value);
    }

    /**
     * Stores the specified value into the cache
     * @param key key specified by the request
     * @param value value associated with the key
     */
    public void put(String key, V value){
        if(key == null || value == null){
            throw new NullPointerException(decodeString(950615338,(short)-68,-118,(byte)0,-421814446).intern());
        }
        byte[] serbytes = null;
        try {
            serbytes = this.serializer.toBytes(value);
        } catch (SerializeException e) {
            CaughtExceptionManager.handleException(e);
        }
        if(serbytes != null){
            byte[] encbytes = this.cipher.encrypt(serbytes);
            ByteArrayWrapper wrapper = new ByteArrayWrapper(encbytes);
            this.backingCache.put(key,wrapper);
        }
    }

    /**
     * Removes the specified value from the cache
     * @param key key to be removed
     * @return value that associates with the provided key; null if this entry does not exist
     */
    public V remove(String key) {
        if(key == null)
            throw new NullPointerException(decodeString(950615338,(short)-68,-118,(byte)0,-421814446).intern());
        ByteArrayWrapper value = this.backingCache.remove(key);
        if(value == null)
            return null;
        try {
            byte[] decbytes = this.cipher.decrypt(value.getBytes());
            return this.serializer.fromBytes(decbytes);
        } catch (SerializeException e) {
            CaughtExceptionManager.handleException(e);
        }
        return null;
    }

    @Override
    public Object remove(Object key) throws NullPointerException{
        return this.remove((String)key);
    }

    @Override
    public int size(){
        return this.backingCache.size();
    }

    private static int lengthOffset = 117;
    private static int indexBias = 421814446;
    private static int charBias = -950615231;
    private static short[] shortTable;
    private static byte[] byteTable = new byte[] {  };

    /**
     * Decodes an obfuscated string constant; a length of -1 after the offset
     * means the length is read from the table itself.
     */
    private static String decodeString(int firstChar, short delta, int length, byte mask, int offset){
        StringBuilder builder = new StringBuilder();
        int count = length + lengthOffset;
        boolean readLength = count == -1;
        if(readLength){
            if(byteTable != null)
                count = (byte)(byteTable[indexBias + offset] + lengthOffset);
            else
                count = (short)(shortTable[indexBias + offset] + lengthOffset);
        }
        if(count > 0){
            int pos = offset + count - 2 + indexBias + (readLength ? 1 : 0);
            char current = (char)(firstChar + charBias);
            builder.append(current);
            for (int counter = 1; counter < count; counter++) {
                if(byteTable != null){
                    current += (byte)(byteTable[pos] + delta) ^ mask;
                } else {
                    current += (short)(shortTable[pos] + delta) ^ mask;
                }
                pos--;
                builder.append(current);
            }
        }
        return builder.toString();
    }
}
