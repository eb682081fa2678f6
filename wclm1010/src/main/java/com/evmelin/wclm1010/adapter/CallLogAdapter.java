/*
 * Binds CallLogInfo entries to call-log rows, each with a main row and a hidden action bar (add
 * contact, delete, invite, collapse). Inflated rows are reused through a holder, and every bind
 * resets the texts and visibility and attaches fresh click listeners, so a recycled row acts on
 * the current entry. The bar's visibility is mirrored into the entry's show flag, so the expanded
 * state survives scrolling. Tapping a row or choosing to call stores number, area and name in
 * static fields on Common before starting SelectCallActivity, which can read them from there.
 */
package com.evmelin.wclm1010.adapter;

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

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.UI.activity.InviteActivity;
import com.evmelin.wclm1010.UI.activity.SelectCallActivity;
import com.evmelin.wclm1010.mode.CallLogInfo;
import com.evmelin.wclm1010.tools.Common;

import java.util.ArrayList;

public class CallLogAdapter extends BaseAdapter {
	
	/**
	 * Held by reference; getCount and getView read it directly.
	 */
	private ArrayList<CallLogInfo> mList;
    private Activity mContext;

    public CallLogAdapter(Activity context,ArrayList<CallLogInfo> list) {
    	mContext = context;
    	mList = list;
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
		
		Holder holder;
		
		if(convertView == null){
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_calllog,null);
			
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
		}else {
			holder = (Holder)convertView.getTag();
		}
		
		final CallLogInfo info = mList.get(position);
		
		// An entry without a name shows its first number instead; the same test below shows the
		// add-contact button only for unnamed numbers.
		if(info.getName()==null||info.getName().length()==0) {
			holder.tvCallName.setText(info.getPhone1());
		}else{
			holder.tvCallName.setText(info.getName());
		}
		
		if(info.getName()!=null&&info.getName().length()>0) {
			holder.tvAddItem.setVisibility(View.GONE);
		} else {
			holder.tvAddItem.setVisibility(View.VISIBLE);
		}
		
		holder.tvCallAera.setText(info.getPhoneAera());
		
		// The count is shown only for repeats, so 3 calls show "(3)" and a single call shows
		// nothing.
		if(info.getCallCount()>1){
			holder.tvCallCount.setText("("+info.getCallCount()+")");
		} else {
			holder.tvCallCount.setText("");
		}
		
		// Only incoming, outgoing and missed calls set an icon here.
		if(info.getCallLogType() == CallLog.Calls.INCOMING_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_in);
		} else if(info.getCallLogType() == CallLog.Calls.OUTGOING_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_out);
		} else if(info.getCallLogType() == CallLog.Calls.MISSED_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_mis);
		}
		
		if(info.getCalltime()!=null) {
			// The stored time is parsed as epoch milliseconds outside the try, so only resource
			// lookups during formatting are caught below.
			Long longDate =  Long.parseLong(info.getCalltime());
			try {
				// Abbreviated relative time measured against now, with a resolution of one minute.
				CharSequence date = DateUtils.getRelativeTimeSpanString(longDate, 
						System.currentTimeMillis(), 
						DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_RELATIVE);
				holder.tvCallTime.setText(date);
			} catch (Resources.NotFoundException e) {
			}
		}
		
		// Restores the action bar from the entry's flag, since a recycled row may have shown
		// another entry's state.
		if(info.isShow()) {
			holder.lytItem.setVisibility(View.VISIBLE);
		} else {
			holder.lytItem.setVisibility(View.GONE);
		}
		
		// Listeners are replaced on every bind so each one captures the entry this row now shows.
		holder.rlytItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The static fields must be filled before the activity starts.
				Common.mCallPhone = info.getPhone1();
				Common.mCallAera = info.getPhoneAera();
				Common.mCallName = info.getName();
				Intent intent = new Intent(mContext, SelectCallActivity.class);
				mContext.startActivity(intent);
			}
		});
		
		// The tag gives the listener this row's action bar; the entry's flag is kept in step so a
		// rebind shows the same state.
		holder.ivCall.setTag(holder.lytItem);
		holder.ivCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View lytItem = (View)v.getTag();
				// isShown is true only when the bar and all its ancestors are visible.
				if( lytItem.isShown()) {
					lytItem.setVisibility(View.GONE);
					info.setShow(false);
				} else {
					lytItem.setVisibility(View.VISIBLE);
					info.setShow(true);
				}
			}
		});
		
		holder.tvAddItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system insert-contact screen, passing the number in the "phone" extra.
				Intent intent = new Intent(
						Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra("phone", info.getPhone1());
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
				boolean result = false;
				// Deletes every call-log row whose number equals the entry's second number; the
				// deleted-row count decides the toast, and mList itself is not changed here.
				int i = mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER+"=?", new String[]{info.getPhone2()});
				if(i>0){
					result =true;
				}else {
					result = false;
				}
				if(result) {
					Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// The collapse button hides this row's bar and clears the entry's flag so the bar stays
		// hidden after a rebind.
		holder.tvReturnItem.setTag(holder.lytItem);
		holder.tvReturnItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View lytItem = (View)v.getTag();
				lytItem.setVisibility(View.GONE);
				info.setShow(false);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Caches the child views looked up once when a row is inflated.
	 */
	private class Holder {
		private View rlytItem;
		private View lytItem;
		private ImageView ivCallType;
		private TextView tvCallName;
		private TextView tvCallPhone;
		private TextView tvCallAera;
		private TextView tvCallCount;
		private TextView tvCallTime;
		private ImageView ivCall;
		private TextView tvAddItem;
		private TextView tvDelItem;
		private TextView tvInviteItem;
		private TextView tvReturnItem;
	}
}
