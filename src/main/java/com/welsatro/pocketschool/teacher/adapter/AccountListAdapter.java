/*
 * Feeds the login screen's list of saved accounts. setData hands it a LinkedList of AccountBean,
 * and getView inflates or recycles a row that shows each account name. Taps on a row's name text
 * or its delete button write the row index into the LoginActivity's cur_select_account_index and
 * then post a message to its handler, so the handler can read the index that was just stored. exit
 * drops the list and every held reference.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.AccountBean;
import com.welsatro.pocketschool.teacher.ui.LoginActivity;
import com.welsatro.pocketschool.teacher.ui.R;

import java.util.LinkedList;

/**
 * 登录界面的账号列表适配器
 * */
public class AccountListAdapter extends BaseAdapter {
	LinkedList<AccountBean> list;
	AccountBean item;
	LoginActivity activity;

	private LayoutInflater mInflater;
	public AccountListAdapter(LoginActivity activity) {
		 this.activity = activity;
	     mInflater = LayoutInflater.from(this.activity);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setData is called.
		return  list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return  list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Each row is built once and then reused; the Holder kept as the view tag saves the
		// findViewById lookups on reuse.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.account_item_layout,null);
			holder = new Holder();
			holder.name_tv      = (TextView) convertView.findViewById(R.id.account_item_name_tv);
			holder.del_b     = (ImageButton) convertView.findViewById(R.id.account_item_del_ib);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		 item = list.get(position);
		 if(item != null){
		    holder.name_tv.setText(item.account);
		    // The position is stored on the view because a recycled row is rebound to new
		    // positions; the listener reads the tag at tap time, not at bind time.
		    holder.name_tv.setTag(position);
		    holder.name_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 activity.cur_select_account_index = (Integer)v.getTag();
					 // 选中账号
					 activity.handler.sendEmptyMessage(20000);
				}
			});
		    
		    holder.del_b.setTag(position);
		    holder.del_b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 activity.cur_select_account_index = (Integer)v.getTag();
					 // 删除账号
					 activity.handler.sendEmptyMessage(20001);
				}
			});
		 }
		    
		return convertView;
	}
	
	 /**
	  * Only swaps the reference and triggers no refresh, so the caller must call
	  * notifyDataSetChanged afterwards.
	  */
	 public void setData(LinkedList<AccountBean> list){
	     this.list = list;
	 }
	 
	 public void exit(){
		 list = null;
		 // Notifying after the list is nulled makes getCount report 0, so the list drops its rows
		 // before the inflater and activity references are cleared.
		 notifyDataSetChanged();
		 mInflater = null;
		 activity = null;
		 item = null;
	 }
	 
	    class Holder{
			TextView name_tv;
			ImageButton del_b;
		}
}
