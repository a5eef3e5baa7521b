/*
 * Callbacks through which a Function reports a request timeout or a failure.
 */
package com.fennoza.android.framework.function;

public interface IFunctionListener {

	public void onTimeOut();

	public void onException(Exception e);
}
