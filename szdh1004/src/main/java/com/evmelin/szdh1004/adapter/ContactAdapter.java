/*
 * Binds a list of ContactInfo records to contact rows, with an optional letter header above the
 * first row of each group. getView derives each header by comparing the first letter of this
 * record's sort key with the previous record's, so groups only form if the list is ordered by sort
 * key. A per-record call button stores the contact's number, area and name in Common's static
 * fields and opens SelectCallActivity.
 */
package com.evmelin.szdh1004.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.UI.activity.SelectCallActivity;
import com.evmelin.szdh1004.mode.ContactInfo;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Utils;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {
	private ArrayList<ContactInfo> mContactInfoList;
	private Context mContext;
	private boolean isShowLetter;

	/**
	 * This constructor turns letter headers on by default.
	 */
	public ContactAdapter(Context context, ArrayList<ContactInfo> list) {
		isShowLetter = true;
		this.mContext = context;
		this.mContactInfoList = list;
	}

	public ContactAdapter(Context context, ArrayList<ContactInfo> list, boolean isShowLetter) {
		this.mContext = context;
		this.mContactInfoList = list;
		this.isShowLetter = isShowLetter;
	}

	@Override
	public int getCount() {
		return mContactInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_contact, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_contact_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
			holder.tvArea = (TextView) convertView.findViewById(R.id.tv_contact_area);
			holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
			holder.lineLetter = convertView.findViewById(R.id.line_letter);
			holder.btCallItem = (ImageView) convertView.findViewById(R.id.bt_call_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ContactInfo info = mContactInfoList.get(position);
		// Both header views are hidden first so a reused row does not keep a header from its
		// earlier position.
		holder.lineLetter.setVisibility(View.GONE);
		holder.tvLetter.setVisibility(View.GONE);

		if (isShowLetter) {
			String curLetter = Utils.getFirstLetter(info.getSortKey());
			// With sort keys "Bob", "Bill", "Cat", rows 0 and 2 get headers and row 1 does not,
			// because its letter matches the row above.
			if (position == 0) {
				holder.lineLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(curLetter);
			} else {
				ContactInfo preInfo = mContactInfoList.get(position - 1);
				String preLetter = Utils.getFirstLetter(preInfo.getSortKey());
				if (!preLetter.equals(curLetter)) {
					holder.lineLetter.setVisibility(View.VISIBLE);
					holder.tvLetter.setVisibility(View.VISIBLE);
					holder.tvLetter.setText(curLetter);
				}
			}
		}

		// The call button's visibility is set on each bind from the record's own flag, so reused
		// rows do not carry it over.
		if (info.isShowCallItem()) {
			holder.btCallItem.setVisibility(View.VISIBLE);
		} else {
			holder.btCallItem.setVisibility(View.GONE);
		}
		holder.tvName.setText(info.getName());
		holder.tvPhone.setText(info.getPhone1());
		// The handler is replaced on each bind so it captures the record now in this row; Common
		// is written before the activity starts.
		holder.btCallItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.mCallPhone = info.getPhone1();
				Common.mCallAera = info.getPhoneAera();
				Common.mCallName = info.getName();

				Intent intent = new Intent(mContext, SelectCallActivity.class);
				mContext.startActivity(intent);

			}
		});
		return convertView;
	}

	private class Holder {
		private TextView tvName;
		private TextView tvPhone;
		private TextView tvArea;
		private TextView tvLetter;
		private View lineLetter;
		private ImageView btCallItem;
	}
}
