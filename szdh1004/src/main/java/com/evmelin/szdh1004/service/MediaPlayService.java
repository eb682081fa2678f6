/*
 * Plays a looping ring tone while a call waits, from the first start command until the service is
 * destroyed.
 */
package com.evmelin.szdh1004.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.evmelin.szdh1004.R;

/**
 * 拨打等待时播放等待铃声
 * */
public class MediaPlayService extends Service {

	private MediaPlayer mMediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the running player instead of layering a second tone. A
		// null from MediaPlayer.create leaves the service silent.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(this, R.raw.getfee_ring);
			if (mMediaPlayer != null) {
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
