/*
 * Holds a single title string, which is set once in the constructor.
 */
package com.fennoza.android.framework.view.flowindicator;

public class Title {

	private String title;

	public Title(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
