/*
 * Shows contacts grouped by class in an expandable list. Each ClassContactorsBean is a group
 * headed by its className, and its letterList supplies that group's child rows. setData replaces
 * the groups and refreshes at once. Group rows change text colour and arrow with their expansion
 * state, and child rows show the contact name with one of four head images. Tapping a child's name
 * stores that contact in the activity's application object and opens ClassTeacherTalkActivity for
 * a result. exit clears the data, refreshes, and then releases its references.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.ui.ClassTeacherTalkActivity;
import com.welsatro.pocketschool.teacher.ui.ContactorsActivity;
import com.welsatro.pocketschool.teacher.ui.R;

import java.util.LinkedList;

/**
 * 按班级显示联系人的适配器
 * */
public class ClassContactorsExpandAdapter extends BaseExpandableListAdapter {
	LinkedList<ClassContactorsBean> classContactorList;
	ContactorBean con;
	/**
	 * The order of entries matters: getChildView picks index 0 to 3 from the contact's online flag
	 * and sex value.
	 */
	private int[] headImgArr = {R.drawable.female_offline,R.drawable.female_online,R.drawable.male_offline,R.drawable.male_online};
	ContactorsActivity activity;
	
    private LayoutInflater mInflater;
    private int blue,black;

	public ClassContactorsExpandAdapter(ContactorsActivity activity) {
		this.activity = activity;
		mInflater = LayoutInflater.from(this.activity);
		// Both colours are resolved once here, so each group bind only sets an int.
		blue = activity.getResources().getColor(R.color.contact_blue);
		black = activity.getResources().getColor(R.color.black);
	}
	
	public void setData(LinkedList<ClassContactorsBean> classContactorList){
		this.classContactorList = classContactorList;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Yields null when the group or its letterList is null, instead of indexing into them.
		return classContactorList.get(groupPosition) == null ? null : (classContactorList.get(groupPosition).letterList == null ? null : classContactorList.get(groupPosition).letterList.get(childPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Holder holder;
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_item_layout,null);
			
			holder = new Holder();
			holder.headimage_iv = (ImageView) convertView.findViewById(R.id.contactors_item_headimage_iv);
			holder.name_tv      = (TextView) convertView.findViewById(R.id.contactors_item_name_tv);
			holder.select_checkbox     = (CheckBox) convertView.findViewById(R.id.contactors_item_select_checkbox);
			// Child rows in this adapter never show the selection box that the shared row layout
			// contains.
			holder.select_checkbox.setVisibility(View.GONE);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		    // Reset first so that a row failing the bounds checks below does not keep the contact
		    // from the previous bind.
		    con = null;
		    // Guards against a null group, a null letterList and a child index past the end of the
		    // list; if any check fails, the row is returned without being rebound.
		    if(classContactorList.get(groupPosition) != null && classContactorList.get(groupPosition).letterList != null && childPosition < classContactorList.get(groupPosition).letterList.size()){
		    	con = classContactorList.get(groupPosition).letterList.get(childPosition);
			    if(con != null){
				    holder.name_tv.setText(con.senderName);
				    // Example: isOnLine 0 with sex 1 fails the first two tests and takes entry 2.
				    // isOnLine 1 with sex 1, or any sex value other than 0 or 1, falls through to
				    // entry 3.
				    if(con.isOnLine < 1 && con.sex == 0){
				    	holder.headimage_iv.setBackgroundResource(headImgArr[0]);
				    }else if(con.isOnLine == 1 && con.sex == 0){
				    	holder.headimage_iv.setBackgroundResource(headImgArr[1]);
				    }else if(con.isOnLine < 1 && con.sex == 1){
				    	holder.headimage_iv.setBackgroundResource(headImgArr[2]);
				    }else{
				    	holder.headimage_iv.setBackgroundResource(headImgArr[3]);
				    }
				    
				    // The contact itself is the tag, so the listener opens the contact shown at
				    // tap time even after the row has been recycled.
				    holder.name_tv.setTag(con);
				    holder.name_tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// With no application object the tap does nothing.
							if(activity.m_application != null){
							   activity.m_application.curContactor = (ContactorBean) v.getTag();
							   Intent intent = new Intent(activity, ClassTeacherTalkActivity.class);
							   // layout_state is passed as the talkTypeIndex extra, and the result
							   // comes back to the activity under REQUEST_TALKACTIVITY_CODE.
							   intent.putExtra("talkTypeIndex", activity.layout_state);
							   activity.startActivityForResult(intent, activity.REQUEST_TALKACTIVITY_CODE);
							}
						}
					});
			    }
		    }
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The group entry itself must be non-null here; a null letterList gives 0 children.
		return classContactorList.get(groupPosition).letterList == null ? 0 : classContactorList.get(groupPosition).letterList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return classContactorList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return classContactorList == null ? 0 : classContactorList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		FatherHolder father;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_tv_item_layout,null);
			father = new FatherHolder();
			
			father.name_tv = (TextView) convertView.findViewById(R.id.list_tv_name_tv);
			father.tag_iv = (ImageView) convertView.findViewById(R.id.list_tv_tag_iv);
			convertView.setTag(father);
		}else{
			father = (FatherHolder) convertView.getTag();
		}
		
		ClassContactorsBean item = classContactorList.get(groupPosition);
		father.name_tv.setText(item.className);
		// Expanded groups get blue text and an up arrow; collapsed groups get black text and a
		// down arrow.
		if(isExpanded){
			father.name_tv.setTextColor(blue);
			father.tag_iv.setBackgroundResource(R.drawable.arrow_up);
		}else{
			father.name_tv.setTextColor(black);
			father.tag_iv.setBackgroundResource(R.drawable.arrow_down);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, and positions shift when the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child taps are handled by the name view's own listener rather than by the list's child
		// click callback.
		return false;
	}
	
	public void exit(){
		classContactorList = null;
		// Refreshing after the list is nulled makes getGroupCount report 0 before the activity and
		// inflater are released.
		notifyDataSetChanged();
		activity = null;
		mInflater = null;
		headImgArr = null;
	}
	
	class Holder{
		//头像
		ImageView headimage_iv;
		TextView name_tv;
		CheckBox select_checkbox;
		
	}
	
	class FatherHolder{
		TextView name_tv;
		ImageView tag_iv;
	}

}
