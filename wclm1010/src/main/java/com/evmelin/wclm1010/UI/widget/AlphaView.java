/*
 * Draws a vertical index strip of "#" and A to Z and reports the letter under the finger.
 * dispatchTouchEvent maps the touch height onto one of 27 equal bands, passes that letter to the
 * listener, and stores the band in mChoose with a shaded-background flag. onDraw reads both fields
 * to shade the strip and highlight the chosen letter. Lifting the finger clears both and redraws.
 */
package com.evmelin.wclm1010.UI.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evmelin.wclm1010.tools.Log;

public class AlphaView extends View {
	
	private static final String TAG ="AlphaView"; 
	
	private String[] alphas = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	
	private Paint mPaint = new Paint();
	/**
	 * Index of the highlighted letter; -1 matches no loop index in onDraw, so nothing is
	 * highlighted.
	 */
	private int mChoose = -1;
	//是否显示阴影
	private boolean mShowBg = false;
	
	private OnTouchingAlphaChangedListener mOnTouchingAlphaChangedListener;
	
	public AlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaView(Context context) {
		super(context);
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i(TAG, "dispatchTouchEvent", true);
		float y = event.getY();
		final OnTouchingAlphaChangedListener listener = mOnTouchingAlphaChangedListener;
		// Band index from touch height, for example height 540 and y 100 give (int)(100/540*27) =
		// 5, which is "E"; when the finger moves past the view's edges the value can fall outside
		// 0..26, which the range check below filters out.
		int c = (int)(y/getHeight()*alphas.length);
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (listener != null && c>=0 && c<alphas.length) {
				listener.onTouchingAlphaChanged(alphas[c]);
			}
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
			// Other actions go to the default handling; down, move and up return true so this view
			// keeps receiving the gesture.
			return super.dispatchTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i(TAG, "onDraw", true);
		if( mShowBg) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		
		int height = getHeight();
		int width = getWidth();
		// Integer division, so with height 540 each band is 20 pixels and letter i gets its
		// baseline at 20*(i+1), the bottom of its band.
		int singleHeight = height/alphas.length;
		//画笔参数
		for(int i=0; i<alphas.length; i++) {
			mPaint.setColor(Color.WHITE);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(30);
			if(i==mChoose) {
				mPaint.setColor(Color.parseColor("#ff1a9c78"));
				mPaint.setFakeBoldText(true);
			}
			float xPos = width/2 - mPaint.measureText(alphas[i])/2;
			float yPos = singleHeight*i + singleHeight;
			
			canvas.drawText(alphas[i], xPos, yPos, mPaint);
			// The reset stops the highlight color and fake bold from carrying over to the next
			// letter; every property is set again at the top of the loop.
			mPaint.reset();
			
		}
		
		
	}
	
	public void setOnTouchingAlphaChangedListener(OnTouchingAlphaChangedListener listener){
		this.mOnTouchingAlphaChangedListener = listener;
	}

	public interface OnTouchingAlphaChangedListener {
		public void onTouchingAlphaChanged(String str);
	}
}
