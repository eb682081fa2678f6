/*
 * Animates a view turning about the vertical axis through a fixed centre while it moves along the
 * camera's depth axis. On each frame, applyTransformation moves the angle linearly from the start
 * to the end degrees. It moves the depth either up from zero or down to zero, and builds the
 * frame's matrix with the Camera made in initialize. initialize must run before the first frame,
 * because the Camera is only created there.
 */
package com.evmelin.szdh1004.tools;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕Y轴旋转的3D动画
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;

	/**
	 * @param fromDegrees : 开始角度
	 * @param toDegrees : 结束角度
	 * @param centerX, centerY : 旋转中心
	 * @param depthZ : Z轴方向的深度
	 * @param reverse : true 由近到远, false 由远到近
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees
				+ ((mToDegrees - mFromDegrees) * interpolatedTime);
		// At interpolatedTime 0.25 with depthZ 400, reverse gives z = 100, which grows toward 400,
		// and otherwise z = 300, which shrinks toward 0.
		float z = mReverse ? mDepthZ * interpolatedTime : mDepthZ
				* (1.0f - interpolatedTime);

		final Matrix matrix = t.getMatrix();
		// save and restore keep the Camera's rotation and translation from building up across
		// frames, so each frame starts from the untouched camera.
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, z);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// The Camera turns about the origin, so the centre is moved to the origin first and moved
		// back afterwards; without this the view would swing about its top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
