/*
 * Settings screen with a sound switch and a three-row list that opens person info, about, or an
 * exit confirmation. Turning the switch writes the new value both to isOpenSound on the
 * application object and to the stored system settings. Exit, background and re-login requests go
 * out as broadcasts on the maintab action, carrying this screen's own filter action as
 * receiver_action; a SERVICE_OVER_REQUEST message reaching the handler is what calls exit. Result
 * codes 20 and 30 from the sub-screens are turned into such broadcasts.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.adapter.SetCenterAdapter;
import com.welsatro.pocketschool.teacher.bean.SystemSettingInfo;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

/**
 * <p>
 * Title:SetCenterActivity.java
 * </p>
 * <p>
 * Description: 设置中心
 * </p>
 */
public class SetCenterActivity extends Activity {
	public MyApplication m_application;
	private PocketSchoolTeacherReciver m_receiver;
	private IntentFilter m_filter;
	private CheckBox sound_open_cb;

	/**
	 * Created lazily on the first real change of the sound switch.
	 */
	SystemSettingUtil m_systemSetting;
	/**
	 * Read fresh from storage at each change, so other stored settings are kept.
	 */
	SystemSettingInfo m_systemInfo = null;

	private RelativeLayout personcenter_top_include = null;// 标题布局
	private Button top_back_btn = null; // 返回按钮
	private TextView top_name_tv = null; // 标题栏文本
	private ListView publiclist_listcontent_lv = null;

	SetCenterAdapter lvAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 选择无title视图
		setContentView(R.layout.set_layout);

		init_content_params();
		init_content_view();
		init_content_listener();
		init_content_listview();
	}

	private void init_content_listview() {
		publiclist_listcontent_lv = (ListView) findViewById(R.id.set_lv);
		// The version name is cached on the application object; a lookup failure stores an empty
		// string, which is not null, so the lookup is not retried.
		if (m_application.m_curVersion == null) {
			try {
				PackageInfo info = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0);
				m_application.m_curVersion = info.versionName;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				m_application.m_curVersion = "";
			}
		}
		lvAdapter = new SetCenterAdapter(this, m_application.m_curVersion);
		publiclist_listcontent_lv.setAdapter(lvAdapter);

		publiclist_listcontent_lv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						// Rows 0 and 1 open sub-screens whose results onActivityResult handles;
						// row 2 asks for exit confirmation; other positions do nothing.
						switch (position) {
						case 0:
							intent.setClass(SetCenterActivity.this,
									PersonInfoListActivity.class);
							startActivityForResult(intent,
									REQUEST_PERSONINFOLISTACTIVITY_CODE);
							break;
						case 1:
							intent.setClass(SetCenterActivity.this,
									AboutActivity.class);
							startActivityForResult(intent,
									REQUEST_ABOUTACTIVITY_CODE);
							break;
						case 2:
							showDialog(EXIT_DIALOG);
							break;
						}
					}
				});
	}

	private void init_content_listener() {
		sound_open_cb = (CheckBox) findViewById(R.id.set_scoundset_cb);
		// The initial state is set before the listener is attached, so setting it up writes
		// nothing back.
		if (m_application.isOpenSound) {
			sound_open_cb.setChecked(true);
			sound_open_cb.setText("打开");
		} else {
			sound_open_cb.setChecked(false);
			sound_open_cb.setText("关闭");
		}
		sound_open_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							sound_open_cb.setText("打开");
						} else {
							sound_open_cb.setText("关闭");
						}
						// Only a real change is saved: the stored properties are read, isRinging
						// is replaced and the whole set is written back.
						if (isChecked != m_application.isOpenSound) {
							m_application.isOpenSound = isChecked;
							if (m_systemSetting == null)
								m_systemSetting = new SystemSettingUtil();
							m_systemInfo = m_systemSetting
									.getProperties(SetCenterActivity.this);
							m_systemInfo.isRinging = isChecked;
							m_systemSetting.setProperties(
									SetCenterActivity.this, m_systemInfo);
						}
					}
				});
	}

	private void init_content_view() {
		personcenter_top_include = (RelativeLayout) findViewById(R.id.set_top_include);
		top_back_btn = (Button) personcenter_top_include
				.findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.GONE);
		top_name_tv = (TextView) personcenter_top_include
				.findViewById(R.id.top_name_tv);
		top_name_tv.setText("设置");
		personcenter_top_include.findViewById(R.id.top_right_btn)
				.setVisibility(View.GONE);
	}

	private void init_content_params() {
		m_application = (MyApplication) getApplication();
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		m_filter.addAction("com.welsatro.pocketschool.teacher.set");
	}

	// ****************监听*************************************************************************************************************
	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(m_receiver, m_filter); // 注册广播接收器对象
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(m_receiver);
		Log.e("onDestroy", "----------SetCenterActivity onDestroy----------------");
		m_filter = null;
		m_receiver = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		// Only EXIT_DIALOG is built here; any other id gives null.
		if (EXIT_DIALOG == id) {
			builder = new AlertDialog.Builder(this).setTitle("温馨提示")
					.setMessage("你确定要退出掌校通吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							 // Confirming does not finish this screen directly; exit runs only
							 // when the handler later gets SERVICE_OVER_REQUEST.
							 sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_OVER_REQUEST);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).setCancelable(true);
		}
		return builder != null ? builder.create() : null;
	}

	/**
	 * Unlike the sending screen, the target action is a parameter, while the reply action stays
	 * this screen's filter action.
	 */
	private void sendMsg(String action, int what) {
		Intent intent = new Intent(action);

		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.set");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	@Override
	public void onAttachedToWindow() {
		// 2004 = TYPE_KEYGUARD; from 4.0 on the type cannot change once the window is added.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MyApplication.SERVICE_OVER_REQUEST:
				exit();
				break;
			}
		}
	};

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home both ask for background running and consume the key, so the screen does
		// not finish here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
		case KeyEvent.KEYCODE_HOME: // 手机HOME键
			sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_BACK_RUNNING_MSG);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Request codes only tell onActivityResult which sub-screen replied.
	 */
	private final int REQUEST_ABOUTACTIVITY_CODE = 40001;
	private final int REQUEST_PERSONINFOLISTACTIVITY_CODE = 40002;

	public final int EXIT_DIALOG = 3000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 20 from either sub-screen leads to the same SERVICE_OVER_REQUEST broadcast as the
		// exit dialog.
		if (REQUEST_PERSONINFOLISTACTIVITY_CODE == requestCode) {
			if (resultCode == 20) {
				sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_OVER_REQUEST);
			}
		} else if (REQUEST_ABOUTACTIVITY_CODE == requestCode) {
			if (resultCode == 20) {
				sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_OVER_REQUEST);
			}
		}
		// Result 30 (logged in on another device) asks the main tab screen for its re-login window.
		if (resultCode == 30) {
			sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
		}
	}

	public void exit() {
		personcenter_top_include = null;
		top_back_btn = null; // 返回按钮
		top_name_tv = null; // 标题栏文本

		m_systemSetting = null;
		m_systemInfo = null;
		publiclist_listcontent_lv = null;
		if (lvAdapter != null) {
			// The adapter gets its own exit call before the reference is dropped.
			lvAdapter.exit();
			lvAdapter = null;
		}
		// After this the application reference is null, so no other method that reads it may run
		// once exit has.
		m_application = null;
		finish();
	}
}
