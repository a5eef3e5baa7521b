/*
 * ListView subclass with no behaviour of its own; both constructors just forward to ListView.
 */
package com.fennoza.android.framework.view.sos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 分组列表，配合SosUniversalAdapter使用
 */
public class SosUniversalListView extends ListView {

	public SosUniversalListView(Context context) {
		super(context);
	}

	public SosUniversalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
