/*
 * A ListView that hides an extra header row above the list and an extra footer row below it by
 * giving each a negative padding equal to its own height. When the user drags past the top, the
 * header is revealed and can trigger a refresh; dragging past the bottom reveals the footer and
 * can request more data. onTouchEvent divides the drag distance by RATIO, turns it into padding,
 * and moves one shared state field through pull, release, refreshing and done stages.
 * changeHeaderViewByState and changeFooterViewByState then redraw each row for the new state. The
 * scroll callbacks record whether the list sits at the top or the bottom, which decides where a
 * drag may begin. Callers register listeners, and must call onRefreshComplete or
 * onRequestMoreDataComplete to collapse the rows again.
 */
package com.fennoza.android.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.fennoza.android.framework.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullRefreshListView extends ListView implements
		AbsListView.OnScrollListener
{

	// 上拉
	public final static int FOOTER_PULL_To_REFRESH = 1;
	// 释放加载更多
	public final static int FOOTER_RELEASE_To_REFRESH = 0;
	// 正在加载
	public final static int FOOTER_REFRESHING = 2;
	// 默认状态
	public final static int FOOTER_DONE = 3;
	// 加载完成
	public final static int FOOTER_COMPLETE = 4;

	private static final String TAG = "listview";

	/**
	 * Header states use 5 to 9 so they never equal the public footer codes 0 to 4. Both kinds
	 * share the single state field, so a check such as state != REFRESHING also separates header
	 * phases from footer phases.
	 */
	private static final int RELEASE_To_REFRESH = 5;
	private static final int PULL_To_REFRESH = 6;
	private static final int REFRESHING = 7;
	private static final int DONE = 8;
	private static final int COMPLETE = 9;

	private LinearLayout headerView;
	private LinearLayout footerView;

	private View footerWait;
	private TextView footerMessage;

	private View headerWait;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	/**
	 * Set by onScroll only while isBottom is false. A header drag can start only when this is 0.
	 */
	private int firstItemIndex;
	/**
	 * True once startY holds the start of the current gesture. ACTION_UP clears it so the next
	 * gesture records a new start.
	 */
	private boolean isRecorded;
	/**
	 * Set by onScrollStateChanged when the last adapter position is visible.
	 * onRequestMoreDataComplete clears it.
	 */
	private boolean isBottom = false;
	private boolean isFooterBack = false;
	/**
	 * Set when the header reaches the release stage, so that dropping back to the pull stage plays
	 * the reverse arrow rotation once.
	 */
	private boolean isHeaderBack = false;

	/**
	 * Both heights are measured once in init. They serve as the hiding padding and as the drag
	 * thresholds.
	 */
	private int headerViewHeight;
	private int footerViewHeight;

	private int startY;
	private int state;

	private String refreshMessage = "";
	private TextView headerLastUpdated;
	private ImageView headerArrow;
	private TextView headerMessage;

	private OnRefreshListener onRefreshListener;
	private OnRequestMoreDataListener onRequestMoreDataListener;

	private boolean isFooter = false;
	private boolean isHeader = false;
	/**
	 * Each flag enables one branch of onTouchEvent. Registering the matching listener turns it on.
	 */
	private boolean isRefreshable = false;
	private boolean isRequestMoreData = false;

	public PullRefreshListView(Context context)
	{
		super(context);
		init(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Each row is measured before it is hidden, because every later padding value and threshold
	 * depends on that height. Both rows are added as non-selectable.
	 */
	private void init(Context context)
	{
		// 加载更多的底部视图
		footerView = (LinearLayout) inflate(getContext(), R.layout.pull_refresh_listview_foot, null);
		footerViewHeight = ViewUtils.getViewHeight(footerView);
		// A bottom padding of minus the height pulls the footer out of sight. For example, a
		// height of 60 gives a padding of -60.
		footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
		footerView.invalidate();

		footerWait = footerView.findViewById(R.id.progressBar);
		footerWait.setVisibility(View.GONE);
		footerMessage = (TextView) footerView.findViewById(R.id.msg);
		addFooterView(footerView, null, false);

		// 下拉刷新的头视图
		headerView = (LinearLayout) inflate(getContext(), R.layout.pull_refresh_listview_head, null);
		headerViewHeight = ViewUtils.getViewHeight(headerView);
		headerView.setPadding(0, -1 * headerViewHeight, 0, 0);
		headerView.invalidate();
		headerWait = headerView.findViewById(R.id.head_progressBar);
		headerLastUpdated = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);
		headerMessage = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		headerArrow = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		headerWait.setVisibility(View.GONE);
		addHeaderView(headerView, null, false);

		// The arrow flips from 0 to -180 degrees about its centre in 250 ms, and setFillAfter
		// keeps it flipped. The reverse rotation below undoes this in 100 ms.
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(100);
		reverseAnimation.setFillAfter(true);

		// The list listens to its own scrolling to keep firstItemIndex and isBottom current.
		setOnScrollListener(this);
		// FOOTER_DONE matches no header case, so the first header ACTION_DOWN resets the state to
		// DONE before any header logic runs.
		state = FOOTER_DONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The header branch and the footer branch below both see every event. super.onTouchEvent
		// runs last in all cases, so normal scrolling continues underneath.
		if (isRefreshable)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// A header drag starts only at the top row, and only while no refresh or
					// load-more is running.
					if (!isRecorded && firstItemIndex == 0 && state != REFRESHING)
					{
						if (state != REFRESHING && state != FOOTER_REFRESHING)
						{
							startY = (int) event.getY();
							isRecorded = true;
							isHeader = true;
							isFooter = false;
							state = DONE;
							Log.v(TAG, "");
						}
					}
					break;
				// On release, a drag that never reached the threshold collapses back to DONE. A
				// drag in the release stage starts refreshing and calls the listener. isRecorded
				// is cleared either way.
				case MotionEvent.ACTION_UP:
					if (isHeader)
					{
						if (state != REFRESHING)
						{
							if (state == PULL_To_REFRESH)
							{
								state = DONE;
								changeHeaderViewByState();
								Log.v(TAG, "");
							}
							if (state == RELEASE_To_REFRESH)
							{
								state = REFRESHING;
								changeHeaderViewByState();
								onRefresh();
								Log.v(TAG, "");
							}
						}
						isHeader = false;
						isHeaderBack = false;
					}
					isRecorded = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int tempY = (int) event.getY();
					if (isHeader)
					{
						// If the finger went down before the first row was on top, recording
						// starts on the first move that finds row 0 there.
						if (!isRecorded && firstItemIndex == 0)
						{
							Log.v(TAG, "");
							isRecorded = true;
							startY = tempY;
						}
						if (state != REFRESHING && isRecorded)
						{

							// 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动
							if (state == RELEASE_To_REFRESH)
							{
								// Pinning row 0 keeps the list from scrolling while the header
								// padding changes.
								setSelection(0);
								// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
								if (((tempY - startY) / RATIO < headerViewHeight) && (tempY - startY) > 0)
								{
									state = PULL_To_REFRESH;
									changeHeaderViewByState();
									Log.v(TAG, "");
								}
								else if (tempY - startY <= 0)
								{
									state = DONE;
									changeHeaderViewByState();
									Log.v(TAG, "");
								}
							}
							// 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
							if (state == PULL_To_REFRESH)
							{
								setSelection(0);
								// 下拉到可以进入RELEASE_TO_REFRESH的状态
								if ((tempY - startY) / RATIO >= headerViewHeight)
								{
									// Example with headerViewHeight 60 and RATIO 3: a downward
									// drag of 180 px gives 180 / 3 = 60, which is at least 60, so
									// the header enters the release stage. A drag of 120 px gives
									// 40 and stays in the pull stage.
									state = RELEASE_To_REFRESH;
									isHeaderBack = true;
									changeHeaderViewByState();
									Log.v(TAG, "");
								}
								else if (tempY - startY <= 0)
								{
									state = DONE;
									changeHeaderViewByState();
									Log.v(TAG, "");
								}
							}

							// done状态下
							if (state == DONE)
							{
								// These blocks are separate ifs, not else-ifs, so one move can
								// pass through several of them. A first downward move sets
								// PULL_To_REFRESH, and the padding block below applies in the same
								// event.
								if (tempY - startY > 0)
								{
									state = PULL_To_REFRESH;
									changeHeaderViewByState();
								}
							}

							// 更新headView的size
							if (state == PULL_To_REFRESH)
							{
								// With height 60 and a drag of 120 px, the top padding is -60 + 40
								// = -20, so 40 px of the header shows.
								headerView.setPadding(0, -1 * headerViewHeight
										+ (tempY - startY) / RATIO, 0, 0);
							}

							// 更新headView的paddingTop
							if (state == RELEASE_To_REFRESH)
							{
								// Past the threshold the padding turns positive. A drag of 240 px
								// gives 80 - 60 = 20, leaving a 20 px gap above the header.
								headerView.setPadding(0,
										(tempY - startY) / RATIO
												- headerViewHeight, 0, 0);
							}

						}
					}
					break;
			}
		}

		// The footer branch mirrors the header branch, but it measures startY - tempY, because
		// dragging upward lowers Y.
		if (isRequestMoreData)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// A footer drag starts only when the last row is visible and neither a refresh
					// nor a load-more is running.
					if (!isRecorded && isBottom && state != FOOTER_REFRESHING && state != REFRESHING)
					{
						startY = (int) event.getY();
						isRecorded = true;
						isFooter = true;
						isHeader = false;
						state = FOOTER_DONE;
						Log.v(TAG, "");
					}
					break;
				case MotionEvent.ACTION_UP:
					if (isFooter)
					{
						if (state != FOOTER_REFRESHING)
						{
							if (state == FOOTER_PULL_To_REFRESH)
							{
								state = FOOTER_DONE;
								changeFooterViewByState();
								Log.v(TAG, "");
							}
							if (state == FOOTER_RELEASE_To_REFRESH)
							{
								// changeFooterViewByState may switch straight to FOOTER_DONE when
								// the listener reports no more data. onRequestMoreData is still
								// called right after it.
								state = FOOTER_REFRESHING;
								changeFooterViewByState();
								onRequestMoreData();
							}
						}
						isFooter = false;
					}
					isRecorded = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int tempY = (int) event.getY();
					if (isFooter)
					{
						if (!isRecorded && isBottom)
						{
							startY = (int) event.getY();
							isRecorded = true;
							Log.v(TAG, "" + event.getY());
						}
						if (isRecorded && state != FOOTER_REFRESHING)
						{

							// 保证在设置padding的过程中，当前的位置一直是在footer，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动
							if (state == FOOTER_RELEASE_To_REFRESH)
							{
								// getCount includes the header and footer rows. Selecting past the
								// end keeps the list at its bottom while the footer padding
								// changes.
								setSelection(getCount() + 1);
								// 往上推了，推到了屏幕足够掩盖footer的程度，但是还没有推到全部掩盖的地步
								if (((startY - tempY) / RATIO < footerViewHeight) && (startY - tempY) > 0)
								{
									state = FOOTER_PULL_To_REFRESH;
									changeFooterViewByState();
								}
								else if (startY - tempY <= 0)
								{
									state = FOOTER_DONE;
									changeFooterViewByState();
								}
							}
							// 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
							if (state == FOOTER_PULL_To_REFRESH)
							{
								setSelection(getCount() + 1);
								// 上拉到可以进入RELEASE_TO_REFRESH的状态
								if ((startY - tempY) / RATIO >= footerViewHeight)
								{
									// Example with footerViewHeight 50: an upward drag of 150 px
									// gives 150 / 3 = 50, which enters the release stage.
									state = FOOTER_RELEASE_To_REFRESH;
									isFooterBack = true;
									changeFooterViewByState();
									Log.v(TAG, "");
								}
								else if (startY - tempY <= 0)
								{
									state = FOOTER_DONE;
									changeFooterViewByState();
									Log.v(TAG, "");
								}
							}

							// done状态下
							if (state == FOOTER_DONE)
							{
								Log.v(TAG, tempY + "" + startY);
								if (startY - tempY > 0)
								{
									state = FOOTER_PULL_To_REFRESH;
									changeFooterViewByState();
								}
							}

							// 更新footerView的size
							if (state == FOOTER_PULL_To_REFRESH)
							{
								// With height 50 and an upward drag of 90 px, the bottom padding
								// is -50 + 30 = -20.
								footerView.setPadding(0, 0, 0, -1
										* footerViewHeight + (startY - tempY)
										/ RATIO);
							}

							// 更新footerView的paddingBottom
							if (state == FOOTER_RELEASE_To_REFRESH)
							{
								footerView.setPadding(0, 0, 0,
										(startY - tempY) / RATIO
												- footerViewHeight);
							}

						}
					}
					break;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Only REFRESHING, DONE and COMPLETE set the header padding here. The pull and release stages
	 * leave padding to onTouchEvent.
	 */
	private void changeHeaderViewByState()
	{
		switch (state)
		{
			case RELEASE_To_REFRESH:
				headerArrow.setImageResource(R.drawable.refresh_arrow_up);
				headerArrow.setVisibility(View.VISIBLE);
				headerWait.setVisibility(View.GONE);
				headerMessage.setVisibility(View.VISIBLE);
				headerLastUpdated.setVisibility(View.VISIBLE);

				headerArrow.clearAnimation();
				headerArrow.startAnimation(animation);
				headerMessage.setText("");
				Log.v(TAG, "");

				break;
			case PULL_To_REFRESH:
				headerArrow.setImageResource(R.drawable.refresh_arrow_up);
				headerWait.setVisibility(View.GONE);
				headerMessage.setVisibility(View.VISIBLE);
				headerLastUpdated.setVisibility(View.VISIBLE);
				headerArrow.clearAnimation();
				headerArrow.setVisibility(View.VISIBLE);
				// 是由RELEASE_To_REFRESH状态转变来的
				if (isHeaderBack)
				{
					// Clearing the flag keeps the reverse rotation from replaying on later moves
					// in the pull stage.
					isHeaderBack = false;
					headerArrow.clearAnimation();
					headerArrow.startAnimation(reverseAnimation);
					headerMessage.setText("");
				}
				else
				{
					headerMessage.setText("");
				}
				Log.v(TAG, "");
				break;
			case REFRESHING:
				headerArrow.setImageResource(R.drawable.refresh_arrow_up);
				// Zero padding shows the whole header while the refresh runs.
				headerView.setPadding(0, 0, 0, 0);
				headerWait.setVisibility(View.VISIBLE);
				headerArrow.clearAnimation();
				headerArrow.setVisibility(View.GONE);
				headerMessage.setText("");
				Log.v(TAG, "\ufffd\ufffd\u01f0\u05f4\u032c,\ufffd\ufffd\ufffd\ufffd\u02e2\ufffd\ufffd...");
				break;
			case DONE:
				headerView.setPadding(0, -1 * headerViewHeight, 0, 0);
				headerWait.setVisibility(View.GONE);
				headerArrow.clearAnimation();
				headerArrow.setImageResource(R.drawable.refresh_arrow_up);
				headerMessage.setText("");
				headerLastUpdated.setVisibility(View.VISIBLE);
				Log.v(TAG, "");
				break;
			case COMPLETE:
				headerWait.setVisibility(View.GONE);
				headerArrow.clearAnimation();
				headerArrow.setImageResource(R.drawable.refresh_arrow_up);
				headerArrow.setVisibility(View.VISIBLE);
				headerMessage.setText(refreshMessage);
				// COMPLETE shows refreshMessage, then falls back to DONE and hides the header, so
				// the next ACTION_DOWN passes its state checks.
				state = DONE;
				headerView.setPadding(0, -1 * headerViewHeight, 0, 0);
				Log.v(TAG, "");
				break;
		}
	}

	// 当状态改变时候，调用此方法，以更新界面
	private void changeFooterViewByState()
	{
		switch (state)
		{
			case FOOTER_RELEASE_To_REFRESH:
				footerMessage.setText(getFooterViewPrompt(state));
				footerWait.setVisibility(View.GONE);
				break;
			case FOOTER_PULL_To_REFRESH:
				footerMessage.setText(getFooterViewPrompt(state));
				footerWait.setVisibility(View.GONE);
				break;
			case FOOTER_REFRESHING:
				// Without a listener, the footer always shows its loading state. With one,
				// hasMoreData decides between loading and a single recursive redraw as
				// FOOTER_DONE, which hides the footer.
				if (onRequestMoreDataListener != null)
				{
					if (onRequestMoreDataListener.hasMoreData())
					{
						footerMessage.setText(getFooterViewPrompt(state));
						footerWait.setVisibility(View.VISIBLE);
						footerView.setPadding(0, 0, 0, 0);
					}
					else
					{
						// 没有更多数据了
						state = FOOTER_DONE;
						changeFooterViewByState();
					}
				}
				else
				{
					footerMessage.setText(getFooterViewPrompt(state));
					footerWait.setVisibility(View.VISIBLE);
					footerView.setPadding(0, 0, 0, 0);
				}
				break;
			case FOOTER_DONE:
				footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
				footerMessage.setText(getFooterViewPrompt(state));
				footerWait.setVisibility(View.GONE);
				break;
			case FOOTER_COMPLETE:
				// The state is reset before the prompt is built, so the prompt is requested for
				// FOOTER_DONE, not FOOTER_COMPLETE.
				state = FOOTER_DONE;
				footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
				footerMessage.setText(getFooterViewPrompt(state));
				footerWait.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * A non-null, non-empty message from the listener wins. Otherwise the message falls back to a
	 * fixed value chosen by state.
	 */
	private String getFooterViewPrompt(int viewState)
	{
		String msg = null;
		if (onRequestMoreDataListener != null)
		{
			msg = onRequestMoreDataListener.getPromptMessage(viewState);
		}

		if (msg == null || msg.length() <= 0)
		{
			switch (viewState)
			{
				case FOOTER_RELEASE_To_REFRESH:
				{
					msg = "";
					break;
				}
				case FOOTER_PULL_To_REFRESH:
				case FOOTER_DONE:
				{
					msg = "";
					break;
				}
				case FOOTER_REFRESHING:
				{
					msg = "";
					break;
				}
				case FOOTER_COMPLETE:
				{
					msg = "";
					break;
				}
				default:
				{
					msg = "";
					break;
				}
			}
		}
		return msg;
	}

	private void onRequestMoreData()
	{
		if (onRequestMoreDataListener != null)
		{
			onRequestMoreDataListener.onRequestMoreData();
		}
	}

	/**
	 * Shows the header as refreshing without calling onRefreshListener. The REFRESHING state then
	 * blocks new header and footer drags until onRefreshComplete runs.
	 */
	public void startRefresh()
	{
		state = REFRESHING;
		changeHeaderViewByState();
	}

	private void onRefresh()
	{
		if (onRefreshListener != null)
		{
			onRefreshListener.onRefresh();
		}
	}

	public boolean isRefreshable()
	{
		return isRefreshable;
	}

	public void setRefreshable(boolean isRefreshable)
	{
		this.isRefreshable = isRefreshable;
	}

	public boolean isRequestMoreData()
	{
		return isRequestMoreData;
	}

	public void setRequestMoreData(boolean isRequestMoreData)
	{
		this.isRequestMoreData = isRequestMoreData;
	}

	/**
	 * 加载更多数据，完成之后，必须调用此方法
	 */
	public void onRequestMoreDataComplete()
	{
		// Clearing isBottom means the next footer drag needs a new scroll-state change that
		// reaches the end. The header's last-updated text is also refreshed here.
		state = FOOTER_COMPLETE;
		isBottom = false;
		setRefreshDate();
		changeFooterViewByState();
	}

	/**
	 * 刷新完成之后，必须调用此方法
	 */
	public void onRefreshComplete()
	{
		// The COMPLETE state makes changeHeaderViewByState collapse the header and return to DONE.
		state = COMPLETE;
		refreshMessage = "";
		setRefreshDate();
		changeHeaderViewByState();
	}

	private void setRefreshDate()
	{
		// A new formatter is built on each call, and the current time is written into the
		// last-updated text.
		SimpleDateFormat format = new SimpleDateFormat("");
		String date = format.format(new Date());
		headerLastUpdated.setText("" + date);
	}

	public void setOnRequestMoreDataListener(OnRequestMoreDataListener onRequestMoreDataListener)
	{
		this.onRequestMoreDataListener = onRequestMoreDataListener;
		// Registering a listener turns load-more on, even when the listener is null.
		isRequestMoreData = true;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		this.onRefreshListener = onRefreshListener;
		// Registering a listener turns pull-to-refresh on, even when the listener is null.
		isRefreshable = true;
	}

	/**
	 * 加载更多接口回调函数
	 */
	public interface OnRequestMoreDataListener
	{
		/**
		 * 获取自定义提示信息
		 */
		String getPromptMessage(int footerViewState);

		/**
		 * 是否还可以加载更多
		 */
		boolean hasMoreData();

		/**
		 * 请求更多数据
		 */
		void onRequestMoreData();

	}

	/**
	 * 刷新功能接口回调函数
	 */
	public interface OnRefreshListener
	{
		/**
		 * 刷新数据
		 */
		void onRefresh();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// 未到底部时记录第一可见项，以便在触摸事件中调用
		if (!isBottom)
		{
			// While at the bottom, the value is frozen, so a header drag stays blocked until a
			// scroll-state change clears isBottom.
			firstItemIndex = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 检测是否滚到底部了
		if (view.getLastVisiblePosition() == view.getCount() - 1)
		{
			// This is checked only when the scroll state changes, not on every frame. Because the
			// count includes the footer row, it becomes true once the last adapter position is
			// visible.
			isBottom = true;
		}
		else
		{
			isBottom = false;
		}
		Log.v(TAG, "isBottom : " + isBottom);

	}
}
