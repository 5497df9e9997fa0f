/*
 * Lists contacts by name, with a head image, a composed label and a checkbox on each row. The
 * label is built in one reused StringBuilder from the contact's name, a head-teacher marker and
 * the course name, and the head image is chosen from the online flag and sex value. Tapping a name
 * stores that contact as the application's curContactor and opens ClassTeacherTalkActivity for a
 * result. Checkbox state lives in checkMap, keyed by position, and can be set or cleared in bulk.
 * exit releases the list, map, builder and other references.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.ui.ClassTeacherTalkActivity;
import com.welsatro.pocketschool.teacher.ui.ContactorsActivity;
import com.welsatro.pocketschool.teacher.ui.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 按名字显示联系人的适配器
 * */
public class ContactorsListAdapter extends BaseAdapter {
	public LinkedList<ContactorBean> list;
	/**
	 * Holds the contact of the latest bind; the click listener does not use it and reads the view
	 * tag instead.
	 */
	ContactorBean con = null;
	public HashMap<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
	
	private int[] headImgArr = {R.drawable.female_offline,R.drawable.female_online,R.drawable.male_offline,R.drawable.male_online};
	/**
	 * A single builder is reused for every row label.
	 */
	StringBuilder sb = null;
	ContactorsActivity activity;
	
    private LayoutInflater mInflater;

	public ContactorsListAdapter(ContactorsActivity activity) {
			this.activity = activity;
			mInflater = LayoutInflater.from(this.activity);
			sb = new StringBuilder();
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
		
		    con = list.get(position);
		     if(con != null){
		    	 // Without this clearing step, each label would be appended to the previous row's
		    	 // text.
		    	 sb.delete(0,sb.length());
		    	 sb.append(con.senderName);
		    	 // Example: senderName "A", roleName "班主任" and courseName "B" give "A 班主任(B)". Any
		    	 // other role with a null courseName gives "A " with a trailing space.
		    	 if(con.roleName != null && con.roleName.equals("班主任")){
		    		 sb.append(" 班主任");
		    	 }else{
		    		 sb.append(" ");
		    	 }
		    	 if(con.courseName != null){
		    		 sb.append("("+con.courseName+")");
		    	 }
		    	 holder.name_tv.setText(sb.toString());
		    	 // isOnLine 0 with sex 0 takes entry 0, and isOnLine 1 with sex 0 takes entry 1.
		    	 // Any online value above 1, or any sex other than 0 or 1, lands on entry 3.
		    	 if(con.isOnLine < 1 && con.sex == 0){
		    	    holder.headimage_iv.setBackgroundResource(headImgArr[0]);
		    	 }else if(con.isOnLine == 1 && con.sex == 0){
		    	    holder.headimage_iv.setBackgroundResource(headImgArr[1]);
		    	 }else if(con.isOnLine < 1 && con.sex == 1){
		    		holder.headimage_iv.setBackgroundResource(headImgArr[2]);
		    	 }else{
		    		holder.headimage_iv.setBackgroundResource(headImgArr[3]);
		    	 }
		    	 
		    	 // Tagging the contact itself lets a recycled row open the contact it currently
		    	 // shows.
		    	 holder.name_tv.setTag(con);
		    	 holder.name_tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tap is ignored without an application object. Otherwise layout_state
						// travels as talkTypeIndex, and the result returns under
						// REQUEST_TALKACTIVITY_CODE.
						if(activity.m_application != null){
						   activity.m_application.curContactor = (ContactorBean) v.getTag();
						   Intent intent = new Intent(activity, ClassTeacherTalkActivity.class);
						   intent.putExtra("talkTypeIndex", activity.layout_state);
						   activity.startActivityForResult(intent, activity.REQUEST_TALKACTIVITY_CODE);
						}
					}
				});
		     }
		
		     // This runs even when the contact is null, so the checkbox always reflects checkMap.
		     // The tag is set before setChecked, so a listener left from an earlier binding writes
		     // under this position.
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
	
	 public void setData(LinkedList<ContactorBean> list){
	     this.list = list;
	     // Unlike setData in the class list, this refreshes at once.
	     notifyDataSetChanged();
	 }
	 
	 //全局选择
	 public void allSelect(){
		 
		  int sum = getCount();
		  if(sum > 0){
			  for(int i=0; i<sum; i++){
				  // For 4 rows, keys 0 to 3 become true, followed by a single refresh.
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
		 // Refreshing with a null list makes getCount report 0 before the other references are
		 // dropped.
		 notifyDataSetChanged();
		 con = null;
		 mInflater = null;
		 activity = null;
		 if(checkMap != null){
			 checkMap.clear();
			 checkMap = null;
		 }
		 headImgArr = null;
		 if(sb != null){
			 sb.delete(0, sb.length());
			 sb = null;
		 }
	 }
	 
	    class Holder{
			//头像
			ImageView headimage_iv;
			TextView name_tv;
			CheckBox select_checkbox;
		}
}
