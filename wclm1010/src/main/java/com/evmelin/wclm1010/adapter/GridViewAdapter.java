/*
 * Binds GridItemInfo entries to grid cells that show a title and an image fetched by
 * ImageDownLoader. Each cell's ImageView is tagged with the URL it should show, and the loader
 * callback applies a late bitmap only while that tag still matches. A bitmap returned at once is
 * applied directly.
 */
package com.evmelin.wclm1010.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.mode.GridItemInfo;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.ImageDownLoader;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {

	private List<GridItemInfo> mGridItemInfoList;
	private Activity mContext;
	private ImageDownLoader mImageDownLoader;

	public GridViewAdapter(Activity context,
			List<GridItemInfo> gridItemInfoList) {
		this.mContext = context;
		this.mGridItemInfoList = gridItemInfoList;
		mImageDownLoader = new ImageDownLoader(mContext);
		
	}

	public int getCount() {

		return mGridItemInfoList.size();
	}

	public Object getItem(int position) {

		return mGridItemInfoList.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final ImageView imageView;

		Hodler hodler;

		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_gridview, null);

			hodler = new Hodler();

			hodler.imageView = (ImageView) convertView
					.findViewById(R.id.iv_g_item);
			hodler.textView = (TextView) convertView
					.findViewById(R.id.tv_g_item);

			convertView.setTag(hodler);

		} else {

			hodler = (Hodler) convertView.getTag();
		}

		imageView = hodler.imageView;
		GridItemInfo gridItemInfo = mGridItemInfoList.get(position);
		hodler.textView.setText(gridItemInfo.getTitle());
		// Set before the request so the callback compares against the URL of the item bound now.
		imageView.setTag(gridItemInfo.getImageUrl()); // 控件当前要显示的图片
		
		Bitmap bitmap = null;
		bitmap = mImageDownLoader.downloadImage(
				Common.getDialImageDirPath(), gridItemInfo
						.getImageUrl(),
				new ImageDownLoader.onImageLoaderListener() {

					
					public void onImageLoader(Bitmap bitmap, String url) {

						BitmapDrawable bd = new BitmapDrawable(mContext
								.getResources(), bitmap);
						// If a cell bound to URL 1 is recycled for URL 2 before URL 1 arrives, the
						// tag reads URL 2 and the old bitmap is skipped.
						if (url.equals(imageView.getTag())) { // 控件没有被别的位置复用
							imageView.setBackgroundDrawable(bd);
						}
						// Asks the grid to rebind its visible cells after a late image arrives.
						notifyDataSetChanged();
					}
				});

		// A bitmap returned by the call itself is applied right away, without waiting for the
		// callback.
		if (bitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(mContext.getResources(),
					bitmap);
			hodler.imageView.setBackgroundDrawable(bd);
		}
		

		return convertView;
	}

	/**
	 * Caches the title and image views looked up once when a cell is inflated.
	 */
	private class Hodler {

		private TextView textView;
		private ImageView imageView;
	}
}
