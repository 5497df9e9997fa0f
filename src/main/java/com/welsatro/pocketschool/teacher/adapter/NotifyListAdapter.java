/*
 * Binds a list of NotifyBean items, supplied through setData, to recycled rows in
 * NotificationsActivity, keeping each row's views in a Holder stored as the row's tag. Each row
 * shows a send time, an optional title and the content, plus a receipt area. That area's hint text
 * and buttons are chosen by receiptStatus first, then typeStatus, then fisaudit. Button taps put
 * the chosen item or phone number on the activity and send an empty message to its handler. exit
 * empties the list and notifies the view before dropping the inflater, the hint texts and the
 * activity.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.ui.NotificationsActivity;
import com.welsatro.pocketschool.teacher.ui.R;

import java.util.LinkedList;

public class NotifyListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	LinkedList<NotifyBean> notifyList;
	NotificationsActivity activity;
	/**
	 * Hint texts read by index in getView: 0 and 9 for receiptStatus 1 and 2, 4 to 8 taken
	 * straight from typeStatus, 10 for fisaudit 2 and 11 for other positive fisaudit values;
	 * entries 1 to 3 are not read by this adapter.
	 */
	public String[] typeArr = {
			"此通知需要进行回执",
			"学校通知",
			"教育新闻",
			"班级通知",
			"学生安全信息",
			"兴趣课报道",
			"回家作业",
			"考试成绩",
			"学习近况",
			"此通知已回执",
			"此消息通过审核",
			"此消息未通过审核"
	};

	public NotifyListAdapter(NotificationsActivity activity) {
		this.activity = activity;
		this.mInflater = LayoutInflater.from(this.activity);
	}

	/**
	 * Zero before setData and after exit, so the list draws no rows while there is no data.
	 */
	public int getCount() {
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
		// A row is inflated and its views looked up once; reused rows take the cached Holder from
		// their tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.teacher_notificationdetail_item_layout, null);
			holder = new Holder();
			holder.time_tv = (TextView) convertView.findViewById(R.id.notificationdetail_item_time_tv);
			holder.title_et = (EditText) convertView.findViewById(R.id.notificationdetail_item_title_et);
			holder.detail_et = (EditText) convertView.findViewById(R.id.notificationdetail_item_detail_et);
			holder.receipt_rl = (RelativeLayout) convertView.findViewById(R.id.notificationdetail_item_receipt_rl);
			holder.receipt_hint_tv = (TextView) convertView.findViewById(R.id.notificationdetail_item_receipt_hint_tv);
			holder.receipt_confirm_btn = (Button) convertView.findViewById(R.id.notificationdetail_item_receipt_confirm_btn);
			holder.receipt_call_btn = (Button) convertView.findViewById(R.id.notificationdetail_item_receipt_call_btn);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// A null entry leaves a reused row showing whatever the previous item put there.
		NotifyBean item = notifyList.get(position);
		if(item != null) {
			holder.time_tv.setText(item.sendTime);
			if(item.title != null && item.title.length() > 0) {
				// Visibility is restored explicitly because a reused row may have had its title
				// hidden by an earlier item.
				if(holder.title_et.getVisibility() != View.VISIBLE) {
					holder.title_et.setVisibility(View.VISIBLE);
				}
				holder.title_et.setText(item.title);
			} else {
				holder.title_et.setVisibility(View.GONE);
			}

			holder.detail_et.setText(item.content);
			
			// The checks run in order, so receiptStatus wins: an item with receiptStatus 1 and
			// fisaudit 1 shows the receipt button, not the audit one.
			if(item.receiptStatus == 1) {  //此通知需要回执
				holder.receipt_rl.setVisibility(View.VISIBLE);
				holder.receipt_confirm_btn.setVisibility(View.VISIBLE);
				holder.receipt_hint_tv.setText(typeArr[0]);
				holder.receipt_confirm_btn.setBackgroundResource(R.drawable.receipt_selector);
				// The item travels on the button's tag, so the listener reads the row's current
				// item from v when tapped.
				holder.receipt_confirm_btn.setTag(item);
				holder.receipt_confirm_btn.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						//回执
						activity.cur_select_notify = (NotifyBean) v.getTag();
						activity.handler.sendEmptyMessage(activity.REQ_RECEIRT_MSG);						
					}
				});
				// The call button is hidden because a reused row may still show it from an audit
				// row.
				holder.receipt_call_btn.setVisibility(View.GONE);
			} else if(item.receiptStatus == 2) { //此通知已回执
				holder.receipt_rl.setVisibility(View.VISIBLE);
				holder.receipt_confirm_btn.setVisibility(View.GONE);
				holder.receipt_hint_tv.setText(typeArr[9]);
				holder.receipt_call_btn.setVisibility(View.GONE);
			} else if(item.typeStatus > 3 && item.typeStatus < 9) {
				holder.receipt_call_btn.setVisibility(View.GONE);
				holder.receipt_rl.setVisibility(View.VISIBLE);
				holder.receipt_confirm_btn.setVisibility(View.GONE);
				holder.receipt_hint_tv.setText(typeArr[item.typeStatus]);
			} else if(item.fisaudit > 0) {
				holder.receipt_rl.setVisibility(View.VISIBLE);				
				// The call button is offered only when a sender phone is present, and the number
				// rides on its tag.
				if(item.sendPhone != null) {
					holder.receipt_call_btn.setVisibility(View.VISIBLE);
					holder.receipt_call_btn.setBackgroundResource(R.drawable.call_selector);
					holder.receipt_call_btn.setTag(item.sendPhone);
					holder.receipt_call_btn.setOnClickListener(new View.OnClickListener() {					
						public void onClick(View v) {
							//拨打电话
							String phone = (String) v.getTag();
							if(phone != null) {
								activity.phoneNumber = phone;
								activity.handler.sendEmptyMessage(activity.REQ_CALLPHONE_MSG);		
							}						
						}
					});
				} else {
					holder.receipt_call_btn.setVisibility(View.GONE);
				}
				
				// fisaudit 1 shows the sender with an audit button sending REQ_AUDITING_MSG; 2
				// shows typeArr[10], and any other positive value, e.g. 3, shows typeArr[11].
				if(item.fisaudit == 1) {
					holder.receipt_hint_tv.setText("发送人：" + item.fromUser + "  需审核");
					holder.receipt_confirm_btn.setBackgroundResource(R.drawable.receipt_selector);
					holder.receipt_confirm_btn.setTag(item);
					holder.receipt_confirm_btn.setOnClickListener(new View.OnClickListener() {					
						public void onClick(View v) {
							//审核
							activity.cur_select_notify = (NotifyBean) v.getTag();
							activity.handler.sendEmptyMessage(activity.REQ_AUDITING_MSG);						
						}
					});
					holder.receipt_confirm_btn.setVisibility(View.VISIBLE);
				} else if(item.fisaudit == 2) {
					holder.receipt_hint_tv.setText(typeArr[10]);
					holder.receipt_confirm_btn.setVisibility(View.GONE);
				} else {
					holder.receipt_hint_tv.setText(typeArr[11]);
					holder.receipt_confirm_btn.setVisibility(View.GONE);
				}
			} else {
				// Hiding the whole receipt area also hides its buttons and hint, whatever state
				// they were left in.
				holder.receipt_rl.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Only the reference is stored; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setData(LinkedList<NotifyBean> notifyList) {
		this.notifyList = notifyList;
		
	}	
	
	public void exit() {
		notifyList = null;
		// Notifying while the list is already null makes the view see a count of zero before the
		// other fields are cleared.
		notifyDataSetChanged();
		typeArr = null;
		mInflater = null;
		activity = null;
	}
	
	class Holder {
		TextView time_tv;
		EditText title_et;
		EditText detail_et;
		RelativeLayout receipt_rl;
		TextView receipt_hint_tv;
		Button receipt_confirm_btn;
		Button receipt_call_btn;
	}

}
