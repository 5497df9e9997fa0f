/*
 * Shows a teacher's contacts in two tabs: fellow teachers in a flat, checkable list and parents in
 * an expandable list grouped by class. Both lists are cached on the application object. When a
 * list is missing, the screen shows a spinner, sets request parameters on the shared HTTP helper
 * and broadcasts a request to the service action. The handler then rebuilds the adapters from the
 * application fields when the load or refresh codes arrive. Ticked teachers are handed over
 * through application.selectGroup to SendGroupLetterActivity.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.adapter.ClassContactorsExpandAdapter;
import com.welsatro.pocketschool.teacher.adapter.ContactorsListAdapter;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

import java.util.LinkedList;

public class ContactorsActivity extends Activity {

	/**
	 * Request code for the group-letter screen; a result of 20 for it clears every tick in
	 * onActivityResult.
	 */
	public final int REQUEST_SENDGROUPLETTER_CODE=6000;
	
	/**
	 * The tab handler compares against this, so tapping the tab that is already active does
	 * nothing; only a change to 2 can start the parent fetch.
	 */
	public int layout_state=1; //1_ 合作老师  2_ 家长
	
	public MyApplication m_application;

	private PocketSchoolHttpUrlUtil m_http_util;

	private PocketSchoolTeacherReciver m_receiver;

	private IntentFilter m_filter;

	private Toast toastinfo;

	private ProgressDialog m_pDialog = null;
	
	/**
	 * Index of the parent group kept open; starts at 0, and expanding any other group collapses
	 * this one and takes its place.
	 */
	private int cur_select_group_index=0;
	
	public final int REQUEST_TALKACTIVITY_CODE=1000;
	private ContactorsListAdapter teachersAdapter;
	private ClassContactorsExpandAdapter patriachesAdapter;
	
	/**
	 * The same list instance is stored in m_application.selectGroup, so clearing it on the next
	 * button press also empties what the application holds.
	 */
	LinkedList<ContactorBean> selectGroup=new LinkedList<ContactorBean>();
	
	private RelativeLayout publiclist_top_include;
	private Button top_back_btn;
	private TextView top_name_tv;
	private Button top_right_btn;
	private Button contactors_teachers_btn;
	private Button contactors_patriaches_btn;
	private ExpandableListView contactors_expandlv;
	private ListView contactors_lv;
	private LinearLayout contactors_btn_ll;
	private RelativeLayout contactors_allselect_rl;
	private CheckBox contactors_allselect_checkbox;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, or Android throws at runtime.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_contactors_layout);
		// Order matters: params create m_application and the adapters, views attach those adapters
		// and read role, and listeners need the views to exist.
		init_content_params();
		init_content_view();
		init_content_listener();
		// Teachers are requested with type 1 only when nothing is cached; otherwise the cached
		// list is shown at once.
		if(m_application.teacherContactors==null){
			show_prossdialog("请求数据！");
			m_http_util.setContactorsParams(m_application.account,1,m_application.imei);
			sendMsg(MyApplication.SERVICE_GET_TEACHERS_MSG);
		}else{
			// Only the first class's letterList feeds the flat teacher list; other classes are not
			// shown.
			if (m_application != null
					&& m_application.teacherContactors != null
					&& m_application.teacherContactors.classContactorList != null
					&& m_application.teacherContactors.classContactorList.size() > 0
					&& m_application.teacherContactors.classContactorList
							.getFirst() != null
					&& m_application.teacherContactors.classContactorList
							.getFirst().letterList != null) {
				//有多个班级合作老师列表，目前只加载第一个班级合作老师列表
				teachersAdapter
						.setData(m_application.teacherContactors.classContactorList
								.getFirst().letterList);

			}
		}
		// Parents load from the cache only for a nonzero role. The adapter receives the whole
		// class list, yet the guard still requires the first class to have a letterList.
		if (m_application != null
				&& m_application.role != 0
				&& m_application.patriachContactors != null
				&& m_application.patriachContactors.classContactorList != null
				&& m_application.patriachContactors.classContactorList.size() > 0
				&& m_application.patriachContactors.classContactorList
						.getFirst() != null
				&& m_application.patriachContactors.classContactorList
						.getFirst().letterList != null) {

			patriachesAdapter
					.setData(m_application.patriachContactors.classContactorList);

		}
		
	}

	private void init_content_listener() {
		contactors_teachers_btn.setOnClickListener(btnClickListener);
		contactors_patriaches_btn.setOnClickListener(btnClickListener);
		// Select-all acts on the teacher adapter only; parent rows are never ticked from here.
		contactors_allselect_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					teachersAdapter.allSelect();
				}else{
					teachersAdapter.clearSelect();
				}
			}
		});
		top_right_btn.setOnClickListener(btnClickListener);
		contactors_expandlv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Example: group 0 is open and group 2 is expanded, so group 0 collapses and the
				// index becomes 2. Re-expanding the stored group leaves the index as it is.
				if(cur_select_group_index>=0
					&&cur_select_group_index!=groupPosition){
					contactors_expandlv.collapseGroup(cur_select_group_index);
					cur_select_group_index=groupPosition;
				}				
			}
		});
	}

	private void init_content_view() {
		publiclist_top_include=(RelativeLayout)this.findViewById(R.id.contactors_top_include);
		top_back_btn=(Button)publiclist_top_include.findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.GONE);
		top_name_tv=(TextView)publiclist_top_include.findViewById(R.id.top_name_tv);
		top_name_tv.setText(R.string.contactors_tag);
		top_right_btn=(Button)publiclist_top_include.findViewById(R.id.top_right_btn);
		top_right_btn.setBackgroundResource(R.drawable.xiemail_selector);
		contactors_btn_ll=(LinearLayout)this.findViewById(R.id.contactors_btn_ll);
		contactors_teachers_btn=(Button)this.findViewById(R.id.contactors_teachers_btn);
		contactors_teachers_btn.setBackgroundResource(R.color.contact_blue);
		contactors_patriaches_btn=(Button)this.findViewById(R.id.contactors_patriaches_btn);
		contactors_patriaches_btn.setBackgroundResource(R.color.contact_gray);
		contactors_expandlv=(ExpandableListView)this.findViewById(R.id.contactors_expandlv);
		contactors_lv=(ListView)this.findViewById(R.id.contactors_lv);
		contactors_expandlv.setAdapter(patriachesAdapter);
		// Passing null removes the default expand arrow from each group row.
		contactors_expandlv.setGroupIndicator(null);
		contactors_lv.setAdapter(teachersAdapter);
		contactors_allselect_rl=(RelativeLayout)this.findViewById(R.id.contactors_allselect_rl);
		contactors_allselect_checkbox=(CheckBox)this.findViewById(R.id.contactors_allselect_checkbox);
		// With role 0 the tab row is hidden, so only the teacher list can ever be shown.
		if(m_application.role==0){
			contactors_btn_ll.setVisibility(View.GONE);
		}
	}

	private void init_content_params() {
		m_application = (MyApplication) getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		// Same action string that sendMsg(int) sends as receiver_action, so broadcasts naming this
		// screen match this filter.
		m_filter.addAction("com.welsatro.pocketschool.teacher.contactors");
		teachersAdapter=new ContactorsListAdapter(this);
		patriachesAdapter=new ClassContactorsExpandAdapter(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(m_receiver, m_filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering needs the same receiver instance, so it runs before the field is cleared.
		unregisterReceiver(m_receiver);
		if (m_filter != null)
			m_filter = null;
		if (m_receiver != null) {
			m_receiver = null;
		}
		Log.e("onDestroy", "----------ContactorsActivity onDestroy----------------");
	}

	View.OnClickListener btnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.contactors_teachers_btn:
				// Back to teachers: the flat list, select-all row and write-letter button become
				// visible again.
				if(layout_state!=1){
					contactors_lv.setVisibility(View.VISIBLE);
					contactors_expandlv.setVisibility(View.GONE);
					contactors_allselect_rl.setVisibility(View.VISIBLE);
					top_right_btn.setVisibility(View.VISIBLE);
					layout_state=1;
					contactors_teachers_btn.setBackgroundResource(R.color.contact_blue);
					contactors_patriaches_btn.setBackgroundResource(R.color.contact_gray);
				}
				break;
			case R.id.contactors_patriaches_btn:
				// The parent tab hides select-all and the write-letter button, since group letters
				// are built only from the teacher list.
				if(layout_state!=2){
					contactors_allselect_rl.setVisibility(View.GONE);
					top_right_btn.setVisibility(View.GONE);
					contactors_lv.setVisibility(View.GONE);
					contactors_expandlv.setVisibility(View.VISIBLE);
					layout_state=2;
					contactors_teachers_btn.setBackgroundResource(R.color.contact_gray);
					contactors_patriaches_btn.setBackgroundResource(R.color.contact_blue);
					// Parents are fetched lazily, with type 2, the first time this tab opens
					// without cached data.
					if(m_application.patriachContactors==null){
						show_prossdialog("请求数据！");
						m_http_util.setContactorsParams(m_application.account,2,m_application.imei);
						sendMsg(MyApplication.SERVICE_GET_PATRIACH_MSG);
					}
				}
				break;
				
			case R.id.top_right_btn:
				if(selectGroup!=null){
					selectGroup.clear();
				}else{
					selectGroup=new LinkedList<ContactorBean>();
				}
				if(teachersAdapter!=null
					&&teachersAdapter.checkMap!=null){
					// An empty checkMap means no row was ever ticked, so the prompt is shown
					// without scanning.
					if(teachersAdapter.checkMap.size()>0){
						// Positions 0 to getCount()-1 are looked up as keys, and a missing entry
						// counts as unticked. Example: count 3 and map {0:true, 2:false} add only
						// item 0.
						int sum=teachersAdapter.getCount();
						for(int i=0;i<sum;i++){
							if(teachersAdapter.checkMap.get(i)!=null
								&&teachersAdapter.checkMap.get(i)){
								selectGroup.add(teachersAdapter.list.get(i));
							}
						}
						// The map may hold only false entries, which leaves the list empty and
						// leads to the prompt instead of opening the letter screen.
						if(selectGroup.size()>0){
							m_application.selectGroup=selectGroup;
							Intent intent_group=new Intent(ContactorsActivity.this,SendGroupLetterActivity.class);
							startActivityForResult(intent_group, REQUEST_SENDGROUPLETTER_CODE);
						}else{
							show_message("请您选择联系人");
							selectGroup.clear();
						}
					}else{
						show_message("请您选择联系人");
					}					
				}
				break;
			}
		}
	};
	
	private void show_prossdialog(String message) {
		// One dialog is built lazily and reused; later calls only swap its message and show it if
		// hidden.
		if (m_pDialog == null) {
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置风格为圆形进度条
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false); // 设置进度条是否为不明确
			m_pDialog.setCancelable(true); // 设置进度条是否可以按退回键取消
		}
		m_pDialog.setMessage(message);
		if (!m_pDialog.isShowing())
			m_pDialog.show();
	}

	private void cancle_prossdialog() {
		// Closing is skipped when no dialog exists or it is already hidden, so it can be called
		// after every load code.
		if (m_pDialog != null && m_pDialog.isShowing())
			m_pDialog.cancel();
	}

	/**
	 * Broadcasts a request code to the service action and names this screen's filter action as
	 * receiver_action.
	 */
	private void sendMsg(int what) {
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.contactors");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * Sends to any given action but always names the main screen's action as receiver_action.
	 */
	private void sendMsg(String action, int what) {
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.main");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home are consumed, so back never finishes this activity directly; they
		// instead tell the main tab with 50021. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			sendMsg("com.welsatro.pocketschool.teacher.maintab",
					MyApplication.SERVICE_BACK_RUNNING_MSG);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public Handler handler = new Handler() { // 处理发送过来的消息
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// Releases views and adapters, then finishes the activity.
			case MyApplication.SERVICE_OVER_REQUEST: // 退出
				exit();
				break;

			case MyApplication.SERVICE_GET_TEACHERS_MSG://获取合作老师列表
				// The spinner closes even when the data is still missing, and then the list keeps
				// its previous contents.
				cancle_prossdialog();
				if (m_application != null
						&& m_application.teacherContactors != null
						&& m_application.teacherContactors.classContactorList != null
						&& m_application.teacherContactors.classContactorList.size() > 0
						&& m_application.teacherContactors.classContactorList
								.getFirst() != null
						&& m_application.teacherContactors.classContactorList
								.getFirst().letterList != null) {

					teachersAdapter
							.setData(m_application.teacherContactors.classContactorList
									.getFirst().letterList);

				}
				break;

			case MyApplication.SERVICE_GET_PATRIACH_MSG://获取家长列表
				cancle_prossdialog();
				if (m_application != null
						&& m_application.patriachContactors != null
						&& m_application.patriachContactors.classContactorList != null
						&& m_application.patriachContactors.classContactorList.size() > 0
						&& m_application.patriachContactors.classContactorList
								.getFirst() != null
						&& m_application.patriachContactors.classContactorList
								.getFirst().letterList != null) {

					patriachesAdapter
							.setData(m_application.patriachContactors.classContactorList);

				}
				break;

			// Refresh codes update the lists without touching the spinner, since no request dialog
			// is tied to them.
			case MyApplication.SERVICE_UPDATE_TEACHERS_MSG:// 刷新合作老师列表
				if (m_application != null
						&& m_application.teacherContactors != null
						&& m_application.teacherContactors.classContactorList != null
						&& m_application.teacherContactors.classContactorList.size() > 0
						&& m_application.teacherContactors.classContactorList
								.getFirst() != null
						&& m_application.teacherContactors.classContactorList
								.getFirst().letterList != null) {

					teachersAdapter
							.setData(m_application.teacherContactors.classContactorList
									.getFirst().letterList);

				}
				break;

			case MyApplication.SERVICE_UPDATE_PATRIACHS_MSG:// 刷新家长列表
				// Unlike the load case, a refresh of parents is applied only for a nonzero role.
				if (m_application != null
						&& m_application.role != 0
						&& m_application.patriachContactors != null
						&& m_application.patriachContactors.classContactorList != null
						&& m_application.patriachContactors.classContactorList.size() > 0
						&& m_application.patriachContactors.classContactorList
								.getFirst() != null
						&& m_application.patriachContactors.classContactorList
								.getFirst().letterList != null) {

					patriachesAdapter
							.setData(m_application.patriachContactors.classContactorList);

				}
				break;

			}
		}
	};
	
	@Override
	public void onAttachedToWindow() {
		// A keyguard window type is what lets onKeyDown receive KEYCODE_HOME on older Android
		// versions. From 4.0 on the type cannot change once the window is added.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	/**
	 * Clears references and lets each adapter release its own resources through exit();
	 * adapter-based handler cases are skipped after this because the guards see m_application as
	 * null.
	 */
	public void destoryResource() {
		m_application = null;
		m_http_util = null;
		if (teachersAdapter != null) {
			teachersAdapter.exit();
			teachersAdapter = null;
		}
		if (patriachesAdapter != null) {
			patriachesAdapter.exit();
			patriachesAdapter = null;
		}
		publiclist_top_include=null;
		top_back_btn=null;
		top_name_tv=null;
		top_right_btn=null;
		contactors_teachers_btn=null;
		contactors_patriaches_btn=null;
		contactors_expandlv=null;
		contactors_btn_ll=null;
		btnClickListener=null;
	}

	public void exit() {
		// Resources are released before finish() so the adapters exit while the activity still
		// exists.
		destoryResource();
		finish();
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		super.onActivityResult(request_code, result_code, data);
		switch (request_code) {
		case REQUEST_TALKACTIVITY_CODE:
			// Results from the talk screen are forwarded to the main tab: 30 becomes 50020 and 20
			// becomes 50040. Any other code is ignored.
			if (result_code == 30) {
				sendMsg("com.welsatro.pocketschool.teacher.maintab",
						MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
			} else if (result_code == 20) {
				sendMsg("com.welsatro.pocketschool.teacher.maintab",
						MyApplication.SERVICE_TALK_BACK2_HOME_MSG);
			}
			break;
		case REQUEST_SENDGROUPLETTER_CODE:
			// After a letter is sent with result 20, ticks are cleared. Unchecking the box fires
			// the listener only if it was checked, which clears again at no harm.
			if(result_code==20){
				if(teachersAdapter!=null){
					teachersAdapter.clearSelect();
					contactors_allselect_checkbox.setChecked(false);
				}
			}
			break;
		}
	}

	public synchronized void show_message(String message) {
		// Null or blank messages are ignored. A showing toast is cancelled first, so rapid
		// messages replace each other instead of queuing, and each new toast is centred.
		if (message != null && message.trim().length() > 0) {
			if (toastinfo == null) {
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			} else {
				toastinfo.cancel();
				toastinfo = Toast
						.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}

}
