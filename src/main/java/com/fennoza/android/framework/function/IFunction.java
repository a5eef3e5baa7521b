/*
 * Contract for an operation that a caller can cancel through a single method.
 */
package com.fennoza.android.framework.function;

public interface IFunction {

	public void cancel();
}
