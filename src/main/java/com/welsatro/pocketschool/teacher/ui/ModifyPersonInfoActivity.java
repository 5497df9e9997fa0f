/*
 * Shows the logged-in teacher's profile from m_application.loginResult and lets the phone and
 * address be sent back to the server. The modify button stores the trimmed phone and address, with
 * the account and imei, on the shared PocketSchoolHttpUrlUtil. It then broadcasts a service
 * request that names this screen's reply action. The handler field reacts to
 * SERVICE_MODIFY_USER_INFO_MSG by closing the spinner and reading m_application.xmlReturn. The
 * screen ends with result 20 after the success dialog, 30 on code -1, or RESULT_CANCELED from the
 * top back button.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

/**
 * 用户个人信息
 * 
 */
public class ModifyPersonInfoActivity extends Activity {
	private MyApplication m_application;
	// 接收后台的广播
	private PocketSchoolTeacherReciver m_receiver;
	private IntentFilter m_filter;
	// http接口封装
	private PocketSchoolHttpUrlUtil m_http_util;

	private TextView personinfo_name_tv = null;
	private TextView personinfo_sex_tv = null;
	private TextView personinfo_address_tv = null;
	private TextView personinfo_phone_tv = null;
	private RelativeLayout personinfo_top_include = null;
	private Button top_back_btn = null;
	private TextView top_name_tv = null;

	// 学校名称
	private TextView personinfo_schollname_tv;

	// 消息提示
	private Toast toastinfo = null;

	private ProgressDialog m_pDialog = null;

	/**
	 * Id of the success dialog built in onCreateDialog.
	 */
	private final int SUCESS_MODIFY_DIALOG = 3000;

