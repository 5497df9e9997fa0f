/*
 * Lists classes with a checkbox each, for sending a class notification. Selection lives in
 * checkMap, keyed by row position rather than by class. Each checkbox's listener updates it, rows
 * read it back when they are bound, and allSelect and clearSelect set or clear it in bulk. Both
 * list and checkMap are public, so code outside the adapter can read them directly.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.ui.R;
import com.welsatro.pocketschool.teacher.ui.SendClassNotifyActivity;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 发送班级通知里的班级列表数据适配器
 * */
public class ClassListAdapter extends BaseAdapter {
	public LinkedList<ClassContactorsBean> list;
	/**
	 * A missing key and false both mean unchecked. Because keys are tied to positions, replacing
	 * the list with setData keeps earlier checks on the same indices.
	 */
	public HashMap<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
	
	SendClassNotifyActivity activity;
    private LayoutInflater mInflater;

	public ClassListAdapter(SendClassNotifyActivity activity) {
		 this.activity = activity;
	     mInflater = LayoutInflater.from(this.activity);
	}
	
	@Override
	public int getCount() {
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
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_item_layout,null);
			holder = new Holder();
			holder.headimage_iv = (ImageView) convertView.findViewById(R.id.contactors_item_headimage_iv);
			holder.name_tv      = (TextView) convertView.findViewById(R.id.contactors_item_name_tv);
			holder.select_checkbox     = (CheckBox) convertView.findViewById(R.id.contactors_item_select_checkbox);
			holder.select_checkbox.setVisibility(View.VISIBLE);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		// Class rows reuse the contact row layout with its head image hidden.
		holder.headimage_iv.setVisibility(View.GONE);
		holder.name_tv.setText(list.get(position).className);
		// The tag is updated before setChecked, so if setChecked fires the listener left from the
		// row's previous binding, that listener records the state under this row's position.
		holder.select_checkbox.setTag(position);
		if(checkMap.get(position) != null && checkMap.get(position)){
			holder.select_checkbox.setChecked(true);
		}else{
			holder.select_checkbox.setChecked(false);
		}
		
		holder.select_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int pos = (Integer) buttonView.getTag();
				checkMap.put(pos, isChecked);
			}
		});
		
		return convertView;
	}
	
	 /**
	  * No refresh is triggered here, so the caller must notify the adapter.
	  */
	 public void setData(LinkedList<ClassContactorsBean> list){
	     this.list = list;
	 }
	 
	 //全局选择
	 public void allSelect(){
		 
		  int sum = getCount();
		  if(sum > 0){
			  for(int i=0; i<sum; i++){
				  // For 3 rows this stores true under keys 0, 1 and 2, then refreshes once so that
				  // every box redraws as checked.
				  checkMap.put(i, true);
			  }
			  
			  notifyDataSetChanged();
		  }
		 
	 }
	 
	 //全局清除选择
	 public void clearSelect(){
		 // Skips the refresh when no selection is stored.
		 if(checkMap.size() > 0){
			 checkMap.clear();
			 notifyDataSetChanged();
		 }
	 }
	 
	 public void exit(){
		 list = null;
		 notifyDataSetChanged();
		 mInflater = null;
		 activity = null;
		 if(checkMap != null){
			 checkMap.clear();
			 checkMap = null;
		 }
	 }
	 
	    class Holder{
			//头像
			ImageView headimage_iv;
			TextView name_tv;
			CheckBox select_checkbox;
		}
}
