package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ISecureUtility;
import com.selnofen.core.security.SecureUtility;

public class SecuredPreferences implements ISharedPreferences {
    private static long decodeMultiplier = -1743077453895547436L;
    private static char[] decodeKey = new char[]{};
    private final boolean encryptionEnabled;
    private final SharedPreferences prefs;
    private final ISecureUtility secureUtility;

    static {
        new Logger();
    }

    public SecuredPreferences(Context context, String name, ISecureUtility secureUtility, boolean isKeysEncrypted) {
        if (context == null || secureUtility == null || name == null) {
            throw new SecurePreferencesException(decodeString(14, '\u3512', 0).intern());
        }
        this.prefs = context.getSharedPreferences(name, 0);
        this.secureUtility = secureUtility;
        this.encryptionEnabled = isKeysEncrypted;
    }

    public SecuredPreferences(SharedPreferences preferenceManager, SecureUtility utility, boolean isKeysEncrypted) {
        this.prefs = preferenceManager;
        this.secureUtility = utility;
        this.encryptionEnabled = isKeysEncrypted;
    }

    @Override
    public void putString(String key, String value) throws NullPointerException {
        decodeString(31, '\u0000', 14).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
        }
        if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        storeEncrypted(key, value);
    }

    @Override
    public void putInt(String key, Integer value) throws NullPointerException {
        decodeString(34, '\u277f', 67).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
        } else if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        storeEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putBoolean(String key, Boolean value) throws NullPointerException {
        decodeString(38, '\u0000', 101).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
        } else if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        storeEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putLong(String key, Long value) throws NullPointerException {
        decodeString(35, '\u14d6', 139).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
        } else if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        storeEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putDouble(String key, Double value) throws NullPointerException {
        decodeString(37, '\uf53c', 174).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
        } else if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        storeEncrypted(key, String.valueOf(value));
    }

    @Override
    public boolean containsKey(String key) {
        if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        return this.prefs.contains(key);
    }

    @Override
    public void removeValue(String key) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (this.encryptionEnabled) {
            key = this.secureUtility.encrypt(key);
        }
        editor.remove(key).commit();
    }

    @Override
    public String getString(String key, String defValue) throws SecurePreferencesException {
        decodeString(37, '\u1e78', 211).intern();
        String encryptedKey = this.encryptionEnabled ? this.secureUtility.encrypt(key) : key;
        if (this.prefs.contains(encryptedKey)) {
            String encryptedResultValue = this.prefs.getString(this.encryptionEnabled ? this.secureUtility.encrypt(key) : key, defValue);
            try {
                return this.secureUtility.decrypt(encryptedResultValue);
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(27, '\u0000', 248).intern();
                Object[] objArr = new Object[1];
                objArr[0] = encryptedResultValue;
                throw e;
            } catch (NullPointerException e2) {
                CaughtExceptionManager.handleException(e2);
                decodeString(27, '\u0000', 248).intern();
                Object[] objArr2 = new Object[1];
                objArr2[0] = encryptedResultValue;
                throw e2;
            } catch (Throwable e3) {
                CaughtExceptionManager.handleException(e3);
                decodeString(27, '\u0000', 248).intern();
                Object[] objArr3 = new Object[1];
                objArr3[0] = encryptedResultValue;
            }
        }
        return defValue;
    }

    @Override
    public Integer getInt(String key, Integer defValue) throws SecurePreferencesException {
        decodeString(34, '\u0000', 275).intern();
        String encryptedKey = this.encryptionEnabled ? this.secureUtility.encrypt(key) : key;
        if (this.prefs.contains(encryptedKey)) {
            String encryptedResultValue = this.prefs.getString(this.encryptionEnabled ? this.secureUtility.encrypt(key) : key, String.valueOf(defValue));
            try {
                return Integer.valueOf(Integer.parseInt(this.secureUtility.decrypt(encryptedResultValue)));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(24, '\u0000', 309).intern();
                Object[] objArr = new Object[1];
                objArr[0] = encryptedResultValue;
                throw e;
            } catch (NullPointerException e2) {
                CaughtExceptionManager.handleException(e2);
                decodeString(24, '\u0000', 309).intern();
                Object[] objArr2 = new Object[1];
                objArr2[0] = encryptedResultValue;
                throw e2;
            } catch (Throwable e3) {
                CaughtExceptionManager.handleException(e3);
                decodeString(24, '\u0000', 309).intern();
                Object[] objArr3 = new Object[1];
                objArr3[0] = encryptedResultValue;
            }
        }
        return defValue;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defValue) throws SecurePreferencesException {
        decodeString(38, '\u0000', 333).intern();
        String encryptedKey = this.encryptionEnabled ? this.secureUtility.encrypt(key) : key;
        if (!this.prefs.contains(encryptedKey)) {
            return defValue;
        }
        String encryptedResultValue = this.prefs.getString(this.encryptionEnabled ? this.secureUtility.encrypt(key) : key, String.valueOf(defValue));
        try {
            return Boolean.valueOf(Boolean.parseBoolean(this.secureUtility.decrypt(encryptedResultValue)));
        } catch (SecurePreferencesException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(28, '\u0000', 371).intern();
            Object[] objArr = new Object[1];
            objArr[0] = encryptedResultValue;
            throw e;
        } catch (NullPointerException e2) {
            CaughtExceptionManager.handleException(e2);
            decodeString(28, '\u0000', 371).intern();
            Object[] objArr2 = new Object[1];
            objArr2[0] = encryptedResultValue;
            throw e2;
        } catch (Throwable e3) {
            CaughtExceptionManager.handleException(e3);
            decodeString(28, '\u0000', 371).intern();
            Object[] objArr3 = new Object[1];
            objArr3[0] = encryptedResultValue;
        }
        return defValue;
    }

    @Override
    public Long getLong(String key, Long defValue) throws SecurePreferencesException {
        decodeString(35, '\u0000', 399).intern();
        String encryptedKey = this.encryptionEnabled ? this.secureUtility.encrypt(key) : key;
        if (this.prefs.contains(encryptedKey)) {
            String encryptedResultValue = this.prefs.getString(this.encryptionEnabled ? this.secureUtility.encrypt(key) : key, String.valueOf(defValue));
            try {
                return Long.valueOf(Long.parseLong(this.secureUtility.decrypt(encryptedResultValue)));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(25, '\uc0aa', 434).intern();
                Object[] objArr = new Object[1];
                objArr[0] = encryptedResultValue;
                throw e;
            } catch (NullPointerException e2) {
                CaughtExceptionManager.handleException(e2);
                decodeString(25, '\uc0aa', 434).intern();
                Object[] objArr2 = new Object[1];
                objArr2[0] = encryptedResultValue;
                throw e2;
            } catch (Throwable e3) {
                CaughtExceptionManager.handleException(e3);
                decodeString(25, '\uc0aa', 434).intern();
                Object[] objArr3 = new Object[1];
                objArr3[0] = encryptedResultValue;
            }
        }
        return defValue;
    }

    @Override
    public Double getDouble(String key, Double defValue) {
        decodeString(37, '\u0000', 459).intern();
        String encryptedKey = this.encryptionEnabled ? this.secureUtility.encrypt(key) : key;
        if (this.prefs.contains(encryptedKey)) {
            String encryptedResultValue = this.prefs.getString(this.encryptionEnabled ? this.secureUtility.encrypt(key) : key, String.valueOf(defValue));
            try {
                return Double.valueOf(Double.parseDouble(this.secureUtility.decrypt(encryptedResultValue)));
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(27, '\uf38c', 496).intern();
                Object[] objArr = new Object[1];
                objArr[0] = encryptedResultValue;
            }
        }
        return defValue;
    }

    @Override
    public void clear() {
        decodeString(68, '\u0000', 523).intern();
        this.prefs.edit().clear().commit();
    }

    private void storeEncrypted(String encryptedKey, String value) throws SecurePreferencesException {
        String encryptedSave2Store = this.secureUtility.encrypt(value);
        this.prefs.edit().putString(encryptedKey, encryptedSave2Store).commit();
    }

    // Decodes an obfuscated string from the key table
    private static String decodeString(int i, char c, int i2) {
        int encryptIndex = 0;
        char[] charArray = new char[i];
        while (true) {
            int i3 = encryptIndex;
            if (i3 >= i) {
                return new String(charArray);
            }
            charArray[i3] = (char) ((char) ((char) ((int) ((((long) c) ^ (((long) i3) * decodeMultiplier)) ^ ((long) decodeKey[i2 + i3])))));
            encryptIndex++;
        }
    }
}
