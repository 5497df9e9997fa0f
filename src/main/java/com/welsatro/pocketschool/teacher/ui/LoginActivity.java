/*
 * Drives the teacher login screen. It checks the school, account and password, then reaches the
 * server in two steps by broadcasting requests. The first step resolves the school's server
 * address. The second either logs in or asks for a forgotten password. Replies arrive as messages
 * on handler, which reads each result from fields of MyApplication (serverIP, loginResult,
 * xmlReturn). On success it saves the account to the local database and settings, fetches poll
 * intervals on a worker thread and only then opens the main tab screen. A popup lists saved
 * accounts for picking or deleting.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.adapter.AccountListAdapter;
import com.welsatro.pocketschool.teacher.bean.AccountBean;
import com.welsatro.pocketschool.teacher.bean.SystemSettingInfo;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBAccount;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import java.util.LinkedList;

/**
 * 登录界面：学校、账号、密码，先取学校服务器地址(50031)，再登录(50000)
 */
public class LoginActivity extends Activity {

	private MyApplication m_application;
	private PocketSchoolHttpUrlUtil m_http_util;
	private PocketSchoolTeacherReciver m_receiver;
	private IntentFilter m_filter;
	private SystemSettingUtil m_systemSetting;

	private ProgressDialog m_pDialog = null;
	private Toast toastinfo;

	RelativeLayout login_rl;
	LinearLayout main_login_layout;
	EditText main_login_school_et;
	ImageButton login_more_account_ib;
	EditText login_account_et;
	EditText login_password_et;
	LinearLayout login_btn_ll;
	Button login_login_btn;
	Button login_forgetpassword_btn;

	private PopupWindow accountPopup;
	private AccountListAdapter accountAdapter;
	private LinkedList<AccountBean> accounts;
	/**
	 * Index into accounts of the row picked in the saved-accounts popup. Handler messages 20000
	 * and 20001 read it, so it must be set before either arrives. The value -1 means no row is
	 * picked.
	 */
	public int cur_select_account_index = -1;

	private String school;
	private String account;
	private String password;
	/**
	 * Set by login or forgetPassword before the shared address request, so the SERVICE_GET_IP_MSG
	 * reply knows which second request to send.
	 */
	private boolean isForgetPassword;

