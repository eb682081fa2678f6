/*
 * Shows a short full-screen effect of falling icons with a one-shot sound, and any touch closes
 * it. onCreate starts loading the sound and plays it once the pool reports the load as complete.
 * It then adds one ImageView per entry of mIcons to the root layout, spreading the icons across
 * the width and giving each its own random start height and drop duration. onDestroy releases the
 * sound pool that onCreate created.
 */
package com.evmelin.wclm1010.UI.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.tools.Common;

import java.util.Random;

public class LoginGetfeeActivity extends Activity {
	private RelativeLayout mrlytLoginGetfee;
	/**
	 * Drawable ids for the falling icons. The array has 15 entries and some drawables repeat, so
	 * 15 views are added and some of them look the same.
	 */
	private int[] mIcons = {R.drawable.login_getfee_icon1, R.drawable.login_getfee_icon2,
			R.drawable.login_getfee_icon3, R.drawable.login_getfee_icon4, R.drawable.login_getfee_icon5,
			R.drawable.login_getfee_icon6, R.drawable.login_getfee_icon7, R.drawable.login_getfee_icon8,
			R.drawable.login_getfee_icon9, R.drawable.login_getfee_icon2, R.drawable.login_getfee_icon4,
			R.drawable.login_getfee_icon3, R.drawable.login_getfee_icon1, R.drawable.login_getfee_icon5,
			R.drawable.login_getfee_icon5
			};
	// SoundPool对象
    private SoundPool mSoundPool; 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_getfee);
		
		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        final int sourceid = mSoundPool.load(this, R.raw.getfee_ring, 0);
		//通过load的方法加载指定的音频文件返回一个int型的ID
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				 soundPool.play(sourceid, 1, 1, 0, 0, 1);
			}
		});

		mrlytLoginGetfee = (RelativeLayout) findViewById(R.id.rlyt_login_getfee);
		
		// The index steps each icon's left margin by 100 px, starting at 50 + (-40) = 10. It wraps
		// to 0 once it reaches Common.mWidthPixels, and the wrap is checked after the margin is
		// set. With a width of 480 the margins are 10, 110, 210, 310, 410, 510, then 50, 150 and
		// so on.
		int index = -40;
		Random random = new Random();
		for(int i=0; i<mIcons.length; i++) {
			ImageView imageView = new ImageView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 50+index;
			index += 100;
			if(index >= Common.mWidthPixels) {
				index = 0;
			}
			// A random top offset of 0–49 px staggers where each icon starts its drop.
			params.topMargin = random.nextInt(50);
			imageView.setLayoutParams(params);
			imageView.setImageResource(mIcons[i]);
			mrlytLoginGetfee.addView(imageView);
			// Each view loads its own Animation so it can have its own duration, here 1000–1999
			// ms. Fill-after keeps the icon at its end position when the animation stops.
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.login_getfee_down);
			animation.setFillAfter(true);
			animation.setDuration(random.nextInt(1000)+1000);
			imageView.startAnimation(animation);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pool's sound resources. mSoundPool is always assigned in onCreate, so it is
		// set by the time this runs.
		mSoundPool.release();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
