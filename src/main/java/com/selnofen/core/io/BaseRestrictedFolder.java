package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.IPersistence;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("JavadocReference")
/**
 *
 * This class is the IRestrictedFolder implementation.
 *
 * <p>You can create an instance of this class by providing the
 * folder path (as File or as String) and the folder size, in bytes.</p>
 *
 * <p>This implementation grantees the operations consistency by using a synchronization block in putting, removing and cleaning operations.</p>
 *
 * You can override {@link #getPersistence(String)} if you wanna use a custom {@link IPersistence} implementation.
 *
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {
    /**
     * 100 KB
     */
    public static final long CAPACITY_100KB     = 100 * 1024;
    /**
     * 10 KB
     */
    public static final long CAPACITY_10KB      = 10 * 1024;
    /**
     * 1 KB
     */
    public static final long CAPACITY_1KB       = 1 * 1024;
    /**
     * 100 Bytes
     */
    public static final long CAPACITY_100B      = 100;

    /**
     * 1 MB
     */
    public static final long CAPACITY_1MB       = 1024 * CAPACITY_1KB;
    /**
     * 10 MB
     */
    public static final long CAPACITY_10MB      = 10 * CAPACITY_1MB;
    /**
     * 100 MB
     */
    public static final long CAPACITY_100MB     = 100 * CAPACITY_1MB;

    /**
     * 1 GB
     */
    public static final long CAPACITY_1GB       = 1024 * CAPACITY_1MB;

    private final File directory;
    /**
     * Current folder size, in bytes.
     */
    private long currentSize;
    private final long sizeLimit;
    private final Object lock = new Object();

    protected static final ILogger logger = new Logger();

    /**
     * IRestrictedFolder implementation based on the provided folder path and size limit.<br/>
     * @param folderString
     * @param limit
     * @throws IOException
     */
    public BaseRestrictedFolder(String folderString, long limit) throws IOException {
        this(new File(folderString), limit);
    }
    /**
     * IRestrictedFolder implementation based on the provided folder path and size limit.<br/>
     *
     * @see {@link #CAPACITY_100B}, {@link #CAPACITY_100KB}, {@link #CAPACITY_10KB}, {@link #CAPACITY_100MB}, {@link #CAPACITY_10MB}, {@link #CAPACITY_1MB}, {@link #CAPACITY_1KB}, {@link #CAPACITY_1GB}
     * @param dir
     * @param limit
     * @throws IOException
     */
    public BaseRestrictedFolder(File dir, long limit) throws IOException {
        super();

        decodeString('\ud601', 46, 0).intern();

        sizeLimit = Math.min(Math.max(limit, CAPACITY_100B), CAPACITY_1GB);
        directory = dir;

        decodeString('\u4013', 24, 46).intern();
        decodeString('\u5d78', 26, 70).intern();

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException(decodeString('\u2a44', 61, 96).intern());
            }
        } else if (!directory.isDirectory()) {
            throw new IllegalArgumentException(decodeString('\uf45f', 37, 157).intern());
        }
        currentSize = computeSize(directory);
    }
    /**
     * Returns the computed size, in bytes, of all the entire folder content.<br/>
     *
     * @param dir the folder.
     * @return The computed size, in bytes, of the entire folder content.
     */
    private static long computeSize(File dir) {
        decodeString('\u7895', 23, 194).intern();
        long size = 0;
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    decodeString('\u5037', 54, 217).intern();
                }
            }
        }
        decodeString('\0', 28, 271).intern();

        return size;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String put(T value) {
        String key = null;
        decodeString('\0', 5, 299).intern();

        synchronized (lock) {
            if (!value.isValid()) {
                decodeString('\u1f05', 24, 304).intern();
            } else {
                String filename = String.valueOf(value.getItemTimestamp());

                File file = new File(directory, filename);

                if (file.exists()) {
                    decodeString('\u71a7', 40, 328).intern();
                    currentSize -= file.length();
                }
                if (saveItem(value, file)) {
                    decodeString('\0', 25, 368).intern();
                    key = filename;
                } else {
                    decodeString('\ub486', 28, 393).intern();
                    currentSize += file.length();
                }
            }
        }
        return key;
    }
    /**
     * Deletes older data if the new one exceeds the size limit and saves the provided data to a local file using timestamp as filename.<br/>
     *
     * If the provided item is already expired, it will not be cached.
     *
     * @param data
     * @param file
     * @return true if the file exists after saving, false if the item is expired or saving failed.
     */
    private boolean saveItem(T data, File file) {
        decodeString('\0', 60, 421).intern();
        if (!data.isValid()) {
            decodeString('\u037c', 53, 481).intern();
            return false;
        }
        IPersistence<T> persistence = getPersistence(file.getAbsolutePath());

        try {
            persistence.save(data);
            currentSize = currentSize + file.length();
            if (currentSize > sizeLimit) {
                decodeString('\0', 61, 534).intern();
                decodeString('\u8ef2', 25, 1003).intern();
                File[] listFiles = directory.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    List<File> cacheFiles = new ArrayList<File>(Arrays.asList(listFiles));
                    Collections.sort(cacheFiles, new Comparator<File>() {
                        public int compare(File rhs, File lhs) {
                            return Long.valueOf(rhs.getName()).compareTo(Long.valueOf(lhs.getName()));
                        }
                    });

                    int counter = 0;
                    while (currentSize > sizeLimit) {
                        decodeString('\u40b9', 59, 1028).intern();

                        File deleteCandidate = cacheFiles.get(counter);
                        long deleteCandidateSize = deleteCandidate.length();
                        boolean deleted = deleteCandidate.delete();

                        if (deleted) {
                            currentSize = currentSize - deleteCandidateSize;

                            decodeString('\ub163', 56, 1087).intern();
                        }
                        counter++;

                        if (counter > (cacheFiles.size() - 1)) break;
                    }
                }
            }
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString('\0', 29, 595).intern();
            return false;
        } catch (SerializeException e) {
            CaughtExceptionManager.handleException(e);
            decodeString('\0', 36, 624).intern();
            return false;
        }

        return file.exists();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String replace(T value, String key) throws FileNotFoundException, SerializeException {
        decodeString('\u8dd9', 19, 660).intern();

        synchronized (lock) {
            File file = new File(directory, key);
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            long itemSize = file.length();
            currentSize -= itemSize;

            if (!saveItem(value, file)) {
                // remove subtracts the size of the file as it is now
                currentSize += file.length();
                remove(key);
                key = null;
            }
        }
        return key;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String replace(T value) throws FileNotFoundException, SerializeException {
        decodeString('\0', 9, 679).intern();
        return replace(value, String.valueOf(value.getItemTimestamp()));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public T remove(String key) {
        IRestrictedFolderItem item = null;
        decodeString('\ufbc1', 18, 688).intern();
        synchronized (lock) {
            File file = new File(directory, key);
            try {
                item = readItemOrDelete(file, true);
            } catch (SerializeException e) {
                decodeString('\uf639', 48, 706).intern();
                deleteQuietly(key);
            } catch (NullPointerException e) {
                decodeString('\0', 67, 754).intern();
                deleteQuietly(key);
            }
        }
        return (T) item;
    }
    /**
     * Deletes the item associated with the provided key, if exists.
     * @param key
     */
    private void deleteQuietly(String key) {
        decodeString('\ufbc1', 18, 688).intern();

        synchronized (lock) {
            try {
                File deleteCandidate = new File(directory, key);
                long deleteCandidateSize = deleteCandidate.length();
                if (deleteCandidate.delete()) {
                    currentSize -= deleteCandidateSize;
                }
            } catch (Throwable e) {
                decodeString('\0', 36, 821).intern();
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public T remove(T value) {
        decodeString('\0', 8, 857).intern();
        return (T) remove(String.valueOf(value.getItemTimestamp()));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public T remove() {
        decodeString('\0', 8, 857).intern();

        IRestrictedFolderItem item = null;

        String oldestKey = getOldestKey();
        if (oldestKey != null) {
            item = remove(oldestKey);

            while (item != null && !item.isValid()) {
                String newKey = getOldestKey();
                if (newKey == null) {
                    item = null;
                    break;
                }
                item = remove(newKey);
            }
        }

        return (T) item;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(String key) {
        decodeString('\0', 20, 865).intern();
        File file = new File(directory, key);
        return file.exists();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(T value) {
        decodeString('\ua8c5', 10, 885).intern();
        return contains(String.valueOf(value.getItemTimestamp()));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getOldestKey() {
        decodeString('\0', 14, 895).intern();
        File oldest = getOldestFile();
        if (oldest == null) {
            decodeString('\ud04c', 24, 909).intern();
            return null;
        }
        return oldest.getName();
    }
    /**
     * {@inheritDoc}
     * @throws SerializeException
     */
    @Override
    public String getOldestValidKey() throws SerializeException {
        decodeString('\0', 14, 895).intern();
        synchronized (lock) {
            File oldest = getOldestFile();
            IRestrictedFolderItem item = readItemOrDelete(oldest, false);

            while(oldest != null && item != null && !item.isValid()) {
                readItemOrDelete(oldest, true);
                oldest = getOldestFile();

                item = readItemOrDelete(oldest, false);
            }
            if (oldest == null) {
                decodeString('\ud04c', 24, 909).intern();
                return null;
            }
            return oldest.getName();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public T peek(String key) throws SerializeException {
        decodeString('\ube4a', 16, 933).intern();
        synchronized (lock) {
            try {
                return readItemOrDelete(new File(directory, key), false);
            } catch (NullPointerException e) {
                // no file or no item in it
                return null;
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public T peek() throws SerializeException {
        decodeString('\ua2a9', 6, 949).intern();
        String key = getOldestKey();
        IRestrictedFolderItem item = key != null ? peek(key) : null;

        while(item != null && !item.isValid()) {
            deleteQuietly(key);
            key = getOldestKey();
            item = key != null ? peek(key) : null;
        }
        return (T) item;
    }
    /**
     * Returns a <code>java.util.List</code> which contains
     * all the cached files at this moment.
     *
     * @return
     */
    private List<File> listCacheFiles() {
        File[] listFiles = directory.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return new ArrayList<File>();
        }
        return new ArrayList<File>(Arrays.asList(listFiles));
    }
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Set<String> keysSet() {
        List<File> listFiles = listCacheFiles();
        Set<String> set = new HashSet<String>();
        for (File f : listFiles) {
            if (f.isFile()) {
                set.add(f.getName());
            }
        }
        return set;
    }
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Set<String> validKeysSet() {
        List<File> listFiles = listCacheFiles();
        Set<String> set = new HashSet<String>();
        for (File f : listFiles) {
            if (f.isFile()) {
                try {
                    IRestrictedFolderItem item = readFileItem(f);
                    if (item != null && !item.isValid()) {
                        synchronized (lock) {
                            currentSize -= f.length();
                            f.delete();
                        }
                    } else {
                        set.add(f.getName());
                    }
                } catch (SerializeException e) {
                    e.printStackTrace();
                    set.add(f.getName());
                } catch (NullPointerException e) {
                    // unreadable file, not a valid key
                }
            }
        }
        return set;
    }
    /**
     * Reads the item saved in the provided <code>java.io.File</code> and
     * returns it, if possible.<br/>
     * If the provide item is null or NPE is thrown while deserializing, so
     * there is a null check in this method flow.
     *
     * @param file
     * @param deleteOnThrow
     * @return
     */
    @SuppressWarnings("unchecked")
    private T readItemOrDelete(File file, boolean deleteOnThrow) throws SerializeException {
        IRestrictedFolderItem item = null;
        decodeString('\0', 5, 955).intern();
        if (file == null) {
            return null;
        } else {

            item = readFileItem(file);
            if (item == null) {
                return null;
            }
            if (deleteOnThrow) {
                currentSize -= file.length();
                file.delete();
            }
        }
        return (T) item;
    }
    /**
     * Creates a new persistence object, SecuredFilePersistence by default, using
     * the provided path.
     * @param absolutePath
     * @return IPersistence<T>
     */
    protected IPersistence<T> getPersistence(String absolutePath) {
        IPersistence<T> persistence = new SecuredFilePersistence<T>(absolutePath, decodeString('\0', 43, 960).intern());
        return persistence;
    }
    /**
     * Looks into the cache folder and searches for the
     * oldest saved item.<br/>
     *
     * @return
     */
    private File getOldestFile() {
        decodeString('\ud173', 17, 1143).intern();
        List<File> listFiles = listCacheFiles();

        if (listFiles.size() == 0) {
            return null;
        }
        Collections.sort(listFiles, new Comparator<File>() {
            public int compare(File rhs, File lhs) {
                return Long.valueOf(rhs.getName()).compareTo(Long.valueOf(lhs.getName()));
            }
        });
        File oldestFile = listFiles.get(0);
        return oldestFile;
    }
    /**
     * Reads the file saved in the provided <code>java.io.File</code> and
     * returns it, if possible.<br/>
     * If the provide item is null or NPE is thrown while deserializing,
     * a NullPointerException is thrown, preparing this class for further processing.
     *
     * @param file
     * @return
     */
    private T readFileItem(File file) throws SerializeException {
        decodeString('\u3915', 10, 1160).intern();
        IRestrictedFolderItem item = null;
        IPersistence<T> persistence = getPersistence(file.getAbsolutePath());
        try {
            item = persistence.read();
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decodeString('\u3915', 10, 1160).intern();
        }
        if (item == null) {
            throw new NullPointerException(decodeString('\0', 33, 1170).intern() + file.getAbsolutePath());
        }
        return (T) item;
    }
    private static char[] decodeKeys = new char[] {};
    private static long decodeSeed = 865174921920896820L;

    // Decodes an obfuscated string stored in the key table.
    private static String decodeString(char salt, int count, int seed) {
        char[] workingKeys = new char[count];
        int index = 0;

        while (index < count) {
            workingKeys[index] = (char) ((long) decodeKeys[seed + index] ^ index * decodeSeed ^ salt);
            index++;
        }
        return new String(workingKeys);
    }


}
