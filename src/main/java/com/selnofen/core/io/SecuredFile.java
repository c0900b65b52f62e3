package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Used to work with secured plain files.
 */

public class SecuredFile implements IFile {

    private final String path;
    private SecureUtility secureUtility;
    static {
        new Logger();
    }

    public SecuredFile(String filePath, String clientSecret) throws NullPointerException {
        if (filePath == null) {
            throw new NullPointerException(decodeString(43, '\u52ed', 0).intern());
        }
        this.path = filePath;
        secureUtility = new SecureUtility(clientSecret);
    }

    /**
     * Returns the path of this file.
     */

    @Override
    public String filePath() {
        return path;
    }

    /**
     * Reads and decrypts your file.
     *
     * @return String if file was read, null if not
     * @throws SecureUtilityException thrown by SecureUtility
     */

    @Override
    public String read() throws SecureUtilityException {
        decodeString(17, '\u0000', 43).intern();
        File file = new File(path);
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        // at least one char, so that reading an empty file reaches the end of the stream
        char[] buffer = new char[Math.max((int) file.length(), 1)];
        int n;
        String returnValue = null;
        try {
            inputStream = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            Writer writer = new StringWriter();
            while ((n = bufferedReader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            bufferedReader.close();
            inputStream.close();
            returnValue = secureUtility.decrypt(writer.toString());
            decodeString(29, '\u0000', 60).intern();
        } catch (IOException exception) {
            CaughtExceptionManager.handleException(exception);
            decodeString(37, '\u0000', 89).intern();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return returnValue;
    }

    /**
     * Reads and decrypts your file.
     *
     * @return the decrypted bytes if file was read, null if not
     */

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        decodeString(22, '\uf1ef', 126).intern();
        File file = new File(path);
        int size = (int) file.length();
        byte[] buf = new byte[size];
        byte[] back_buf = new byte[size];
        byte[] returnValue = null;
        InputStream inputStream = new FileInputStream(file);
        try {
            int n = inputStream.read(buf, 0, buf.length);
            int missing = buf.length - n;
            while (n > 0) {
                if (missing > 0) {
                    n = inputStream.read(back_buf, 0, missing);
                    System.arraycopy(back_buf, 0, buf, buf.length - missing, n);
                    missing -= n;
                } else
                    break;
            }
            inputStream.close();
            returnValue = secureUtility.decrypt(buf);
        } catch (IOException exception) {
            CaughtExceptionManager.handleException(exception);
            decodeString(44, '\u0000', 148).intern();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return returnValue;
    }

    /**
     * Encrypts and saves the given content, replacing the previous file.
     */

    @Override
    public void save(String message) {
        decodeString(18, '\u0000', 192).intern();
        File file = new File(path);
        PrintStream output = null;
        try {
            decodeString(35, '\ud742', 210).intern();
            output = new PrintStream(new FileOutputStream(file));
            output.print(secureUtility.encrypt(message));
        } catch (FileNotFoundException exception) {
            CaughtExceptionManager.handleException(exception);
            decodeString(52, '\u0cd9', 245).intern();
            throw new SecureUtilityException(exception);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Encrypts and saves the given content, replacing the previous file.
     */

    @Override
    public void save(byte[] message, int offset, int length) throws IOException {
        decodeString(22, '\ub0aa', 297).intern();
        File file = new File(path);
        OutputStream output = null;
        try {
            decodeString(35, '\ud742', 210).intern();
            output = new FileOutputStream(file);
            byte[] encrypted = secureUtility.encrypt(Arrays.copyOfRange(message, offset, offset + length));
            output.write(encrypted, 0, encrypted.length);
        } catch (FileNotFoundException exception) {
            CaughtExceptionManager.handleException(exception);
            decodeString(52, '\u0cd9', 245).intern();
            throw exception;
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    @Override
    public void deleteFile() throws IOException {
        decodeString(23, '\u0000', 319).intern();
        File file = new File(path);
        if (file.exists()) {
            decodeString(35, '\u0000', 342).intern();
            file.delete();
        } else {
            decodeString(52, '\u0000', 377).intern();
            throw new IOException(decodeString(14, '\u97c6', 429).intern());
        }
    }

    @Override
    public boolean exists() {
        decodeString(19, '\u0000', 443).intern();
        return (new File(path)).exists();
    }

    @Override
    public long lastModified() {
        long millis = 0;
        try {
            millis = (new File(path)).lastModified();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
        }
        return millis;
    }

    private static char[] decodeTable = new char[]{};
    private static long decodeKey = 4696965984025428343L;

    // Decodes an embedded string; several callers decode messages without using the result.
    private static String decodeString(int stringLength, char cipher, int zeroPos) {
        char[] message = new char[stringLength];
        for (int i = 0; i < stringLength; i++) {
            message[i] = (char) (decodeTable[zeroPos + i] ^ i * decodeKey ^ cipher);
        }
        return new String(message);
    }

}
