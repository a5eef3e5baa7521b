/*
 * Draws a vertical strip of index entries, A to Z plus any inserted ones, spaced evenly over the
 * view's height. A touch or drag maps the finger's y position to one entry and looks up that
 * entry's text among the sections of the attached SectionIndexer. When it finds a match, it
 * reports that section and its first list position to the listener. Both the indexer and the
 * listener must be set before any callback fires.
 */
package com.fennoza.android.framework.view.sos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import com.fennoza.android.framework.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖排的索引条(A-Z)，触摸某个字母时把对应的分组报告给OnSectionTouchListener
 */
public class IndexTextView extends View {

	public interface OnSectionTouchListener {
		/**
		 * @param section 触摸到的分组
		 * @param position 该分组第一行的位置
		 */
		public void onTouch(Object section, int position);
	}

	/**
	 * The list order is both the drawing order and the hit-test order; entries are matched to
	 * sections by their text.
	 */
	private List<String> texts = new ArrayList<String>();

	private SectionIndexer sectionIndexer;

	private OnSectionTouchListener onSectionTouchListener;

	private Paint paint;

	public IndexTextView(Context context) {
		this(context, null);
	}

	public IndexTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (char c = 'A'; c <= 'Z'; c++) {
			texts.add(String.valueOf(c));
		}
		paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setTextSize(ViewUtils.dip2px(12));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
	}

	/**
	 * 在index处插入一个索引，已有的不再插入
	 */
	public void insertText(int index, String text) {
		// Duplicates are ignored, so inserting "#" at 0 twice keeps a single entry; an index
		// outside 0..size makes List.add throw.
		if (!texts.contains(text)) {
			texts.add(index, text);
			invalidate();
		}
	}

	public void setSectionIndexer(SectionIndexer sectionIndexer) {
		this.sectionIndexer = sectionIndexer;
	}

	public void setOnSectionTouchListener(OnSectionTouchListener onSectionTouchListener) {
		this.onSectionTouchListener = onSectionTouchListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each entry gets an equal slice: with 26 entries on a 520 px view, h is 20 and entry i is
		// centred at 20i+10.
		float h = (float) getHeight() / texts.size();
		for (int i = 0; i < texts.size(); i++) {
			// Subtracting half of ascent plus descent centres the glyph on the slice midpoint
			// instead of using that midpoint as the baseline.
			canvas.drawText(texts.get(i), getWidth() / 2, h * i + h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Converts y to an entry index, so y 105 on a 520 px view with 26 entries gives 5
			// ("F"); the clamp keeps drags above or below the view in range.
			int i = (int) (event.getY() * texts.size() / getHeight());
			i = Math.max(0, Math.min(texts.size() - 1, i));
			String text = texts.get(i);
			if (sectionIndexer != null && onSectionTouchListener != null) {
				Object[] sections = sectionIndexer.getSections();
				for (int s = 0; s < sections.length; s++) {
					// An entry with no matching section fires nothing.
					if (text.equals(String.valueOf(sections[s]))) {
						onSectionTouchListener.onTouch(sections[s], sectionIndexer.getPositionForSection(s));
						break;
					}
				}
			}
		}
		// Always consumes the event, so MOVE events keep arriving during a drag.
		return true;
	}
}
