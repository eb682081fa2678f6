/*
 * Feeds an ad carousel that appears endless. getCount reports Integer.MAX_VALUE, and
 * instantiateItem maps each page position by modulo onto the URL list and onto a pool of three
 * reusable ImageViews. Each view gets its ad index as a tag, its picture from ImageDownLoader, and
 * a click listener that opens the matching link in OpenUrlActivity. setImageUrlList swaps in a new
 * URL list, which takes effect on the next instantiateItem call.
 */
package com.evmelin.szdh1004.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmelin.szdh1004.UI.activity.OpenUrlActivity;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.ImageDownLoader;
import com.evmelin.szdh1004.tools.Rotate3dAnimation;

import java.util.ArrayList;

public class AdsViewPagerAdapter extends PagerAdapter {
	private ArrayList<String> mImageUrlList;
	private ArrayList<ImageView> mImageViewList;
	private Activity mContext;
	private ImageDownLoader mImageDownLoader;
	/**
	 * Link targets indexed like mImageUrlList; an empty entry means tapping that ad opens nothing.
	 */
	private ArrayList<String> mImageToUrlList;
	private int mPosition;
	private ArrayList<String> mRefreshImageUrlList;

	public AdsViewPagerAdapter(ArrayList<String> imageUrlList, ArrayList<String> imageToUrlList, Activity context) {
		this.mImageUrlList = imageUrlList;
		this.mContext = context;
		this.mImageDownLoader = new ImageDownLoader(mContext);
		this.mImageViewList = new ArrayList<ImageView>();
		this.mRefreshImageUrlList = imageUrlList;
		this.mImageToUrlList = imageToUrlList;
		// Three views cover the pager's current page and its two neighbours, so pages three
		// positions apart share one view.
		for (int i = 0; i < 3; i++) {
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(params);
			imageView.setOnClickListener(new ImageOnClickListener());
			mImageViewList.add(imageView);
		}
	}

	public void setImageUrlList(ArrayList<String> imageUrlList) {
		this.mRefreshImageUrlList = imageUrlList;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		mImageUrlList = mRefreshImageUrlList;
		// Modulo folds the huge position into the list; for example, position 7 with 3 URLs gives
		// index 1. The list must not be empty, since the modulo divides by its size.
		int urlPosition = position % mImageUrlList.size();
		if (urlPosition < 0) {
			urlPosition = urlPosition + mImageUrlList.size();
		}
		final String url = mImageUrlList.get(urlPosition);
		mPosition = urlPosition;
		int i = position % mImageViewList.size();
		if (i < 0) {
			i = i + mImageViewList.size();
		}
		final ImageView imageView = mImageViewList.get(i);
		// A pooled view may still be attached from an earlier page, and addView throws for a view
		// that already has a parent, so it is removed first.
		ViewParent vp = imageView.getParent();
		if (vp != null) {
			ViewGroup parent = (ViewGroup) vp;
			parent.removeView(imageView);
		}
		container.addView(imageView);
		imageView.setTag(urlPosition);
		// A non-null return is drawn right away below. The listener covers an image that arrives
		// later: it sets the background and calls notifyDataSetChanged.
		Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), url,
				new ImageDownLoader.onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
				imageView.setBackgroundDrawable(drawable);
				notifyDataSetChanged();
			}
		});
		if (bitmap != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
		}
		return mImageViewList.get(i);
	}

	private Rotate3dAnimation applyRotation(int position, float start, float end, float x, float y) {
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, x, y, 0.0f, true);
		rotation.setDuration(5000);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		return rotation;
	}

	private class onAnimationListener implements Animation.AnimationListener {
		private int mPosition;

		public onAnimationListener(int position) {
			this.mPosition = position;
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

	@Override
	public void destroyItem(View container, int position, Object object) {
		if (mImageViewList.size() != 0 && position < mImageViewList.size()) {
			((ViewGroup) container).removeView(mImageViewList.get(position));
		}
	}

	private class ImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag holds the ad index set in instantiateItem (for example 1 for position 7 with
			// three ads), so the link follows the ad shown rather than the pooled view's slot.
			mPosition = (Integer) v.getTag(); // 被点击的图片对应的广告
			if (mPosition < mImageToUrlList.size()) {
				if (mImageToUrlList.get(mPosition).length() > 0) {
					Intent intent = new Intent(mContext, OpenUrlActivity.class);
					intent.putExtra("title", "");
					intent.putExtra("url", mImageToUrlList.get(mPosition));
					mContext.startActivity(intent);
				}
			}
		}
	}
}
