package com.telvitor.bodyguards_xiaodao.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 播放 res/raw 里的报警音和语音提示，同一时间只放一段
 */
public class MusicPlayer {
	private static final String TAG = "MusicPlayer";
	private static MusicPlayer instance;
	private Context mContext;
	private MediaPlayer mPlayer;

	private MusicPlayer() {
	}

	public static synchronized MusicPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	/** 停下正在放的，播放 rawId */
	public synchronized void play(int rawId) {
		stop();
		try {
			mPlayer = MediaPlayer.create(mContext, rawId);
		} catch (Exception e) {
			Log.e(TAG, "play " + rawId, e);
			mPlayer = null;
		}
		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (MusicPlayer.this) {
						if (mp == mPlayer) {
							stop();
						}
					}
				}
			});
			mPlayer.start();
		}
	}

	/** 没有在播放 */
	public synchronized boolean isEnd() {
		return mPlayer == null || !mPlayer.isPlaying();
	}

	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