	/**
	 * Private code posted by the worker thread in loginSuccess. It shares the handler's switch
	 * with the service's codes, so it must differ from all of them.
	 */
	private final int GET_TIME_MSG = 8001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_login_layout);
		init_params();
		init_view();
		// Registered before login() may run on the next lines, so replies carrying the login
		// action can already be received.
		registerReceiver(m_receiver, m_filter);
		// Auto-login uses whatever init_view left in the fields, which is the last saved school,
		// account and password.
		if (getIntent().getBooleanExtra("isNeedAutoLogin", false)) {
			login();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_receiver);
		if (accountPopup != null && accountPopup.isShowing()) {
			accountPopup.dismiss();
		}
		cancle_prossdialog();
	}

	private void init_params() {
		m_application = (MyApplication) getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		m_systemSetting = new SystemSettingUtil();

		//start the service
		Intent myIntent = new Intent();
		myIntent.setAction("com.welsatro.pocketschool.teacher.service.start");
		// Starts the background service by its action name before any request is broadcast.
		startService(myIntent);

		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		// Only intents with this action reach m_receiver. sendMsg passes the same string as
		// receiver_action with each request.
		m_filter.addAction("com.welsatro.pocketschool.teacher.login");
	}

	private void init_view() {
		login_rl = (RelativeLayout) findViewById(R.id.login_rl);
		main_login_layout = (LinearLayout) findViewById(R.id.main_login_layout);
		main_login_school_et = (EditText) findViewById(R.id.main_login_school_et);
		login_more_account_ib = (ImageButton) findViewById(R.id.login_more_account_ib);
		login_account_et = (EditText) findViewById(R.id.login_account_et);
		login_password_et = (EditText) findViewById(R.id.login_password_et);
		login_btn_ll = (LinearLayout) findViewById(R.id.login_btn_ll);
		login_login_btn = (Button) findViewById(R.id.login_login_btn);
		login_forgetpassword_btn = (Button) findViewById(R.id.login_forgetpassword_btn);

		// 上次登录的账号
		SystemSettingInfo info = m_systemSetting.getProperties(this);
		// Fields are filled only when an account was saved. School and password come from the same
		// settings without a null check of their own.
		if (info.account != null) {
			main_login_school_et.setText(info.school);
			login_account_et.setText(info.account);
			login_password_et.setText(info.password);
		}

		login_login_btn.setOnClickListener(btnClickListener);
		login_forgetpassword_btn.setOnClickListener(btnClickListener);
		login_more_account_ib.setOnClickListener(btnClickListener);
	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_login_btn:
				login();
				break;
			case R.id.login_forgetpassword_btn:
				forgetPassword();
				break;
			case R.id.login_more_account_ib:
				showAccounts();
				break;
			default:
				break;
			}
		}
	};

	private void login() {
		school = main_login_school_et.getText().toString().trim();
		account = login_account_et.getText().toString().trim();
		password = login_password_et.getText().toString().trim();
		// Checks run in order and stop at the first empty field. Values are trimmed first, so
		// input of only spaces counts as empty.
		if (school.length() == 0) {
			show_message("请输入学校名称！");
		} else if (account.length() == 0) {
			show_message("请输入账号！");
		} else if (password.length() == 0) {
			show_message("请输入密码！");
		} else {
			isForgetPassword = false;
			m_application.onRelogin();
			show_prossdialog("正在登录...");
			// The school name becomes the parameter of the address request. Its reply comes back
			// as SERVICE_GET_IP_MSG on handler.
			m_http_util.setSeverIPParams(school);
			sendMsg(MyApplication.SERVICE_GET_IP_MSG);
		}
	}

	/**
	 * 忘记密码：先取学校服务器地址(50031)，再请求(50033)
	 */
	private void forgetPassword() {
		school = main_login_school_et.getText().toString().trim();
		account = login_account_et.getText().toString().trim();
		if (school.length() == 0) {
			show_message("请输入学校名称！");
		} else if (account.length() == 0) {
			show_message("请输入账号！");
		} else {
			// No password is needed here. The flag sends the address reply down the
			// forgot-password branch.
			isForgetPassword = true;
			show_prossdialog("正在提交...");
			m_http_util.setSeverIPParams(school);
			sendMsg(MyApplication.SERVICE_GET_IP_MSG);
		}
	}

	/**
	 * 显示保存过的账号
	 */
	private void showAccounts() {
		PocketSchoolDBAccount accountDB = new PocketSchoolDBAccount(this);
		accounts = accountDB.readAll();
		// The database is closed right after reading. accounts keeps the list for the popup and
		// for the handler's select and delete messages.
		accountDB.exit();
		// A null list means nothing is saved. Any open popup is closed, so deleting the last
		// account leaves no old list on screen.
		if (accounts == null) {
			show_message("没有保存的账号！");
			if (accountPopup != null) accountPopup.dismiss();
			return;
		}
		// The popup and its adapter are built once and reused. Later calls only hand new data to
		// the adapter.
		if (accountPopup == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.accountchange_layout, null);
			ListView accountchange_account_lv = (ListView) view.findViewById(R.id.accountchange_account_lv);
			accountAdapter = new AccountListAdapter(this);
			accountchange_account_lv.setAdapter(accountAdapter);
			accountPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		accountAdapter.setData(accounts);
		accountAdapter.notifyDataSetChanged();
		if (!accountPopup.isShowing()) {
			// Anchored below the account field. If the popup is already showing, only its contents
			// change.
			accountPopup.showAsDropDown(login_account_et);
		}
	}

	private String getImei() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null when the package is not found, and that null is then sent as the login
			// version.
			return null;
		}
	}

	/**
	 * 登录成功：保存账号和设置，读取最近联系人，进入主界面
	 */
	private void loginSuccess() {
		// Copies the account and the login result's user details into the application for later
		// screens.
		m_application.account = account;
		m_application.passWord = password;
		m_application.myName = m_application.loginResult.user.name;
		m_application.classId = m_application.loginResult.user.classId;
		m_application.role = m_application.loginResult.user.roleType;

		PocketSchoolDBAccount accountDB = new PocketSchoolDBAccount(this);
		// -1 means the account is not stored yet, so it is inserted. Otherwise the stored row is
		// overwritten with the current password and school.
		int id = accountDB.queryByAccount(account);
		if (id == -1) {
			accountDB.insert(account, password, school);
		} else {
			accountDB.update(id, account, password, school);
		}
		accountDB.exit();

		SystemSettingInfo info = m_systemSetting.getProperties(this);
		info.account = account;
		info.password = password;
		info.school = school;
		m_systemSetting.setProperties(this, info);
		// The resolved server URL is saved and also copied into the timer HTTP helper, so later
		// polling reaches the same school server.
		m_systemSetting.setURL(this, m_http_util.getUrl());
		m_application.getTimer_http_util().setUrl(m_http_util.getUrl());
		m_application.isOpenSound = info.isRinging;

		m_application.readRecentlyContactors();

		// 取定时拉取的间隔，取到后进入主界面
		new Thread() {
			public void run() {
				m_application.timeListBean = m_http_util.getTime();
				handler.sendEmptyMessage(GET_TIME_MSG);
			}
		}.start();
	}

	/**
	 * Created along with the activity, so it handles messages on the main thread. It takes both
	 * the service's reply codes and this screen's own codes.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MyApplication.SERVICE_GET_IP_MSG: // 学校服务器地址
				// Success needs a reply with code 0. A null reply shows a fixed network message,
				// and a non-zero code shows the server's msg.
				if (m_application.serverIP != null && m_application.serverIP.code == 0) {
					m_http_util.setUrl(m_application.serverIP.ip, m_application.serverIP.port);
					if (isForgetPassword) {
						m_http_util.setForgetPasswordParams(account, getImei());
						sendMsg(MyApplication.SERVICE_FORGET_PASSWORD_MSG);
						// This break leaves the switch, so no login request is sent for a password
						// reset.
						break;
					}
					// The version and IMEI are stored in the application as well as being sent
					// with the login.
					m_application.m_curVersion = getVersionName();
					m_application.imei = getImei();
					m_http_util.setLoginParams(account, password, m_application.m_curVersion, 1, m_application.imei);
					sendMsg(MyApplication.SERVICE_LOGIN_MSG);
				} else {
					cancle_prossdialog();
					show_message(m_application.serverIP != null ? m_application.serverIP.msg : "获取学校服务器地址失败！");
				}
				break;
			case MyApplication.SERVICE_LOGIN_MSG: // 登录结果
				if (m_application.loginResult != null && m_application.loginResult.code == 0) {
					loginSuccess();
				} else {
					cancle_prossdialog();
					show_message(m_application.loginResult != null ? m_application.loginResult.msg : "登录失败，请检查网络！");
				}
				break;
			case GET_TIME_MSG:
				// On the success path the dialog closes only here, so it stays up through saving
				// and the interval request.
				cancle_prossdialog();
				startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
				// finish removes the login screen, so pressing back on the main screen does not
				// return to it.
				finish();
				break;
			case MyApplication.SERVICE_FORGET_PASSWORD_MSG: // 忘记密码
				cancle_prossdialog();
				show_message(m_application.xmlReturn != null ? m_application.xmlReturn.msg : "请求失败，请检查网络！");
				break;
			case 20000: // 选中账号
				// Reads the list last loaded by showAccounts at the index picked in the popup.
				AccountBean selected = accounts.get(cur_select_account_index);
				main_login_school_et.setText(selected.school);
				login_account_et.setText(selected.account);
				login_password_et.setText(selected.password);
				accountPopup.dismiss();
				break;
			case 20001: // 删除账号
				PocketSchoolDBAccount accountDB = new PocketSchoolDBAccount(LoginActivity.this);
				accountDB.delete(accounts.get(cur_select_account_index).id);
				accountDB.exit();
				// Reloads the list, so the popup shows the remaining accounts or closes when none
				// are left.
				showAccounts();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 向后台 Service 发送广播包
	 */
	private void sendMsg(int what) {
		// Each request is a broadcast carrying the request code as what and this screen's receiver
		// action as receiver_action.
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.login");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * Null or blank messages are dropped. Any previous toast is cancelled first, so messages do
	 * not queue up.
	 */
	public synchronized void show_message(String _message) {
		if (_message != null && _message.trim().length() > 0) {
			if (toastinfo != null) {
				toastinfo.cancel();
			}
			toastinfo = Toast.makeText(this, _message, Toast.LENGTH_LONG);
			toastinfo.setGravity(Gravity.CENTER, 0, 0);
			toastinfo.show();
		}
	}

	private void show_prossdialog(String message) {
		// Created once and reused, with only its text changing. Because it is cancelable, the user
		// can close it while a request is still running.
		if (m_pDialog == null) {
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}
		m_pDialog.setMessage(message);
		if (!m_pDialog.isShowing()) {
			m_pDialog.show();
		}
	}

	private void cancle_prossdialog() {
		// Does nothing when no dialog exists or it is hidden, so every error path can call it.
		if ((m_pDialog != null) && (m_pDialog.isShowing())) {
			m_pDialog.cancel();
		}
	}
}
