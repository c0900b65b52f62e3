/*
 * Implements ISynchronized by waiting on and notifying a private lock object, so callers never
 * hold a monitor themselves. doWait blocks until doNotify is called on the same instance, the
 * timeout elapses, or the thread is interrupted. An interrupt is not rethrown; the thread's flag
 * is set again and the exception goes to CaughtExceptionManager.
 */
package com.selnofen.core.async;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;

import java.io.UnsupportedEncodingException;

/*
 * An Object that implements ISynchronized and works as a semaphore on an
 * internal lock object.
 */
public class SynchronizeSemaphore implements ISynchronized
{

	private static int branchCounter = 0;
	private static int branchSeed = 1;
	private static boolean useCharInput = true;
	private static char[] charTable = new char[] {  };
	private static boolean useByteInput = true;
	private static int charOffset = 206;
	/**
	 * No outside code can synchronize on this private monitor, so these waits and notifies cannot
	 * mix with locks held on the instance itself.
	 */
	private final Object lock = new Object();

	static
	{
		new Logger();
		int next = branchSeed + 117;
		branchCounter = next % 128;
		// not taken with the initial counter values
		if (next % 2 != 0)
		{
			int length = ((Object[]) null).length;
		}
	}

	@Override
	public void doWait(long timeOut) throws UnsupportedEncodingException
	{
		synchronized (this.lock)
		{
			try
			{
				// wait releases the lock while blocked; zero means no time limit and a negative
				// timeout makes wait throw IllegalArgumentException. It can also return without
				// any notify, so callers should recheck their own condition.
				this.lock.wait(timeOut);
			}
			catch (InterruptedException localInterruptedException)
			{
				// Catching the exception clears the interrupt flag, so it is set again for code
				// further up the stack.
				Thread.currentThread().interrupt();
				CaughtExceptionManager.handleException(localInterruptedException);
				decodeText(127, null, null, "").intern();
				Object[] args = new Object[1];
				args[0] = localInterruptedException.getMessage();
			}
		}
	}

	@Override
	public void doNotify()
	{
		synchronized (this.lock)
		{
			// notify wakes at most one waiting thread; with no thread waiting, the notify is lost
			// and a later doWait still blocks.
			this.lock.notify();
		}
	}

	@Override
	public void doWait() throws UnsupportedEncodingException
	{
		synchronized (this.lock)
		{
			try
			{
				this.lock.wait();
			}
			catch (InterruptedException localInterruptedException)
			{
				Thread.currentThread().interrupt();
				CaughtExceptionManager.handleException(localInterruptedException);
				decodeText(127, null, null, "").intern();
				Object[] args = new Object[1];
				args[0] = localInterruptedException.getMessage();
			}
		}
	}

	/**
	 * Reads the input back to front, looks each element up in charTable shifted by key, and
	 * subtracts charOffset. The byte path is checked first, then the char path, then codes; both
	 * flags start true.
	 */
	private static String decodeText(int key, String charText, int[] codes, String byteText)
			throws UnsupportedEncodingException
	{
		int index = 0;
		byte[] bytes;
		if (byteText != null)
		{
			int next = branchCounter + 125;
			branchSeed = next % 128;
			bytes = byteText.getBytes("ISO-8859-1");
			if (next % 2 == 0)
				((SynchronizeSemaphore) null).superHashCode();
		}
		else
			bytes = null;
		char[] chars;
		if (charText != null)
		{
			int next = branchSeed + 41;
			branchCounter = next % 128;
			chars = charText.toCharArray();
		}
		else
			chars = null;
		char[] table = charTable;
		int offset = charOffset;
		if (useByteInput)
		{
			int length = bytes.length;
			char[] result = new char[length];
			while (index < length)
			{
				result[index] = (char)(table[bytes[length - 1 - index] + key] - offset);
				index++;
			}
			return new String(result);
		}
		if (useCharInput)
		{
			int next = branchSeed + 17;
			branchCounter = next % 128;
			int length = chars.length;
			char[] result = new char[length];
			for (int i = 0; i < length; i++)
				result[i] = (char)(table[chars[length - 1 - i] - key] - offset);
			return new String(result);
		}
		int length = codes.length;
		char[] result = new char[length];
		for (; index < length; index++)
			result[index] = (char)(table[codes[length - 1 - index] - key] - offset);
		return new String(result);
	}

	/* Calls Object.hashCode on this instance */
	private int superHashCode()
	{
		return super.hashCode();
	}
}
