/*
 * Acts as the workspace for a flow indicator, passing its raw scroll offsets and page selections
 * on to whichever indicator was attached through setFlowIndicator. TitleFlowIndicator.setWorkspace
 * makes that attachment, and both forwarding paths check for null until then.
 */
package com.fennoza.android.framework.view.flowindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager acting as a workspace: it forwards its scroll changes and page
 * selections to the attached {@link IFlowIndicator}.
 */
public class BusinessScreen extends ViewPager implements IWorkspace {
	private IFlowIndicator flowIndicator;

	public BusinessScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Installed in the constructor, and only its page-selected callback forwards anything.
		setOnPageChangeListener(new PageChangeListener());
	}

	public BusinessScreen(final Context context) {
		this(context, null);
	}

	@Override
	public void setCurrentScreen(int index) {
		// With no adapter or an index outside 0..count-1 the call is ignored silently rather than
		// passed to setCurrentItem.
		if ((getAdapter() == null) || (index < 0) || (index >= getAdapter().getCount())) {
			return;
		}
		setCurrentItem(index);
	}

	@Override
	public int getScreenCount() {
		return getAdapter() == null ? 0 : getAdapter().getCount();
	}

	@Override
	public void setFlowIndicator(IFlowIndicator indicator) {
		flowIndicator = indicator;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (flowIndicator != null) {
			flowIndicator.onWorkspaceScrollChanged(l, t, oldl, oldt);
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			if (flowIndicator != null) {
				// The indicator receives null as its view argument.
				flowIndicator.onScreenChanged(null, index);
			}
		}

	}
}
