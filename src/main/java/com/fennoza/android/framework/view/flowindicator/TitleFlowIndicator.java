package com.fennoza.android.framework.view.flowindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennoza.android.framework.utils.ViewUtils;

import java.util.ArrayList;

/**
 * This is a visual implementation of FlowIndicator interface. It draws the
 * titles of the workspace screens and underlines the centered one. Touching
 * the left or right fifth of the screen changes the current screen.
 * 
 */
public class TitleFlowIndicator extends TextView implements IFlowIndicator, View.OnTouchListener {

	private IWorkspace mWorkspace;

	private int currentPosition = 0;
	private int currentScroll = 0;

	private int mScreenWidth;
	static final int DEFAULT_SCREEN_WIDTH = 480;

	private Paint paintText;
	private Paint paintSelected;

	private int footerLineHeight = 4;
	private int footerTriangleHeight = 10;

	private ITitleProvider titleProvider = null;

	private float onTouchTime = 0;

	public TitleFlowIndicator(Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Colors and text size are fixed. Only the footer line height comes from a field.
		initDraw(Color.parseColor("#334455"), 14f, Color.parseColor("#1B6CAD"),
				footerLineHeight, Color.parseColor("#aabbcc"));
		ensureParameters(context);

		setOnTouchListener(this);
		setSelected(true);
	}

	public TitleFlowIndicator(final Context context) {
		this(context, null);
	}

	private void ensureParameters(final Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// mScreenWidth starts at 0, so the first call takes the display width. It can only grow,
		// and the touch zones are based on it.
		if (wm != null && wm.getDefaultDisplay().getWidth() > mScreenWidth) {
			mScreenWidth = wm.getDefaultDisplay().getWidth();
		}
	}

	/**
	 * Calculate rect for the title at given index and paint
	 * 
	 * @param index
	 * @param paint
	 * @return
	 */
	private Rect calcBounds(int index, Paint paint) {
		String text = getTitle(index);
		Rect rect = new Rect();
		rect.right = (int) paint.measureText(text);
		rect.bottom = (int) (paint.descent() - paint.ascent());
		return rect;
	}

	/**
	 * Calculate all bounds for the list of titles via Rect
	 * 
	 * @param paint
	 *            paint used to measure the titles
	 * @return
	 */
	private ArrayList<Rect> calculateAllBounds(Paint paint) {
		ArrayList<Rect> list = new ArrayList<Rect>();

		int count = 0;
		if (mWorkspace != null) {
			count = mWorkspace.getScreenCount();
		}

		for (int i = 0; i < count; i++) {
			Rect bounds = calcBounds(i, paint);
			int width = bounds.right - bounds.left;
			int height = bounds.bottom - bounds.top;
			// Each title is centred on its own page-width slot, shifted by the scroll. With width
			// 480, a title 100 wide at index 1 gives 240-50+480-0 = 670 at scroll 0, and 190
			// (centred) at scroll 480.
			bounds.left = getWidth() / 2 - width / 2 - currentScroll + getWidth() * i;
			bounds.right = bounds.left + width;
			bounds.top = getPaddingTop();
			bounds.bottom = getPaddingTop() + height - footerLineHeight;

			list.add(bounds);
		}
		return list;

	}

	private void initDraw(int color, float textSize, int colorSelected, int footerLineHeight,
			int footerIndicatorColor) {
		// The pixel text size is shared by both paints.
		float textSizePx = ViewUtils.dip2px(textSize);

		// Text paint
		paintText = new Paint();
		paintText.setColor(color);
		paintText.setTextSize(textSizePx);
		paintText.setAntiAlias(true);

		// Selected text paint
		paintSelected = new Paint();
		paintSelected.setColor(colorSelected);
		paintSelected.setTextSize(textSizePx);
		paintSelected.setAntiAlias(true);
	}

	private String getTitle(int position) {
		if (titleProvider != null) {
			return titleProvider.getTitle(position);
		} else {
			return "";
		}
	}

	/**
	 * This method is to handle the page change when user touches the left 1/5
	 * of the screen
	 */
	private void goToLeft() {
		// Stops at the first screen. The workspace then calls onScreenChanged, which sets
		// currentPosition again.
		if (currentPosition != 0) {
			currentPosition--;
			mWorkspace.setCurrentScreen(currentPosition);
			postInvalidate();
		}
	}

	/**
	 * This method is to handle the page change when user touches the right 1/5
	 * of the screen
	 */
	private void goToRight() {
		// Needs both mWorkspace and titleProvider to be set.
		if ((currentPosition + 1 < mWorkspace.getScreenCount())
				&& (currentPosition + 1 < titleProvider.getSize())) {
			currentPosition++;
			mWorkspace.setCurrentScreen(currentPosition);
			postInvalidate();
		}
	}

