package com.telvitor.bodyguards_xiaodao.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 双击观察者：每次点击调用 clicked()。第一次点击后在双击时限内再点一次即为双击（onDoubleClick），
 * 否则时限到后通知 onClickTimeout。
 */
public class DoubleClickObsever {
	private final View mView;
	private final OnDoubleClickListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean isWaiting = false;

	private final Runnable mTimeout = new Runnable() {
		public void run() {
			isWaiting = false;
			mListener.onClickTimeout();
		}
	};

	public DoubleClickObsever(View view, OnDoubleClickListener listener) {
		mView = view;
		mListener = listener;
	}

	public void clicked() {
		if (isWaiting) {
			// 时限内的第二次点击
			mHandler.removeCallbacks(mTimeout);
			isWaiting = false;
			mListener.onDoubleClick(mView);
		} else {
			isWaiting = true;
			mHandler.postDelayed(mTimeout, ViewConfiguration.getDoubleTapTimeout());
		}
	}

	public interface OnDoubleClickListener {
		void onDoubleClick(View v);

		void onClickTimeout();
	}
}
