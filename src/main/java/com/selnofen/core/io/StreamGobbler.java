/*
 * Drains an input stream line by line on its own thread, passing each line to a list, a listener,
 * or both until the stream ends. Callers construct it, call start, and then join to wait for the
 * end; join before start fails because no thread exists yet.
 */
package com.selnofen.core.io;

import com.selnofen.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler implements IStreamGobbler
{
	private Thread thread = null;
	private BufferedReader bufferedReader = null;
	private List<String> buffer = null;
	private IOnLineListener listener = null;

	static
	{
		new Logger();
	}

	public StreamGobbler(InputStream inputstreamObject, IOnLineListener listenerObject)
			throws NullPointerException
	{
		// InputStreamReader decodes with the platform default charset.
		this.bufferedReader = new BufferedReader(new InputStreamReader(inputstreamObject));
		this.listener = listenerObject;
	}

	public StreamGobbler(InputStream inputstreamObject, List<String> bufferObject) throws NullPointerException
	{
		this.bufferedReader = new BufferedReader(new InputStreamReader(inputstreamObject));
		this.buffer = bufferObject;
	}

	@Override
	public void start()
	{
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public void join() throws InterruptedException
	{
		this.thread.join();
	}

	@Override
	public void run()
	{
		try
		{
			String line;
			// readLine returns null at end of stream; a read error also ends the loop, and the
			// reader is still closed below.
			while ((line = bufferedReader.readLine()) != null)
			{
				// The list is filled from the reader thread, so callers should join before reading
				// it.
				if (buffer != null)
					buffer.add(line);
				if (listener != null)
					listener.onLine(line);
			}
		}
		catch (IOException ex)
		{

		}
		try
		{
			this.bufferedReader.close();
		}
		catch (IOException ex)
		{

		}
	}

}
