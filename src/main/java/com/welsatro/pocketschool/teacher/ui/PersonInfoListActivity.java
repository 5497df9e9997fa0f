/*
 * Shows a personal-center list screen whose rows come from PersonCenterListAdapter. Tapping
 * position 0, 1 or 2 opens the info editor, the password editor or the phone binding screen for a
 * result. When either editor returns anything other than a cancel, this screen forwards that
 * result code to its own caller and closes. The header back button and the back key both go
 * through exit(), which releases view references and the adapter before finishing.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.adapter.PersonCenterListAdapter;

public class PersonInfoListActivity extends Activity {

	private RelativeLayout personcenter_top_include = null;
	private Button top_back_btn = null;
	private TextView top_name_tv = null;
	ListView publiclist_listcontent_lv;
	PersonCenterListAdapter adapter = null;
	public final int PHONE_DEBINDING_DILOG = 3000;
	/**
	 * These request codes tell onActivityResult which child screen is returning.
	 */
	private final int REQUEST_MODIFYPERSONINFOACTIVITY_CODE = 40000; 
	private final int REQUEST_MODIFYPASSWORDACTIVITY_CODE = 40001; 
	private final int REQUEST_DEBINDINGACTIVITY_CODE = 40002; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or Android rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_publiclist_layout);
		init_content_view();

	}

	private void init_content_view() {
		personcenter_top_include = (RelativeLayout) findViewById(R.id.publiclist_top_include);
		// The back button and title are looked up inside the included header layout, not from the
		// activity root.
		top_back_btn = (Button) personcenter_top_include
				.findViewById(R.id.top_back_btn);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				exit();
			}

		});
		// The header's right button and the patriarch_down_include block are hidden, so only the
		// title, back button and list are shown.
		personcenter_top_include.findViewById(R.id.top_right_btn).setVisibility(
				View.GONE);
		findViewById(R.id.patriarch_down_include)
				.setVisibility(View.GONE);
		top_name_tv = (TextView)
				personcenter_top_include.findViewById(R.id.top_name_tv);
		top_name_tv.setText("个人中心");
		publiclist_listcontent_lv = (ListView) findViewById(R.id.publiclist_listcontent_lv);
		adapter = new PersonCenterListAdapter(PersonInfoListActivity.this);
		publiclist_listcontent_lv.setAdapter(adapter);
		publiclist_listcontent_lv.setOnItemClickListener(new ItemClickListener());

	}

	/**
	 * adapter.exit() runs once, and the reference is then nulled, so a second call through exit()
	 * skips it.
	 */
	public void destoryRes() {

		personcenter_top_include = null;
		top_back_btn = null;
		top_name_tv = null;
		publiclist_listcontent_lv = null;
		if (adapter != null) {
			adapter.exit();
			adapter = null;
		}

	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			
			Intent intent = new Intent();
			// Positions past 2 match no case, so the Intent is built but never started.
			switch(position)
			{	
			case 0:
				
				intent.setClass(PersonInfoListActivity.this,
						ModifyPersonInfoActivity.class);
				PersonInfoListActivity.this.startActivityForResult(intent, REQUEST_MODIFYPERSONINFOACTIVITY_CODE);
				break;
			case 1:
				intent.setClass(PersonInfoListActivity.this,
						ModifyPasswordActivity.class);
				PersonInfoListActivity.this.startActivityForResult(intent,  REQUEST_MODIFYPASSWORDACTIVITY_CODE);
				break;
			case 2:
				intent.setClass(PersonInfoListActivity.this,
						PhoneBindingActivity.class);
				// The de-binding request uses its own code, and its branch in onActivityResult
				// does nothing, so this list stays open after that screen returns.
				intent.putExtra("req_type", 1);
				PersonInfoListActivity.this.startActivityForResult(intent,REQUEST_DEBINDINGACTIVITY_CODE);
				break;
			}
			

		}
		

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case REQUEST_MODIFYPERSONINFOACTIVITY_CODE:
			// Any result but a cancel, for example RESULT_OK, is passed up unchanged through
			// setResult before finishing. A cancel leaves this screen open.
			if (resultCode != RESULT_CANCELED) {
				setResult(resultCode);
				exit();
			}
			break;
		case REQUEST_MODIFYPASSWORDACTIVITY_CODE:
			if (resultCode != RESULT_CANCELED) {
				setResult(resultCode);
				exit();
			}
			break;
		case REQUEST_DEBINDINGACTIVITY_CODE:
		}
	}
	/**
	 * Resources are released before finish(), and because destoryRes nulls the adapter, a repeated
	 * exit() does no double cleanup.
	 */
	public void exit() {
		destoryRes();
		this.finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();

		}
		// true is returned for every key, not only Back, so all key-down events are marked as
		// handled here.
		return true;
	}

}
