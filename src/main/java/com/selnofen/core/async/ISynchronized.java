package com.selnofen.core.async;

import java.io.UnsupportedEncodingException;

/*
 * An object which has behavior like wait() and notify().
 * The semantics of this functions are same as the same ones from Object
 * instances. This interface does not encapsulates the lock of the particular
 * object.
 */
public interface ISynchronized
{
	
	public void doWait(long timeOut) throws UnsupportedEncodingException;
	
	public void doNotify();

	public abstract void doWait() throws UnsupportedEncodingException;
	
}
