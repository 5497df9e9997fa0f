/*
 * Supplies the rows of a settings list, each an icon and a label from parallel arrays set in the
 * constructor. The version string passed to the constructor appears only on the second row. exit
 * clears the arrays, notifies the list and then releases the inflater, version and context.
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
 * 设置中心
 */
public class SetCenterAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private Context context = null;
	private int[] drawableArray = null;
	private String[] strArray = null;
	String version = null;
	
	public SetCenterAdapter(Context context, String version) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		drawableArray = new int[] {
				R.drawable.person_center, 
				R.drawable.aboutme, 
				R.drawable.exit
				};
		strArray = new String[] {
				"个人中心",
				"关于掌校通",
				"退出登录"
				};
		this.version = version;
	}

	public int getCount() {
		// Three rows while the arrays exist; zero after exit.
		return (drawableArray == null ? 0 : drawableArray.length);
	}

	public Object getItem(int position) {
		// Returns the icon's resource id for the position.
		return drawableArray[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		// A new row is inflated on every call, so no state carries over between positions.
		itemView = mInflater.inflate(R.layout.list_item2_layout, null);
		
		ImageView list_item2_icon_iv = (ImageView) itemView.findViewById(R.id.list_item2_icon_iv);
		TextView list_item2_tagname_tv = (TextView) itemView.findViewById(R.id.list_item2_tagname_tv);
		TextView list_item2_type_tv = (TextView) itemView.findViewById(R.id.list_item2_type_tv);

		list_item2_icon_iv.setBackgroundResource(drawableArray[position]);
		list_item2_tagname_tv.setText(strArray[position]);
		
		// Only position 1 shows the version text; the other rows hide that view so their label
		// stands alone.
		if(position == 1) {
			list_item2_type_tv.setText(version);
		} else {
			list_item2_type_tv.setVisibility(View.GONE);
		}
		
		return itemView;
	}
	
	public void exit() {
		strArray = null;
		drawableArray = null;
		// The list is notified after the arrays are nulled, so it redraws with no rows before the
		// other fields are cleared.
		notifyDataSetChanged();
		mInflater = null;
		version = null;
		context = null;
		
	}
}
