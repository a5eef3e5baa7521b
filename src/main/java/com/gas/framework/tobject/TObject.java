/*
 * Holds one object of any type, fixed at construction, and returns it unchanged.
 */
package com.gas.framework.tobject;

/**
 * 带类型的值，保存装箱后的原值
 */
public class TObject {

	private Object object;

	public TObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
