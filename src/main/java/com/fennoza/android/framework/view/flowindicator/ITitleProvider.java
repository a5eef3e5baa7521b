/*
 * Gives the title for each screen index and the title count.
 */
package com.fennoza.android.framework.view.flowindicator;

public interface ITitleProvider {
	public String getTitle(int index);
	public int getSize();
}
