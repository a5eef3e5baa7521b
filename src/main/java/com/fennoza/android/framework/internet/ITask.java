/*
 * Contract for a network request that reports its outcome to an ITaskListener and can be stopped
 * before it finishes.
 */
package com.fennoza.android.framework.internet;

public interface ITask {

	public void execute(String url, ITaskListener listener);

	/**
	 * timeOut 表示秒
	 */
	public void execute(int timeOut, String url, ITaskListener listener);

	public void execute(int timeOut, String url, String sessionId, ITaskListener listener);

	public void stopTask();
}
