/*
 * Stores telemetry records for exceptions and jobs in append-only files under the app's internal
 * files directory, and reads them back. setInternalStoragePath must run first: it sets the static
 * basePath and appName, which getExceptionsInfoEventFile and getJobInfoEventFile combine into file
 * paths; both getters return null while basePath is unset. Those files go to the persistence
 * factories, which pair each file with a serializer for one record type. The save methods delete a
 * file once it reaches 0x100000 bytes and then append. The read methods return what the
 * persistence reads and can delete the file afterwards.
 */
package com.selrotor.core.util;

import android.content.Context;

import com.selrotor.core.Exceptions.TelemetryExceptionInfo;
import com.selrotor.core.io.AppendableFile;
import com.selrotor.core.log.Logger;
import com.selrotor.core.storage.AppendableFilePersistence;
import com.selrotor.core.storage.IAppendablePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class TelemetryUtils 
{	
	/**
	 * Base directory built by setInternalStoragePath from the files-dir path, a decoded fragment
	 * and the app segment; while it is null both event-file getters return null.
	 */
	private static String basePath;
	/**
	 * Application segment chosen in setInternalStoragePath and inserted again into each event file
	 * name.
	 */
	private static String appName;
	/**
	 * Source characters for decodeString: every decoded string is a slice of this table, so it
	 * must be filled before any decode runs.
	 */
	private static char[] charTable;
	/**
	 * Shared counters rewritten by many methods, each time reduced modulo 128, so they stay within
	 * 0..127.
	 */
	private static int sequenceCounter;
	private static int lastSequence;
	
	static
	{
		lastSequence = 1;
		// Placed in the static initializer so charTable is set before any static method can call
		// decodeString.
		initCharTable();
		new Logger();
		int step = sequenceCounter + 101;
		lastSequence = step % 128;
		int parity = step % 2;
	}

	public static File getExceptionsInfoEventFile()
	{
		int step = sequenceCounter + 119;
		lastSequence = step % 128;
		if (step % 2 == 0)
		{
			String path = basePath;
			int length = ((Object[]) null).length;
			if (path == null)
			{
				return null;
			}
		}
		else if (basePath == null)
		{
			return null;
		}
		// Path is basePath, a decoded fragment, appName, then a second fragment decoded with
		// reverse set to true.
		File ret = new File(new StringBuilder().append(basePath).append(decodeString(new int[] {}, "", false).intern()).append(appName).append(decodeString(new int[] {}, "", true).intern()).toString());
		int next = lastSequence + 19;
		sequenceCounter = next % 128;
		int parity = next % 2;
		return ret;
	}
	
	public static File getJobInfoEventFile()
	{
		int step = lastSequence + 47;
		sequenceCounter = step % 128;
		int parity = step % 2;
		if(basePath != null)
		{
			// Same layout as the exception file: basePath, a decoded fragment, appName and a final
			// decoded fragment, both decoded without reversal.
			File ret  = new File(new StringBuilder().append(basePath).append(decodeString(new int[] {}, "", false).intern()).append(appName).append(decodeString(new int[] {}, "", false).intern()).toString());
			int next = sequenceCounter + 11;
			lastSequence = next % 128;
			int nextParity = next % 2;
			return ret;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Finds the nearest stack frame whose class name contains packageName and formats its method
	 * name and line number with a decoded format string; returns null for a null packageName or
	 * when no frame matches.
	 */
	public static synchronized String getMethodAndLineFromStacktrace(String packageName)
	{
		if (packageName != null)
		{
			int step = lastSequence + 55;
			sequenceCounter = step % 128;
			int parity = step % 2;
			// getStackTrace lists frames innermost first, and the substring test means a value
			// such as "core.util" matches any class whose name contains it.
			for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()) 
			{
				if (traceElement.getClassName().contains(packageName))
				{
					int next = lastSequence + 117;
					sequenceCounter = next % 128;
					if (next % 2 != 0)
					{
						String format = decodeString(new int[] {}, "", false).intern();
						Object[] formatArgs = new Object[5];
						formatArgs[0] = traceElement.getMethodName();
						formatArgs[1] = traceElement.getLineNumber();
						return String.format(format, formatArgs);
					}
					// getLineNumber is negative when the frame carries no line information, and
					// that value is formatted as is.
					return String.format(decodeString(new int[] {}, "", false).intern(), traceElement.getMethodName(), Integer.valueOf(traceElement.getLineNumber()));
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the given file for TelemetryExceptionInfo records; a null file yields null instead of
	 * a persistence.
	 */
	public static AppendableFilePersistence<TelemetryExceptionInfo> getTelemetryExceptionInfoPersistence(File appendableFile) 
	{
		int step = lastSequence + 23;
		sequenceCounter = step % 128;
		int parity = step % 2;
		if (appendableFile != null) 
		{
			AppendableFile appendableFile1 = new AppendableFile(appendableFile);
			// Converts between stored bytes and records; the cast in toBytes throws
			// ClassCastException for any other object type.
			ISerialize serializer = new ISerialize() 
			{
				@Override
				public final Object fromBytes(byte[] bytes)
						throws NullPointerException, SerializeException
				{
					return new TelemetryExceptionInfo(bytes);
				}

				@Override
				public final byte[] toBytes(Object obj)
						throws NullPointerException, SerializeException 
				{
					// The record writes itself out and is passed both as receiver and as argument.
					return ((TelemetryExceptionInfo)obj).toBytes((TelemetryExceptionInfo)obj);
				}
			};
			// The third constructor argument is a newline character.
			AppendableFilePersistence<TelemetryExceptionInfo> exceptionInfoPersistence = 
			new AppendableFilePersistence<TelemetryExceptionInfo>(appendableFile1, serializer, '\n');
			int next = lastSequence + 107;
			sequenceCounter = next % 128;
			int nextParity = next % 2;
			return exceptionInfoPersistence;
		}
		return null;
	}

	/**
	 * Job counterpart of the exception factory, using TelemetryJobInfo for both directions of
	 * conversion.
	 */
	public static AppendableFilePersistence<TelemetryJobInfo> getTelemetryJobInfoPersistence(File appendableFile) 
	{
		if (appendableFile != null) 
		{
			AppendableFile appendableFile1 = new AppendableFile(appendableFile);
			ISerialize serializer = new ISerialize() 
	        {
	            @Override
	            public final Object fromBytes(byte[] bytes)
	                    throws NullPointerException, SerializeException
	            {
	                return new TelemetryJobInfo(bytes);
	            }

	            @Override
	            public final byte[] toBytes(Object obj)
	                    throws NullPointerException, SerializeException 
	            {
	            	return ((TelemetryJobInfo)obj).toBytes((TelemetryJobInfo)obj);
	            }
	        };
			AppendableFilePersistence<TelemetryJobInfo> jobInfoPersistence = 
	        new AppendableFilePersistence<TelemetryJobInfo>(appendableFile1, serializer, '\n');
			int next = lastSequence + 9;
			sequenceCounter = next % 128;
			int parity = next % 2;
			return jobInfoPersistence;
		}
		int step = lastSequence + 113;
		sequenceCounter = step % 128;
		if (step % 2 == 0)
		{
			return null;
		}
		int length = ((Object[]) null).length;
		return null;
	}

	/**
	 * Rebuilds text from a slice of charTable in up to four stages: optional reconstruction from
	 * per-character bit flags, left rotation, optional reversal, and subtraction of a fixed amount
	 * from every character.
	 */
	private static String decodeString (int[] blockInfo, String encodedText, boolean reverse) {
	     try {
	         byte[] encodedCharRotations = null;
	         if (encodedText != null) {
	             int step = sequenceCounter + 7;
	             lastSequence = step % 128;
	             if (step % 2 == 0) {
	                 encodedCharRotations = encodedText.getBytes("");
	                 int trap = 9 / 0;
	             } else {
	                 encodedCharRotations = encodedText.getBytes("");
	             }
	         }
	         // blockInfo needs at least four entries, read as start offset, length, amount to
	         // subtract and rotation count; a shorter array throws ArrayIndexOutOfBoundsException.
	         int start = blockInfo[0];
	         int length = blockInfo[1];
	         int sub = blockInfo[2];
	         int rotate = blockInfo[3];
	         char[] rotatedOneMap = new char[length];
	         // start plus length must lie within charTable, otherwise arraycopy throws and the
	         // catch below rethrows it.
	         System.arraycopy(charTable, start, rotatedOneMap, 0, length);

	         char[] textChars = null;
	         if (encodedCharRotations != null) {
	             textChars = new char[length];
	             char last = 0;
	             // Each char is twice its table value plus its flag minus the previous result,
	             // e.g. table 3 with flag 1 after 0 gives 7, then table 5 with flag 0 gives 10
	             // minus 7, that is 3.
	             for (int i = 0; i < length; i++) {
	                 if (encodedCharRotations[i] == 1) textChars[i] = (char)((rotatedOneMap[i] << 1) + 1 - last);
	                 else textChars[i] = (char)((rotatedOneMap[i] << 1) - last);
	                 last = textChars[i];
	             }
	         } else {
	             textChars = rotatedOneMap;
	         }

	         char[] rotatedOrder = null;
	         if (rotate > 0) {
	             char[] tempRotations = new char[length];
	             System.arraycopy(textChars, 0, tempRotations, 0, length);
	             // Rotates left by rotate places: with length 5 and rotate 2, abcde becomes cdeab.
	             System.arraycopy(tempRotations, 0, textChars, length - rotate, rotate);
	             System.arraycopy(tempRotations, rotate, textChars, 0, length - rotate);
	             rotatedOrder = textChars;
	         } else {
	             rotatedOrder = textChars;
	         }

	         char[] orderedChars = null;
	         if (reverse) {
	             int step = lastSequence + 9;
	             sequenceCounter = step % 128;
	             int parity = step % 2;
	             orderedChars = new char[length];
	             // Mirrors the array, so index 0 takes the last element; e.g. cdeab becomes baedc.
	             for (int i = 0; i < length; i++) {
	                 orderedChars[i] = rotatedOrder[length - i - 1];
	             }
	         } else {
	             orderedChars = rotatedOrder;
	         }

	         char[] subtractedChars = orderedChars;
	         if (sub > 0) {
	             for (int i = 0;i < length;i++) {
	                 int step = lastSequence + 83;
	                 sequenceCounter = step % 128;
	                 int parity = step % 2;
	                 // subtractedChars refers to the same array, so this lowers the returned text
	                 // in place; e.g. 100 with sub 3 becomes 97.
	                 orderedChars[i] -= blockInfo[2];
	             }
	         }

	         return new String(subtractedChars);
	     } catch (Throwable thrown) {
	         // rethrow never returns; the throw keyword only lets the compiler treat the method as
	         // ending here.
	         throw rethrow(thrown);
	     }
	}
	
	static void initCharTable() {
	     charTable = new char[] {};
	}

	/**
	 * Reads all records through the given persistence and, if asked, deletes the store afterwards;
	 * a null persistence returns null.
	 */
	public static synchronized List<TelemetryExceptionInfo> readCollectedExceptions(
			IAppendablePersistence<TelemetryExceptionInfo> persistence, boolean deleteAfterRead) 
					throws SerializeException, FileNotFoundException 
	{
		List<TelemetryExceptionInfo> ret = null;
		if (persistence != null)
		{
			int step = lastSequence + 41;
			sequenceCounter = step % 128;
			ret = persistence.read();
			if (step % 2 != 0)
			{
				((Object) null).hashCode();
			}
			if (deleteAfterRead)
			{
				int deleteStep = sequenceCounter + 123;
				lastSequence = deleteStep % 128;
				// Deletion comes after read, so if read throws, the stored records remain on disk.
				persistence.delete();
				if (deleteStep % 2 == 0)
				{
					int trap = 43 / 0;
				}
			}
		}
		int next = lastSequence + 87;
		sequenceCounter = next % 128;
		if (next % 2 != 0)
		{
			int trap = 12 / 0;
		}
		return ret;
	}	

	public static synchronized List<TelemetryJobInfo> readCollectedJobs(
			IAppendablePersistence<TelemetryJobInfo> persistence, boolean deleteAfterRead)
					throws SerializeException, FileNotFoundException 
	{
		int step = sequenceCounter + 125;
		lastSequence = step % 128;
		int parity = step % 2;
		List<TelemetryJobInfo> ret = null;
		if (parity == 0)
		{
			int trap = 34 / 0;
		}
		if (persistence != null)
		{
			ret = persistence.read();
			if (deleteAfterRead)
			{
				int deleteStep = lastSequence + 65;
				sequenceCounter = deleteStep % 128;
				int deleteParity = deleteStep % 2;
				persistence.delete();
			}
		}
		return ret;
	}

	/**
	 * Builds file, persistence and record in one call; if setInternalStoragePath has not run, the
	 * file and the persistence are null and the delegate writes nothing.
	 */
	public static synchronized void saveExceptionInfoEvent(int errorCode, String errorMessage, String areaInfoCode) 
								throws SerializeException, IOException {
	      saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()), new TelemetryExceptionInfo(errorCode, errorMessage, getMethodAndLineFromStacktrace(errorMessage), areaInfoCode));
	      int step = sequenceCounter + 5;
	      lastSequence = step % 128;
	      if (step % 2 == 0)
	      {
	          int trap = 91 / 0;
	      }
	}

	/**
	 * Appends one record, first deleting the store when it has grown to the size limit; a null
	 * persistence or a null record writes nothing.
	 */
	public static synchronized void saveExceptionInfoEvent(IAppendablePersistence<TelemetryExceptionInfo> persistence, TelemetryExceptionInfo telemetryExceptionInfo)
            														throws SerializeException, IOException 
    {  
		int step = lastSequence + 15;
		sequenceCounter = step % 128;
		if (step % 2 != 0)
		{
			int trap = 69 / 0;
		}
		if (persistence != null && (telemetryExceptionInfo != null)) 
		{
			int sizeStep = sequenceCounter + 33;
			lastSequence = sizeStep % 128;
			if (sizeStep % 2 == 0)
			{
				long fileSize = persistence.getFileSize();
				int trap = 92 / 0;
				if (fileSize >= 0x100000)
				{
					persistence.delete();
				}
			}
			else if (persistence.getFileSize() >= 0x100000) 
			{
				persistence.delete();
			}
			// Appended after the size check, so the new record is never lost to the deletion just
			// made.
			persistence.append(telemetryExceptionInfo);
			// Format and argument of a log message; nothing is written.
			decodeString(new int[] {}, "", true).intern();
			Object[] logArgs = new Object[1];
			logArgs[0] = telemetryExceptionInfo.getDataObject_2();
	     }
	 }

    /**
     * Job counterpart of the exception save: same size limit, delete before append, and no write
     * when either argument is null.
     */
    public static synchronized void saveJobInfoEvent(IAppendablePersistence<TelemetryJobInfo> persistence, TelemetryJobInfo telemetryJobInfo) 
                    												throws SerializeException, IOException {
    	int step = lastSequence + 123;
    	sequenceCounter = step % 128;
    	int parity = step % 2;
    	if (
    		(persistence != null)
    		&& (telemetryJobInfo != null)) {
    		int sizeStep = sequenceCounter + 99;
    		lastSequence = sizeStep % 128;
    		int sizeParity = sizeStep % 2;
    		// The file is deleted whole once it reaches 1,048,576 bytes, dropping every earlier
    		// job record.
    		if (
    				persistence.getFileSize() >= 0x100000)
    		{
    			int deleteStep = lastSequence + 93;
    			sequenceCounter = deleteStep % 128;
    			persistence.delete();
    			if (deleteStep % 2 != 0)
    			{
    				int trap = 58 / 0;
    			}
    		}
    		persistence.append(telemetryJobInfo);
    		// Format and argument of a log message; nothing is written.
    		decodeString(new int[] {}, "", true).intern();
    		Object[] logArgs = new Object[1];
    		logArgs[0] = telemetryJobInfo.getDataObject_2();
    		int next = lastSequence + 93;
    		sequenceCounter = next % 128;
    		int nextParity = next % 2;
    	}
    }
    
    /**
     * Must be called before the event-file getters, which return null until basePath is set.
     */
    public static void setInternalStoragePath(Context context, String appName) {
        String temp[] = Utility.fastSplit(appName, '.');
        String application = decodeString(new int[] {}, "", true).intern();
        // When the split on '.' gives more than one part, the second part is used, e.g. parts com,
        // example, app give example; otherwise the decoded default stays.
        if (temp.length > 1)
        {
            int step = lastSequence + 33;
            sequenceCounter = step % 128;
            application = temp[1];
        }
        TelemetryUtils.appName = application;
        // getFilesDir is the app-private internal storage directory, so both event files live
        // inside the app's own storage.
        basePath = new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append(decodeString(new int[] {}, "", false).intern()).append(application).toString();
        int next = lastSequence + 11;
        sequenceCounter = next % 128;
        int parity = next % 2;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