	// 接受后台消息事件
	public Handler handler = new Handler() {
		// Code 0 opens the success dialog and also toasts the server message. Code -1 finishes
		// with result 30, and its break skips the toast. Any other code only toasts the message.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MyApplication.SERVICE_MODIFY_USER_INFO_MSG:
				// The spinner is closed first so it disappears for every outcome.
				cancle_prossdialog();
				if (null != m_application.xmlReturn) {
					// 操作成功
					if (m_application.xmlReturn.code == 0) {
						showDialog(SUCESS_MODIFY_DIALOG);
					} else if (m_application.xmlReturn.code == -1) {
						// 其它设备登录，通知主页面打开重新登录窗口
						setResult(30);
						exit();
						break;
					}
					show_message(m_application.xmlReturn.msg);
				} else {
					// A null reply gives a generic failure toast.
					show_message("请求失败");
				}
				break;
			default:
				break;
			}
		};
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_personinfo_layout);

		// Must run before init_content_view, which reads m_application.loginResult to fill the
		// fields.
		init_content_params();

		init_content_view();

		init_content_listener();
	}

	/**
	 * 事件注册
	 */
	private void init_content_listener() {
		top_back_btn.setOnClickListener(listenerManager);
		// The modify button is looked up directly rather than kept in a field.
		findViewById(R.id.personinfo_modify_btn).setOnClickListener(listenerManager);
	}

	/**
	 * 页面功能按钮事件
	 */
	private View.OnClickListener listenerManager = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back_btn:
				setResult(RESULT_CANCELED);
				exit();
				break;
			case R.id.personinfo_modify_btn:
				// Sends the texts the views currently show, which init_content_view filled from
				// loginResult. Blank values are not checked here.
				m_http_util.setModifyUserInfoParams(m_application.account,
						personinfo_phone_tv.getText().toString().trim(),
						personinfo_address_tv.getText().toString().trim(),
						m_application.imei);
				// The parameters are already on the shared util, so this broadcast needs only the
				// message id and reply action.
				sendMsg(MyApplication.SERVICE_MODIFY_USER_INFO_MSG);
				show_prossdialog("请求数据...");
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 初始化界面控件
	 */
	private void init_content_view() {
		personinfo_top_include = (RelativeLayout) this
				.findViewById(R.id.personinfo_top_include);
		top_back_btn = (Button) personinfo_top_include
				.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView) personinfo_top_include
				.findViewById(R.id.top_name_tv);
		top_name_tv.setText("个人信息");
		// The right button of the shared top bar is hidden on this screen.
		personinfo_top_include.findViewById(R.id.top_right_btn).setVisibility(
				View.GONE);
		personinfo_name_tv = (TextView) this
				.findViewById(R.id.personinfo_name_tv);
		personinfo_sex_tv = (TextView) this.findViewById(R.id.personinfo_sex_tv);
		personinfo_address_tv = (TextView) this
				.findViewById(R.id.personinfo_address_tv);
		personinfo_phone_tv = (TextView) this
				.findViewById(R.id.personinfo_phone_tv);

		personinfo_schollname_tv = (TextView) this
				.findViewById(R.id.personinfo_schollname_tv);

		// Without a login result the fields keep the layout's own text, and the modify button then
		// sends those texts.
		if (m_application.loginResult != null) {
			personinfo_name_tv.setText(m_application.loginResult.user.name);
			personinfo_sex_tv.setText(m_application.loginResult.user.sex);
			personinfo_schollname_tv.setText(m_application.loginResult.user.schoolName);
			personinfo_address_tv
					.setText(m_application.loginResult.user.address);
			personinfo_phone_tv
					.setText(m_application.loginResult.user.phoneNumber);
		}

	}

	/**
	 * 参数初始化
	 */
	private void init_content_params() {
		m_application = (MyApplication) this.getApplication();
		m_http_util = m_application.getM_traffic_http_util();

		m_receiver = new PocketSchoolTeacherReciver();
		this.m_filter = new IntentFilter();
		// The same action is sent as receiver_action in sendMsg, and it is the only one this
		// filter holds.
		m_filter.addAction("com.welsatro.pocketschool.teacher.modifypersoninfo");
	}

	/**
	 * 注册广播
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so replies are received only while the screen is
		// visible.
		this.registerReceiver(m_receiver, this.m_filter);
	}

	/**
	 * 注销广播
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(m_receiver);
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_receiver = null;
		m_filter = null;
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled here; other keys fall through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Back is consumed, so the default back handling never runs. Back finishes the screen
		// without calling setResult.
		return true;
	}

	/**
	 * 退出
	 */
	public void exit() {
		// Clears the activity's references, including listenerManager, then finishes. Callers set
		// the result first where one is needed.
		m_application = null;
		m_http_util = null;
		personinfo_address_tv = null;
		personinfo_phone_tv = null;
		toastinfo = null;
		listenerManager = null;
		m_pDialog = null;

		personinfo_schollname_tv = null;
		this.finish();
	}

	/**
	 * 给用户提示
	 */
	public synchronized void show_message(String message) {
		// Null or blank messages are ignored. The old toast is cancelled so the newest message
		// replaces it, shown centred and long.
		if (null != message && message.trim().length() > 0) {
			if (null == toastinfo) {
				toastinfo = Toast
						.makeText(ModifyPersonInfoActivity.this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			} else {
				toastinfo.cancel();
				toastinfo = Toast
						.makeText(ModifyPersonInfoActivity.this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}

	/**
	 * 发送消息给后台
	 */
	private void sendMsg(int i_method) {
		// The request id goes under "what" and this screen's filter action under
		// "receiver_action".
		Intent i = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", i_method);
		bundle.putString("receiver_action",
				"com.welsatro.pocketschool.teacher.modifypersoninfo");
		i.putExtras(bundle);
		this.sendBroadcast(i);
	}

	/**
	 * 滚动提示
	 */
	private void show_prossdialog(String mess) {
		// Built once and reused; later calls only change the message.
		if (null == m_pDialog) {
			m_pDialog = new ProgressDialog(ModifyPersonInfoActivity.this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}

		m_pDialog.setMessage(mess);
		if (!m_pDialog.isShowing()) {
			m_pDialog.show();
		}
	}

	/**
	 * 关闭提示
	 */
	private void cancle_prossdialog() {
		// The null check covers a cancel that happens before any show.
		if (null != m_pDialog && m_pDialog.isShowing()) {
			m_pDialog.cancel();
		}
	}

	/**
	 * 创建自定义提示框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = null;
		switch (id) {
		// Not cancelable, so the user has to press confirm, which reports 20 and finishes the
		// screen.
		case SUCESS_MODIFY_DIALOG:
			dialog = new AlertDialog.Builder(ModifyPersonInfoActivity.this)
					.setTitle("提示")
					.setMessage("修改用户信息成功，请重新登入！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									setResult(20);
									exit();
								}
							}).setCancelable(false);
			break;

		default:
			break;
		}
		if (null != dialog) {
			return dialog.create();
		}
		// Any other id gets no dialog.
		return null;
	}
}
