/*
 * Started service that loops the bundled ringtone: the player is made once in onCreate, each start
 * command starts it if it is not playing, and onDestroy stops and releases it. START_NOT_STICKY
 * means the system does not restart the service if it is killed.
 */
package com.evmelin.wclm1010.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Log;

/**
 * 呼叫等待时循环播放等待铃声
 */
public class MediaPlayService extends Service {
	private static final String TAG = "MediaPlayService";
	private MediaPlayer mMediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// MediaPlayer.create returns null when the resource cannot be prepared. Every later use
		// checks for null, so a failed load just means silence.
		mMediaPlayer = MediaPlayer.create(this, R.raw.getfee_ring);
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
		} else {
			Log.i(TAG, "等待铃声加载失败", true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Calling startService again while the ring plays does not restart the track from the
			// beginning.
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			Log.i(TAG, "播放失败 = " + e.getMessage(), true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
			} catch (IllegalStateException e) {
				Log.i(TAG, "停止失败 = " + e.getMessage(), true);
			}
			// Released even if stop threw, freeing the player's native resources. Setting it to
			// null stops any later use of the released player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}
}
