/*
 * Feeds a ViewPager with an endlessly looping series of ad images, reusing a pool of three
 * ImageViews. instantiateItem maps the virtual page position onto a URL index and onto a pooled
 * view, both by modulo, moves that view into the container and fills it through ImageDownLoader,
 * either at once or in the loader callback. Each view is tagged with its URL index, which the
 * click listener uses to open the matching link in OpenUrlActivity. A list passed to
 * setImageUrlList only takes effect the next time a page is instantiated.
 */
package com.evmelin.wclm1010.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmelin.wclm1010.UI.activity.OpenUrlActivity;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.ImageDownLoader;
import com.evmelin.wclm1010.tools.Rotate3dAnimation;

import java.util.ArrayList;

public class AdsViewPagerAdapter extends PagerAdapter {

	private ArrayList<String> mImageUrlList;
	/**
	 * Pending image list; copied into mImageUrlList at the start of every instantiateItem call.
	 */
	private ArrayList<String> mRefreshImageUrlList;
	private ArrayList<ImageView> mImageViewList;
	private ImageDownLoader mImageDownLoader;
	private Activity mContext;
	private int mPosition;
	/**
	 * Click-through links, indexed like the image list; an empty string means the ad has no link.
	 */
	private ArrayList<String> mImageToUrlList;

	public AdsViewPagerAdapter(ArrayList<String> imageList,
			ArrayList<String> imageTourlList, Activity context) {

		this.mImageUrlList = imageList;
		this.mContext = context;
		mImageDownLoader = new ImageDownLoader(mContext);
		mImageViewList = new ArrayList<ImageView>();

		mRefreshImageUrlList = imageList;

		mImageToUrlList = imageTourlList;

		// 初始化三个view
		for (int i = 0; i < 3; i++) {
			ImageView imageView = new ImageView(mContext);

			LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(lyParams);
			imageView
					.setOnClickListener(new AdsViewPagerAdapter.ImageOnClickListener());
			mImageViewList.add(imageView);
		}
	}

	public void setImageUrlList(ArrayList<String> imageUrlList) {

		this.mRefreshImageUrlList = imageUrlList;
	}

	private class ImageOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the Integer URL index that instantiateItem stored on this view.
			mPosition = (Integer) v.getTag(); // 被点击的图片对应的广告
			// The link list may be shorter than the image list, and empty links are ignored, so
			// such clicks do nothing.
			if (mPosition < mImageToUrlList.size()
					&& mImageToUrlList.get(mPosition).length() > 0) {
				Intent intent = new Intent(mContext, OpenUrlActivity.class);
				intent.putExtra("title", "");
				intent.putExtra("url", mImageToUrlList.get(mPosition));
				mContext.startActivity(intent);
			}
		}

	}

	public int getCount() {
		// A huge count makes the pager effectively endless; the real item is chosen by modulo in
		// instantiateItem.
		return Integer.MAX_VALUE;
	}

	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	public Object instantiateItem(ViewGroup container, int position) {

		mImageUrlList = mRefreshImageUrlList;

		// 获取到被选中位置
		int selectedPosition = position % mImageUrlList.size();
		// With 3 URLs, page 7 maps to 7 % 3 = 1; the correction keeps the index non-negative if
		// the remainder is negative. An empty URL list makes the modulo throw ArithmeticException.
		if (selectedPosition < 0) {
			selectedPosition = selectedPosition + mImageUrlList.size();
		}

		String imageUrl = mImageUrlList.get(selectedPosition);

		mPosition = selectedPosition;

		// The pool index cycles on its own, so page 7 uses view 7 % 3 = 1 whatever the URL count.
		int arrayId = position % mImageViewList.size();
		if (arrayId < 0) {
			arrayId = arrayId + mImageViewList.size();
		}
		 ImageView imageView = mImageViewList.get(arrayId);
		// A pooled view may still be attached from an earlier page; adding a child that already
		// has a parent throws IllegalStateException, so it is detached first.
		ViewParent vp = imageView.getParent();
		if (vp != null) {
			ViewGroup parent = (ViewGroup) vp;
			parent.removeView(imageView);
		}
		container.addView(imageView);
		// Records the URL index that the click listener reads back.
		imageView.setTag(selectedPosition);

		Bitmap bitmap = null;

		// Both outcomes are handled: a non-null return is applied right below, and the listener
		// applies a bitmap delivered later.
		bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), imageUrl,
				new ImageDownLoader.onImageLoaderListener() {

					@Override
					public void onImageLoader(Bitmap bitmap, String url) {

						BitmapDrawable bd = new BitmapDrawable(mContext
								.getResources(), bitmap);
						imageView.setBackgroundDrawable(bd);

						// Asks the pager to refresh once the late image is in place.
						notifyDataSetChanged();

					}
				});
		if (bitmap != null) {

			BitmapDrawable bd = new BitmapDrawable(mContext.getResources(),
					bitmap);
			imageView.setBackgroundDrawable(bd);
		}

		return mImageViewList.get(arrayId);
	}

	/**
	 * Only positions 0 to 2 remove a view here; for later positions the view stays attached until
	 * instantiateItem reuses it and detaches it from its old parent.
	 */
	public void destroyItem(View container, int position, Object object) {
		if (mImageViewList.size() == 0) {
			return;
		}
		if (position < mImageViewList.size()) {
			((ViewGroup) container).removeView(mImageViewList.get(position));
		}
	}

	/**
	 * Clears the animation from the pooled view at the given index once the animation ends.
	 */
	private class onAnimationListener implements Animation.AnimationListener {

		private int mPosition;

		public onAnimationListener(int position) {
			mPosition = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mImageViewList.get(mPosition).clearAnimation();

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	/**
	 * Builds a Rotate3dAnimation that runs 5000 ms, accelerates, and keeps its final frame after
	 * ending.
	 */
	private Rotate3dAnimation applyRotation(int position, float start, float end, float centerX,
			float centerY) {
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX,
				centerY, 0, true);
		rotation.setDuration(5000);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());

		return rotation;

	}

}