	private int measureHeight(final int measureSpec) {
		Rect bounds = new Rect();
		bounds.bottom = (int) (paintText.descent() - paintText.ascent());

		// measureSpec is ignored. For example, a 19 px text height gives 19+10+4+10 = 43 px.
		return (bounds.bottom + 10 - bounds.top) + footerLineHeight + footerTriangleHeight;
	}

	private int measureWidth(final int measureSpec) {
		// Takes whatever width the parent offers, whatever the spec mode.
		return MeasureSpec.getSize(measureSpec);
	}

	/**
	 * The the current screen index
	 * 
	 * @return - The current screen index
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing to draw
		if (mWorkspace == null || mWorkspace.getScreenCount() == 0) {
			return;
		}

		ArrayList<Rect> titleRects = calculateAllBounds(paintText);
		int count = mWorkspace.getScreenCount();

		// Calculate selected text rel.center
		Rect rect = titleRects.get(currentPosition);
		int rectWidth = rect.right - rect.left;
		if (rectWidth < 0) {
			rect.left = 0;
			rect.right = rectWidth;
		}
		if (rect.right > getLeft() + getWidth()) {
			rect.right = getLeft() + getWidth() - getPaddingRight();
			rect.left = rect.right - rectWidth;
		}
		if (rect.left < 0) {
			rect.left = getPaddingLeft();
			rect.right = rectWidth;
		}

		// Correct left/right for same titles before and after.
		if (currentPosition > 0) {
			Rect previousRect = titleRects.get(currentPosition - 1);
			int previousWidth = previousRect.right - previousRect.left;
			if (previousRect.left < 0) {
				previousRect.left = getPaddingLeft();
				previousRect.right = previousWidth;
			}
			if (previousRect.right + previousWidth > rect.left) {
				previousRect.left = rect.left - previousWidth - previousRect.right;
			}

		}

		if (currentPosition + 1 < count) {
			Rect nextRect = titleRects.get(currentPosition + 1);
			int nextWidth = nextRect.right - nextRect.left;
			if (nextRect.right > getLeft() + getWidth()) {
				nextRect.right = getLeft() + getWidth() - getPaddingRight();
				nextRect.left = nextRect.right - nextWidth;
			}
			if (nextRect.left - nextWidth < rect.right) {
				nextRect.left = rect.right + nextWidth;
			}
		}

		for (int i = 0; i < titleRects.size(); i++) {
			Rect r = titleRects.get(i);

			// Draw line
			// Highlight center position
			if (Math.abs((r.left + r.right) / 2 - getWidth() / 2) < 20) {
				Rect lineRect = new Rect();
				lineRect.left = r.left - 20;
				lineRect.right = r.right + 20;
				lineRect.top = getHeight() - footerLineHeight;
				lineRect.bottom = getHeight();
				canvas.drawRect(lineRect, paintSelected);
			}

			String text = getTitle(i);
			// All titles are drawn with paintSelected. paintText is used only for measuring.
			canvas.drawText(text, r.left, r.bottom, paintSelected);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consume = true;
		// Ignore touches within half a second of the previous one
		if (onTouchTime > 0 && System.nanoTime() / 1E09F - onTouchTime < 0.5f) {
			return true;
		}
		onTouchTime = System.nanoTime() / 1E09F;
		final int xTouch = (int) event.getX();

		// For example, with mScreenWidth 480 the left zone is x 1..95 and the right zone is x >=
		// 384. Touches in the middle return false so other handlers can see them.
		if ((xTouch > 0) && (xTouch < mScreenWidth / 5)) {
			goToLeft();
		} else if (xTouch >= (mScreenWidth * 4 / 5)) {
			goToRight();
		} else {
			consume = false;
		}
		return consume;
	}

	@Override
	public void onScreenChanged(View view, int index) {
		currentPosition = index;
		invalidate();

	}

	@Override
	public void onWorkspaceScrollChanged(int l, int t, int oldl,
			int oldt) {
		// Only the horizontal offset is kept. The next draw shifts every title by it.
		currentScroll = l;
		invalidate();
	}

	@Override
	public void setWorkspace(IWorkspace view) {
		// view must be non-null. Registering both ways lets the workspace send its callbacks here.
		mWorkspace = view;
		view.setFlowIndicator(this);
		invalidate();
	}

	/**
	 * @param titleProvider
	 *            the titleProvider to set
	 */
	public void setTitleProvider(ITitleProvider titleProvider) {
		// With no provider, every title draws as an empty string.
		this.titleProvider = titleProvider;
	}

}
