/*
 * Lets the user drag a list row sideways so that the row's content scrolls left and shows a
 * right-hand part that is mRightViewWidth pixels wide. A touch-down records the start point and
 * the row under it, and it closes any other row that was left open. Each move checks the direction
 * once, after the finger passes the touch slop. A horizontal drag scrolls the row, clamped between
 * closed and fully open, and on release the row snaps open or shut. mShownItemView carries the one
 * open row from one gesture to the next.
 */
package com.telvitor.bodyguards_xiaodao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.telvitor.bodyguards_xiaodao.R;

/**
 * 可左滑显示右侧（删除）部分的ListView，右侧宽度由属性right_width给出
 */
public class SwipeListView extends ListView {
	/**
	 * Read from the right_width attribute and 0 when the attribute is absent; with 0, every swipe
	 * is clamped to 0, so no row ever opens.
	 */
	private int mRightViewWidth;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	// null：尚未判断滑动方向
	private Boolean mIsHorizontal;
	/**
	 * Child view of the row under the last touch-down, or null when the touch landed outside any
	 * row.
	 */
	private View mCurrentItemView;
	// 当前显示右侧部分的行
	private View mShownItemView;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
		mRightViewWidth = a.getDimensionPixelSize(R.styleable.swipelistviewstyle_right_width, 0);
		a.recycle();
		// isHorizontal commits to a direction only after the finger moves farther than this on
		// either axis.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return mRightViewWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A down that a child row consumes may never reach onTouchEvent, so the start point is
		// also recorded here.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			down(ev);
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontal(ev)) {
			// Returning true takes the rest of the gesture away from the child, and later moves
			// arrive at onTouchEvent.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				down(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (isHorizontal(ev) && mCurrentItemView != null) {
					// The drag continues from where the row already is. With a width of 160, a
					// closed row dragged 50 px left gives x = 50. An open row dragged 40 px right
					// gives 160 - 40 = 120. Any result outside 0..160 is clamped.
					int start = mCurrentItemView == mShownItemView ? mRightViewWidth : 0;
					int x = (int) (start + mDownX - ev.getX());
					mCurrentItemView.scrollTo(Math.max(0, Math.min(mRightViewWidth, x)), 0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (Boolean.TRUE.equals(mIsHorizontal) && mCurrentItemView != null) {
					// 滑过一半则显示右侧部分，否则收回
					if (mCurrentItemView.getScrollX() > mRightViewWidth / 2) {
						mCurrentItemView.scrollTo(mRightViewWidth, 0);
						mShownItemView = mCurrentItemView;
					} else {
						hiddenRight(mCurrentItemView);
					}
					// Reset so that the next gesture decides its direction afresh.
					mIsHorizontal = null;
					// 取消ListView自身的点击处理
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mIsHorizontal = null;
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into the index among the laid-out children.
		int position = pointToPosition((int) mDownX, (int) mDownY);
		mCurrentItemView = position == INVALID_POSITION ? null
				: getChildAt(position - getFirstVisiblePosition());
		// 点到别的行时收回已显示的右侧部分
		if (mShownItemView != null && mShownItemView != mCurrentItemView) {
			hiddenRight(mShownItemView);
		}
	}

	/**
	 * Decided at most once per gesture. It returns false until either axis passes the slop, and a
	 * tie counts as vertical. With a slop of 8, dx 12 and dy 5 mark the gesture horizontal, and
	 * later moves keep that answer even if they turn vertical.
	 */
	private boolean isHorizontal(MotionEvent ev) {
		if (mIsHorizontal == null) {
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dx > mTouchSlop || dy > mTouchSlop) {
				mIsHorizontal = dx > dy;
			}
		}
		return Boolean.TRUE.equals(mIsHorizontal);
	}

	// 收回该行的右侧部分
	public void hiddenRight(View view) {
		// Passing the open row also clears mShownItemView, so a later down on another row has
		// nothing left to close.
		if (view != null) {
			view.scrollTo(0, 0);
		}
		if (view == mShownItemView) {
			mShownItemView = null;
		}
	}

	public interface OnRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
