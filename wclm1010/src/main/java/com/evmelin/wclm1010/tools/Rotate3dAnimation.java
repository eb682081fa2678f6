/*
 * Animates a view turning about the vertical axis while moving it along the depth axis. Each frame
 * interpolates the angle and depth, builds the rotation with a Camera, and shifts the matrix so
 * the turn is centred on the given point. The Camera is created in initialize, which the framework
 * runs before any frame is applied.
 */
package com.evmelin.wclm1010.tools;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 功能描述：绕Y轴的3D旋转动画
 */
public class Rotate3dAnimation extends Animation {

	private final float mFromDegrees; // 起始角度
	private final float mToDegrees; // 结束角度
	private final float mCenterX; // 旋转中心
	private final float mCenterY;
	private final float mDepthZ; // Z轴最大深度
	private final boolean mReverse; // true: 深度由0到mDepthZ; false: 由mDepthZ到0
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		// Example with depth 300: reverse true gives 0, 150, 300 at times 0, 0.5, 1; false gives
		// 300, 150, 0.
		float depth = mReverse ? mDepthZ * interpolatedTime : mDepthZ * (1.0f - interpolatedTime);

		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, depth);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// 以(mCenterX, mCenterY)为中心旋转
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
