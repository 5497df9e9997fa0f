/*
 * Shows a conversation as a list of NotifyBean messages, each under its send time. A row's content
 * goes in the right-side text view when isSemder is 1 and in the left-side one otherwise. Rows are
 * recycled through a Holder tag. setData swaps the backing list, clearData empties it in place and
 * refreshes, and exit drops the list before refreshing.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.ui.R;

import java.util.LinkedList;

public class TalkWithTeacherAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	
	LinkedList<NotifyBean> notifyList;
	Context context;
	
	public TalkWithTeacherAdapter(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
	}

	public int getCount() {
		// Zero when no list has been set or after exit, so the view draws nothing.
		return ( notifyList == null ? 0 : notifyList.size());
	}

	
	public Object getItem(int position) {
		return notifyList.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.teacher_talk_item_layout, null);
			holder = new Holder();
			holder.talk_item_time_tv = (TextView) convertView.findViewById(R.id.talk_item_time_tv);
			holder.talk_item_left_tv = (TextView) convertView.findViewById(R.id.talk_item_left_tv);
			holder.talk_item_right_tv = (TextView) convertView.findViewById(R.id.talk_item_right_tv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		NotifyBean item = notifyList.get(position);
		if(item != null) {
			// Both sides get their visibility set on every bind, because a reused row may carry
			// the other side from an earlier message.
			if(item.isSemder == 1) {
				holder.talk_item_left_tv.setVisibility(View.GONE);
				holder.talk_item_right_tv.setVisibility(View.VISIBLE);
				holder.talk_item_right_tv.setText(item.content);
			} else {
				holder.talk_item_left_tv.setVisibility(View.VISIBLE);
				holder.talk_item_right_tv.setVisibility(View.GONE);
				holder.talk_item_left_tv.setText(item.content);
			}

			holder.talk_item_time_tv.setText(item.sendTime);
		}
		return convertView;
	}

	/**
	 * The reference is kept without refreshing the view; the caller must notify.
	 */
	public void setData(LinkedList<NotifyBean> notifyList) {
		this.notifyList = notifyList;
		
	}	
	
	public void clearData() {
		if(notifyList != null ) {
			// This empties the same list object the caller passed to setData, and does nothing if
			// no list was set.
			notifyList.clear();
			notifyDataSetChanged();
		}
	}	
	
	public void exit() {
		notifyList = null;
		// With the list nulled first, the refresh sees a count of zero before the inflater and
		// context are dropped.
		notifyDataSetChanged();
		mInflater = null;
		context = null;
	}
	
	class Holder {
		TextView talk_item_time_tv;
		TextView talk_item_left_tv;
		TextView talk_item_right_tv;
	}

}
