/*
 * Draws the 27 labels in alphas as a vertical strip and maps touches on the strip back to a label.
 * dispatchTouchEvent turns the touch's y position into an index, reports that label to the
 * registered listener and stores the index in mChoose. onDraw reads mChoose and mShowBg to
 * highlight that label and darken the background. The two methods share only these fields, and
 * each touch change calls invalidate so the strip redraws.
 */
package com.evmelin.szdh1004.UI.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evmelin.szdh1004.tools.Log;

/**
 * 通讯录右侧侧边栏的字母
 */
public class AlphaView extends View {
	private String[] alphas = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	private Paint mPaint = new Paint();
	/**
	 * Index of the highlighted label; -1 highlights none because no loop index in onDraw ever
	 * matches it.
	 */
	private int mChoose = -1;// 选中
	private boolean mShowBg = false;
	private OnTouchingAlphaChangedListener mOnTouchingAlphaChangedListener;

	public AlphaView(Context context) {
		super(context);
	}

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i("AlphaView", "dispatchTouchEvent", true);
		
		final float y = event.getY();

		// The strip is split into equal bands, one per label: with a height of 540 and a y of 100,
		// 100/540*27 is 5.0, so index 5, "E". Touches above or below the view give an index
		// outside 0..26.
		final int c = (int) (y / getHeight() * alphas.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			if (mOnTouchingAlphaChangedListener != null) {
				// 上下部分超出的部分不进行显示
				if (c >= 0 && c < alphas.length) {
					mOnTouchingAlphaChangedListener.onTouchingAlphaChanged(alphas[c]);
				}
			}
			// Stored even when out of range, in which case onDraw highlights no label.
			mChoose = c;
			invalidate();
			mShowBg = true;
			break;

		case MotionEvent.ACTION_UP:
			mShowBg = false;
			mChoose = -1;
			invalidate();
			break;

		default:
			return super.dispatchTouchEvent(event);
		}
		// Returning true for down, move and up keeps the rest of the gesture delivered to this
		// view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("AlphaView", "onDraw", true);
		
		// 显示背景
		if (mShowBg) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		final int h = getHeight();
		final int w = getWidth();
		// Integer band height, e.g. 540/27 = 20; each label's baseline sits at the bottom of its
		// band, 20*(i+1).
		final int singleHeight = h / alphas.length;
		for (int i = 0; i < alphas.length; i++) {
			mPaint.setColor(Color.WHITE);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(30);
			// 选中的状态
			if (i == mChoose) {
				mPaint.setColor(Color.parseColor("#ff1a9c78"));
				mPaint.setFakeBoldText(true);
			}
			// x坐标等于中间-字符串宽度的一半.
			float x = w / 2 - mPaint.measureText(alphas[i]) / 2;
			float y = singleHeight * i + singleHeight;
			canvas.drawText(alphas[i], x, y, mPaint);
			// reset clears the highlight colour and fake bold, so the next label starts from
			// default paint settings.
			mPaint.reset();
		}
	}
	
	/**
	 * 向外公开的方法
	 * @param onTouchingAlphaChangedListener
	 */
	public void setOnTouchingAlphaChangedListener(OnTouchingAlphaChangedListener onTouchingAlphaChangedListener) {
		this.mOnTouchingAlphaChangedListener = onTouchingAlphaChangedListener;
	}

	/**
	 * 接口
	 */
	public interface OnTouchingAlphaChangedListener {
		public void onTouchingAlphaChanged(String s);
	}
}
