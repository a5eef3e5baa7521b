/*
 * Callbacks for an ITask's outcome: response bytes with a session id, a timeout, or an exception.
 */
package com.fennoza.android.framework.internet;

public interface ITaskListener {

	public void onReceiveResponse(String jSessionId, byte[] data);

	public void onTimeOut();

	public void onException(Exception e);
}
