/*
 * Feeds a fixed menu of icon-and-label rows to a list. Each row is freshly inflated and filled
 * from two parallel arrays set up in the constructor. exit empties the arrays and notifies the
 * list before releasing the inflater and context.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.ui.R;

/**
 * A fixed three-entry menu. drawableArray and strArray are parallel, and the same index gives an
 * entry's icon and label.
 */
public class PersonCenterListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	private Context context = null;
	private int[] drawableArray = null;
	private String[] strArray = null;
	
	public PersonCenterListAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		drawableArray = new int[] {
				R.drawable.personinfo, 
				R.drawable.modifypwd, 
				R.drawable.tele,
				};
		strArray = new String[] {
				"个人信息",
				"修改密码",
				"手机号码解绑",
				};
	}

	public int getCount() {
		// The count follows drawableArray, three entries, and becomes zero once exit nulls the
		// array.
		return (drawableArray == null ? 0 : drawableArray.length);
	}

	public Object getItem(int position) {
		// The item is the icon's drawable resource id, not the label.
		return drawableArray[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		// convertView is not reused; every call inflates a new row.
		itemView = mInflater.inflate(R.layout.teacher_personcenter_item_layout, null);
		
		ImageView personcenter_icon_iv = (ImageView) itemView.findViewById(R.id.personcenter_icon_iv);
		TextView personcenter_tagname_tv = (TextView) itemView.findViewById(R.id.personcenter_tagname_tv);

		personcenter_icon_iv.setBackgroundResource(drawableArray[position]);
		personcenter_tagname_tv.setText(strArray[position]);
		
		return itemView;
	}
	
	public void exit() {
		strArray = null;
		drawableArray = null;
		// Notifying after the arrays are nulled lets the list redraw with a count of zero.
		notifyDataSetChanged();
		mInflater = null;
		context = null;
	}

}
