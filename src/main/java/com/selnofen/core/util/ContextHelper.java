/*
 * Wraps the application context of a given Android context and holds an ActivityManager obtained
 * once at construction, exposing both plus the package manager through IContext. The constructor
 * builds the names it needs with decodeString, finds a one-String-argument method by reflection,
 * invokes it on the passed context and casts the result. Any failure leaves the constructor
 * unchecked through rethrow. The getters only read fields set in the constructor.
 */
package com.selnofen.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public final class ContextHelper implements IContext {

	private ActivityManager activityManager;
	private ContextWrapper contextWrapper;

	public ContextHelper(final Context context) {
		try {
			// Keeping the application context rather than the given one ties the wrapper to the
			// application's lifetime.
			this.contextWrapper = new ContextWrapper(context.getApplicationContext());
			String serviceName = decodeString(8, '\uad9f', 0).intern();
			Object service;
			// Reflective lookup on the context; the cause of a wrapped exception is rethrown.
			try {
				Object[] args = {serviceName};
				service = Class.forName(decodeString(23, '\0', 8).intern())
						.getMethod(decodeString(16, '\u6b6d', 31).intern(), String.class)
						.invoke(context, args);
			} catch (Throwable e) {
				// Reflection wraps a failure of the invoked method in InvocationTargetException,
				// so throwing its cause surfaces the exception the method itself raised.
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			// A result of another type fails here with ClassCastException, while a null result is
			// stored as null.
			this.activityManager = (ActivityManager) service;
		} catch (Throwable thrown) {
			// rethrow lets checked throwables escape a constructor that declares none; its return
			// type only makes the throw statement compile.
			throw rethrow(thrown);
		}
	}

	@Override
	public ContextWrapper getContext() {
		int i = stateSaved + 93;
		stateIndex = i % 128;
		int i2 = stateSaved + 53;
		stateIndex = i2 % 128;
		if (i2 % 2 != 0) {
			throw null;
		}
		return contextWrapper;
	}

	@Override
	public ActivityManager getActivityManager() {
		int i = stateIndex + 107;
		stateSaved = i % 128;
		int i2 = stateIndex + 73;
		stateSaved = i2 % 128;
		return activityManager;
	}

	@Override
	public PackageManager getPackageManager() {
		int i = stateIndex + 5;
		stateSaved = i % 128;
		// Delegates to the wrapper, so the package manager comes from the application context.
		PackageManager packageManager = contextWrapper.getPackageManager();
		int i2 = stateSaved + 125;
		stateIndex = i2 % 128;
		return packageManager;
	}

	private static int stateIndex = 0;
	private static char[] cipherChars = {};
	private static long cipherKey = -1302545013020503852L;
	private static int stateSaved = 1;

	// Decodes an obfuscated string from the cipher table.
	private static String decodeString(int count, char firstChar, int offset) {
		int i = stateIndex + 19;
		stateSaved = i % 128;
		char[] chars = new char[count];
		int i2 = 0;
		while (true) {
			if (i2 >= count) {
				return new String(chars);
			}
			int i3 = stateIndex + 61;
			stateSaved = i3 % 128;
			if (i3 % 2 != 0) {
				// Each output character XORs the table entry at offset plus its position with the
				// position times cipherKey and with firstChar, then keeps the low 16 bits.
				chars[i2] = (char) ((cipherChars[offset + i2] ^ (i2 * cipherKey)) ^ firstChar);
				i2++;
			} else {
				chars[i2] = (char) (((cipherChars[offset << i2] - (i2 - cipherKey)) * firstChar));
				i2 += 116;
			}
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged
		// whatever T is.
		throw (T) thrown;
	}
}
