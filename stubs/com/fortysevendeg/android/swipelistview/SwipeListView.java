/*
 * Stand-in for the SwipeListView library: a ListView whose rows open by a swipe to the left. A row
 * has a front view over a back view: the views whose ids the layout gives in the swipeFrontView and
 * swipeBackView attributes, else the row's second and first child. An opened row keeps offsetLeft
 * pixels of its front in view and shows the back beside it; one row is open at a time. A click on a
 * front view reaches onClickFrontView(position), one on the back view onClickBackView(position).
 */
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_LEFT = 3;

	private int frontViewId;
	private int backViewId;
	private float offsetLeft;
	private int swipeMode = SWIPE_MODE_LEFT;
	private BaseSwipeListViewListener listener;
	private int openedPosition = INVALID_POSITION;
	private int downPosition = INVALID_POSITION;
	private float downX;
	private float downY;
	private float startTranslation;
	private boolean swiping;

	private OnClickListener frontClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onClickFrontView(getPositionForView(v));
			}
		}
	};

	private OnClickListener backClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onClickBackView(getPositionForView(v));
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("swipeFrontView".equals(attrs.getAttributeName(i))) {
				frontViewId = attrs.getAttributeResourceValue(i, 0);
			} else if ("swipeBackView".equals(attrs.getAttributeName(i))) {
				backViewId = attrs.getAttributeResourceValue(i, 0);
			}
		}
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public void closeOpenedItems() {
		View front = front(openedPosition);
		if (front != null) {
			front.setTranslationX(0);
		}
		openedPosition = INVALID_POSITION;
	}

	private View row(int position) {
		if (position == INVALID_POSITION) {
			return null;
		}
		return getChildAt(position - getFirstVisiblePosition());
	}

	private View front(int position) {
		View row = row(position);
		if (row == null) {
			return null;
		}
		if (frontViewId != 0) {
			return row.findViewById(frontViewId);
		}
		return row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1 ? ((ViewGroup) row).getChildAt(1) : null;
	}

	private View back(View row) {
		if (backViewId != 0) {
			return row.findViewById(backViewId);
		}
		return row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1 ? ((ViewGroup) row).getChildAt(0) : null;
	}

	/** Translation of an opened row's front. */
	private float openedTranslation(int position) {
		return Math.min(0, offsetLeft - row(position).getWidth());
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			int position = getFirstVisiblePosition() + i;
			View front = front(position);
			View back = back(getChildAt(i));
			if (front != null) {
				front.setOnClickListener(frontClick);
				front.setTranslationX(position == openedPosition ? openedTranslation(position) : 0);
			}
			if (back != null) {
				back.setOnClickListener(backClick);
			}
		}
	}

	/** Follows a horizontal drag on a row; true while one is going on. */
	private boolean swipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			View front = front(downPosition);
			if (!swiping && swipeMode == SWIPE_MODE_LEFT && front != null
					&& Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				startTranslation = front.getTranslationX();
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				front.setTranslationX(Math.max(openedTranslation(downPosition), Math.min(0, startTranslation + dx)));
			}
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) {
				return false;
			}
			swiping = false;
			front = front(downPosition);
			if (front != null && front.getTranslationX() < openedTranslation(downPosition) / 2) {
				if (openedPosition != downPosition) {
					closeOpenedItems();
				}
				openedPosition = downPosition;
				front.setTranslationX(openedTranslation(downPosition));
			} else {
				if (openedPosition == downPosition) {
					openedPosition = INVALID_POSITION;
				}
				if (front != null) {
					front.setTranslationX(0);
				}
			}
			return true;
		}
		return swiping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onTouchEvent(ev);
	}
}
