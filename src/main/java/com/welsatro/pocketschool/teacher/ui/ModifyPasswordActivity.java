/*
 * Lets a teacher change the account password. The button handler checks the three entered fields
 * against each other and against the password cached in MyApplication. It then stores the request
 * parameters on the shared PocketSchoolHttpUrlUtil and broadcasts a service request that names
 * this screen's reply action. The handler field reacts to SERVICE_MODIFY_PWD_MSG by closing the
 * spinner and reading the shared m_application.xmlReturn. The screen reports to its caller through
 * setResult: 20 on success, 30 when the server answers -1, and RESULT_CANCELED on back.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

/**
 * 修改密码
 * 
 */
public class ModifyPasswordActivity extends Activity {
	private MyApplication m_application;
	// 接收后台的广播
	private PocketSchoolTeacherReciver m_receiver;
	/**
	 * The same action string is sent as receiver_action in sendMsg.
	 */
	private IntentFilter m_filter;
	// http接口封装
	private PocketSchoolHttpUrlUtil m_http_util;

	private EditText modifypassword_oldpwd_et = null;
	private EditText modifypassword_newpwd_et = null;
	private EditText modifypassword_confirmpwd_et = null;
	private Button modifypassword_modifypwd_btn = null;
	// 本地导航
	private RelativeLayout modifypassword_top_include = null;
	private Button top_back_btn = null;
	private TextView top_name_tv = null;

	// 消息提示
	private Toast toastinfo = null;

	/**
	 * Created lazily by show_prossdialog and reused for every later request.
	 */
	private ProgressDialog m_pDialog = null;

	// 重新登录窗口
	public final int DIFFERENCE_LOGIN_DILOG = 3000;

	// 存放提示文字
	String hint_msg;

	// 接受后台消息事件
	public Handler handler = new Handler() {
		// The outcome depends on xmlReturn.code. Code 0 toasts the server message and finishes
		// with result 20. Code -1 finishes with 30 so the caller can open its re-login window. Any
		// other code only toasts the message and leaves the screen open for another try.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MyApplication.SERVICE_MODIFY_PWD_MSG:
				// The spinner is closed first so it disappears for every outcome, including a null
				// reply.
				cancle_prossdialog();
				if (null != m_application.xmlReturn) {
					// 操作成功
					if (m_application.xmlReturn.code == 0) {
						show_message(m_application.xmlReturn.msg);
						setResult(20);
						exit();
					} else {
						// differenceLogin
						if (m_application.xmlReturn.code == -1) {
							// 其它设备登录，通知主页面打开重新登录窗口
							setResult(30);
							exit();
						} else {
							show_message(m_application.xmlReturn.msg);
						}
					}
				} else {
					// A null reply gives a generic failure toast and keeps the screen open.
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

		setContentView(R.layout.teacher_modifypassword);

		// Parameters come first because clicks later rely on m_application and m_http_util being
		// set.
		init_content_params();

		init_content_view();

		// The views must already be looked up, since the listener is attached to the button
		// fields.
		init_content_listener();
	}

	/**
	 * 事件注册
	 */
	private void init_content_listener() {
		modifypassword_modifypwd_btn.setOnClickListener(listenerManager);
		top_back_btn.setOnClickListener(listenerManager);
	}

	/**
	 * 页面功能按钮事件
	 */
	private View.OnClickListener listenerManager = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 修改密码
			case R.id.modifypassword_modifypwd_btn:
				// Each field is trimmed, so outer spaces never count as part of a password and a
				// field holding only spaces counts as empty.
				String oldpwd = modifypassword_oldpwd_et.getText().toString()
						.trim();
				String newpwd = modifypassword_newpwd_et.getText().toString()
						.trim();
				String confirmpwd = modifypassword_confirmpwd_et.getText()
						.toString().trim();
				if (null == oldpwd || oldpwd.length() <= 0 || null == newpwd
						|| newpwd.length() <= 0 || null == confirmpwd
						|| confirmpwd.length() <= 0) {
					show_message("请输入完整信息");
					break;
				} else {
					// The checks run in order: all fields filled, new equals confirm, then old
					// equals the cached m_application.passWord. For example, old "a1", new "b2"
					// and confirm "b3" stop at the mismatch toast without any request being sent.
					if (newpwd.equals(confirmpwd)) {
						if (oldpwd.equals(m_application.passWord)) {
							// 执行网络请求
							m_http_util.setModifyPwdParams(
									m_application.account, oldpwd, newpwd,
									m_application.imei);
							// The parameters go onto the shared util before this broadcast, which
							// carries only the message id and reply action, so this order must
							// hold.
							sendMsg(MyApplication.SERVICE_MODIFY_PWD_MSG);
							// The spinner stays up until the handler receives the reply.
							show_prossdialog("请求数据...");
						} else {
							show_message("当前密码输入有误");
							break;
						}
					} else {
						show_message("两次输入密码不一致");
						break;
					}
				}
				break;
			// 返回
			case R.id.top_back_btn:
				// Behaves the same as the hardware Back key.
				setResult(RESULT_CANCELED);
				exit();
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
		modifypassword_top_include = (RelativeLayout) this
				.findViewById(R.id.modifypassword_top_include);
		top_back_btn = (Button) modifypassword_top_include
				.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView) modifypassword_top_include
				.findViewById(R.id.top_name_tv);
		top_name_tv.setText("密码修改");
		// The top bar is a shared include, so its unused right button is hidden here.
		modifypassword_top_include.findViewById(R.id.top_right_btn)
				.setVisibility(View.GONE);

