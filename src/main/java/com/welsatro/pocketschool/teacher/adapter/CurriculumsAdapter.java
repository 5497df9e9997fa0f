/*
 * Feeds a list view with one row per CurriculumBean, showing its send time, its content and a
 * title built from the row's position. setData swaps the backing list and refreshes the view.
 * destoryRes empties the list and drops the inflater, so getView must not be asked for a new row
 * afterwards.
 */
package com.welsatro.pocketschool.teacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.CurriculumBean;
import com.welsatro.pocketschool.teacher.ui.R;

import java.util.LinkedList;

/**
 * 今日课程列表适配器
 * */
public class CurriculumsAdapter extends BaseAdapter {
	LinkedList<CurriculumBean> list;
	private LayoutInflater mInflater;

	public CurriculumsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setData is first
		// called.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled row already carries its Holder in its tag, so the three text views are looked
		// up only when a row is first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.curriculum_layout, null);
			holder = new Holder();
			holder.time_tv = (TextView) convertView.findViewById(R.id.curriculum_item_time_tv);
			holder.title_tv = (TextView) convertView.findViewById(R.id.curriculum_item_title_et);
			holder.detail_tv = (TextView) convertView.findViewById(R.id.curriculum_item_detail_et);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		CurriculumBean item = list.get(position);
		holder.time_tv.setText(item.sendTime);
		// Rows are numbered from one: position 0 shows 第1节 and position 2 shows 第3节.
		holder.title_tv.setText("第" + (position + 1) + "节");
		holder.detail_tv.setText(item.content);
		return convertView;
	}

	/**
	 * 设置数据并刷新列表
	 */
	public void setData(LinkedList<CurriculumBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void destoryRes() {
		list = null;
		notifyDataSetChanged();
		mInflater = null;
	}

	class Holder {
		TextView time_tv;
		TextView title_tv;
		TextView detail_tv;
	}
}
