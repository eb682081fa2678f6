/*
 * Binds a list of CallLogInfo records to call-log rows, one row per record, reusing inflated rows
 * through a Holder kept in the view tag. Each getView fills the row's text and call-type icon from
 * its record, then attaches fresh click handlers that capture that record. Tapping the row stores
 * its number, area and name in Common's static fields and opens SelectCallActivity; the call icon
 * and the return button open and close a hidden action panel, whose buttons add a contact, open
 * InviteActivity or delete call-log entries.
 */
package com.evmelin.szdh1004.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.UI.activity.InviteActivity;
import com.evmelin.szdh1004.UI.activity.SelectCallActivity;
import com.evmelin.szdh1004.mode.CallLogInfo;
import com.evmelin.szdh1004.tools.Common;

import java.util.ArrayList;

public class CallLogAdapter extends BaseAdapter {
	private ArrayList<CallLogInfo> mList;
	/**
	 * Used for inflating rows, starting activities, reaching the content resolver and showing
	 * toasts.
	 */
	private Activity mContext;

	public CallLogAdapter(Activity context, ArrayList<CallLogInfo> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A null convertView means there is no row to reuse, so the layout is inflated once and
		// its child views are looked up and cached in a Holder.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_calllog, null);
			holder.tvCallName = (TextView) convertView.findViewById(R.id.tv_call_name);
			holder.tvCallPhone = (TextView) convertView.findViewById(R.id.tv_call_phone);
			holder.tvCallAera = (TextView) convertView.findViewById(R.id.tv_call_area);
			holder.tvCallCount = (TextView) convertView.findViewById(R.id.tv_call_count);
			holder.ivCallType = (ImageView) convertView.findViewById(R.id.iv_call_type);
			holder.rlytItem = convertView.findViewById(R.id.rlyt_item);
			holder.ivCall = (ImageView) convertView.findViewById(R.id.iv_call);
			holder.lytItem = convertView.findViewById(R.id.lyt_item);
			holder.tvCallTime = (TextView) convertView.findViewById(R.id.tv_call_time);
			holder.tvAddItem = (TextView) convertView.findViewById(R.id.tv_add_item);
			holder.tvDelItem = (TextView) convertView.findViewById(R.id.tv_del_item);
			holder.tvInviteItem = (TextView) convertView.findViewById(R.id.tv_invite_item);
			holder.tvReturnItem = (TextView) convertView.findViewById(R.id.tv_return_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final CallLogInfo info = mList.get(position);
		// Records with no name show their first phone number in the name slot; the same test
		// decides whether the add-contact button appears.
		if (info.getName() == null || info.getName().length() == 0) {
			holder.tvCallName.setText(info.getPhone1());
		} else {
			holder.tvCallName.setText(info.getName());
		}
		// 有联系人设置添加显示
		if (info.getName() != null && info.getName().length() > 0) {
			holder.tvAddItem.setVisibility(View.GONE);
		} else {
			holder.tvAddItem.setVisibility(View.VISIBLE);
		}
		holder.tvCallAera.setText(info.getPhoneAera());
		// A count of 3 shows "(3)"; a count of 1 or less shows nothing. The text is set in both
		// cases so a reused row never keeps another record's count.
		if (info.getCallCount() > 1) {
			holder.tvCallCount.setText("(" + info.getCallCount() + ")");
		} else {
			holder.tvCallCount.setText("");
		}
		// Types other than incoming, outgoing and missed leave the icon as it was.
		if (info.getCallLogType() == CallLog.Calls.INCOMING_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_in);
		} else if (info.getCallLogType() == CallLog.Calls.OUTGOING_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_out);
		} else if (info.getCallLogType() == CallLog.Calls.MISSED_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_mis);
		}
		if (info.getCalltime() != null) {
			// The call time string is parsed as milliseconds and shown relative to now, in whole
			// minutes with abbreviated wording; if the lookup throws NotFoundException the time
			// text is left as it was.
			Long longDate = Long.parseLong(info.getCalltime());
			try {
				CharSequence date = DateUtils.getRelativeTimeSpanString(longDate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE);
				holder.tvCallTime.setText(date);
			} catch (Resources.NotFoundException e) {
			}
		}
		
		// 更多隐藏（显示）
		if (info.isShow()) {
			holder.lytItem.setVisibility(View.VISIBLE);
		} else {
			holder.lytItem.setVisibility(View.GONE);
		}
		// 点击条目弹出拨号框
		holder.rlytItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Common static fields are written before the activity starts, so they hold
				// this row's values at that moment.
				Common.mCallPhone = info.getPhone1();
				Common.mCallAera = info.getPhoneAera();
				Common.mCallName = info.getName();

				Intent intent = new Intent(mContext, SelectCallActivity.class);
				mContext.startActivity(intent);
			}
		});
		// The tag gives the click handler the panel of the row this icon belongs to.
		holder.ivCall.setTag(holder.lytItem);
		holder.ivCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = (View) v.getTag();
				// isShown is true only if the panel and all its ancestors are visible; the new
				// state is copied into the record so later binds match it.
				if (view.isShown()) {
					view.setVisibility(View.GONE);
					info.setShow(false);
				} else {
					view.setVisibility(View.VISIBLE);
					info.setShow(true);
				}
			}
		});
		holder.tvAddItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system's insert-contact screen with the first number already filled
				// in.
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, info.getPhone1());
				mContext.startActivity(intent);
			}
		});
		holder.tvInviteItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, InviteActivity.class);
				mContext.startActivity(intent);
			}
		});
		holder.tvDelItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes every call-log row whose number equals the record's second phone value;
				// delete returns the number of rows removed, so any count above zero is reported
				// as success.
				int result = mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?",
						new String[] { info.getPhone2() });
				boolean succeed = (result > 0);
				if (succeed) {
					Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		holder.tvReturnItem.setTag(holder.lytItem);
		holder.tvReturnItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View view = (View) v.getTag();
				// Closes the panel unconditionally and clears the record's flag.
				view.setVisibility(View.GONE);
				info.setShow(false);
			}
		});
		return convertView;
	}

	private class Holder {
		private TextView tvCallName;
		private TextView tvCallPhone;
		private TextView tvCallAera;
		private TextView tvCallCount;
		private ImageView ivCallType;
		private View rlytItem;
		private ImageView ivCall;
		private View lytItem;
		private TextView tvCallTime;
		private TextView tvAddItem;
		private TextView tvDelItem;
		private TextView tvInviteItem;
		private TextView tvReturnItem;
	}
}