		modifypassword_oldpwd_et = (EditText) this
				.findViewById(R.id.modifypassword_oldpwd_et);
		modifypassword_newpwd_et = (EditText) this
				.findViewById(R.id.modifypassword_newpwd_et);
		modifypassword_confirmpwd_et = (EditText) this
				.findViewById(R.id.modifypassword_confirmpwd_et);
		modifypassword_modifypwd_btn = (Button) this
				.findViewById(R.id.modifypassword_modifypwd_btn);
	}

	/**
	 * 参数初始化
	 */
	private void init_content_params() {
		m_application = (MyApplication) this.getApplication();
		m_http_util = m_application.getM_traffic_http_util();

		m_receiver = new PocketSchoolTeacherReciver();
		this.m_filter = new IntentFilter();
		// The filter holds only this one action, so the receiver hears only replies addressed to
		// this screen.
		m_filter.addAction("com.welsatro.pocketschool.teacher.modifypwd");
	}

	/**
	 * 注册广播
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so the receiver is active only while
		// the screen is visible.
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
		// Returns true for every key code, so no key reaches the default handling. Back reports
		// RESULT_CANCELED and finishes.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			exit();
			break;
		}
		return true;
	}

	/**
	 * 退出
	 */
	public void exit() {
		// Clears the references the activity holds and then finishes. Each caller sets its result
		// code before calling this.
		m_application = null;
		m_http_util = null;
		modifypassword_oldpwd_et = null;
		modifypassword_newpwd_et = null;
		modifypassword_confirmpwd_et = null;
		modifypassword_modifypwd_btn = null;
		modifypassword_top_include = null;
		top_back_btn = null;
		top_name_tv = null;
		toastinfo = null;
		m_pDialog = null;
		this.finish();
	}

	/**
	 * 给用户提示
	 */
	public synchronized void show_message(String message) {
		// Null or blank messages are ignored. A previous toast is cancelled before the new one is
		// made, so messages replace each other instead of queuing. Each toast is centred and long.
		if (null != message && message.trim().length() > 0) {
			if (null == toastinfo) {
				toastinfo = Toast
						.makeText(ModifyPasswordActivity.this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			} else {
				toastinfo.cancel();
				toastinfo = Toast
						.makeText(ModifyPasswordActivity.this, message, Toast.LENGTH_LONG);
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
				"com.welsatro.pocketschool.teacher.modifypwd");
		i.putExtras(bundle);
		this.sendBroadcast(i);
	}

	/**
	 * 滚动提示
	 */
	private void show_prossdialog(String mess) {
		if (null == m_pDialog) {
			m_pDialog = new ProgressDialog(ModifyPasswordActivity.this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}

		m_pDialog.setMessage(mess);
		// When the dialog is already showing, only its message changes.
		if (!m_pDialog.isShowing()) {
			m_pDialog.show();
		}
	}

	/**
	 * 关闭提示
	 */
	private void cancle_prossdialog() {
		// The null check covers a cancel that happens before the first show.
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
		// 重新登录窗口
		if (DIFFERENCE_LOGIN_DILOG == id) {
			dialog = new AlertDialog.Builder(ModifyPasswordActivity.this)
					.setTitle("友情提示")
					.setMessage(hint_msg)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIFFERENCE_LOGIN_DILOG);
									removeDialog(DIFFERENCE_LOGIN_DILOG);
									setResult(20);
									exit();
								}
							}).setCancelable(true);
		}
		if (null != dialog) {
			return dialog.create();
		}
		// Any other id gets no dialog.
		return null;
	}
}
