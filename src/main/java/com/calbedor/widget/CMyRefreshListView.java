package com.calbedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh container: a header (hidden above the top) over its own CMyListView. Pulling
 * the list down while it shows its first row reveals the header; releasing it once the header is
 * fully shown starts a refresh.
 * <p>
 * States: 0 idle, 1 pulling, 2 release to refresh, 3 refreshing. Every change is reported to
 * the listener's updateRefreshView with the key given in setOnRefreshListener.
 */
public class CMyRefreshListView extends LinearLayout {

	/**
	 * Callbacks of the pull; key is the one given to setOnRefreshListener.
	 */
	public interface OnRefreshListener {
		/** Asked once per pull gesture; false refuses the pull. */
		boolean onPrepareRefresh(String key);

		/** The header shows the new state (0 idle, 1 pulling, 2 release to refresh, 3 refreshing). */
		void updateRefreshView(String key, View header, int oldState, int newState);

		/** The user released the header in state 2: load the data, then call refreshDone(). */
		void doRefresh(String key);
	}

	public static final int STATE_IDLE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_RELEASE = 2;
	public static final int STATE_REFRESHING = 3;

	/** Arrow flip when the pull passes the threshold (0 to -180 degrees). */
	public Animation m_oAnimation;
	/** Arrow flip back when the pull goes under the threshold again. */
	public Animation m_oReverseAnimation;

	private CMyListView m_oListView;
	private View m_oHeaderView;
	private int m_nHeaderHeight = 0;
	private int m_nState = STATE_IDLE;
	private boolean m_bForbidPull = false;
	private String m_sKey;
	private OnRefreshListener m_oListener;

	private int m_nTouchSlop;
	private float m_fDownX;
	private float m_fDownY;
	/** The listener has been asked for the current gesture, and its answer. */
	private boolean m_bAsked;
	private boolean m_bAllowed;
	/** The current gesture pulls the header (events go to onTouchEvent). */
	private boolean m_bPulling;

	public CMyRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public CMyRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		m_oListView = new CMyListView(context);
		addView(m_oListView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1.0f));

		m_oAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		m_oAnimation.setInterpolator(new LinearInterpolator());
		m_oAnimation.setDuration(250);
		m_oAnimation.setFillAfter(true);

		m_oReverseAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		m_oReverseAnimation.setInterpolator(new LinearInterpolator());
		m_oReverseAnimation.setDuration(200);
		m_oReverseAnimation.setFillAfter(true);
	}

	public ListView getListView() {
		return m_oListView;
	}

	/**
	 * Inflates the header layout above the list, hidden by a negative top margin of its height.
	 */
	public void setRefreshView(int layoutId) {
		if (m_oHeaderView != null) {
			removeView(m_oHeaderView);
		}
		m_oHeaderView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		int nWidth = getResources().getDisplayMetrics().widthPixels;
		m_oHeaderView.measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		m_nHeaderHeight = m_oHeaderView.getMeasuredHeight();
		addView(m_oHeaderView, 0);
		setHeaderTop(-m_nHeaderHeight);
	}

	public void setOnRefreshListener(String key, OnRefreshListener listener) {
		m_sKey = key;
		m_oListener = listener;
	}

	/** true disables pulling. */
	public void forbidPull(boolean forbid) {
		m_bForbidPull = forbid;
	}

	/**
	 * Drops a pull in progress: back to state 0 with the header hidden. A refresh already running
	 * (state 3) is left open until refreshDone().
	 */
	public void reset() {
		if (m_nState != STATE_REFRESHING) {
			m_bPulling = false;
			closeHeader();
		}
	}

	/** The refresh has finished: the header closes (state 0). */
	public void refreshDone() {
		closeHeader();
	}

	private void closeHeader() {
		setState(STATE_IDLE);
		setHeaderTop(-m_nHeaderHeight);
	}

	private void setState(int newState) {
		int oldState = m_nState;
		if (oldState == newState) {
			return;
		}
		m_nState = newState;
		if (m_oListener != null && m_oHeaderView != null) {
			m_oListener.updateRefreshView(m_sKey, m_oHeaderView, oldState, newState);
		}
	}

	private void setHeaderTop(int top) {
		if (m_oHeaderView == null) {
			return;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_oHeaderView.getLayoutParams();
		if (lp.topMargin != top) {
			lp.topMargin = top;
			m_oHeaderView.setLayoutParams(lp);
		}
	}

	/** The list shows its first row from the top (or is empty). */
	private boolean isListAtTop() {
		if (m_oListView.getChildCount() == 0) {
			return true;
		}
		return m_oListView.getFirstVisiblePosition() == 0
				&& m_oListView.getChildAt(0).getTop() >= m_oListView.getPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = ev.getX();
			m_fDownY = ev.getY();
			m_bAsked = false;
			m_bPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - m_fDownY;
			float dx = Math.abs(ev.getX() - m_fDownX);
			if (!m_bForbidPull && m_oHeaderView != null && m_nState != STATE_REFRESHING
					&& dy > m_nTouchSlop && dy > dx && isListAtTop()) {
				if (!m_bAsked) {
					m_bAsked = true;
					m_bAllowed = m_oListener == null || m_oListener.onPrepareRefresh(m_sKey);
				}
				if (m_bAllowed) {
					// from here on the moves pull the header; the list gets a cancel
					m_fDownY = ev.getY();
					m_bPulling = true;
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!m_bPulling) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// the header follows half the finger's distance
			int nPull = (int) Math.max(0, (ev.getY() - m_fDownY) / 2);
			setHeaderTop(nPull - m_nHeaderHeight);
			setState(nPull >= m_nHeaderHeight ? STATE_RELEASE : STATE_PULL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_bPulling = false;
			if (m_nState == STATE_RELEASE) {
				setHeaderTop(0);
				setState(STATE_REFRESHING);
				if (m_oListener != null) {
					m_oListener.doRefresh(m_sKey);
				}
			} else {
				closeHeader();
			}
			break;
		}
		return true;
	}
}
