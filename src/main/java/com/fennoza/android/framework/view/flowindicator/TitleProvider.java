/*
 * Serves titles from the caller's list without copying it, and an index outside the list fails as
 * List.get does.
 */
package com.fennoza.android.framework.view.flowindicator;

import java.util.List;

public class TitleProvider implements ITitleProvider {
	private List<Title> titles;

	public TitleProvider(List<Title> titles) {
		this.titles = titles;
	}

	@Override
	public String getTitle(int position) {
		return titles.get(position).getTitle();
	}

	@Override
	public int getSize() {
		return titles.size();
	}
}
