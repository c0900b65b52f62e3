/*
 * Static helpers that hash strings to hex, build random and Base64 text, read application
 * metadata, derive a numeric device identity, format stack traces and report whether the screen is
 * on. Many platform calls are reached by reflection, using class and method names that
 * decodeString rebuilds from encodedChars. Reflective failures pass through unwrap so the real
 * cause reaches the outer handlers. Those handlers either rethrow unchecked through sneakyThrow or
 * report to CaughtExceptionManager and fall back to a default value.
 */
package com.selnofen.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

public class Utility
{


	public static String md5( String orignal ) throws SecureUtilityException, NullPointerException
	{
		try
		{
			final String algorithm = decodeString(3, '\u35ec', 0).intern();
			final Object instance;
			try
			{
				// A static factory on a decoded class name is invoked with the decoded algorithm,
				// giving the instance that the next two reflective calls feed and then read.
				instance = Class.forName(decodeString(27, '\uc1cf', 3).intern()).getMethod(decodeString(11, '\0', 30).intern(), String.class).invoke(null, algorithm);
			}
			catch (Throwable t)
			{
				// The unwrapped cause is thrown inside the outer try, so a
				// NoSuchAlgorithmException reaches the catch that wraps it in
				// SecureUtilityException.
				throw unwrap(t);
			}
			final byte[] bytes = orignal.getBytes();
			try
			{
				Class.forName(decodeString(27, '\uc1cf', 3).intern()).getMethod(decodeString(6, '\ud945', 41).intern(), byte[].class).invoke(instance, bytes);
			}
			catch (Throwable t)
			{
				throw unwrap(t);
			}
			final byte[] messageDigest;
			try
			{
				messageDigest = (byte[])Class.forName(decodeString(27, '\uc1cf', 3).intern()).getMethod(decodeString(6, '\0', 47).intern()).invoke(instance);
			}
			catch (Throwable t)
			{
				throw unwrap(t);
			}
			final StringBuilder hexString = new StringBuilder();
			for (int length = messageDigest.length, i = 0; i < length; ++i)
			{
				String string;
				// Each byte is masked to 0..255 and a decoded one-char prefix is added until its
				// hex is two chars long; byte 0x0A gives "a", which gets one prefix.
				for (string = Integer.toHexString(0xFF & messageDigest[i]); string.length() < 2; string = new StringBuilder().append(decodeString(1, '\u5727', 53).intern()).append(string).toString()) {}
				hexString.append(string);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new SecureUtilityException(ex);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * The first two arguments are a char-code range, not lengths, and the third is the output
	 * length; for example 97, 122, 5 gives five chars with codes 97 to 122.
	 */
	public static String randomString( final int minLength, final int maxLength, final int length )
	{
		// A zero or negative length returns null rather than an empty string.
		if (length <= 0)
		{
			return null;
		}
		final Random rand = new Random();
		final char[] numbers = new char[length];
		for (int i = 0; i < numbers.length; ++i)
		{
			// nextInt needs a positive bound, so maxLength below minLength throws
			// IllegalArgumentException.
			numbers[i] = (char)(minLength + (int)(rand.nextInt(maxLength - minLength + 1)));
		}
		return new String(numbers);
	}

	public static String base64( final String value ) throws UnsupportedEncodingException
	{
		// Flag 0 is Base64.DEFAULT, so the output is wrapped with line breaks.
		String base64 = Base64.encodeToString(value.getBytes(decodeString(5, '\0', 54).intern()), 0);
		return base64;
	}

	public static String unBase64( final String base64 ) throws UnsupportedEncodingException
	{
		final byte[] data = Base64.decode(base64, 0);
		final String text = new String(data, decodeString(5, '\0', 54).intern());
		return text;
	}

	public static Bundle getApplicationMetaData( final Context ctx )
	{
		try
		{
			final PackageManager pm;
			final String packageName;
			try
			{
				pm = (PackageManager)Class.forName(decodeString(23, '\0', 59).intern()).getMethod(decodeString(17, '\0', 82).intern()).invoke(ctx);
				packageName = (String)Class.forName(decodeString(23, '\0', 59).intern()).getMethod(decodeString(14, '\u87fd', 99).intern()).invoke(ctx);
			}
			catch (Throwable t)
			{
				throw unwrap(t);
			}
			// Flag 128 asks for meta-data, so metaData is filled when the manifest declares any.
			return pm.getApplicationInfo(packageName, 128).metaData;
		}
		catch (Throwable t)
		{
			// Any failure is reported and null returned, so callers must handle a missing Bundle.
			CaughtExceptionManager.handleException(t);
			decodeString(32, '\ub671', 113).intern();
			return null;
		}
	}

	public static int getUniquePhoneIdentity()
	{
		// Each Build field contributes its length modulo a small number as one digit; a BOARD of
		// length 7 gives 7 % 10 = 7.
		final String id = new StringBuilder().append(decodeString(2, '\0', 145).intern()).append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 8).append(Build.CPU_ABI.length() % 7).append(Build.DEVICE.length() % 6).append(Build.MANUFACTURER.length() % 10).append(Build.MODEL.length() % 8).append(Build.PRODUCT.length() % 7).toString();
		String uuid;
		try
		{
			// A Build field is read by reflection; any failure falls to the catch, which mixes a
			// decoded fallback string into the UUID instead.
			final String serial = Build.class.getField(decodeString(6, '\0', 147).intern()).get((Object)null).toString();
			final UUID deviceUuid = new UUID(id.hashCode(), serial.hashCode());
			uuid = deviceUuid.toString();
			return uuid.hashCode();
		}
		catch (Exception ex)
		{
			CaughtExceptionManager.handleException(ex);
			uuid = decodeString(6, '\u9339', 153).intern();
			final UUID deviceUuid2 = new UUID(id.hashCode(), uuid.hashCode());
			uuid = deviceUuid2.toString();
			return uuid.hashCode();
		}
	}

	public static String getCurrentStacktrace( final Thread th )
	{
		final StringBuffer errorMsg = new StringBuffer(500);
		final StackTraceElement[] traceElements = th.getStackTrace();
		for (int i = 0; i < traceElements.length; ++i)
		{
			errorMsg.append(decodeString(5, '\u3665', 159).intern() + traceElements[i].toString() + decodeString(1, '\0', 164).intern());
		}
		return errorMsg.toString();
	}

	public static String getStacktraceString( final Throwable th )
	{
		final StringBuffer errorMsg = new StringBuffer(500);
		final StackTraceElement[] traceElements = th.getStackTrace();
		// The header joins class name and message; a null message is appended as the text "null".
		errorMsg.append(th.getClass().getName() + decodeString(2, '\u75c3', 165).intern() + th.getMessage() + decodeString(1, '\0', 164).intern());
		for (int i = 0; i < traceElements.length; ++i)
		{
			errorMsg.append(decodeString(5, '\u3665', 159).intern() + traceElements[i].toString() + decodeString(1, '\0', 164).intern());
		}
		return errorMsg.toString();
	}

	public static boolean isScreenOn( final Context context )
	{
		try
		{
			// From API 20 every display is checked; any state other than STATE_OFF counts as on,
			// and no displays gives false.
			if (Build.VERSION.SDK_INT >= 20)
			{
				final String service = decodeString(7, '\0', 167).intern();
				final DisplayManager dm;
				try
				{
					dm = (DisplayManager)Class.forName(decodeString(23, '\0', 59).intern()).getMethod(decodeString(16, '\0', 174).intern(), String.class).invoke(context, service);
				}
				catch (Throwable t)
				{
					throw unwrap(t);
				}
				final Display[] displays = dm.getDisplays();
				for (Display display : displays)
				{
					if ( display.getState() != Display.STATE_OFF )
					{
						return true;
					}
				}
				return false;
			}
			final String service = decodeString(5, '\u5037', 190).intern();
			final PowerManager pm;
			try
			{
				pm = (PowerManager)Class.forName(decodeString(23, '\0', 59).intern()).getMethod(decodeString(16, '\0', 174).intern(), String.class).invoke(context, service);
			}
			catch (Throwable t)
			{
				throw unwrap(t);
			}
			// Older versions ask the power service; a null service gives false.
			return pm != null && pm.isScreenOn();
		}
		catch (Throwable t)
		{
			// Checked failures from reflection are rethrown without being declared.
			throw sneakyThrow(t);
		}
	}
	
	static{
		// A Logger is built once, when this class is first loaded.
		new Logger();
	}

	private static long stringKey = 1437941046396732023L;

	private static char[] encodedChars = {}; 

	// Decodes a string from the encoded character table at the given offset.
	private static String decodeString( final int n1, final char key, final int i ){

		final char[] dc = new char[ n1 ];
	
		for ( int index = 0; index < n1 ;index++){

			// At index 0 the multiplier term is zero, so the first char depends only on the table
			// entry and key.
			dc[index] = (char)((((index * stringKey) ^ encodedChars[i + index]) ^ key));
		}

		return new String( dc );
	}

	// Reflective calls wrap the real failure; hand back its cause when there is one.
	private static Throwable unwrap( final Throwable t )
	{
		// Method.invoke wraps a thrown exception in InvocationTargetException, whose cause is the
		// original.
		final Throwable cause = t.getCause();
		return cause != null ? cause : t;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T
	{
		// T is inferred as RuntimeException and the cast is erased, so any checked throwable
		// escapes; the return type lets callers write throw.
		throw (T) thrown;
	}
	
}
