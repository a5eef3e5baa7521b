/*
 * Base adapter for a sectioned list. Subclasses supply the row views and the SectionIndexer
 * mappings, and the final getView decorates each row with or without a section header.
 */
package com.fennoza.android.framework.view.sos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * 分组列表的Adapter。子类给出每行的View，每组第一行由bindSectionHeader显示组头。
 */
public abstract class SosUniversalAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		// A row shows its header only when it is the first position of its section; for example,
		// if section 2 starts at position 7, only row 7 gets true.
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		return view;
	}

	/**
	 * 请求第page页数据
	 */
	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * 设置悬停的组头
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
