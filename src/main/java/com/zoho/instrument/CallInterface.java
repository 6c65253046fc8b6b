package com.zoho.instrument;

/**
 * Lifecycle of a call: started, then completed normally or with the exception it ended with.
 */
public interface CallInterface {

	public void start();

	public void complete();

	/**
	 * Ends the call as failed, keeping the exception it ended with.
	 */
	public void complete(Throwable exception);
}
