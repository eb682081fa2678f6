/*
 * Binds GridItemInfo records to grid cells that show a title and an image loaded through one
 * ImageDownLoader shared by all cells. getView tags each cell's ImageView with the image URL it
 * should show, then asks the loader for that image. A bitmap returned at once is set straight
 * away, and the callback sets a later one only if the view's tag still matches the callback's URL.
 * Each callback also calls notifyDataSetChanged, so the grid rebinds its cells.
 */
package com.evmelin.szdh1004.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.mode.GridItemInfo;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.ImageDownLoader;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private Activity mContext;
    private List<GridItemInfo> mGridItemInfoList;
    private ImageDownLoader mImageDownLoader;

    public GridViewAdapter(Activity context, List<GridItemInfo> gridItemInfoList) {
        this.mContext = context;
        this.mGridItemInfoList = gridItemInfoList;
        // Created once per adapter so every cell goes through the same loader.
        this.mImageDownLoader = new ImageDownLoader(mContext);
    }

    @Override
    public int getCount() {
        return mGridItemInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGridItemInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Hodler hodler = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview, null);
            hodler = new Hodler();
            hodler.imageView = (ImageView) convertView.findViewById(R.id.iv_g_item);
            hodler.textView = (TextView) convertView.findViewById(R.id.tv_g_item);
            convertView.setTag(hodler);
        } else {
            hodler = (Hodler) convertView.getTag();
        }
        final ImageView imageView = hodler.imageView;
        GridItemInfo info = mGridItemInfoList.get(position);
        hodler.textView.setText(info.getTitle());
        // The tag marks which URL this ImageView currently wants; when the view is reused for
        // another position, the tag changes to that position's URL.
        imageView.setTag(info.getImageUrl()); // 控件当前要显示的图片
        Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), info.getImageUrl(),
                new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                        // A callback for a URL this view no longer shows is dropped, so a late
                        // image never lands in the wrong cell.
                        if (url.equals(imageView.getTag())) { // 控件没有被别的位置复用
                            imageView.setBackgroundDrawable(drawable);
                        }
                        // Runs for every callback, dropped or not, and makes the grid call getView
                        // again for its visible cells.
                        notifyDataSetChanged();
                    }
                });
        // A null result leaves the background unchanged until the callback sets it.
        if (bitmap != null) {
            hodler.imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
        }
        return convertView;
    }

    private class Hodler {
        private ImageView imageView;
        private TextView textView;
    }
}
