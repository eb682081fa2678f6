/*
 * ViewFlipper subclass that adds nothing of its own and only passes both constructors through to
 * the platform class.
 */
package com.evmelin.szdh1004.UI.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class AdsViewFliper extends ViewFlipper {

	public AdsViewFliper(Context context) {
		super(context);
	}

	public AdsViewFliper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
