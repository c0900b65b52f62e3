package com.selnofen.core.async;

import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

/**
 * An abstract Task implement ICallback and has a method to obtain the
 * ContextSdk and a Token, the Token identify the type of Task. Must be
 * overwritten to implement the Task specific functionality.
 */
public abstract class Task<R> extends ICallback<R>
{
	private final int token;
	private IContext context;
	private Status status;
	private long startTime;
	private long totalTime;
	private long runStartTime;
	private long executionTime;

	/* Creates a new Task from a Token */
	public Task(int token)
	{
		this(token, null);
	}

	/* Creates a new Task from a Token and a ContextSdk */
	public Task(int token, IContext context)
	{
		this.token = token;
		this.context = context;
		this.status = Status.Initialize;
		this.startTime = System.currentTimeMillis();
	}

	/* Sets the ContextSdk of this Task */
	public void setContext(IContext context)
	{
		this.context = context;
	}

	/* Gets the ContextSdk of this Task */
	public IContext getContextSdk()
	{
		return this.context;
	}

	/* Gets the Token of this Task */
	public int getToken()
	{
		return this.token;
	}

	/* Updates the status taking care of timing */
	final void updateStatus(Status status)
	{
		this.status = status;
		long now = System.currentTimeMillis();
		if (status == Status.FinishedSuccessfully || status == Status.FinishedWithError)
		{
			this.totalTime = now - this.startTime;
			this.executionTime = now - this.runStartTime;
		}
		else if (status == Status.Pending)
			this.startTime = now;
		else if (status == Status.Running)
			this.runStartTime = now;
	}

	final long getTotalTime()
	{
		return totalTime;
	}

	final long getExecutionTime()
	{
		return executionTime;
	}

	/*
	 * The methods that must be implemented in order to take a functionality in
	 * mind
	 */
	public abstract R execute();

	public Status getTaskStatus()
	{
		return this.status;
	}

}
