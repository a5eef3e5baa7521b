/*
 * Stand-in for the SwipeListView library: what a SwipeListView tells of its rows; each method does
 * nothing unless overridden.
 */
package com.fortysevendeg.android.swipelistview;

public class BaseSwipeListViewListener {

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	public void onChoiceChanged(int position, boolean selected) {
	}
}
