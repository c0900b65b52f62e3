/*
 * Wraps one filesystem path with an ISecureUtility built from the key string given to the
 * constructor, so text and bytes are encrypted on save and decrypted on read. read and readBytes
 * load the whole file first and then decrypt it in one call, while both save methods encrypt first
 * and then overwrite the file. Most I/O failures go to CaughtExceptionManager and become a null or
 * zero result, but deleteFile and the byte save throw. Every instance shares the static decode
 * table and rotation counters that decodeString reads and advances.
 */
package com.selrotor.core.io;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.Exceptions.SecureUtilityException;
import com.selrotor.core.log.Logger;
import com.selrotor.core.security.ISecureUtility;
import com.selrotor.core.security.SecureUtility;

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
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public class SecuredFile implements IFile {

    private final String path;

    /**
     * Created once per instance, so every read and save of this object uses the same key.
     */
    private ISecureUtility secureUtility;

    static {
        // This must run before any decodeString call, because decodeString indexes decodeTable and
        // multiplies by decodeKey.
        initDecodeTables();
        new Logger();
        // rotationState still holds its default 0 here, so this gives 11. The field initializers
        // declared further down run after this block and reset rotationState to 1 and
        // rotationCarry to 0.
        rotationCarry = (SecuredFile.rotationState + 11) % 128;
        int _mod = (SecuredFile.rotationState + 11) % 2;
    }

    public SecuredFile(String path, String encryptString) throws NullPointerException{

        // Only path is checked; encryptString goes straight to SecureUtility.
        if (path == null)
            throw new NullPointerException(decodeString(0,(char)0,43).intern());

        this.path = path;
        this.secureUtility = new SecureUtility(encryptString);
    }

    @Override
    public boolean exists() {
        decodeString(443,(char)12947,19).intern();
        Object[] fileDecodeStringObject = new Object[]{path};
        File file = new File((String)fileDecodeStringObject[0]);
        return file.exists();
    }

    @Override
    public String filePath() {
        // Both branches of the conditional yield path, so rotationCarry has no effect on the
        // result.
        return !((rotationCarry + 17) % 2 != 0)?path:path;
    }

    @Override
    public long lastModified()
    {
        File file = null;
        try
        {
            file = new File(path);
            // File.lastModified already returns 0 for a missing file, and the catch also returns
            // 0, so callers cannot tell the two cases apart.
            return file.lastModified();
        }
        catch (Exception e)
        {
            CaughtExceptionManager.handleException(e);
            return 0;
        }
    }

    @Override
    public void deleteFile() throws IOException{

        decodeString(319,(char)11990,23).intern();
        Object[] fileDecodeStringObject = new Object[]{path};
        File file = new File((String)fileDecodeStringObject[0]);
        // A missing file is reported before deletion is tried, so a false from delete below means
        // the file exists but could not be removed.
        if(!file.exists()){


            decodeString(377,(char)2336,52).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{path};
            throw new IOException(decodeString(429,(char)0,14).intern());
        }


        decodeString(342,(char)10693,35).intern();
        if (!file.delete())
            throw new IOException(path);
    }

    @Override
    public String read() throws SecureUtilityException {

        decodeString(43,(char)0,17).intern();
        Object[] fileDecodeStringObject = new Object[]{path};
        File file = new File((String)fileDecodeStringObject[0]);
        // The minimum of 1 matters for an empty file: Reader.read on a zero-length array returns 0
        // rather than -1, and the loop below would never end.
        char[] con = new char[Math.max((int) file.length(), 1)];
        String result = null;

        InputStream is = null;
        Reader b = null;
        try
        {
            is = new FileInputStream(file);
            // InputStreamReader uses the platform default charset, which matches the PrintStream
            // in save(String).
            b = new BufferedReader(new InputStreamReader(is));
            Writer result2 = new StringWriter();
            int n;

            outerloop: while (true) {

                while (true) {

                    // Chunks go into result2 until end of stream. For a 10-byte file, the first
                    // read returns up to 10 chars, and a later read returns -1 and leads to
                    // decryption.
                    if ((n = b.read(con)) == -1) {
                        b.close();
                        is.close();
                        result = result2.toString();
                        // Decryption runs once on the complete text, so the file must hold exactly
                        // what save(String) wrote.
                        result = secureUtility.decrypt(result);

                        decodeString(60,(char)0,29).intern();
                        Object[] util1Override2DecodeStringObject = new Object[]{path, result};
                        return result;
                    }
                    result2.write(con, 0, n);
                }
            }
        }

        catch (IOException e1) {
            // FileNotFoundException for a missing file lands here and yields null. A
            // SecureUtilityException from decrypt is not caught and reaches the caller.
            CaughtExceptionManager.handleException(e1);

            decodeString(89,(char)0,37).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{e1.getMessage()};
            if (b != null) try { b.close(); } catch (IOException e2) { }
            if (is != null) try { is.close(); } catch (IOException e2) { }
            return null;
        }

        finally{
            // This runs on every path, including after the closes above. Closing these JDK streams
            // a second time has no effect.
            if (b != null) try { b.close(); } catch (IOException e2) { }
            if (is != null) try { is.close(); } catch (IOException e2) { }
        }
    }

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        decodeString(126,(char)34415,22).intern();
        Object[] fileDecodeStringObject = new Object[]{path};
        File file = new File((String)fileDecodeStringObject[0]);
        // The size is taken before opening. A missing file makes FileInputStream throw below,
        // outside the try, so the exception reaches the caller.
        int fsize = (int)file.length();
        byte[] reader = new byte[fsize];
        byte[] reader2 = new byte[fsize];
        InputStream is = new FileInputStream(file);
        try{

            int nw = 0;
            // If the first read is short, the rest goes through reader2 and is copied in place.
            // With fsize 100 and a first read of 60, remaining is 40 and the next 40 bytes land at
            // index 60.
            if((nw=is.read(reader, 0, fsize))>0){
                int remaining = fsize - nw;

                // The condition reduces to nw > 0 && remaining > 0.
                while(nw > 0 && (remaining > 0) != !true){
                    nw = is.read(reader2, 0, remaining);
                    System.arraycopy(reader2, 0, reader, fsize-remaining, nw);
                    remaining -= nw;
                }
            }else{
                //empty file
            }
            is.close();
            byte[] decrypted = secureUtility.decrypt(reader);

            return decrypted;

        } catch (IOException e)
        {
            CaughtExceptionManager.handleException(e);

            decodeString(148,(char)36416,44).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{path, e.getMessage()};
            if (is != null)
            {
                try
                {
                    is.close();
                    int _mod = (rotationCarry + 11) % 2;
                }
                catch (IOException ex)
                {}
            }
           return null;
        }
        finally
        {
            if (is != null) try { is.close(); } catch (IOException ex) { }
        }
    }

    @Override
    public void save(final String content) {

        decodeString(192,(char)25903,18).intern();
        Object[] fileDecodeStringObject = new Object[]{path};
        File fileItem = new File((String)fileDecodeStringObject[0]);
        PrintStream ps = null;
        try {
            decodeString(210,(char)0,35).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{path};
            // FileOutputStream truncates any existing file. PrintStream does not throw IOException
            // while printing, so only a failure to open is caught here.
            ps = new PrintStream(new FileOutputStream(fileItem));
            ps.print(secureUtility.encrypt(content));
        }
        catch (FileNotFoundException e1) {
            // The failure is logged and the method returns normally, so the caller gets no signal.
            CaughtExceptionManager.handleException(e1);

            decodeString(245,(char)16439,52).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{path, e1.getMessage()};
        }finally{
            if(ps != null){
                ps.close();
            }
        }
    }

    @Override
    public void save(final byte[] content, final int offset, final int length) throws IOException {

        decodeString(297,(char)18513,22).intern();
        Object[] fileDecodeStringObject = new Object[]{path};
        File fileItem = new File((String)fileDecodeStringObject[0]);
        OutputStream output = null;
        try {
            decodeString(210,(char)0,35).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{path};
            output = new FileOutputStream(fileItem);
            // copyOfRange pads with zero bytes past the array end. With 4 bytes, offset 2 and
            // length 4, two real bytes and two zeros are encrypted. A negative length throws
            // IllegalArgumentException.
            byte[] encrypted = secureUtility.encrypt(Arrays.copyOfRange(content, offset, offset + length));
            output.write(encrypted, 0, encrypted.length);
        } catch (FileNotFoundException e1) {
            CaughtExceptionManager.handleException(e1);

            decodeString(245,(char)16439,52).intern();
            Object[] util1Override2DecodeStringObject = new Object[]{path, e1.getMessage()};
            // Unlike save(String), an open failure is rethrown after logging.
            throw e1;
        }finally{
            if(output != null){
                // An IOException from close propagates even when the write succeeded.
                output.close();
            }
        }
    }


    private static char[] decodeTable;
    private static long decodeKey;
    /**
     * These counters are static, so every instance and every decodeString call reads and advances
     * the same values.
     */
    private static int rotationState = 1, rotationCarry = 0;
    static void initDecodeTables() {
        decodeKey = -9099189662730047769L;
        decodeTable = new char[]{};
    }

    // Decodes an obfuscated string stored in the decode table.
    private static String decodeString(int offset, char pad, int length) {
        // Each step first sets rotationState from rotationCarry, then sets rotationCarry from
        // rotationState. Adding 77 and then 79 keeps rotationCarry even when it starts even: from
        // 0, rotationState becomes 77, which is odd, and rotationCarry becomes 28. The XOR branch
        // is therefore taken each time after class initialization.
        char[] x = new char[length];
        for (int i = 0; i < length;) {
            rotationState = (rotationCarry + 77) % 128;
            if (((rotationCarry + 77) % 2 != 0)) {
                // This takes the char at offset plus i and XORs it with i times decodeKey and with
                // pad. The cast to char keeps the low 16 bits of the long result.
                x[i] = (char) (decodeTable[offset + i] ^ i * decodeKey ^ pad);
                i++;
            } else {
                x[i] = (char) ((decodeTable[(offset >> i)] & i * decodeKey) % pad);
                i += 24;
            }
            int _mod = (rotationState + 79) % 2;
            rotationCarry = (rotationState + 79) % 128;
        }
        return new String(x);
    }

}
